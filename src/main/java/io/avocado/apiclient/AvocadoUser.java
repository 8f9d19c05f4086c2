package io.avocado.apiclient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User parsed from the API; after construction only calendarSynced can be changed through this
 * class.
 */
public class AvocadoUser {
	private String id;
	private String firstName;
	private String lastName;
	private Date birthday;
	private String email;
	private URL avatarUrl;
	private URL smallAvatarImageUrl;
	private URL mediumAvatarImageUrl;
	private Date lastReadTime;
	private boolean verified;
	private boolean calendarSynced;
	private Map<AvocadoUserOption, Boolean> options;
	private Date createTime;
	private AvocadoUserGoogleInfo googleInfo;
	
	public static final int UNKNOWN_AGE = -1;

	/**
	 * Constructor.
	 */
	public AvocadoUser(String id, String firstName, String lastName,
			Date birthday, String email, URL avatarUrl, URL avatarSmallUrl, URL avatarMediumUrl, 
			Date lastReadTime, boolean verified, Map<AvocadoUserOption, Boolean> options, Date createTime,
            AvocadoUserGoogleInfo googleInfo) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.birthday = birthday;
		this.email = email;
		this.avatarUrl = avatarUrl;
		smallAvatarImageUrl = avatarSmallUrl;
		mediumAvatarImageUrl = avatarMediumUrl;
		this.lastReadTime = lastReadTime;
		this.verified = verified;
		this.options = options;
		this.createTime = createTime;
        this.googleInfo = googleInfo;
	}

	/**
	 * Creates a user from its JSON representation.
	 */
	public static AvocadoUser fromJSON(JSONObject user) throws JSONException {
		URL avatarUrl = null;
		try {
			// A malformed avatarUrl leaves it null, but a missing one throws JSONException out of
			// fromJSON.
			avatarUrl = new URL(user.getString("avatarUrl"));
		} catch (MalformedURLException e) {
		}

		// If the "verified" field does not exist in the JSONObject, we will
		// assume it's on.
        boolean verified = true;
		if (user.has("verified")) {
			verified = user.getBoolean("verified");
		}

		// If the "options" field does not exist, we will assume it's empty.
		// Unknown option names are skipped.
		Map<AvocadoUserOption, Boolean> options = new HashMap<AvocadoUserOption, Boolean>();
		if (user.has("options")) {
			JSONObject jsonOptions = user.getJSONObject("options");
			Iterator<?> iterator = jsonOptions.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				AvocadoUserOption option = null;
				Boolean value = null;
				try {
					// valueOf is case-sensitive, so a key must match an enum constant name
					// exactly. A known key with a non-boolean value throws JSONException out of
					// fromJSON.
					option = AvocadoUserOption.valueOf(key);
					value = new Boolean(jsonOptions.getBoolean(key));
				} catch (IllegalArgumentException e) {
				}
				if (option != null) {
					options.put(option, value);
				}
			}
		}

		Date birthday = null;
		try {
			// birthday is in epoch milliseconds; a missing value leaves it null.
			birthday = new Date(user.getLong("birthday"));
		} catch (JSONException exception) {
		}

		URL avatarUrlSmall = null;
		URL avatarUrlMedium = null;
		if (AvocadoAPIUtils.hasNonNullValue(user, "avatarImageUrls")) {
			try {
				JSONObject avatarImageUrls = user.getJSONObject("avatarImageUrls");
				// Small is read before medium. A failure on small leaves both null; a failure on
				// medium keeps small.
				avatarUrlSmall = new URL(avatarImageUrls.getString("small"));
				avatarUrlMedium = new URL(avatarImageUrls.getString("medium"));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		Date lastReadTime = null;
		try {
			lastReadTime = new Date(user.getLong("lastReadTime"));
		} catch (JSONException exception) {
		}

		Date createTime = null;
		try {
			createTime = new Date(user.getLong("createTime"));
		} catch (JSONException exception) {
		}

        // An absent googleInfo gives null here, and fromJson returns null for null.
        AvocadoUserGoogleInfo userGoogleInfo = AvocadoUserGoogleInfo.fromJson(user.optJSONObject("googleInfo"));

		// id, firstName, lastName and email are required; any missing one throws JSONException.
		return new AvocadoUser(
                user.getString("id"),
                user.getString("firstName"),
                user.getString("lastName"),
                birthday,
                user.getString("email"),
                avatarUrl,
                avatarUrlSmall,
                avatarUrlMedium,
                lastReadTime,
                verified,
                options,
                createTime,
                userGoogleInfo);
	}

	/**
	 * Returns the identifier for the user.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the first name for the user.
	 */
	public String getFirstName() {
		return firstName;
	}

	/**
	 * Returns the last name for the user.
	 */
	public String getLastName() {
		return lastName;
	}

	/**
	 * Returns the birthday for the user.
	 */
	public Date getBirthday() {
		return birthday;
	}

	/**
	 * Returns the email for the user.
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Returns the avatar URL for the user.
	 * 
	 * @return The avatar URL or null, if none exists.
	 */
	public URL getAvatarUrl() {
		return avatarUrl;
	}

	/**
	 * Indicates if there is an avatar URL for the user or not.
	 */
	public boolean hasAvatarUrl() {
		return avatarUrl != null;
	}

	/**
	 * Indicates if there is a small avatar image URL for the user or not.
	 *
	 * @return true, if smallAvatarImageUrl is not null
	 */
	public boolean hasSmallAvatarImageUrl() {
		return smallAvatarImageUrl != null;
	}

	/**
	 * Returns the small avatar image URL for the user.
	 *
	 * @return The small avatar image URL, or null if none exists.
	 */
	public URL getSmallAvatarImageUrl()
	{
		return smallAvatarImageUrl;
	}

	/**
	 * Indicates if there is a medium avatar image URL for the user or not.
	 *
	 * @return true, if mediumAvatarImageUrl is not null
	 */
	public boolean hasMediumAvatarImageUrl() {
		return mediumAvatarImageUrl != null;
	}

	/**
	 * Returns the medium avatar image URL for the user.
	 *
	 * @return The medium avatar image URL, or null if none exists.
	 */
	public URL getMediumAvatarImageUrl()
	{
		return mediumAvatarImageUrl;
	}

	/**
	 * Returns the last read time for the user.
	 * 
	 * @return The last read time, or null if the value is not set on the server.
	 */
	public Date getLastReadTime() {
		return lastReadTime;
	}

	/**
	 * Returns true if the user has been verified.
	 * 
	 * @return True if the user has been verified, and false otherwise.
	 */
	public boolean getIsVerified() {
		return verified;
	}

	/**
	 * Returns true if the user is considered active. Inactive users
	 * have the id "-1".
	 * 
	 * @return True, if they are active. False if they are inactive.
	 */
	public boolean getIsActive()
	{
		// A user constructed with a null id makes this throw NullPointerException.
		return !id.equals("-1");		
	}

	/**
	 * Returns the value of the given option, or false if it is not set.
	 */
	public boolean getOption(AvocadoUserOption option) {
		// An option that is absent from the map reads as false.
		Boolean value = options.get(option);
		return value != null && value;
	}

	/**
	 * Returns the create time for this user, or null if the value
	 * is not set on the server.
	 */
	public Date getCreateTime() {
		return createTime;
	}

    public AvocadoUserGoogleInfo getGoogleInfo() {
        return googleInfo;
    }

    public boolean isUserCalendarSynced() {
        // Having Google info counts as synced whatever the flag holds.
        return googleInfo != null || calendarSynced;
    }

	/**
	 * Age in whole years, or UNKNOWN_AGE (-1) when birthday is unset. Example: birth year 1990 on
	 * day 200, and today is year 2020 on day 150. That gives 30, then 29 because day 150 is before
	 * day 200.
	 */
	public int getAge() {
		if(birthday == null)
			return UNKNOWN_AGE;

		Calendar dob = Calendar.getInstance();
		dob.setTime(birthday);

		Calendar today = Calendar.getInstance();

		int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

		if (today.get(Calendar.DAY_OF_YEAR) < dob.get(Calendar.DAY_OF_YEAR)){
			age--;
		}
		return age;
	}

	public void setCalendarSynced(boolean calendarSynced){
		this.calendarSynced = calendarSynced;
	}
}
