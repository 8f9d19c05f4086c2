package io.avocado.apiclient;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import io.avocado.android.io.ListItemOpHandler;
import io.avocado.android.io.ListOpHandler;
import io.avocado.android.io.ListUpdateNotificationsHandler;
import io.avocado.android.io.MessageNotificationsHandler;
import io.avocado.android.subscription.AvocadoSubscriptionListener;
import io.avocado.apiclient.models.AvocadoImageSearchResult;
import io.avocado.apiclient.models.AvocadoImageSearchResults;
import io.avocado.apiclient.models.AvocadoKissActivity;
import io.avocado.apiclient.models.AvocadoListUpdate;
import io.avocado.apiclient.models.AvocadoSubscription;
import io.avocado.apiclient.models.AvocadoTypingState;
import io.avocado.apiclient.models.AvocadoVenueLocation;
import io.avocado.apiclient.models.SubscriptionUsageQuotas;
import io.avocado.apiclient.tasks.AvocadoRetrieveLatestSubscriptionTask;
import io.avocado.apiclient.tasks.PearsAccount;
import io.avocado.apiclient.tasks.RetrieveCoupleTask;
import io.avocado.socketio.SocketIOClient;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one login (couple, user IDs, cookies, signature, Pears account, latest
 * subscription) next to the socket and reconnect bookkeeping. Request methods and socket callbacks
 * read and replace these same fields.
 */
public class AvocadoAPIClient {
	
	private static final String SUBSCRIPTION_LOG_TAG = "AvocadoApiClient + Subscriptions";
	
	private final String LOG_TAG = "AvocadoAPI";
	
	/**
	 * Used by notifySubscriptionListenerOfExpiringSubscriptionIfNeeded as 3*24*60*60*1000 =
	 * 259,200,000 ms. That product is computed in int, so a value of 25 or more would overflow
	 * before it is widened to long.
	 */
	private static final int daysBeforeExpiringToAlertUser = 3;
	
	/**
	 * reconnectRealTimeChannelIfPossible counts disconnects from 1 and gives up when the count
	 * reaches this value. Disconnects 1 through 19 therefore schedule a reconnect and the 20th
	 * reports giving up, unless onConnect resets the count in between.
	 */
	private static final int MaxSocketIOConnectionAttempts = 20;
	
	/**
	 * Host for everything except login, signUp and checkUserEmail, which use signupAPIHost.
	 * resetSocketIOHostParameters also derives the socket URI from this host.
	 */
	private final URI baseAPIHost;
	private final URI signupAPIHost;
	/**
	 * Set by setSocketIOHostParameters without a leading slash, for example "api/stream", and
	 * handed to SocketIOClient next to socketIOURI.
	 */
	private String socketIOResource;
	private final Context mContext;
	
	/**
	 * Copied from the couple by setCoupleFromJSON and formatted into the "user/…", emoticon and
	 * device-registration paths. logout and a failed couple import set both IDs back to null.
	 */
	private String currentUserId;
	private String otherUserId;
	
	/**
	 * The single gate checked by createAuthenticatedRequest and establishRealTimeChannel. It is
	 * set by setCoupleFromJSON and setFromAuthStorageItem and cleared by logout.
	 */
	private boolean loggedIn;
	/**
	 * Cached couple, replaced by setCoupleFromJSON and changed in place by the avatar, option,
	 * user-info and user/updates paths. The getLocal* accessors read it without any network call.
	 */
	private AvocadoCouple couple;
	/**
	 * Parsed from the same JSON as the couple. retrieveCouple reads hasPearsProfile() on it before
	 * re-parsing, so login or setFromAuthStorageItem has to have set it first.
	 */
	private PearsAccount pearsAccount;
	
	/**
	 * Written only by setLatestSubscriptionFromJson. A failed fetch or parse keeps the previous
	 * value, so retrieveLatestSubscription and getLocalLatestSubscription can return an older
	 * subscription.
	 */
	private AvocadoSubscription latestSubscription;
	
	private String developerId;
	private String developerKey;
	/**
	 * developerId + ":" + 64 hex characters of SHA-256 over the user_email cookie followed by
	 * developerKey. It stays null until generateSignature runs, and createAuthenticatedRequest
	 * attaches whatever it holds.
	 */
	private String signature;
	/**
	 * login merges response cookies into this map and setFromAuthStorageItem replaces it with the
	 * stored map. Login hands this same map object to the AuthStorageItem, so the clear() in
	 * logout also empties that item's authCookies.
	 */
	private Map<String, String> authenticationCookies;
	
	/**
	 * Snapshot of a login that the app can keep and later pass to setFromAuthStorageItem.
	 * coupleJSON is the whole login response, so both the couple and the Pears account are parsed
	 * again from it. As an inner class each instance also holds a reference to its client.
	 */
	public class AuthStorageItem{
		/**
		 * Only the host part of baseAPIHost, with no scheme or port. setFromAuthStorageItem reads
		 * coupleJSON and authCookies but not apiDomain, email or password.
		 */
		public String apiDomain;
		public String email = null, password = null;
		public final JSONObject coupleJSON;
		public final Map<String, String> authCookies;
		public boolean hasPearsProfile = false;
		public AuthStorageItem(String apiDomain, JSONObject coupleJSON, Map<String, String> authCookies, String email, String password, boolean hasPearsProfile) {
			this.apiDomain = apiDomain;
			this.coupleJSON = coupleJSON;
			this.authCookies = authCookies;
			this.email = email;
			this.password = password;
			this.hasPearsProfile = hasPearsProfile;
		}
	}
	
	/**
	 * True only after tearDownRealTimeChannel closes a connected socket, and false again once
	 * establishRealTimeChannel runs. The disconnect paths read it to tell a requested close from a
	 * dropped connection, dropping the socket in the first case and scheduling a reconnect in the
	 * second.
	 */
	private boolean requestingSocketIODisconnect = false;
	/**
	 * Number of reconnects since the last successful connect. onConnect and the give-up branch
	 * reset it to 0, and reconnectRealTimeChannelIfPossible keeps it across its own
	 * tearDownRealTimeChannel call.
	 */
	private int numSocketIOReconnectAttempts = 0;
	/**
	 * Delays in ms indexed by attempt-1, with later attempts clamped to the last 5000. For the 19
	 * attempts allowed before giving up, the delays add to 34,000 for the first ten plus 9 ×
	 * 5,000, so 79,000 ms, not counting the 50 ms start delay each time or the time spent
	 * connecting.
	 */
	private long[] reconnectAttemptSchedule = {1000, 2000, 2000, 3000, 3000, 4000, 4000, 5000, 5000, 5000};
	/**
	 * True between a scheduled reconnect and the next connect, give-up or establishRealTimeChannel
	 * call.
	 */
	private boolean reconnectingRealTimeConnection = false;
	
	private AvocadoSubscriptionListener subscriptionListener;
	private AvocadoRealtimeChannelListener realtimeListener;
	/**
	 * Null means no channel. getIsRealTimeChannelEstablished tests only this reference, so it
	 * reports true while a connection is still pending too.
	 */
	private SocketIOClient socketIO;
	/**
	 * Holds only scheme, host and port. resetSocketIOHostParameters rebuilds it from baseAPIHost
	 * on construction, after login and after every teardown.
	 */
	private URI socketIOURI;
	
	/**
	 * Set only by login and cleared by logout; setFromAuthStorageItem does not set it.
	 */
	private AuthStorageItem authStorageItem;
	
	/**
	 * Read from PackageManager in the constructor and passed into every AvocadoAPIRequest. The
	 * values stay 0 and null when the context is null or the lookup throws.
	 */
	private int appVersion = 0;
	private String appName = null;
	
	/**
	 * A no-argument Handler binds to the Looper of the thread running the constructor, so the
	 * client has to be built on a thread with a Looper, and both reconnect runnables run on that
	 * thread.
	 */
	private Handler uiThreadHandler;
	// Reconnects are scheduled on the UI thread handler instead of being started directly from the disconnect callback
	private Runnable reconnectTimerRunnable, reconnectStartTimerRunnable;
	
	/**
	 * removeCallbacks drops any pending post of the runnable and does nothing when none is queued,
	 * so this is safe to call repeatedly.
	 */
	private void destroyReconnectTimer() {
		uiThreadHandler.removeCallbacks(reconnectTimerRunnable);
	}
	
	private void destroyReconnectStartTimer() {
		uiThreadHandler.removeCallbacks(reconnectStartTimerRunnable);
	}
	
	/**
	 * Context may be null for the package lookup, but the list and socket update paths later call
	 * mContext.getContentResolver(). baseAPIHost has to be set before the final
	 * resetSocketIOHostParameters call, which reads it.
	 */
	public AvocadoAPIClient(Context context, URI baseAPIHost, URI signupAPIHost, 
			String developerId, String developerKey, 
			AvocadoRealtimeChannelListener realtimeListener, 
			AvocadoSubscriptionListener subscriptionListener) {
		
		mContext = context;
		
		// URLs
		this.baseAPIHost = baseAPIHost;
		this.signupAPIHost = signupAPIHost;
		
		this.developerId = developerId;
		this.developerKey = developerKey;
		signature = null;
		authenticationCookies = new HashMap<String, String>();
		
		this.realtimeListener = realtimeListener;
		this.subscriptionListener = subscriptionListener;
		
		uiThreadHandler = new Handler();
		
		// Removes any other queued copy of itself, then calls establishRealTimeChannel, which
		// reconnects only if still logged in.
		reconnectTimerRunnable = new Runnable() {
			@Override public void run() {
				destroyReconnectTimer();
				onReconnectTimerFired();
			}
		};
		
		// Posted 50 ms after a disconnect or error. It bumps the attempt counter and either gives
		// up or tears down and schedules reconnectTimerRunnable.
		reconnectStartTimerRunnable = new Runnable() {
			@Override public void run() {
				destroyReconnectStartTimer();
				reconnectRealTimeChannelIfPossible();
			}
		};
		
		// Flags 0 request only basic package info. Any exception here is printed and leaves
		// appName and appVersion at their defaults.
		if(context != null) {
			try {
				if(context.getPackageManager() != null) {
					PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					appName = packageInfo.packageName;
					appVersion = packageInfo.versionCode;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// Regenerates the static session key for this login. The hosts have to be assigned first,
		// because resetSocketIOHostParameters reads baseAPIHost.
		resetSession();
		resetSocketIOHostParameters();
	}
	
	// Tracking
	// Random session key, regenerated on construction and logout. It is also sent as the "source" of posted updates.
	static long sessionKey = new Random().nextLong();
	/**
	 * Decimal text of sessionKey, for example -42 becomes "-42". Both fields are static, so
	 * resetSession from any client instance changes them for all instances.
	 */
	static String uniqueSourceIdForUpdates = AvocadoAPIClient.sessionKey + "";
	
	private void resetSession() {
		sessionKey = new Random().nextLong();
		uniqueSourceIdForUpdates = AvocadoAPIClient.sessionKey + "";
	}
	
	// Authentication
	public boolean isLoggedIn() {
		return loggedIn;
	}
	
	/**
	 * Hex-encodes the digest by masking each byte to 0..255 and left-padding single digits. For
	 * example, byte -1 gives "ff" and byte 10 gives "a", padded to "0a", so 32 bytes become 64
	 * characters. Without a user_email cookie the digest input starts with the text "null".
	 * getBytes() uses the platform default charset.
	 */
	private void generateSignature() {
		MessageDigest digest = null;
		
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch(NoSuchAlgorithmException e) {
			
		}
		
		// Reads from the cookie map, so login has to merge the response cookies before calling
		// this, and setFromAuthStorageItem has to install the stored map first.
		String value = authenticationCookies.get("user_email");
		
		byte[] bytes = digest.digest((value + developerKey).getBytes());
		
		StringBuffer hexString = new StringBuffer();
		
		for(int i = 0, len = bytes.length; i < len; i++) {
			String hex = Integer.toHexString(0xff & bytes[i]);
			
			if(hex.length() == 1) {
				hexString.append('0');
			}
			
			hexString.append(hex);
		}
		
		signature = developerId + ":" + hexString.toString();
	}
	
	/**
	 * Unauthenticated POST to "user" on baseAPIHost. firstName and lastName are sent only when
	 * non-null. It returns null when the request throws and changes no login state, so callers
	 * still have to log in afterwards.
	 */
	public AvocadoAPIResponse acceptInvitation(String coupleEmail, String currentPassword, String firstName,
			String lastName) {
			
		AvocadoAPIRequest request = createRequest("POST", "user");
		
		request.addPostParameter("your_email", coupleEmail);
		request.addPostParameter("password", currentPassword);
		
		if(firstName != null) {
			request.addPostParameter("your_first_name", firstName);
		}
		
		if(lastName != null) {
			request.addPostParameter("your_last_name", lastName);
		}
		
		AvocadoAPIResponse response = null;
		
		try {
			response = request.getAPIResponse(sessionKey);
		} catch(AvocadoAPIException e2) {
			e2.printStackTrace();
		}
		
		return response;
	}
	
	/**
	 * Performs a login. NOTE: If the response is successful, the couple may still be null. To confirm the
	 * login was truly successful (not just whether the call succeeded), check getLocalCouple() != null.
	 */
	public AvocadoAPIResponse login(String email, String password) throws AvocadoAPIException {
		// Talks to signupAPIHost, not baseAPIHost. A failed HTTP call returns the response
		// untouched; a transport failure propagates as AvocadoAPIException.
		AvocadoAPIRequest request = createRequest(signupAPIHost, "POST", "authentication/login");
		
		request.addPostParameter("email", email);
		request.addPostParameter("password", password);
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		
		if(response.wasSuccess()) {
			JSONObject responseJSON = response.getJSONObject();
			// Captured before setCoupleFromJSON replaces the couple, so the listener can compare
			// the other user's old and new last-read times.
			Date oldLastReadTime = getLocalOtherUser() != null ? getLocalOtherUser().getLastReadTime() : null;
			
			// Pears account and couple come from the same login JSON. If the couple cannot be
			// parsed but one was already cached, setCoupleFromJSON keeps the cached one and the
			// block below still runs.
			setPearsAccountFromJSON(responseJSON);
			setCoupleFromJSON(responseJSON);
			
			if(couple != null) {
				notifyRealtimeListenerOfLastReadTimeChangeIfNeeded(oldLastReadTime, getLocalOtherUser().getLastReadTime());
				// putAll merges rather than replaces, so cookies from an earlier session survive
				// unless the response sets the same names. The signature is then derived from the
				// freshly merged user_email cookie.
				authenticationCookies.putAll(response.getCookieMap());
				generateSignature(); // Generate the signature based on the email
				
				authStorageItem = new AuthStorageItem(
						baseAPIHost.getHost(), responseJSON, 
						authenticationCookies, 
						email, password, pearsAccount.hasPearsProfile());
				
				// The socket URI is rebuilt from baseAPIHost; an existing socket object keeps its
				// own URI until it is torn down and recreated.
				resetSocketIOHostParameters();
			}
		}
		
		return response;
	}
	
	/**
	 * Does not close the socket, so tearDownRealTimeChannel has to be called separately.
	 * pearsAccount, latestSubscription and signature keep their values, but
	 * createAuthenticatedRequest refuses requests once loggedIn is false.
	 */
	public void logout() {
		loggedIn = false;
		couple = null;
		authStorageItem = null;
		currentUserId = null;
		otherUserId = null;
		
		authenticationCookies.clear();
		
		// A new sessionKey and source ID mean requests from the next login cannot share the old
		// session's values.
		resetSession();
	}
	
	public AuthStorageItem getAuthStorageItem() {
		return authStorageItem;
	}
	
	/**
	 * The couple is imported first; cookies, signature and loggedIn change only when that import
	 * reports success. Returns false when setCoupleFromJSON fails, leaving the previous cookie map
	 * in place. The stored map object itself becomes the client's cookie map.
	 */
	public boolean setFromAuthStorageItem(AuthStorageItem item) {
		boolean retVal = true;
		boolean importedCouple = setCoupleFromJSON(item.coupleJSON);
		
		if(importedCouple == true) {
			authenticationCookies = item.authCookies;
			// Has to follow the cookie swap, because the signature hashes the user_email cookie
			// from the stored map.
			generateSignature();
			loggedIn = true;
			setPearsAccountFromJSON(item.coupleJSON);
		} else {
			retVal = false;
		}
		
		return retVal;
	}
	
	/**
	 * Replaces pearsAccount with whatever PearsAccount.fromJSON returns and reports true in every
	 * case.
	 */
	private boolean setPearsAccountFromJSON(JSONObject object){
		pearsAccount = this.getPearsAccountFromJSON(object);
		return true;
	}
	
	/**
	 * Three outcomes. A parsed couple is adopted and its user IDs copied. No parsed couple and
	 * none cached clears the IDs and loggedIn but still returns true. No parsed couple with one
	 * cached keeps the cached couple and returns true. Only an exception while reading the users
	 * gives false.
	 */
	private boolean setCoupleFromJSON(JSONObject object) {
		boolean retVal = false;
		final AvocadoCouple newCouple = this.getCoupleFromJSON(object);
		
		if(newCouple != null) {
			try{
				// Assigned before the IDs are read, so the catch below has to null it again when
				// getCurrentUser or getOtherUser throws.
				couple = newCouple;
				currentUserId = couple.getCurrentUser().getId();
				otherUserId = couple.getOtherUser().getId();
				loggedIn = true;
				retVal = true;
			}catch(Exception e){
				currentUserId = null;
				otherUserId = null;
				loggedIn = false;
				couple = null;
				e.printStackTrace();
			}
		} else if(couple == null){	
			currentUserId = null;
			otherUserId = null;
			loggedIn = false;
			retVal = true;
		} else {
			retVal = true;
		}
		
		return retVal;
	}
	
	public AvocadoCouple getLocalCouple() {
		// returns the cached version
		return couple;
	}
	
	public PearsAccount getLocalPearsAccount() {
		return pearsAccount;
	}
	
	/**
	 * Returns null when the response has no JSON body, and then no field or listener is touched.
	 * Otherwise it refreshes the couple and Pears account and notifies the realtime and
	 * subscription listeners.
	 */
	public AvocadoCouple retrieveCouple() throws AvocadoAPIException {
		AvocadoCouple retval = null;
		
		AvocadoAPIRequest request = createAuthenticatedRequest("GET", "couple");
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		
		JSONObject coupleJSON = response.getJSONObject(); // raw json
		
		if(coupleJSON != null){
			
			Log.i(SUBSCRIPTION_LOG_TAG, "Retrieved couple: " + coupleJSON);
			
			// Both old values are read before the re-parse so they can be compared with the new
			// ones afterwards; reading them later would always compare a value with itself.
			Date otherUserLastReadTime = getLocalOtherUser() != null ? getLocalOtherUser().getLastReadTime() : null;
			boolean hadPearsProfile = pearsAccount.hasPearsProfile();
			
			setCoupleFromJSON(coupleJSON);
			setPearsAccountFromJSON(coupleJSON);
			
			// Send couple to realtime listener 
			notifyRealtimeListenerOfUpdatedCouple(coupleJSON);
			// Check if the user has read something new!
			notifyRealtimeListenerOfLastReadTimeChangeIfNeeded(otherUserLastReadTime, getLocalOtherUser().getLastReadTime());
			
			// Called on every successful refresh, so an expiring one-time subscription triggers
			// the warning callback again on each call while it stays within the three-day window.
			notifySubscriptionListenerOfExpiringSubscriptionIfNeeded(couple.getSubscriptionInfo());
			
			// Notify handler if the pears profile state changed
			if(hadPearsProfile != pearsAccount.hasPearsProfile()){
				realtimeListener.realTimePearsStateUpdated();
			}
			
			retval = couple;
		}
		return retval;
	}
	
	/**
	 * Runs a RetrieveCoupleTask against this client. The empty onPostExecute means nothing is done
	 * with the result here, so any effect has to happen inside the task itself.
	 */
	public void updateCoupleAsync() {
		RetrieveCoupleTask couplesLookupTask = new RetrieveCoupleTask(this) {			
			@Override protected void onPostExecute(AvocadoCouple avoCouple) {
			}
		};
		
		couplesLookupTask.execute();
	}
	
	private PearsAccount getPearsAccountFromJSON(JSONObject coupleJSON){		
		PearsAccount account = PearsAccount.fromJSON(coupleJSON);
		return account;
	}
	
	/**
	 * Returns null on JSONException; other exceptions from AvocadoCouple.fromJSON propagate to the
	 * caller.
	 */
	private AvocadoCouple getCoupleFromJSON(JSONObject coupleJSON) {
		AvocadoCouple couple = null;
		
		try {
			couple = AvocadoCouple.fromJSON(coupleJSON);
		} catch(JSONException e) {
			Log.e(LOG_TAG, "Malformed JSON for couple.", e);
		}
		
		return couple;
	}
	
	public AvocadoUser getLocalCurrentUser() {
		return couple != null ? couple.getCurrentUser() : null;
	}
	
	/**
	 * Fetches the current user fresh by currentUserId without updating the cached couple; a
	 * missing body or malformed JSON yields null.
	 */
	public AvocadoUser getCurrentUser() throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoUser currentUser = null;
		AvocadoAPIRequest request = createAuthenticatedRequest("GET", String.format("user/%1$s", currentUserId));
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		JSONObject userJSON = response.getJSONObject();
		
		if(userJSON != null) {
			try {
				currentUser = AvocadoUser.fromJSON(userJSON);
			} catch(JSONException e) {
				Log.e(LOG_TAG, "Malformed JSON for user.", e);
			}
		}
		
		return currentUser;
	}
	
	/**
	 * Success is judged by an exact 200 code. On 200 the couple is imported, which can set
	 * loggedIn, but unlike login no cookies, signature or auth snapshot are stored.
	 */
	public AvocadoAPIResponse signUp(String yourFirstName, String yourEmail, String theirFirstName, String theirEmail, String password, String passwordConfirmation) throws AvocadoAPIException {
		AvocadoAPIRequest request = createRequest(signupAPIHost, "POST", "couple");
		
		request.addPostParameter("your_first_name", yourFirstName);
		request.addPostParameter("your_email", yourEmail);
		request.addPostParameter("their_first_name", theirFirstName);
		request.addPostParameter("their_email", theirEmail);
		request.addPostParameter("password", password);
		request.addPostParameter("password_confirmation", passwordConfirmation);
		request.addPostParameter("cross_invite_checks", "1");
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		
		if(response.getResponseCode() == 200) {
			JSONObject coupleJSON = response.getJSONObject();
			setCoupleFromJSON(coupleJSON);
		}
		
		return response;
	}
	
	/**
	 * The email is checked before any request is built. Both an empty string and a pattern
	 * mismatch throw AvocadoBadEmailException, so no network call happens for them.
	 */
	public AvocadoAPIResponse requestVerificationEmail(String email) throws AvocadoAPIException {
		if(TextUtils.isEmpty(email)) {
			throw new AvocadoBadEmailException();
		}
		
		boolean match = Patterns.EMAIL_ADDRESS.matcher(email).matches();
		
		if(!match) {
			throw new AvocadoBadEmailException();
		}
		
		AvocadoAPIRequest request = createAuthenticatedRequest("GET", "verify/resend");
		request.addQueryParameter("email", email);
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		
		return response;
	}
	
	public AvocadoAPIResponse changePassword(String currentPassword, String newPassword, String newPasswordConfirmation) throws AvocadoAPIException, AvocadoNotLoggedInException {
		
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "couple/password");
		
		request.addPostParameter("password", currentPassword);
		request.addPostParameter("new_password", newPassword);
		request.addPostParameter("new_password_confirmation", newPasswordConfirmation);
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		
		// The login snapshot keeps the credentials the app saves, so it takes the new password.
		if(response.wasSuccess() && authStorageItem != null) {
			authStorageItem.password = newPassword;
		}
		
		return response;
	}
	
	/**
	 * Unauthenticated lookup on signupAPIHost, validated like requestVerificationEmail. Returns
	 * null when the response cannot be turned into a lookup result.
	 */
	public AvocadoEmailLookupResult checkUserEmail(String email) throws AvocadoAPIException {
		if(TextUtils.isEmpty(email)) {
			throw new AvocadoBadEmailException();
		}
		
		boolean match = Patterns.EMAIL_ADDRESS.matcher(email).matches();
		
		if(!match) {
			throw new AvocadoBadEmailException();
		}
		
		AvocadoAPIRequest request = createRequest(signupAPIHost, "GET", "authentication/check_email");
		request.addQueryParameter("email", email);
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		
		AvocadoEmailLookupResult result = null;
		JSONObject coupleJSON = response.getJSONObject();
		
		try {
			result = AvocadoEmailLookupResult.fromJSON(email, coupleJSON);
		} catch(JSONException e) {
			Log.e(LOG_TAG, "Malformed JSON for user.", e);
		} catch(MalformedURLException e) {
			Log.e(LOG_TAG, "Malformed URL in user.", e);
		}
		
		return result;
	}
	
	/**
	 * Never returns null; a body that is not an array gives an empty list. Filtering happens only
	 * when both kind and label are given, so for example kind set with a null label returns every
	 * entry.
	 */
	public List<AvocadoCoupleInfo> getCoupleInfo(AvocadoCoupleInfo.Kind kind, String label) throws AvocadoAPIException, AvocadoNotLoggedInException {
		
		AvocadoAPIRequest request = createAuthenticatedRequest("GET", "couple/info");
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		
		JSONObject[] coupleInfoJSONArray = response.getJSONObjectArray();
		List<AvocadoCoupleInfo> coupleInfoObject = null;
		
		if(coupleInfoJSONArray == null) {
			
			coupleInfoObject = new ArrayList<AvocadoCoupleInfo>(0);
			
		} else {
			
			coupleInfoObject = new ArrayList<AvocadoCoupleInfo>(coupleInfoJSONArray.length);
			
			for(JSONObject coupleInfoJSON : coupleInfoJSONArray) {
				AvocadoCoupleInfo info = null;
				
				try {
					info = AvocadoCoupleInfo.fromJSON(coupleInfoJSON);
				} catch(JSONException e) {
					Log.e(LOG_TAG, "Malformed JSON for latest emoticons.", e);
					// Skips this entry but keeps the rest.
					continue;
				}
				
				if(info != null) {
					if((kind == null) || (label == null)) {
						coupleInfoObject.add(info);
					} else if(kind.equals(info.getKind()) && label.equals(info.getLabel())) {
						coupleInfoObject.add(info);
					}
				}
			}
		}
		
		return coupleInfoObject;
	}
	
	/**
	 * kind has to be non-null because toString() is called on it. A null info is sent as an empty
	 * string, and the result reflects only wasSuccess().
	 */
	public boolean setCoupleInfo(AvocadoCoupleInfo.Kind kind, String label, JSONObject info) throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "couple/info");
		
		request.addPostParameter("kind", kind.toString());
		request.addPostParameter("label", label);
		request.addPostParameter("info", info == null ? "" : info.toString());
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		
		return response.wasSuccess();
	}
	
	/**
	 * Entries that fail to parse are dropped before the list is reversed, so the result is the
	 * server order turned around, minus bad entries.
	 */
	public List<AvocadoEmoticon> getEmoticons() throws AvocadoAPIException, AvocadoNotLoggedInException {
		
		AvocadoAPIRequest request = createAuthenticatedRequest("GET", String.format("user/%1$s/emoticon", currentUserId));
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		
		JSONObject[] emoticonsJSON = response.getJSONObjectArray();
		List<AvocadoEmoticon> emoticons = null;
		
		if(emoticonsJSON == null) {
			
			emoticons = new ArrayList<AvocadoEmoticon>(0);
			
		} else {
			
			emoticons = new ArrayList<AvocadoEmoticon>(emoticonsJSON.length);
			
			for(JSONObject emoticonJSON : emoticonsJSON) {
				try {
					emoticons.add(AvocadoEmoticon.fromJSON(emoticonJSON));
				} catch(JSONException e) {
					Log.e(LOG_TAG, "Malformed JSON for latest emoticons.", e);
				}
			}
			
			Collections.reverse(emoticons);
		}
		
		return emoticons;
	}
	
	/**
	 * On success the parsed user replaces the couple's current user. A JSONException returns null
	 * and leaves the cached couple alone.
	 */
	public AvocadoUser setAvatar(InputStream imageStream) throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedUploadStreamRequest(String.format("user/%1$s/avatar/upload",
				currentUserId), imageStream);
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		
		AvocadoUser user = null;
		
		try {
			JSONObject jsonUser = response.getJSONObject();
			user = AvocadoUser.fromJSON(jsonUser);
			
			if(couple != null) {
				couple.setCurrentUser(user);
			}
		} catch(JSONException e) {
			Log.e(LOG_TAG, "Could not convert user from avatar upload request.", e);
			user = null;
		}
		
		return user;
	}
	
	/**
	 * Same flow as the stream variant, but the file goes up as a multipart "image" with a "jpg"
	 * extension and upload progress is reported to uploadListener. NullPointerException during
	 * parsing is also turned into a null result.
	 */
	public AvocadoUser setAvatar(File imageFile, AvocadoAPIRequest.UploadListener uploadListener) throws AvocadoAPIException,
		AvocadoNotLoggedInException {
		
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", String.format("user/%1$s/avatar/upload", currentUserId));
		request.addUploadFile(imageFile, "image", "jpg");
		request.addUploadListener(uploadListener);
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		AvocadoUser user = null;
		
		try {
			JSONObject jsonUser = response.getJSONObject();
			user = AvocadoUser.fromJSON(jsonUser);
			
			if(couple != null) {
				couple.setCurrentUser(user);
			}
		} catch(JSONException e) {
			Log.e(LOG_TAG, "Could not convert user from avatar upload request.", e);
			user = null;
		} catch(NullPointerException npe) {
			Log.e(LOG_TAG, "Could not convert user from avatar upload request. NPE", npe);
			user = null;
		}
		
		return user;
	}
	
	/**
	 * The enum constant's name() is the form field, with "1" or "0" as its value. A null Boolean
	 * throws NullPointerException when it is unboxed, before any request is sent.
	 */
	public AvocadoUser setOptionForCurrentUser(AvocadoUserOption option, Boolean value) throws AvocadoAPIException, AvocadoNotLoggedInException {
		
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", String.format("user/%1$s/options", currentUserId));
		request.addPostParameter(option.name(), value ? "1" : "0");
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		AvocadoUser user = null;
		
		if(!response.wasSuccess()) {
			
			return null;
			
		} else {
			
			try {
				JSONObject jsonUser = response.getJSONObject();
				user = AvocadoUser.fromJSON(jsonUser);
				
				if(couple != null) {
					couple.setCurrentUser(user);
				}
			} catch(JSONException e) {
				Log.e(LOG_TAG, "Could not convert user from set option request.", e);
				user = null;
			}
		}
		
		return user;
	}
	
	/**
	 * Every map entry becomes one post parameter. updateUser is used instead of setCurrentUser
	 * because the target may be either half of the couple.
	 */
	private AvocadoUser setInfoForUser(AvocadoUser targetUser, Map<String, String> userInfoDict) throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", String.format("user/%1$s/info", targetUser.getId()));
		
		for(String key : userInfoDict.keySet()) {
			request.addPostParameter(key, userInfoDict.get(key));
		}
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		AvocadoUser user = null;
		
		if(!response.wasSuccess()) {
			
			return null;
			
		} else {
			
			try {
				JSONObject jsonUser = response.getJSONObject();
				user = AvocadoUser.fromJSON(jsonUser);
				
				if((couple != null) && (user != null)) {
					couple.updateUser(user);
				}
			} catch(JSONException e) {
				Log.e(LOG_TAG, "Could not convert user from set user info request.", e);
				user = null;
			}
		}
		
		return user;
	}
	
	public AvocadoUser setNameForUser(AvocadoUser targetUser, String firstName, String lastName) throws AvocadoAPIException,
		AvocadoNotLoggedInException {
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("first_name", firstName);
		params.put("last_name", lastName);
		
		return setInfoForUser(targetUser, params);
	}
	
	/**
	 * Calendar months are 0-based, so January is 0. The time zone is set before set() so the
	 * fields mean UTC midnight; for example 1990, 0, 15 gives 632361600000 ms. MILLISECOND is
	 * cleared separately because set() leaves the current time's milliseconds in place.
	 */
	public AvocadoUser setBirthdayForUser(AvocadoUser targetUser, int year, int month, int day,
			String fullTimezoneString) throws AvocadoAPIException, AvocadoNotLoggedInException {
			
		Calendar cal = java.util.Calendar.getInstance();
		cal.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		cal.set(year, month, day, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		Date date = cal.getTime();
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("birthday", date.getTime() + "");
		params.put("timezone", fullTimezoneString);
		
		return setInfoForUser(targetUser, params);
	}
	
	/**
	 * Rejects an empty message before building a request. Returns true only on an exact 200, with
	 * no parsing of the body.
	 */
	public boolean setEmoticon(InputStream imageStream, String message) throws AvocadoAPIException, AvocadoNotLoggedInException {
		if(TextUtils.isEmpty(message)) {
			throw new AvocadoAPIException("Cannot send an empty or null emoticon.");
		}
		
		AvocadoAPIRequest request = createAuthenticatedUploadStreamRequest(String.format("user/%1$s/emoticon", currentUserId),
				imageStream);
		request.addPostParameter("text", message);
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		
		return (response.getResponseCode() == 200);
	}
	
	/**
	 * Any current emoticon is deleted first and that result is ignored, so the old emoticon is
	 * gone even if the upload that follows fails.
	 */
	public AvocadoEmoticon setEmoticon(File imageFile, String message, AvocadoEmoticon currentEmoticon,
			AvocadoAPIRequest.UploadListener listener) throws AvocadoAPIException, AvocadoNotLoggedInException {
			
		if(currentEmoticon != null) {
			deleteEmoticon(currentEmoticon);
		}
		
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", String.format("user/%1$s/emoticon", currentUserId));
		request.addPostParameter("text", message);
		request.addUploadFile(imageFile, "image", "jpg");
		request.addUploadListener(listener);
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		AvocadoEmoticon emoticon = null;
		
		try {
			emoticon = AvocadoEmoticon.fromJSON(response.getJSONObject());
		} catch(JSONException e) {
			Log.e(LOG_TAG, "Could not convert emoticon response into JSON.", e);
			emoticon = null;
		}
		
		return emoticon;
	}
	
	/**
	 * emoticon has to be non-null because its ID is formatted into the path; success means an
	 * exact 200.
	 */
	public boolean deleteEmoticon(AvocadoEmoticon emoticon) throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST",
				String.format("user/%1$s/emoticon/%2$s/delete", currentUserId, emoticon.getId()));
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		
		return (response.getResponseCode() == 200);
	}
	
	/**
	 * A null or empty caption is sent as "". Returns null when there is no response or no JSON
	 * body; not-logged-in and transport errors propagate.
	 */
	public AvocadoMedia publishImage(File imageFile, String caption, AvocadoAPIRequest.UploadListener listener) throws AvocadoAPIException {
		String type = "image";
		String extension = "jpg";
		
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "media");
		
		request.addPostParameter("source", uniqueSourceIdForUpdates); // specifies which app/device the person uploaded it from
		request.addPostParameter("caption", TextUtils.isEmpty(caption) ? "" : caption);
		request.addUploadFile(imageFile, type, extension);
		request.addUploadListener(listener);
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		
		AvocadoMedia media = null;
		
		if(response != null) {
			try {
				JSONObject rawObject = response.getJSONObject();
				if(rawObject != null) {
					media = AvocadoMedia.fromJSON(rawObject);
					media.setResponseMessage(response.getResponse());
				}
			} catch(JSONException e) {
				Log.e(LOG_TAG, "Could not convert response from publish file request.", e);
				media = null;
			}
		}
		
		return media;
	}
	
	/**
	 * Never throws. Every failure, including not being logged in, yields a placeholder
	 * AvocadoMedia with isValid false and a message, so callers have to check isValid rather than
	 * null.
	 */
	public AvocadoMedia publishVideo(File videoFile, String caption, AvocadoAPIRequest.UploadListener listener) {
		
		AvocadoMedia media;
		
		try {
			String type = "video";
			String extension = "mp4";
			
			AvocadoAPIRequest request = createAuthenticatedRequest("POST", "media");
			
			request.addPostParameter("source", uniqueSourceIdForUpdates); // specifies which app/device the person uploaded it from
			request.addPostParameter("caption", TextUtils.isEmpty(caption) ? "" : caption);
			request.addPostParameter("allow_transcode", "true");
			request.addPostParameter("allow_rotate", "true");
			
			request.addUploadFile(videoFile, type, extension);
			request.addUploadListener(listener);
			
			AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
			
			if(response != null) {
				try {
					JSONObject rawObject = response.getJSONObject();
					if(rawObject != null) {
						
						media = AvocadoMedia.fromJSON(rawObject);
						media.setResponseMessage(response.getResponse());
						media.setIsValid(true);
						Log.i(LOG_TAG,"media is valid");
					} else {
						
						media = new AvocadoMedia(null,null,null,null,null,null,-1,-1);
						media.setResponseMessage(response.getResponse());
						media.setIsValid(false);
						Log.i(LOG_TAG,"media is null");
					}
				} catch(JSONException e) {
					Log.e(LOG_TAG, "Could not convert response from publish file request.", e);
					media = new AvocadoMedia(null,null,null,null,null,null,-1,-1);
					media.setResponseMessage("Could not convert response from publish file request.");
					media.setIsValid(false);
				} 
			} else {
				Log.i(LOG_TAG,"Null response after video upload");
				media = new AvocadoMedia(null,null,null,null,null,null,-1,-1);
				media.setResponseMessage("Null response after video upload");
				media.setIsValid(false);
			}
		} catch(Exception e) {
			media = new AvocadoMedia(null,null,null,null,null,null,-1,-1);
			media.setResponseMessage("api failure: " + e.getMessage());
			media.setIsValid(false);
		}
		
		return media;
	}
	
	public AvocadoAPIResponse publishMessage(String message, String placeName, String streetAdress, double lat, double lon) throws AvocadoAPIException,
		AvocadoNotLoggedInException {
		
		// Empty messages throw before a request is built. Place name and address are sent only
		// when non-empty.
		if(TextUtils.isEmpty(message)) {
			throw new AvocadoAPIException("Cannot send an empty or null message.");
		}
		
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "conversation");
		request.addPostParameter("message", message);
		
		if(!TextUtils.isEmpty(placeName)) {
			request.addPostParameter("name", placeName);
		}
		
		if(!TextUtils.isEmpty(streetAdress)) {
			request.addPostParameter("address", streetAdress);
		}
		
		// -200 marks an unset coordinate
		if(lat != -200) {
			request.addPostParameter("lat", String.valueOf(lat));
		}
		
		if(lon != -200) {
			request.addPostParameter("long", String.valueOf(lon));
		}
		
		request.addPostParameter("source", uniqueSourceIdForUpdates); // specifies which app/device the person uploaded it from
		
		return request.getAPIResponse(sessionKey);
	}
	
	/**
	 * The response is discarded, so only exceptions report failure.
	 */
	public void bookmarkActivity(AvocadoActivity activity) throws AvocadoAPIException {
		if(activity == null || TextUtils.isEmpty(activity.getId())) {
			throw new AvocadoAPIException("Cannot bookmark a null activity.");
		}
		
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "bookmarks/create");
		request.addPostParameter("activity_id", activity.getId());
		request.getAPIResponse(sessionKey);
	}
	
	/**
	 * The response is discarded; an empty ID throws before any request is built.
	 */
	public void removeBookmark(String id) throws AvocadoAPIException {
		if(id == null || TextUtils.isEmpty(id)) {
			throw new AvocadoAPIException("Cannot bookmark a null activity.");
		}
		
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "bookmarks/delete");
		request.addPostParameter("activity_id", id);
		request.getAPIResponse(sessionKey);
	}
	
	/**
	 * Returns null unless the code is exactly 200 and the body parses as an activity.
	 */
	public AvocadoActivity publishHug() throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "conversation/hug");
		request.addPostParameter("source", uniqueSourceIdForUpdates); // specifies which app/device the person uploaded it from
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		
		AvocadoActivity activity = null;
		
		if(response.getResponseCode() == 200) {
			JSONObject rawActivity = response.getJSONObject();
			
			try {
				activity = AvocadoActivity.fromJSON(rawActivity);
			} catch(JSONException e) {
				Log.e(LOG_TAG, "Malformed JSON in sent activity.", e);
			}
		}
		
		return activity;
	}
	
	/**
	 * Sends a list of kisses and no image to the server
	 * @param kisses List of Kiss objects 
	 * @return AvocadoKissActivity on server response
	 */
	public AvocadoKissActivity publishKiss(List<AvocadoKissActivity.Kiss> kisses) throws AvocadoAPIException, AvocadoNotLoggedInException {
		return publishKissWithImageOrImageUrl(kisses, null, null);
	}
	
	/**
	 * Sends a list of kisses and an InputStream of an image to the server
	 * @param kisses List of Kiss objects
	 * @param imageStream InputStream for the overlay icon
	 * @return AvocadoKissActivity on server response
	 */
	public AvocadoKissActivity publishKiss(List<AvocadoKissActivity.Kiss> kisses, InputStream imageStream) throws AvocadoAPIException, AvocadoNotLoggedInException {
		return publishKissWithImageOrImageUrl(kisses, imageStream, null);
	}
	
	/**
	 * Send kiss to server by passing in a url where the image is located online. 
	 * Tells the server to do the image download from this URL
	 * @param kisses List of Kiss objects
	 * @param imageUrl URL for the overlay icon
	 * @return AvocadoKissActivity on server response
	 */
	public AvocadoKissActivity publishKiss(List<AvocadoKissActivity.Kiss> kisses, URL imageUrl) throws AvocadoAPIException, AvocadoNotLoggedInException {
		return publishKissWithImageOrImageUrl(kisses, null, imageUrl);
	}
	
	/**
	 * Internal method that can either send a stream or a image download link to the server
	 * @param kisses List of Kiss objects
	 * @param imageStream image sent directly to the server
	 * @param imageUrl that will be used by the server to find the kiss avatar.
	 * @return AvocadoKissActivity on server response
	 */
	private AvocadoKissActivity publishKissWithImageOrImageUrl(List<AvocadoKissActivity.Kiss> kisses, InputStream imageStream, 
		URL imageUrl) throws AvocadoAPIException, AvocadoNotLoggedInException {
		// A stream takes precedence: with one, the image is uploaded and imageUrl is ignored.
		// Without one, the URL (when given) is posted as media_url for the server to fetch.
		AvocadoAPIRequest request;
		if(imageStream == null) {
			request = createAuthenticatedRequest("POST", "conversation/kiss");

			if(imageUrl != null) {
				request.addPostParameter("media_url", imageUrl + "");
			}
		} else {
			request = createAuthenticatedUploadStreamRequest("conversation/kiss", imageStream);
		}
		
		request.addPostParameter("source", uniqueSourceIdForUpdates); // specifies which app/device the person uploaded it from
		
		// Three parallel arrays, where kiss i goes to index i of each, so the server pairs x, y
		// and rotation by position.
		String[] xes = new String[kisses.size()], yes = new String[kisses.size()], rotations = new String[kisses.size()];
		
		String x, y, rotation;
		
		for(int i = 0; i < kisses.size(); i++) {
			AvocadoKissActivity.Kiss k = kisses.get(i);
			
			x = k.getX() + "";
			y = k.getY() + "";
			rotation = k.getRotation() + "";
			
			xes[i] = x;
			yes[i] = y;
			rotations[i] = rotation;
		}
		
		request.addPostParameter("x", xes);
		request.addPostParameter("y", yes);
		request.addPostParameter("rotation", rotations);
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		AvocadoActivity activity = null;
		
		if(response.getResponseCode() == 200) {
			JSONObject rawActivity = response.getJSONObject();
			
			try {
				activity = AvocadoActivity.fromJSON(rawActivity);
			} catch(JSONException e) {
				Log.e(LOG_TAG, "Malformed JSON in sent activity.", e);
			}
		}
		
		// A null activity passes the cast; a parsed activity of another subclass would throw
		// ClassCastException.
		return (AvocadoKissActivity)activity;
	}
	
	public AvocadoUser getLocalOtherUser() {
		return couple != null ? couple.getOtherUser() : null;
	}
	
	/**
	 * Fetches the other user fresh by otherUserId without touching the cached couple.
	 */
	public AvocadoUser getOtherUser() throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoUser otherUser = null;
		AvocadoAPIRequest request = createAuthenticatedRequest("GET", String.format("user/%1$s", otherUserId));
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		JSONObject userJSON = response.getJSONObject();
		
		if(userJSON != null) {
			try {
				otherUser = AvocadoUser.fromJSON(userJSON);
			} catch(JSONException e) {
				Log.e(LOG_TAG, "Malformed JSON for user.", e);
			}
		}
		
		return otherUser;
	}
	
	/**
	 * Maps to the private overload as (include, only) = (false, false); the two variants below use
	 * (true, false) and (true, true).
	 */
	public AvocadoAPIResponse getActivities(Date beforeDate, Date afterDate) throws AvocadoAPIException {
	
		return getActivities(beforeDate,afterDate, false,false);
	}
	
	public AvocadoAPIResponse getActivitiesAndBookmarkedActivities(Date beforeDate, Date afterDate) throws AvocadoAPIException {
		return getActivities(beforeDate,afterDate, true, false);
	}
	
	public AvocadoAPIResponse getBookmarkedActivities(Date beforeDate, Date afterDate) throws AvocadoAPIException {
		return getActivities(beforeDate,afterDate, true, true);
	}
	
	/**
	 * Always sends exclude_type=activity. When both dates are given only "before" is sent, for
	 * example before=2000 and after=1000 sends just before=2000.
	 */
	private AvocadoAPIResponse getActivities(Date beforeDate, Date afterDate, boolean includeBookmarked, boolean onlyBookmarked) throws AvocadoAPIException {
		
		AvocadoAPIRequest request = createAuthenticatedRequest("GET", "activities");
		request.addQueryParameter("exclude_type", "activity");
		if (includeBookmarked) {
			request.addQueryParameter("include_bookmarks", "true");
		}
		if (onlyBookmarked) {
			request.addQueryParameter("only_bookmarked", "true");
		}
		
		if(!(beforeDate == null && afterDate == null)) {
			if(beforeDate != null) {
				request.addQueryParameter("before", beforeDate.getTime() + "");
			} else if(afterDate != null) {
				request.addQueryParameter("after", afterDate.getTime() + "");
			}
		}
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		
		return response;
	}
	
	public boolean deleteActivity(AvocadoActivity activity) throws AvocadoAPIException, AvocadoNotLoggedInException {

		return deleteActivity(activity.getId());
	}
	

	public boolean deleteActivity(String activityId) throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "activities/" + activityId + "/delete");
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		return response.wasSuccess();
	}
	
	/**
	 * Returns the raw response; callers parse the lists themselves.
	 */
	public AvocadoAPIResponse getLatestLists() throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("GET", "lists");
		return request.getAPIResponse(sessionKey);
	}
	
	/**
	 * Raw responses from these list endpoints are returned unparsed, unlike the listFromResponse
	 * variants below, which also apply changes locally.
	 */
	public AvocadoAPIResponse deleteList(String listId) throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "lists/" + listId + "/delete");
		request.addPostParameter("source", uniqueSourceIdForUpdates); // specifies which app/device the person uploaded it from
		return request.getAPIResponse(sessionKey);
	}
	
	public AvocadoAPIResponse createList(String listName) throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "lists");
		request.addPostParameter("name", listName);
		request.addPostParameter("source", uniqueSourceIdForUpdates); // specifies which app/device the person uploaded it from
		return request.getAPIResponse(sessionKey);
	}
	
	public AvocadoAPIResponse getListById(String avocadoListId) throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("GET", "lists/" + avocadoListId);
		return request.getAPIResponse(sessionKey);
	}
	
	public AvocadoAPIResponse deleteListItem(String avocadoListId, String avocadoListItemId) throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "lists/" + avocadoListId + "/" + avocadoListItemId + "/delete");
		request.addPostParameter("source", uniqueSourceIdForUpdates); // specifies which app/device the person uploaded it from
		return request.getAPIResponse(sessionKey);
	}
	
	/**
	 * The item path without a suffix serves completion, importance, index and text edits; only the
	 * posted fields differ.
	 */
	public AvocadoAPIResponse setListItemComplete(String avoListId, String avoListItemId, boolean isComplete) throws AvocadoAPIException,
		AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "lists/" + avoListId + "/" + avoListItemId);
		request.addPostParameter("complete", isComplete ? "1" : "0");
		request.addPostParameter("source", uniqueSourceIdForUpdates); // specifies which app/device the person uploaded it from
		return request.getAPIResponse(sessionKey);
	}
	
	public AvocadoAPIResponse setListItemImportant(String listId, String listItemId, boolean isImportant) throws AvocadoAPIException,
		AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "lists/" + listId + "/" + listItemId);
		request.addPostParameter("important", isImportant ? "1" : "0");
		request.addPostParameter("source", uniqueSourceIdForUpdates); // specifies which app/device the person uploaded it from
		return request.getAPIResponse(sessionKey);
	}
	
	public AvocadoAPIResponse updateListName(String listId, String listName) throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "lists/" + listId);
		request.addPostParameter("name", listName);
		request.addPostParameter("source", uniqueSourceIdForUpdates); // specifies which app/device the person uploaded it from
		return request.getAPIResponse(sessionKey);
	}
	
	/**
	 * Posts a new index for the item on the item path, returning the raw response.
	 */
	public AvocadoAPIResponse moveListItemToIndex(String avoListId, String avoListItemId, int newIndex) throws AvocadoAPIException,
		AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "lists/" + avoListId + "/" + avoListItemId);
		request.addPostParameter("index", String.format("%d$1", newIndex));
		request.addPostParameter("source", uniqueSourceIdForUpdates); // specifies which app/device the person uploaded it from
		return request.getAPIResponse(sessionKey);
	}
	
	/**
	 * Parses the list and applies the raw response to the content provider through ListOpHandler.
	 * A JSONException from parsing skips the local apply too, since it is inside the same try, and
	 * returns null.
	 */
	private AvocadoList listFromResponse(AvocadoAPIResponse response) {
		JSONObject listJSON = response.getJSONObject();
		AvocadoList list = null;
		
		try {
			list = AvocadoList.fromJSON(listJSON);
			
			ListOpHandler listOpHandler = new ListOpHandler(mContext);
			listOpHandler.parseAndApply(response.getResponse(), mContext.getContentResolver());
		} catch(JSONException e) {
			Log.e(LOG_TAG, "Malformed JSON for list.", e);
		}
		
		return list;
	}
	
	/**
	 * -1 means no index parameter, so the item position is left to the server.
	 */
	public AvocadoListItem addListItem(String avocadoListId, String itemText) throws AvocadoAPIException, AvocadoNotLoggedInException {
		return addListItemAtIndex(avocadoListId, itemText, -1);
	}
	
	public AvocadoListItem addListItemAtIndex(String avocadoListId, String itemText, int idx) throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "lists/" + avocadoListId);
		
		request.addPostParameter("text", itemText);
		request.addPostParameter("source", uniqueSourceIdForUpdates); // specifies which app/device the person uploaded it from
		
		if(idx >= 0) {
			request.addPostParameter("index", String.format("%d$1", idx));
		}
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		JSONObject listItemJSON = response.getJSONObject();
		AvocadoListItem item = null;
		
		try {
			item = AvocadoListItem.fromJSON(listItemJSON);
		} catch(JSONException e) {
			Log.e(LOG_TAG, "Malformed JSON for list item.", e);
		}
		// Unlike listFromResponse, the local apply runs even when the item JSON failed to parse,
		// because it sits outside the try.
		ListItemOpHandler listItemOpHandler = new ListItemOpHandler(mContext, avocadoListId, idx);
		listItemOpHandler.parseAndApply(response.getResponse(), mContext.getContentResolver());
		
		return item;
	}
	
	public AvocadoListItem addListItemWithImage(AvocadoList avocadoList, String itemText, InputStream imageStream)
		throws AvocadoAPIException, AvocadoNotLoggedInException {
		return addListItemWithImageAtIndex(avocadoList, itemText, -1, imageStream);
	}
	
	/**
	 * Same flow as addListItemAtIndex, but with a streamed image and the list taken as an object;
	 * the index is only sent for atIndex >= 0.
	 */
	public AvocadoListItem addListItemWithImageAtIndex(AvocadoList avocadoList, String itemText, int atIndex, InputStream imageStream)
		throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedUploadStreamRequest("lists/" + avocadoList.getId(), imageStream);
		request.addPostParameter("text", itemText);
		
		if(atIndex >= 0) {
			request.addPostParameter("index", String.format("%d$1", atIndex));
		}
		
		request.addPostParameter("source", uniqueSourceIdForUpdates); // specifies which app/device the person uploaded it from
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		JSONObject listItemJSON = response.getJSONObject();
		AvocadoListItem item = null;
		
		try {
			item = AvocadoListItem.fromJSON(listItemJSON);
		} catch(JSONException e) {
			Log.e(LOG_TAG, "Malformed JSON for list item.", e);
		}
		ListItemOpHandler listItemOpHandler = new ListItemOpHandler(mContext, avocadoList.getId(), atIndex);
		listItemOpHandler.parseAndApply(response.getResponse(), mContext.getContentResolver());
		
		return item;
	}
	
	public AvocadoList addImageToListItem(AvocadoList avocadoList, AvocadoListItem avocadoListItem, InputStream imageStream)
		throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedUploadStreamRequest("lists/" + avocadoList.getId() + "/" + avocadoListItem.getId(),
				imageStream);
		request.addPostParameter("source", uniqueSourceIdForUpdates); // specifies which app/device the person uploaded it from
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		return listFromResponse(response);
	}
	
	/**
	 * The current text is posted again along with delete_image=1, and the updated list is parsed
	 * and applied locally.
	 */
	public AvocadoList removeListItemImage(AvocadoList avocadoList, AvocadoListItem avocadoListItem) throws AvocadoAPIException,
		AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "lists/" + avocadoList.getId() + "/" + avocadoListItem.getId());
		request.addPostParameter("text", avocadoListItem.getText());
		request.addPostParameter("delete_image", "1");
		request.addPostParameter("source", uniqueSourceIdForUpdates); // specifies which app/device the person uploaded it from
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		return listFromResponse(response);
	}
	
	public AvocadoList renameListItem(AvocadoList avocadoList, AvocadoListItem avocadoListItem, String newName) throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "lists/" + avocadoList.getId() + "/" + avocadoListItem.getId());
		request.addPostParameter("text", newName);
		request.addPostParameter("source", uniqueSourceIdForUpdates); // specifies which app/device the person uploaded it from
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		return listFromResponse(response);
	}
	
	/**
	 * The returned list comes from the copy response and goes through the same local apply as the
	 * other item edits.
	 */
	public AvocadoList copyListItemToList(AvocadoList sourceList, AvocadoListItem item, AvocadoList destList) throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "lists/" + sourceList.getId() + "/" + item.getId() + "/copy");
		request.addPostParameter("destination_list_id", destList.getId());
		request.addPostParameter("source", uniqueSourceIdForUpdates); // specifies which app/device the person uploaded it from
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		return listFromResponse(response);
	}
	
	/**
	 * 0 means unset for both bounds. When both are non-zero only "before" is sent.
	 */
	public AvocadoAPIResponse getMedia(long beforeDate, long afterDate) throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("GET", "media");
		
		if(beforeDate != 0) {
			request.addQueryParameter("before", beforeDate + "");
		} else if(afterDate != 0) {
			request.addQueryParameter("after", afterDate + "");
		}
		
		return request.getAPIResponse(sessionKey);
	}
	
	public AvocadoAPIResponse deleteMedia(String mediaId) throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "media/" + mediaId + "/delete");
		return request.getAPIResponse(sessionKey);
	}
	
	/**
	 * Returns -1 when the body is missing, has no non-null "count", or count is not an int.
	 */
	public int retrieveTotalMediaCount() throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("GET", "media/stats");
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		
		JSONObject jsonObj = response.getJSONObject();
		int count = -1;
		
		if(jsonObj != null && AvocadoAPIUtils.hasNonNullValue(jsonObj, "count")) {
			try {
				count = jsonObj.getInt("count");
			} catch(JSONException e) {
				Log.e(LOG_TAG, "Malformed JSON for media stats.", e);
			}
		}
		
		return count;
	}
	
	/**
	 * The device ID goes both into the form and, for registration, next to currentUserId in the
	 * path; success means an exact 200.
	 */
	public boolean unregisterC2dmDevice(String deviceId) throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", String.format("c2dm/%1$s/deviceId/unregister", currentUserId));
		request.addPostParameter("deviceId", deviceId);
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		return response != null && response.getResponseCode() == 200;
	}
	
	public boolean unregisterGcmDevice(String deviceId) throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", String.format("gcm/%1$s/deviceId/unregister", currentUserId));
		request.addPostParameter("deviceId", deviceId);
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		return response != null && response.getResponseCode() == 200;
	}
	
	public boolean registerC2dmDevice(String deviceId) throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", String.format("c2dm/%1$s/deviceId", currentUserId));
		request.addPostParameter("deviceId", deviceId);
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		return response != null && response.getResponseCode() == 200;
	}
	
	public boolean registerGcmDevice(String deviceId, String oldDeviceId) throws AvocadoAPIException, AvocadoNotLoggedInException {
		Log.i(LOG_TAG, "sending deviceId to avo " + deviceId);
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", String.format("gcm/%1$s/deviceId", currentUserId));
		request.addPostParameter("deviceId", deviceId);
		
		// expiredDeviceId is sent only when an old ID exists and differs, so re-registering the
		// same ID sends just deviceId.
		if(!TextUtils.isEmpty(oldDeviceId) && !oldDeviceId.equals(deviceId)) {
			Log.i(LOG_TAG, "sending expiredDeviceId to avo " + oldDeviceId);
			request.addPostParameter("expiredDeviceId", oldDeviceId);
		}
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		return response != null && response.getResponseCode() == 200;
	}
	
	/**
	 * Returns null unless the code is exactly 200; AvocadoShare.fromJSON is handed whatever
	 * getJSONObject returns.
	 */
	public AvocadoShare registerNewShare() throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "share");
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		return response != null && response.getResponseCode() == 200 ? AvocadoShare.fromJSON(response.getJSONObject()) : null;
	}
	
	// Updates the share's caption and/or its activity
	public AvocadoShare updateShare(String shareId, List<String> mediaIds, String caption) throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "share/" + shareId + "/update");
		
		if(caption != null) {
			request.addPostParameter("caption", caption);
		}
		
		// Only the first ID is sent; for ["a","b"] the request carries activity_id=a and "b" is
		// dropped.
		if(mediaIds != null && mediaIds.size() > 0) {
			request.addPostParameter("activity_id", mediaIds.get(0));
		}
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		return response != null && response.getResponseCode() == 200 ? AvocadoShare.fromJSON(response.getJSONObject()) : null;
	}
	
	public boolean destroyShare(String shareId) throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "share/" + shareId + "/delete");
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		return response != null && response.getResponseCode() == 200;
	}
	
	/***** Calendar *****/
	public AvocadoAPIResponse getCalendarEvents() throws AvocadoAPIException, AvocadoNotLoggedInException {
		return getCalendarEvents(null, 0, null);
	}
	
	/**
	 * Download all calendar events starting at date and for numDays
	 * @param startAt
	 * @param numDays
	 * @return
	 * @throws AvocadoAPIException
	 * @throws AvocadoNotLoggedInException 
	 */
	public AvocadoAPIResponse getCalendarEvents(Date startAt, int numDays) throws AvocadoAPIException, AvocadoNotLoggedInException {
		return getCalendarEvents(startAt, numDays, null);
	}
	
	/**
	 * Get calendar events that are part of a recurring series
	 * @param eventId
	 * @return
	 * @throws AvocadoAPIException
	 * @throws AvocadoNotLoggedInException
	 */
	public AvocadoAPIResponse getCalendarEvents(String eventId) throws AvocadoAPIException, AvocadoNotLoggedInException {
		return getCalendarEvents(null, 0, eventId);
	}
	
	/**
	 * Download all calendar events starting at date and for numDays.
	 * @param startAt
	 * @param numDays
	 * @param eventId
	 * @return
	 * @throws AvocadoAPIException
	 * @throws AvocadoNotLoggedInException
	 */
	public AvocadoAPIResponse getCalendarEvents(Date startAt, int numDays, String eventId) throws AvocadoAPIException,
		AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("GET", "calendar");
		
		if(startAt != null) {
			request.addQueryParameter("start", "" + startAt.getTime());
		}
		
		// numDays of 0 or less sends no days parameter. The device's default time zone ID is
		// always added so the server can place events.
		if(numDays > 0) {
			request.addQueryParameter("days", "" + numDays);
		}
		
		if(eventId != null) {
			request.addQueryParameter("from_series", eventId);
		}
		
		// Add the current default timezone.
		TimeZone timeZone = TimeZone.getDefault();
		request.addQueryParameter("timezone", timeZone.getID());
		
		return request.getAPIResponse(sessionKey);
	}
	
	/**
	 * Fetch a specific calendar event from the server
	 * 
	 * @param eventId
	 *            Unique ID of the event
	 * @return The event, or null on error
	 */
	public AvocadoCalendarEvent getCalendarEventById(String eventId) throws AvocadoAPIException, AvocadoNotLoggedInException { 
		// Returns null on a non-200 code or malformed JSON; the time zone is sent here too.
		AvocadoAPIRequest request = createAuthenticatedRequest("GET", "calendar/" + eventId);
		
		// Add the current default timezone.
		TimeZone timeZone = TimeZone.getDefault();
		request.addQueryParameter("timezone", timeZone.getID());
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		if(response != null && response.getResponseCode() == 200) {
			JSONObject calEventJSON = response.getJSONObject();
			try {
				return AvocadoCalendarEvent.fromJSON(calEventJSON);
			} catch(JSONException e) {
				Log.e(LOG_TAG, "Malformed JSON for calendar event.", e);
			}
		}
		
		return null;
	}
	
	/**
	 * Create a calendar event at a specific time
	 * 
	 * @return New AvoCalendarEvent, or null on error
	 */
	public AvocadoCalendarEvent createEventAtTime(Date startsAt, Date endsAt, String title, String location, String description,
			AvocadoCalendarEvent.Repeat repeat, String[] inviteeIds, boolean allDay, List<AvocadoCalendarEvent.Reminder> reminders) throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "calendar");
		
		request.addPostParameter("title", title);
		request.addPostParameter("start", "" + startsAt.getTime());
		request.addPostParameter("end", "" + endsAt.getTime());
		
		if(inviteeIds != null) {
			request.addPostParameter("attending", inviteeIds);
		}
		
		if(location != null) {
			request.addPostParameter("location", location);
		}
		
		if(description != null) {
			request.addPostParameter("description", description);
		}
		
		if(repeat != null) {
			request.addPostParameter("repeat", "" + repeat);
		}
		
		request.addPostParameter("all_day", String.valueOf(allDay));
		
		// Add the current default timezone.
		TimeZone timeZone = TimeZone.getDefault();
		request.addPostParameter("timezone", timeZone.getID());
		
		// Add reminders
		if(reminders != null) {
			for(int i = 0; i < reminders.size(); i++) {
				request.addPostParameter("reminders[" + i + "][type]", reminders.get(i).type.toString());
				request.addPostParameter("reminders[" + i + "][interval]", String.valueOf(reminders.get(i).interval));
				request.addPostParameter("reminders[" + i + "][id]", reminders.get(i).id);
				request.addPostParameter("reminders[" + i + "][user][id]", reminders.get(i).userId);
			}
		}
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		if(response != null && response.getResponseCode() == 200) {
			JSONObject calEventJSON = response.getJSONObject();
			try {
				return AvocadoCalendarEvent.fromJSON(calEventJSON);
			} catch(JSONException e) {
				Log.e(LOG_TAG, "Malformed JSON for calendar event.", e);
			}
		}
		
		return null;
	}
	
	/**
	 * Null fields are left out of the request. An empty invitee array sends attending as an empty
	 * string, while a null array sends no attending field. NONE sends no apply_to_series.
	 */
	public AvocadoCalendarEvent updateEvent(String eventId, String title, String description, String location, Date startsAt,
			Date endsAt, String[] inviteeIds, AvocadoCalendarEvent.RecurrenceInfluence recurrenceInfluence, boolean allDay, List<AvocadoCalendarEvent.Reminder> reminders) throws AvocadoAPIException,
		AvocadoNotLoggedInException {
		String url = "calendar/" + eventId;
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", url);
		
		if(title != null) {
			request.addPostParameter("title", title);
		}
		
		if(description != null) {
			request.addPostParameter("description", description);
		}
		
		if(location != null) {
			request.addPostParameter("location", location);
		}
		
		if(startsAt != null) {
			request.addPostParameter("start", "" + startsAt.getTime());
		}
		
		if(endsAt != null) {
			request.addPostParameter("end", "" + endsAt.getTime());
		}
		
		if(inviteeIds != null) {
			if(inviteeIds.length > 0) {
				request.addPostParameter("attending", inviteeIds);
			} else {
				request.addPostParameter("attending", "");
			}
		}
		
		if(recurrenceInfluence != null && recurrenceInfluence != AvocadoCalendarEvent.RecurrenceInfluence.NONE) {
			request.addPostParameter("apply_to_series", "" + recurrenceInfluence);
		}
		
		request.addPostParameter("all_day", String.valueOf(allDay));
		
		// Add the current default timezone.
		TimeZone timeZone = TimeZone.getDefault();
		request.addPostParameter("timezone", timeZone.getID());
		
		// Add reminders
		if(reminders != null) {
			for(int i = 0; i < reminders.size(); i++) {
				request.addPostParameter("reminders[" + i + "][type]", reminders.get(i).type.toString());
				request.addPostParameter("reminders[" + i + "][interval]", String.valueOf(reminders.get(i).interval));
				request.addPostParameter("reminders[" + i + "][id]", reminders.get(i).id);
				request.addPostParameter("reminders[" + i + "][user][id]", reminders.get(i).userId);
			}
		}
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		if(response != null && response.getResponseCode() == 200) {
			JSONObject calEventJSON = response.getJSONObject();
			try {
				return AvocadoCalendarEvent.fromJSON(calEventJSON);
			} catch(JSONException e) {
				Log.e(LOG_TAG, "Malformed JSON for calendar event.", e);
			}
		}
		
		return null;
	}
	
	/**
	 * Update a google calendar event.
	 */
	public AvocadoCalendarEvent updateGoogleEvent(String eventId, String title, String description, String location, Date startsAt,
		Date endsAt, String[] inviteeIds, AvocadoCalendarEvent.RecurrenceInfluence recurrenceInfluence, boolean allDay,
		String recurringEventId, Date originalStart, Date originalEnd, long startTimeDiff, long endTimeDiff, List<AvocadoCalendarEvent.Reminder> reminders)
		throws AvocadoAPIException, AvocadoNotLoggedInException {
		
		// With ALL, both the URL and the times refer to the series. The times are rebuilt from the
		// original times plus the diffs, for example originalStart 1,000,000 with startTimeDiff
		// 3,600,000 posts start=4600000, and startsAt and endsAt are ignored.
		String url;
		if(recurrenceInfluence==AvocadoCalendarEvent.RecurrenceInfluence.ALL)
			url = "calendar/" + recurringEventId;
		else
			url = "calendar/" + eventId;
		
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", url);
		
		if(title != null) {
			request.addPostParameter("title", title);
		}
		
		if(description != null) {
			request.addPostParameter("description", description);
		}
		
		if(location != null) {
			request.addPostParameter("location", location);
		}
		
		if(recurrenceInfluence==AvocadoCalendarEvent.RecurrenceInfluence.ALL) {
			if(originalStart != null) {
				request.addPostParameter("start", "" + (originalStart.getTime()+startTimeDiff));
			}
			if(originalEnd != null) {
				request.addPostParameter("end", "" + (originalEnd.getTime()+endTimeDiff));
			}
		} else {
			if(startsAt != null) {
				request.addPostParameter("start", "" + startsAt.getTime());
			}
			
			if(endsAt != null) {
				request.addPostParameter("end", "" + endsAt.getTime());
			}
		}
		
		if(inviteeIds != null) {
			if(inviteeIds.length > 0) {
				request.addPostParameter("attending", inviteeIds);
			} else {
				request.addPostParameter("attending", "");
			}
		}
		
		// Unlike updateEvent, apply_to_series is sent only for ALL, not for every non-NONE value.
		if(recurrenceInfluence != null && recurrenceInfluence==AvocadoCalendarEvent.RecurrenceInfluence.ALL) {
			request.addPostParameter("apply_to_series", "" + recurrenceInfluence);
		}
		
		request.addPostParameter("all_day", String.valueOf(allDay));
		
		// Add the current default timezone.
		TimeZone timeZone = TimeZone.getDefault();
		request.addPostParameter("timezone", timeZone.getID());
		
		if(recurringEventId != null) {
			request.addPostParameter("recurringEventId", recurringEventId);
		}
		
		// Add reminders
		if(reminders != null) {
			for(int i = 0; i < reminders.size(); i++) {
				request.addPostParameter("reminders[" + i + "][type]", reminders.get(i).type.toString());
				request.addPostParameter("reminders[" + i + "][interval]", String.valueOf(reminders.get(i).interval));
				request.addPostParameter("reminders[" + i + "][id]", reminders.get(i).id);
				request.addPostParameter("reminders[" + i + "][user][id]", reminders.get(i).userId);
			}
		}
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		if(response != null && response.getResponseCode() == 200) {
			JSONObject calEventJSON = response.getJSONObject();
			try {
				return AvocadoCalendarEvent.fromJSON(calEventJSON);
			} catch(JSONException e) {
				Log.e(LOG_TAG, "Malformed JSON for calendar event.", e);
			}
		}
		
		return null;
	}
	
	
	/**
	 * Delete a calendar event, optionally applying to its recurring series.
	 * @return True if event was deleted
	 */
	public boolean deleteEvent(String eventId, AvocadoCalendarEvent.RecurrenceInfluence recurrenceInfluence) throws AvocadoAPIException, AvocadoNotLoggedInException {
		
		String url = "calendar/" + eventId + "/delete";
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", url);
		
		if(recurrenceInfluence != null && recurrenceInfluence != AvocadoCalendarEvent.RecurrenceInfluence.NONE) {
			request.addPostParameter("apply_to_series", "" + recurrenceInfluence);
		}
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		return response != null && response.getResponseCode() == 200;
	}
	
	/**
	 * Delete a google calendar event, or its whole series when applied to all.
	 * @return True if event was deleted
	 */
	public boolean deleteGoogleEvent(String eventId, AvocadoCalendarEvent.RecurrenceInfluence recurrenceInfluence, String recurringEventId) throws AvocadoAPIException, AvocadoNotLoggedInException {
		
		// ALL deletes through recurringEventId instead of eventId. Any other non-NONE influence
		// still sends apply_to_series against the single event.
		String url;
		if(recurrenceInfluence==AvocadoCalendarEvent.RecurrenceInfluence.ALL)
			url = "calendar/" + recurringEventId + "/delete";
		else
			url = "calendar/" + eventId + "/delete";
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", url);
		
		if(recurrenceInfluence != null && recurrenceInfluence != AvocadoCalendarEvent.RecurrenceInfluence.NONE) {
			request.addPostParameter("apply_to_series", "" + recurrenceInfluence);
		}
		
		if(recurringEventId != null) {
			request.addPostParameter("recurringEventId", recurringEventId);
		}
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		return response != null && response.getResponseCode() == 200;
	}
	
	/***** Image Search *****/
	/**
	 * Perform a search of the web for images 
	 * @param searchTerm The keywords to search for
	 * @param numToGet How many results to get
	 * @param offset The index to start at for pagination.
	 */
	public AvocadoImageSearchResults searchWebForImages(String searchTerm, int numToGet, int offset) throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("GET", "imagesearch");
		request.addQueryParameter("searchTerm", searchTerm);
		request.addQueryParameter("numToGet", numToGet+"");
		request.addQueryParameter("startIndex", offset+"");
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		if(response != null && response.getResponseCode() == 200) {
			String searchEngine = null;
			JSONArray resultsJSON = null;
			
			try {
				JSONObject responseWrapper = response.getJSONObject();
				searchEngine = responseWrapper.getString("searchEngine");
				resultsJSON = responseWrapper.getJSONArray("results");
			} catch(JSONException e) {
				Log.e(LOG_TAG, "Malformed JSON for image search result.", e);
				return null;
			}
			
			JSONObject[] responses;
			
			try {
				responses = new JSONObject[resultsJSON.length()];
				for(int i=0; i<resultsJSON.length(); i++) {
					responses[i] = resultsJSON.getJSONObject(i);
				}
			} catch(JSONException e) {
				return null;
			}
			
			List<AvocadoImageSearchResult> results = new ArrayList<AvocadoImageSearchResult>();
			for(JSONObject responseJSON : responses) {
				try {
					AvocadoImageSearchResult imageSearchResult = new AvocadoImageSearchResult(responseJSON);
					results.add(imageSearchResult);
				} catch(JSONException e) {
					Log.e(LOG_TAG, "Malformed JSON for image search result.", e);
					continue;
				}
			}
			return new AvocadoImageSearchResults(results, searchEngine);
		}
		
		return null;
	}
	
	public ArrayList<AvocadoVenueLocation> searchVenueLocations(double latitude, double longitude, int radius) throws AvocadoAPIException,
		AvocadoNotLoggedInException {
		return searchVenueLocations(latitude, longitude, radius, null);
	}
	
	public ArrayList<AvocadoVenueLocation> searchVenueLocations(double latitude, double longitude, int radius, String searchTerm)
		throws AvocadoAPIException, AvocadoNotLoggedInException {
		
		// A latitude or longitude of exactly 0, and a radius of 0 or less, are left out of the
		// query.
		AvocadoAPIRequest request = createAuthenticatedRequest("GET", "places/nearby");
		
		if(latitude != 0) {
			request.addQueryParameter("latitude", String.valueOf(latitude));
		}
		
		if(longitude != 0) {
			request.addQueryParameter("longitude", String.valueOf(longitude));
		}
		
		if(radius > 0) {
			request.addQueryParameter("radius", String.valueOf(radius));
		}
		
		if(searchTerm != null) {
			request.addQueryParameter("keyword", searchTerm);
		}
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		
		ArrayList<AvocadoVenueLocation> result = null;
		// Recurses with radius + 500 until the list is big enough or the radius is over 4000. For
		// example, 1000 with few results queries 1000, 1500 … 4500, so 8 requests, and a radius of
		// 0 makes 10 requests starting without any radius. A non-200 code at any depth returns
		// null.
		if(response.getResponseCode() == 200) {
			JSONArray venueList = response.getJSONArray();
			
			// Widen the radius by 500 until at least 20 venues are found or the radius passes 4000
			if((radius > 4000) || ((venueList != null) && (venueList.length() >= 20))) {
				result = ((result == null) ? new ArrayList<AvocadoVenueLocation>(venueList.length()) : result);
				
				for(int i = 0; i < venueList.length(); i++) {
					result.add(new AvocadoVenueLocation(venueList.optJSONObject(i)));
				}
			} else {
				result = searchVenueLocations(latitude, longitude, radius + 500, searchTerm);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null on a non-200 code. Entries without an "id" string are skipped with a log line.
	 */
	public List<String> retrieveAvailableStoreSubscriptionProductIds() throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("GET", "subscriptions/available");
		request.addQueryParameter("store", "google");
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		List<String> productIds = null;
		
		if(response != null && response.getResponseCode() == 200) {
			JSONObject[] items = response.getJSONObjectArray();
			productIds = new ArrayList<String>();
			for(JSONObject productJSON : items) {
				try {
					productIds.add(productJSON.getString("id"));
				} catch(JSONException e) {
					Log.e(LOG_TAG, "Malformed JSON get subscriptions result.", e);
				}
			}
			
			Log.i(LOG_TAG, "Returning list of subscriptions.");
		}
		
		return productIds;
	}
	
	/**
	 * include_completed is sent only when requested. Unparsable entries are skipped, and a non-200
	 * code gives null rather than an empty list.
	 */
	public List<AvocadoSubscription> retrieveSubscriptions(boolean includeCompleted) throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("GET", "subscriptions");
		if(includeCompleted) {
			request.addQueryParameter("include_completed", "1");
		}
		request.addQueryParameter("store", "google");
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		List<AvocadoSubscription> subscriptions = null;
		if(response != null && response.getResponseCode() == 200) {
			JSONObject[] items = response.getJSONObjectArray();
			subscriptions = new ArrayList<AvocadoSubscription>();
			for(JSONObject subscriptionJSON : items) {
				try {
					subscriptions.add(AvocadoSubscription.fromJSON(subscriptionJSON));
				} catch(JSONException e) {
					Log.e(LOG_TAG, "Malformed JSON get subscriptions result.", e);
				}
			}
		}
		
		return subscriptions;
	}
	
	/**
	 * Returns null unless the code is exactly 200; the quota object is built from the raw body.
	 */
	public SubscriptionUsageQuotas retrieveSubscriptionUsageQuotas() throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("GET", "subscriptions/quotas");
		request.addQueryParameter("store", "google");
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		SubscriptionUsageQuotas usageQuotas = null;
		if(response != null && response.getResponseCode() == 200) {
			JSONObject jsonObj = response.getJSONObject();
			usageQuotas = new SubscriptionUsageQuotas(jsonObj);
		}
		
		return usageQuotas;
	}
	
	/**
	 * transactionTime has to be non-null and goes out as epoch ms. The transaction ID is posted as
	 * app_id, and purchaseData is sent only when non-null.
	 */
	public AvocadoSubscription applySubscriptionPurchase(String sku, String transactionId, Date transactionTime, String purchaseData)
		throws AvocadoAPIException, AvocadoNotLoggedInException {
		Log.i(LOG_TAG, "Applying subscription purchase");
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "subscriptions");
		
		request.addPostParameter("product_id", sku);
		request.addPostParameter("app_id", transactionId);
		request.addPostParameter("transaction_time", "" + transactionTime.getTime());
		if(purchaseData != null) {
			request.addPostParameter("platform_purchase_info", purchaseData);
		}
		request.addPostParameter("store", "google");
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		AvocadoSubscription subscription = null;
		if(response != null && response.getResponseCode() == 200) {
			
			JSONObject jsonObj = response.getJSONObject();
			if(jsonObj != null) {
				try {
					subscription = AvocadoSubscription.fromJSON(jsonObj);
				} catch(JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return subscription;
	}
	
	public boolean cancelLatestSubscription() throws AvocadoAPIException {
		Log.i(LOG_TAG, "Canceling latest subscription");
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "subscriptions/latest/cancel");
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		return response != null && response.getResponseCode() == 200;
	}
	
	public boolean setTypingState(AvocadoTypingState state) throws AvocadoAPIException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "typing");
		request.addPostParameter("state", state.toString());
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		return response != null && response.getResponseCode() == 200;
	}
	
	/**
	 * A null time returns false without any request.
	 */
	public boolean setLastReadTime(Date lastReadTime) throws AvocadoAPIException {
		boolean success = false;
		
		if(lastReadTime != null) {
			AvocadoAPIRequest request = createAuthenticatedRequest("POST", "activities/lastread");
			request.addPostParameter("time", "" + lastReadTime.getTime());
			
			AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
			if(response != null && response.getResponseCode() == 200) {
				success = true;
			}
		}
		
		return success;
	}
	
	/**
	 * An empty message returns false without any request; the status is always tagged as battery.
	 */
	public boolean sendLowBatteryNotification(String message) throws AvocadoAPIException {
		boolean success = false;
		
		if(!TextUtils.isEmpty(message)) {
			AvocadoAPIRequest request = createAuthenticatedRequest("POST", "conversation/status");
			request.addPostParameter("message", message);
			request.addPostParameter("statusType", "battery");
			AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
			if(response != null && response.getResponseCode() == 200) {
				success = true;
			}
		}
		
		return success;
	}
	
	/*** - REAL TIME - ***/
	
	/**
	 * Establish the socket to the web server for real-time updates from the web site. Cannot continue until login.
	 */
	public void establishRealTimeChannel() {
		if(isLoggedIn()) {
			requestingSocketIODisconnect = false;
			reconnectingRealTimeConnection = false;
			
			if(socketIO == null) {
				socketIO = new SocketIOClient(socketIOURI, socketIOResource, new SocketIOHandler());
			} else {
				Log.i(LOG_TAG, "establishRealTimeChannel: socket.IO instance already exists");
			}
			
			if(!socketIO.getIsConnected()) {
				HashMap<String, String> additionalHeaders = new HashMap<String, String>();
				Set<String> fieldsToNotURLEncode = new TreeSet<String>();
				fieldsToNotURLEncode.add("user_email");
				// The Cookie header is built from the same map the HTTP requests use, so the
				// socket authenticates with the current login's cookies.
				String authCookiesString = AvocadoAPIUtils.mapAsCookieString(authenticationCookies, fieldsToNotURLEncode);
				additionalHeaders.put("Cookie", authCookiesString);
				
				socketIO.connect(additionalHeaders);
			}
		}
	}
	
	/**
	 * Disconnects the socket. THIS IS REQUIRED; DO NOT JUST LOG OUT.
	 */
	public void tearDownRealTimeChannel() {
		if(socketIO != null) {
			if(socketIO.getIsConnected()) {
				Log.d(LOG_TAG, "Tearing down real-time channel");
				// Set before disconnect() so the resulting disconnect callback drops the socket
				// instead of scheduling a reconnect. A socket that is not connected is simply
				// dropped.
				requestingSocketIODisconnect = true;
				socketIO.disconnect();
				destroySocketIO();
			} else {
				destroySocketIO();
			}
		}
		
		// Cancels a queued reconnect and zeroes the attempt count.
		// reconnectRealTimeChannelIfPossible restores that count after calling this.
		stopReconnectingRealTimeChannel();
		resetSocketIOHostParameters();
	}
	
	/**
	 * Only drops the reference; it does not disconnect.
	 */
	private void destroySocketIO() {
		socketIO = null;
	}
	
	/**
	 * Stops the reconnect timers
	 */
	public void stopReconnectingRealTimeChannel() {
		reconnectingRealTimeConnection = false;
		numSocketIOReconnectAttempts = 0;
		
		destroyReconnectTimer();
	}
	
	/**
	 * @return True if the real-time connection has been established.
	 */
	public boolean getIsRealTimeChannelEstablished() {
		return socketIO != null;
	}
	
	// Automatically reconnects if the channel is closed (due to an error or simply losing server connection)
	
	/**
	 * Handles a disconnect or error callback. 
	 * Starts a timer that simply tries to re-establish the channel.
	 */
	private void handleSocketIODisconnectOrError() {
		Log.i(LOG_TAG, "handling SocketIO disconnect or error");
		
		if(!requestingSocketIODisconnect) {
			destroyReconnectStartTimer();
			uiThreadHandler.postDelayed(reconnectStartTimerRunnable, 50);
		} else {
			destroySocketIO();
		}
	}
	
	private class SocketIOHandler implements SocketIOClient.Handler {
		@Override
		public void onConnect() {
			// The attempt count is read before it is reset, so the listener learns how many
			// reconnects it took, for example 3 when the third scheduled reconnect succeeds. While
			// logged in, each connect also refreshes the couple in the background.
			Log.d(LOG_TAG, "Socket.IO connected");
			int numConnectionAttempts = numSocketIOReconnectAttempts;
			numSocketIOReconnectAttempts = 0;
			reconnectingRealTimeConnection = false;
			
			if(realtimeListener != null) {
				realtimeListener.realTimeConnectionDidConnect(numConnectionAttempts);
			}
			
			if(loggedIn) {
				updateCoupleAsync();
			}
		}
		
		@Override
		public void on(String event, JSONArray arguments) {
			JSONObject rawActivityData;
			
			// Received a new activity!
			if(event.equalsIgnoreCase("conversation/updates")) {
				
				try {
					// For conversation/updates the activity is argument 1. A missing "type" throws
					// before the message handler runs, so such an activity is not applied locally.
					rawActivityData = (JSONObject) arguments.get(1);
					
					if(rawActivityData != null) {
						
						// In case the couple receives a avatar update, there is no way of knowing which half of the couple got it.
						// So, if we detect a change in "user", just refresh the couple!
						boolean refreshCouple = false;
						String type = rawActivityData.getString("type");
						
						if(TextUtils.isEmpty(type)) {
							// Do nothing, not possible
							
						} else if(type.equals("user")){
							// Avatar changes are refreshed through the whole couple, because the
							// event does not say which user changed.
							JSONObject userUpdateDataObj = rawActivityData.getJSONObject("data");
							
							if (userUpdateDataObj != null) {
								String attribute = userUpdateDataObj.getString("attribute");
								
								if(!TextUtils.isEmpty(attribute) && attribute.equals("avatar")) {
									refreshCouple = true;
								}
								
							}
							
							if(refreshCouple) {
								Log.i(LOG_TAG, "Got a avatar update event, fetching couple");
								updateCoupleAsync();
							}
						}

						// Every activity, including user and subscription types, is written
						// through the message handler before the subscription check.
						MessageNotificationsHandler messageNotificationsHandler = new MessageNotificationsHandler(mContext);
						messageNotificationsHandler.parseAndApply(rawActivityData.toString(), mContext.getContentResolver());
					
						if (type.equals("subscription")) {
							// send to the main connection handler 
							Log.i(SUBSCRIPTION_LOG_TAG, "Received subscription update in socket");
							realtimeListener.realTimeConnectionReceivedSubscriptionUpdate();
							
						}
					}
				} catch(JSONException e) {
					e.printStackTrace();
				}
				
			} else if(event.equalsIgnoreCase("lists/updates")) {
				rawActivityData = null;
				
				try {
					// For lists/updates the update object is argument 0, and the listener is only
					// called when the handler returns a non-null update.
					rawActivityData = arguments.getJSONObject(0);
				} catch(JSONException e) {
					e.printStackTrace();
				}
				
				if(rawActivityData != null) {
					ListUpdateNotificationsHandler listUpdateNotificationsHandler = new ListUpdateNotificationsHandler(mContext);
					
					AvocadoListUpdate listUpdate = (AvocadoListUpdate) listUpdateNotificationsHandler.parseAndApply(
						rawActivityData.toString(), mContext.getContentResolver());
						
					if((realtimeListener != null) && (listUpdate != null)) {
						realtimeListener.realTimeConnectionReceivedListUpdate(listUpdate);
					}
				}
				
			} else if(event.equalsIgnoreCase("typing/updates")) {
				rawActivityData = null;
				// Update the typing state
				String typingUserId = null;
				AvocadoTypingState typingState = AvocadoTypingState.NONE;
				
				try {
					// Argument 0 is the typing user's ID and argument 1 holds "state". Any other
					// state text stays NONE. If argument 1 fails to parse after argument 0
					// succeeded, NONE is still forwarded for that user.
					typingUserId = arguments.getString(0);
					rawActivityData = arguments.getJSONObject(1);
					
					String typingStateString = rawActivityData.getString("state");
					
					if(typingStateString.equals("typing")) {
						typingState = AvocadoTypingState.TYPING;
					} else if(typingStateString.equals("typed")) {
						typingState = AvocadoTypingState.TYPED;
					}
				} catch(JSONException e) {
					e.printStackTrace();
				}
				
				AvocadoUser otherUser = getLocalOtherUser();
				
				// Typing by the current user, for example on another of their devices, is not
				// forwarded.
				if((typingUserId != null) && (otherUser != null) && typingUserId.equals(otherUser.getId())) {
					// Update the UI with the new typing state if the user who is typing is the *other* user
					
					if(realtimeListener != null) {
						realtimeListener.realTimeConnectionReceivedOtherUserTypingStateChange(typingState);
					}
				}
			} else if(event.equalsIgnoreCase("user/updates")) {
				rawActivityData = null;
				// Update the other user and notify about a last read time change
				String updatedUserId = null;
				// Captured before the couple's other user is replaced, so its old last-read time
				// is compared with the new one at the end.
				AvocadoUser otherUser = getLocalOtherUser();
				boolean didChangeOtherUserLastReadTime = false;
				
				try {
					updatedUserId = arguments.getString(0);
					rawActivityData = arguments.getJSONObject(1);
					
					if((updatedUserId != null) && updatedUserId.equals(otherUser.getId())) {
						couple.setOtherUser(AvocadoUser.fromJSON(rawActivityData));
					}
					
					// Extract a list of all user properties that may have changed. 
					JSONArray modifiedProperties = arguments.getJSONArray(2);
					if(modifiedProperties != null) {
						final int length = modifiedProperties.length();
						for(int i = 0 ; i < length ; i++) {
							String prop = modifiedProperties.getString(i);
							if (prop.equals("lastReadTime")) {
								didChangeOtherUserLastReadTime = true;
							}
						}
					}
					
				} catch(JSONException e) {
					e.printStackTrace();
				}
				
				if((updatedUserId != null) && (otherUser != null) && updatedUserId.equals(otherUser.getId())) {
					if((realtimeListener != null) && didChangeOtherUserLastReadTime) {
						notifyRealtimeListenerOfLastReadTimeChangeIfNeeded(otherUser.getLastReadTime(), getLocalOtherUser().getLastReadTime());
					}
				}
			}
		}
		
		@Override
		public void onDisconnect(int code, String reason) {
			Log.d(LOG_TAG, "Socket.IO disconnected with code " + code + ", reason: " + reason);
			
			handleSocketIODisconnectOrError();
		}
		
		@Override
		public void onError(Exception error) {
			Log.e(LOG_TAG, "Socket.IO had an exception: " + error);
			// Both branches print the trace, so an ArrayIndexOutOfBoundsException is printed
			// twice. Errors and disconnects then go through the same retry path.
			if(error.getClass() == java.lang.ArrayIndexOutOfBoundsException.class) {
				error.printStackTrace();
			}
			error.printStackTrace();
			
			handleSocketIODisconnectOrError();
		}
	}
	
	private void resetSocketIOHostParameters() {
		// baseAPIHost.getPort() is -1 when the URI names no port, which setSocketIOHostParameters
		// turns into 80 or 443.
		String baseHostWithScheme = baseAPIHost.getScheme() + "://" + baseAPIHost.getHost();
		setSocketIOHostParameters(baseHostWithScheme, baseAPIHost.getPort(), "api/stream");
	}
	
	/**
	 * Sets the Socket.IO host, port, and resource information.
	 * @param host
	 * @param port
	 * @param resource
	 */
	private void setSocketIOHostParameters(String host, int port, String resource) {
		
		if(port <= 0) {
			if(host.startsWith("https://")) {
				port = 443;
			} else {
				port = 80;
			}
		}
		
		String scheme = "http";
		if(!host.startsWith("http://") && !host.startsWith("https://")) {
			if(port == 443) {
				scheme = "https";
			}
		} else {
			if(host.startsWith("https://")) {
				scheme = "https";
			}
			
			host = host.substring(scheme.length() + 3); // trim scheme and ://
		}
		
		// One leading slash is removed, so "/api/stream" becomes "api/stream".
		if(resource.startsWith("/")) {
			resource = resource.substring(1);
		}
		
		this.socketIOResource = resource;
		
		try {
			// The URI has scheme, host and port only. On URISyntaxException the previous
			// socketIOURI is kept and only an error is logged.
			socketIOURI = new URI(scheme, null, host, port, null, null, null);
		} catch(URISyntaxException e) {
			Log.e(LOG_TAG, "Unable to create a socketIO host URI with scheme: " + scheme + ", host: " + host + ", port: " + port
					+ ", resource: " + resource);
		}
		
		Log.d(LOG_TAG, "Changed socket host to: " + host + ", port: " + port + ", resource: " + resource);
	}
	
	private void onReconnectTimerFired() {
		Log.i(LOG_TAG, "Socket.IO Reconnect timer fired, reconnecting...");
		
		establishRealTimeChannel();
	}
	
	/**
	 * Removing before posting keeps at most one reconnect pending.
	 */
	private void createReconnectTimerForDuration(long reconnectDurationMilliseconds) {
		destroyReconnectTimer();
		
		uiThreadHandler.postDelayed(reconnectTimerRunnable, reconnectDurationMilliseconds);
	}
	
	private void reconnectRealtimeChannelAfter(long reconnectDurationMilliseconds) {
		// A non-negative argument is used as the delay as is.
		if(reconnectDurationMilliseconds < 0) {
			// Pick the delay from the reconnect schedule based on the number of attempts so far
			int attemptIndex = numSocketIOReconnectAttempts - 1;
			
			if(attemptIndex >= reconnectAttemptSchedule.length) {
				attemptIndex = reconnectAttemptSchedule.length - 1;
			}
			
			if(attemptIndex < 0) {
				attemptIndex = 0;
			}
			
			// Worked values: 1 attempt gives index 0 and 1000 ms, 4 gives 3000 ms, 12 clamps to
			// index 9 and 5000 ms, and 0 clamps up to index 0. The log divides by 1000 with
			// integer division, so 1500 ms would print as 1 second.
			reconnectDurationMilliseconds = reconnectAttemptSchedule[attemptIndex];
		}
		
		Log.i(LOG_TAG, "\nReconnecting to socket.io (attempt #" + numSocketIOReconnectAttempts + ") after "
				+ (reconnectDurationMilliseconds / 1000) + " seconds");
				
		createReconnectTimerForDuration(reconnectDurationMilliseconds);
	}
	
	/**
	 * Runs from the 50 ms start runnable. A requested disconnect only drops the socket; otherwise
	 * the attempt counter decides between giving up and scheduling another try.
	 */
	private void reconnectRealTimeChannelIfPossible() {
		if(!requestingSocketIODisconnect) {
			++numSocketIOReconnectAttempts;
			
			// Reached the maximum number of reconnect attempts, don't try again until the channel is established anew.
			if(numSocketIOReconnectAttempts >= MaxSocketIOConnectionAttempts) {
				Log.i(LOG_TAG, " => Disconnected, but reached maximum reconnect attempts (" + MaxSocketIOConnectionAttempts + ")");
				
				// The listener receives the count that hit the cap, which is 20; the counter is
				// then zeroed so a later establishRealTimeChannel starts fresh.
				int numConnectionAttempts = numSocketIOReconnectAttempts;
				numSocketIOReconnectAttempts = 0;
				reconnectingRealTimeConnection = false;
				
				if(realtimeListener != null) {
					realtimeListener.realTimeConnectionDidGiveUpReconnecting(numConnectionAttempts);
				}
			} else {
				Log.i(LOG_TAG, " => Disconnect likely to bad connection, trying again (attempt #" + numSocketIOReconnectAttempts
						+ ")");
				
				reconnectingRealTimeConnection = true;
				// tearDownRealTimeChannel zeroes the counter through
				// stopReconnectingRealTimeChannel, so the count is saved and restored around it to
				// keep the back-off moving forward.
				int numAttempts = numSocketIOReconnectAttempts;
				tearDownRealTimeChannel(); // clean up...
				numSocketIOReconnectAttempts = numAttempts;
				reconnectRealtimeChannelAfter(-1);
			}
		} else {
			destroySocketIO();
		}
	}
	
	/**
	 * Null times count as 0 and only a strictly later new time notifies. For example null then
	 * 5000 notifies, while 5000 then 5000 does not.
	 */
	private void notifyRealtimeListenerOfLastReadTimeChangeIfNeeded(Date oldTime, Date newTime) {
		long realTime1 = (oldTime != null) ? oldTime.getTime() : 0;
		long realTime2 = (newTime != null) ? newTime.getTime() : 0;
		
		if(realTime1 < realTime2) {
			// Let the listener know we got an update for the last read time
			realtimeListener.realTimeConnectionReceivedOtherUserLastReadTimeChange(oldTime, newTime);
		}
	}
	
	private void notifyRealtimeListenerOfUpdatedCouple(JSONObject coupleJSON){
		realtimeListener.realTimeCoupleUpdated(coupleJSON);
	}
	
	private void notifyRealtimeListenerOfUpdateLatestSubscription(JSONObject subscriptionJSON){
		realtimeListener.realTimeLatestSubscriptionUpdated(subscriptionJSON);
	}
	
	/**
	 * Only ONE_TIME subscriptions are checked. With the 259,200,000 ms window, one expiring in 2
	 * days fires expiring-soon, one that expired 1 day ago fires expired-recently, and 4 days
	 * either way, or exactly now, fires neither because both comparisons are strict.
	 */
	private void notifySubscriptionListenerOfExpiringSubscriptionIfNeeded(AvocadoCoupleSubscriptionInfo subInfo){
		// make sure it's one time
			if (subInfo != null && subInfo.getType().equals(AvocadoSubscription.SubscriptionType.ONE_TIME)){
			
				Date currentDate = new Date();
				final Date subDate = subInfo.getExpirationTime();
				long differenceThreshold = AvocadoAPIClient.daysBeforeExpiringToAlertUser*24*60*60*1000;
				
				// Warn user sub will expire
				if (subDate.getTime() > currentDate.getTime() && subDate.getTime()-currentDate.getTime() < differenceThreshold){
					subscriptionListener.onSubscriptionExpiringSoon(subDate);
					// Warn user sub has recently expired 
				} else if (currentDate.getTime() > subDate.getTime() && currentDate.getTime()-subDate.getTime() < differenceThreshold){
					subscriptionListener.onSubscriptionExpiredRecently(subDate);
				}
			}
		
		
	}
	
	/**
	 * Posts device and app details to the analytics endpoint; success means an exact 200.
	 */
	public boolean trackEvent(String hardwareModel, String softwareVersion, String appId, String appVersion, 
			String appEnvironment, String userAgent, String identifierForVendor) throws AvocadoAPIException, AvocadoNotLoggedInException {
		
		String url = "analytics/android";
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", url);
		
		request.addPostParameter("hardwareModel", hardwareModel);
		request.addPostParameter("softwareVersion", softwareVersion);
		request.addPostParameter("appId", appId);
		request.addPostParameter("appVersion", appVersion);
		request.addPostParameter("appEnvironment", appEnvironment);
		request.addPostParameter("userAgent", userAgent);
		
		request.addPostParameter("identifierForVendor", identifierForVendor);
		
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		return response != null && response.getResponseCode() == 200;
	}
	
	/**
	 * Always a POST, with the stream attached after the usual auth is applied.
	 */
	private AvocadoAPIRequest createAuthenticatedUploadStreamRequest(String pathAndQuery, InputStream stream)
		throws AvocadoAPIException, AvocadoNotLoggedInException {
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", pathAndQuery);
		request.addUploadStream(stream);
		return request;
	}
	
	/**
	 * Methods that declare only AvocadoAPIException still call this, so
	 * AvocadoNotLoggedInException has to be a subclass of it or unchecked. The signature is
	 * attached even while null, and cookies only when the map is non-empty.
	 */
	private AvocadoAPIRequest createAuthenticatedRequest(String method, String pathAndQuery) throws AvocadoNotLoggedInException {
		if(!loggedIn) {
			Log.e(LOG_TAG, "Tried to make an authenticated API request but not logged in.");
			throw new AvocadoNotLoggedInException();
		}
		
		AvocadoAPIRequest request = createRequest(method, pathAndQuery);
		request.setSignature(signature);
		
		if(authenticationCookies.size() > 0) {
			request.addCookies(authenticationCookies);
		}
		
		return request;
	}
	
	private AvocadoAPIRequest createRequest(String method, String pathAndQuery) {
		return createRequest(baseAPIHost, method, pathAndQuery);
	}
	
	/**
	 * Returns null when AvocadoAPIRequest rejects the URI. appName and appVersion from the
	 * constructor go with every request.
	 */
	private AvocadoAPIRequest createRequest(URI baseHost, String method, String pathAndQuery) {
		AvocadoAPIRequest request = null;
		
		try {
			request = new AvocadoAPIRequest(baseHost, method, appName, appVersion, pathAndQuery);
		} catch(URISyntaxException e) {
			// Really can't do anything at this point; invalid apiHost URL
		}
		
		return request;
	}

	
	/***** Subscription *****/
	
	public AvocadoSubscription retrieveLatestSubscription() throws AvocadoAPIException{
		AvocadoAPIRequest request = createAuthenticatedRequest("GET", "subscriptions/latest");
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		
		if(response != null && response.getResponseCode() == 200) {
			JSONObject responseJSON = response.getJSONObject(); // raw json
			
			Log.i(SUBSCRIPTION_LOG_TAG, "Retrieved latest subscription: " + responseJSON);
			if (responseJSON != null){
				// Store the latest subscription
				setLatestSubscriptionFromJson(responseJSON);
				// Notify listener that we got an updated subscription
				notifyRealtimeListenerOfUpdateLatestSubscription(responseJSON);
			}
		}
		
		return latestSubscription;
	}
	
	private void setLatestSubscriptionFromJson(JSONObject subscriptionJSON){
		
		if (subscriptionJSON != null){
			try {
				latestSubscription = AvocadoSubscription.fromJSON(subscriptionJSON);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * The callback only logs; its parameter shadows the field, and the field itself is updated
	 * inside retrieveLatestSubscription if the task calls it.
	 */
	public void updateLatestSubscriptionAsync(){
		Log.i(SUBSCRIPTION_LOG_TAG, "updateLatestSubscriptionAsync");
		
		AvocadoRetrieveLatestSubscriptionTask subTask = new AvocadoRetrieveLatestSubscriptionTask(this, new AvocadoRetrieveLatestSubscriptionTask.OnLatestSubscriptionReceivedListener() {
			
			@Override
			public void onLatestSubscriptionReceived(
					AvocadoSubscription latestSubscription) {
				
				if (latestSubscription != null){
					Log.i(SUBSCRIPTION_LOG_TAG, "updateLatestSubscriptionAsync completed, latest subscription " + latestSubscription.getType() + ", exp time: " + latestSubscription.getEndTime());
				}else{
					Log.i(SUBSCRIPTION_LOG_TAG, "updateLatestSubscriptionAsync completed, subscription is null");
				}
			}
		});
		
		subTask.execute();
	}
	
	public AvocadoSubscription getLocalLatestSubscription(){
		return latestSubscription;
	}
	
	/**
	 * Posts redirect=false and reports wasSuccess().
	 */
	public boolean disconnectCalendarSync() throws AvocadoAPIException, AvocadoNotLoggedInException{
		
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "google/calendar/disconnect");
		request.addPostParameter("redirect", "false");
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		
		return response.wasSuccess();
		
	}
	
	/* Nag bar */
	public boolean getShouldShowNagBar() throws AvocadoAPIException, AvocadoNotLoggedInException{
		AvocadoAPIRequest request = createAuthenticatedRequest("GET", "subscriptions/nag");
		AvocadoAPIResponse response = request.getAPIResponse( sessionKey);
		
		if (response != null && response.getJSONObject() != null){
			try {
				return response.getJSONObject().getBoolean("show");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/* Auto clean methods */
	public boolean enableAutoClean() throws AvocadoAPIException, AvocadoNotLoggedInException{
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "activities/clean/always");
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		
		return response.wasSuccess();
	}
	
	public boolean disableAutoClean() throws AvocadoAPIException, AvocadoNotLoggedInException{
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "activities/clean/never");
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		
		return response.wasSuccess();
	}
	
	public boolean deleteAllActivities() throws AvocadoAPIException, AvocadoNotLoggedInException{
		AvocadoAPIRequest request = createAuthenticatedRequest("POST", "activities/clean/now");
		AvocadoAPIResponse response = request.getAPIResponse(sessionKey);
		
		return response.wasSuccess();
	}
}
