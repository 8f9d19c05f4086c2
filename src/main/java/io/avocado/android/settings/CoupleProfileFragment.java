/*
 * Shows and edits a couple's profile: the anniversary date with a countdown, and each partner's
 * name, email, birthday and avatar. onCreateView inflates the layout, gives the text views a light
 * typeface, keeps references to the fields and sets up click listeners that open a date picker, a
 * name dialog or the avatar chooser. onResume fills the screen from the application's couple and
 * fetches the anniversary in the background. Each edit first updates a cached field, then starts a
 * background task to send the change, then calls updateContent to redraw. The cached dates and
 * names are shared by the listeners, the task callbacks and updateContent. A null cache makes
 * updateContent fall back to the user object or to a placeholder.
 */
package io.avocado.android.settings;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.ParseException;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.squareup.picasso.Picasso;

import io.avocado.android.AvatarChooserActivity;
import io.avocado.android.AvocadoApplication;
import io.avocado.android.ItemInputDialog;
import io.avocado.android.R;
import io.avocado.android.Typefaces;
import io.avocado.android.picassotransformations.CropCircleTransformation;
import io.avocado.android.util.CalendarUtils;
import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoCouple;
import io.avocado.apiclient.AvocadoCoupleInfo;
import io.avocado.apiclient.AvocadoUser;
import io.avocado.apiclient.tasks.BirthdaySetTask;
import io.avocado.apiclient.tasks.CoupleInfoGetTask;
import io.avocado.apiclient.tasks.CoupleInfoSetTask;
import io.avocado.apiclient.tasks.NameSetTask;

import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CoupleProfileFragment extends SherlockFragment {

    /**
     * Root of the inflated layout. checkForUnacceptedBoo looks views up through it, so that method
     * can only run after onCreateView has set this.
     */
    private View mInflatedView;

    TextView anniversaryField = null;
    TextView anniversaryCountdown = null;
    TextView ourNameField = null;
    TextView ourEmailField = null;
    TextView ourBirthdayField = null;
    TextView theirNameField = null;
    TextView theirEmailField = null;
    TextView theirBirthdayField = null;

    ImageView ourAvatar = null;
    ImageView theirAvatar = null;

    /**
     * Width and height, in pixels, that Picasso resizes both avatars to before it centre-crops and
     * circle-crops them.
     */
    public static final int AVATAR_SIZE = 200;

    /**
     * Stays null until retrieveAnniversary succeeds or the user picks a date. While it is null,
     * updateContent shows the placeholder and skips the countdown, and onResume shows the loading
     * text.
     */
    Date anniversary = null;

    /**
     * The cached birthdays and names are copied from the user objects only while they are null. A
     * value picked or typed here therefore stays on screen even if the user object still holds the
     * old one.
     */
    Date ourBirthday = null;
    String ourFirstName = null;
    Date theirBirthday = null;
    String theirFirstName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        mInflatedView = inflater.inflate(R.layout.couple_profile, container, false);

        // Every id in this list is cast to TextView in the loop below, so each must name a
        // TextView in the couple_profile layout.
        ArrayList<Integer> textElementIds = new ArrayList<Integer>(Arrays.asList(
                R.id.couple_profile_anniversary_label,
                R.id.couple_profile_anniversary_value,
                R.id.couple_profile_anniversary_countdown,
                R.id.couple_profile_our_name_value,
                R.id.couple_profile_our_email_value,
                R.id.couple_profile_our_birthday_label,
                R.id.couple_profile_our_birthday_value,
                R.id.couple_profile_their_name_value,
                R.id.couple_profile_their_email_value,
                R.id.couple_profile_their_birthday_label,
                R.id.couple_profile_their_birthday_value,
                R.id.couple_profile_unaccepted_boo_text,
                R.id.couple_profile_our_avatar_change_label
                ));

        Iterator<Integer> iterator = textElementIds.iterator();

        while(iterator.hasNext()) {
            Integer integer = iterator.next();
            TextView view = (TextView) mInflatedView.findViewById(integer);
            Typefaces.setAppLightTypeface(getAvocadoApp(), view);
        }

        anniversaryField = (TextView)mInflatedView.findViewById(R.id.couple_profile_anniversary_value);
        anniversaryCountdown = (TextView)mInflatedView.findViewById(R.id.couple_profile_anniversary_countdown);
        ourNameField = (TextView)mInflatedView.findViewById(R.id.couple_profile_our_name_value);
        ourEmailField = (TextView)mInflatedView.findViewById(R.id.couple_profile_our_email_value);
        ourBirthdayField = (TextView)mInflatedView.findViewById(R.id.couple_profile_our_birthday_value);
        theirNameField = (TextView)mInflatedView.findViewById(R.id.couple_profile_their_name_value);
        theirEmailField = (TextView)mInflatedView.findViewById(R.id.couple_profile_their_email_value);
        theirBirthdayField = (TextView)mInflatedView.findViewById(R.id.couple_profile_their_birthday_value);

        ourAvatar = (ImageView)mInflatedView.findViewById(R.id.couple_profile_our_avatar);
        theirAvatar = (ImageView)mInflatedView.findViewById(R.id.couple_profile_their_avatar);

        // No result comes back from the chooser. onResume reloads both avatars from the couple
        // when this fragment returns to the front.
        mInflatedView.findViewById(R.id.couple_profile_our_avatar_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchAvatarChanger();
            }
        });

        mInflatedView.findViewById(R.id.couple_profile_anniversary_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cached date is passed so the picker opens on it. When it is null,
                // showDatePickerForField opens the picker on the current date.
                showDatePickerForField("anniversary", anniversary);
            }
        });

        mInflatedView.findViewById(R.id.couple_profile_our_birthday_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerForField("ourBirthday", ourBirthday);
            }
        });

        mInflatedView.findViewById(R.id.couple_profile_their_birthday_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerForField("theirBirthday", theirBirthday);
            }
        });

        ourNameField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name currently shown seeds the dialog. The key tells textCommitted which
                // user to update.
                beginEditingName("ourName", (String) ourNameField.getText());
            }
        });

        theirNameField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginEditingName("theirName", (String) theirNameField.getText());
            }
        });

        // Must run after the fields above are cached, because it may disable theirNameField.
        checkForUnacceptedBoo();

        return mInflatedView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the screen from cached and user data first, so the fields are not blank while the
        // anniversary request runs.
        updateContent();
        retrieveAvatars();

        // The loading text appears only when nothing is cached. On later resumes the old date
        // stays visible while it is fetched again.
        if (anniversary == null)
        {
            anniversaryField.setText(getString(R.string.couple_profile_anniversary_loading));
        }
        // Fetched on every resume, so a value changed elsewhere is picked up when the screen
        // returns.
        retrieveAnniversary();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void retrieveAvatars() {
        URL myAvatarUrl = this.getAvocadoApp().getCouple().getCurrentUser().getAvatarUrl();
        AvocadoUser theirUser = this.getAvocadoApp().getCouple().getOtherUser();
        // There may be no partner, so the other user can be null. Then no URL is loaded for that
        // avatar.
        URL theirAvatarUrl = theirUser != null ? theirUser.getAvatarUrl() : null;

        // When a URL is null, no request is made and the image view keeps whatever it already
        // shows.
        if (myAvatarUrl != null) {
            // The placeholder shows while loading. resize then centerCrop fill a 200x200 square,
            // CropCircleTransformation rounds it, and noFade skips the fade-in animation.
            Picasso.with(getSherlockActivity())
                    .load(myAvatarUrl.toString())
                    .placeholder(R.drawable.default_avatar_left)
                    .resize(AVATAR_SIZE, AVATAR_SIZE)
                    .centerCrop()
                    .transform(new CropCircleTransformation())
                    .noFade()
                    .into(ourAvatar);
        }

        if (theirAvatarUrl != null) {
            Picasso.with(getSherlockActivity())
                    .load(theirAvatarUrl.toString())
                    .placeholder(R.drawable.default_avatar_right)
                    .resize(AVATAR_SIZE, AVATAR_SIZE)
                    .centerCrop()
                    .transform(new CropCircleTransformation())
                    .noFade()
                    .into(theirAvatar);
        }
    }

    private void retrieveAnniversary()
    {
        // Requests the couple info of kind SYSTEM under the key "anniversary". This is the same
        // kind and key that setRemoteDate writes. onPostExecute runs on the UI thread after the
        // fetch.
        CoupleInfoGetTask anniversaryTask = new CoupleInfoGetTask(this.getAvocadoApp().getApiClient(), AvocadoCoupleInfo.Kind.SYSTEM, "anniversary") {
            @Override
            protected void onPostExecute(List<AvocadoCoupleInfo> infos) {
                // Only the first entry is used. A null or empty list clears the cache, and so does
                // a missing or non-numeric "date" (epoch milliseconds). updateContent then shows
                // the placeholder.
                if (infos != null && infos.size() > 0) {
                    AvocadoCoupleInfo anniversaryInfo = infos.get(0);
                    JSONObject info = anniversaryInfo.getInfo();

                    try {
                        anniversary = new Date(info.getLong("date"));
                    } catch (Exception e) {
                        anniversary = null;
                    }

                } else {
                    anniversary = null;
                }

                // Called on every path so the loading text is always replaced, either by a date or
                // by the placeholder.
                updateContent();
            }
        };
        anniversaryTask.execute();
    }


    /**
     * field must be "ourName" or "theirName". Any other key still dismisses the dialog, but sends
     * nothing and does not redraw.
     */
    private void beginEditingName(final String field, String startingText) {
        String titleText = this.getResources().getString(R.string.edit_name_title);
        String placeholderText = this.getResources().getString(R.string.edit_name_placeholder);
        String nameDoneButtonText = this.getResources().getString(R.string.edit_name_done_button);

        ItemInputDialog nameDialog = new ItemInputDialog(startingText, placeholderText, nameDoneButtonText, titleText) {

            @Override
            protected void textCommitted(String name) {
                this.dismiss();

                AvocadoUser userToUpdate = null;

                if (field.equals("ourName")) {
                    userToUpdate = CoupleProfileFragment.this.getAvocadoApp().getCouple().getCurrentUser();
                    // The cached name is set before the request starts, so updateContent shows the
                    // new name at once without waiting for the server.
                    ourFirstName = name;
                } else if (field.equals("theirName")) {
                    userToUpdate = CoupleProfileFragment.this.getAvocadoApp().getCouple().getOtherUser();
                    theirFirstName = name;
                }

                if (userToUpdate != null) {
                    // TODO: allow the user to set the last name, too.
                    NameSetTask nameTask = new NameSetTask(
                            CoupleProfileFragment.this.getAvocadoApp().getApiClient(),
                            userToUpdate,
                            name,
                            "") {
                        @Override
                        protected void onPostExecute(AvocadoUser newUser) {
                            // TODO: react meaningfully here.
                        }
                    };
                    nameTask.execute();


                    // Redraws right away. The request is asynchronous and its result is not
                    // checked, so the screen shows the typed name whatever the server replies.
                    updateContent();
                }
            }
        };
        nameDialog.showDialog(this.getSherlockActivity());
    }



    /**
     * Does nothing when the fragment has no activity, for example when a task callback arrives
     * after the fragment has been detached.
     */
    private void updateContent()
    {
        AvocadoApplication app = getAvocadoApp();

        if (app != null) {
            AvocadoUser ourUser = app.getCouple().getCurrentUser();
            AvocadoUser theirUser = app.getCouple().getOtherUser();

            // The anniversary row is drawn whether or not the users exist.
            updateDateFieldWithDate(anniversaryField, anniversary, R.string.couple_profile_anniversary_placeholder);

            if (ourUser != null) {
                if (ourFirstName == null) {
                    ourFirstName = ourUser.getFirstName();
                }
                ourNameField.setText(ourFirstName);

                ourEmailField.setText(ourUser.getEmail());

                if (ourBirthday == null) {
                    ourBirthday = ourUser.getBirthday();
                }
            }

            // Runs even when ourUser is null, so the row shows the placeholder instead of staying
            // empty.
            updateDateFieldWithDate(ourBirthdayField, ourBirthday, R.string.couple_profile_birthday_placeholder);

            if (theirUser != null) {
                if (theirFirstName == null) {
                    theirFirstName = theirUser.getFirstName();
                }
                theirNameField.setText(theirFirstName);

                theirEmailField.setText(theirUser.getEmail());

                if (theirBirthday == null) {
                    theirBirthday = theirUser.getBirthday();
                }
            }

            updateDateFieldWithDate(theirBirthdayField, theirBirthday, R.string.couple_profile_birthday_placeholder);

            // nowCal uses the device zone. anniversaryCal reads its fields in GMT so they give the
            // calendar day that setRemoteDate stored as UTC midnight.
            if (anniversary != null) {
                GregorianCalendar nowCal = new GregorianCalendar();

                String timezone = TimeZone.getDefault().getID();
                nowCal.setTimeZone(TimeZone.getTimeZone(timezone));

                GregorianCalendar anniversaryCal = new GregorianCalendar();
                anniversaryCal.setTime(anniversary);

                anniversaryCal.setTimeZone(TimeZone.getTimeZone("GMT"));

                int countingTowardAnniversary = 0;

                // If our current month is farther along than the anniversary month, or
                // if the months are equal and our current day-of-month is farther along,
                // than we're counting toward next year's anniversary.
                if ((nowCal.get(Calendar.MONTH) > anniversaryCal.get(Calendar.MONTH))
                        || ((nowCal.get(Calendar.MONTH) == (anniversaryCal.get(Calendar.MONTH)))
                            && (nowCal.get(Calendar.DATE) > anniversaryCal.get(Calendar.DATE)))) {
                    countingTowardAnniversary = 1;
                }

                // The result is read this way: index 0 is used as a year count, indexes 1 to 3
                // decide whether today is the anniversary, and index 4 is printed as a day count.
                int[] yearsMonthsWeeksDays = CalendarUtils.getCalendarDifference(nowCal, anniversaryCal);

                StringBuilder countdownBuilder = new StringBuilder();

                // Adds 1 once this year's anniversary has passed, so the number names the upcoming
                // anniversary.
                yearsMonthsWeeksDays[0] += countingTowardAnniversary;

                boolean anniversaryIsToday = true;

                // The flag stays true only when indexes 1, 2 and 3 are all zero or below.
                for(int i = 1; i < 4; i++) {
                    if (yearsMonthsWeeksDays[i] > 0) {
                        anniversaryIsToday = false;
                        break;
                    }
                }

                int rawDays = yearsMonthsWeeksDays[4];

                // Chooses the singular day string only for exactly 1 day. 0 days and 2 days both
                // use the plural.
                countdownBuilder.append(String.format(" %d %s",rawDays,
                        rawDays == 1 ?
                                this.getResources().getString(R.string.anniversary_day) :
                                this.getResources().getString(R.string.anniversary_day_plural)));

                // The ordinal suffix comes from the decimal digits of the year count. Examples: 1,
                // 21 and 101 take the first suffix, 11 and 12 take the general one, 22 takes the
                // second, and 13 falls to the general one.
                String testString = String.valueOf(yearsMonthsWeeksDays[0]);
                String suffixString = null;

                if (testString.endsWith("1") && !testString.endsWith("11")) {
                    suffixString = getString(R.string.anniversary_countdown_first_suffix);
                } else if (testString.endsWith("2") && !testString.endsWith("12")) {
                    suffixString = getString(R.string.anniversary_countdown_second_suffix);
                } else if (testString.endsWith("3") && !testString.endsWith("13")) {
                    suffixString = getString(R.string.anniversary_countdown_third_suffix);
                } else {
                    suffixString = getString(R.string.anniversary_countdown_general_suffix);
                }

                if (anniversaryIsToday) {
                    // The builder is replaced, so the day count built above is dropped on the
                    // anniversary day itself.
                    countdownBuilder = new StringBuilder();
                    // A year count below 1 gets its own first-anniversary message. Otherwise the
                    // count and its suffix, for example "3" plus the third suffix, are formatted
                    // into anniversary_is_today.
                    if (yearsMonthsWeeksDays[0] < 1)
                    {
                        // First Anniversary
                        countdownBuilder.append(getString(R.string.anniversary_is_today_first_one));
                    }
                    else
                    {
                        countdownBuilder.append(String.format(getString(R.string.anniversary_is_today), (testString+suffixString)));
                    }
                }
                else
                {
                    // Appended after the day count: the "until" text with the year count, then its
                    // suffix, then the anniversary text and a period.
                    countdownBuilder.append(String.format(" %s %d", getString(R.string.anniversary_countdown_until), yearsMonthsWeeksDays[0]));
                    countdownBuilder.append(suffixString);
                    countdownBuilder.append(String.format(" %s.",getString(R.string.anniversary_countdown_anniversary)));
                }


                anniversaryCountdown.setText(countdownBuilder.toString());
            }
        }
    }

    /**
     * A null date shows the placeholder in light grey. Any other date is formatted as a medium
     * date in GMT and shown in dark grey. GMT formatting shows the calendar day stored as UTC
     * midnight; formatting in a zone west of UTC would show the day before.
     */
    private void updateDateFieldWithDate(TextView field, Date date, int defaultPlaceholderId)
    {
        String dateString = "";

        if (date == null)
        {
            // A negative id skips the placeholder and leaves the field empty. Every caller here
            // passes a real string id.
            if (defaultPlaceholderId > -1) {
                dateString = getString(defaultPlaceholderId);
            }

            // ARGB colours with full alpha.
            field.setTextColor(0xFF999999);
        }
        else
        {
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            dateString = df.format(date);

            field.setTextColor(0xFF333333);
        }

        field.setText(dateString);
    }



    private void launchAvatarChanger()
    {
        Intent settings = new Intent(this.getSherlockActivity(), AvatarChooserActivity.class);
        startActivity(settings);
    }


    /**
     * Opens a DatePickerDialog on the given date, or on now when it is null. Picking a date passes
     * the field key to setRemoteDate.
     */
    private void showDatePickerForField(final String field, Date startingDate)
    {
        if (startingDate == null) startingDate = new Date();

        int startingYear = 0;
        int startingMonth = 0;
        int startingDayOfMonth = 0;

        Calendar c = Calendar.getInstance();
        // Reads the fields in GMT so a date stored as UTC midnight opens on the day it was picked.
        // MONTH is zero-based, which is what DatePickerDialog expects.
        c.setTimeZone(TimeZone.getTimeZone("GMT"));

        try
        {
            c.setTime(startingDate);
            startingYear = c.get(Calendar.YEAR);
            startingMonth = c.get(Calendar.MONTH);
            startingDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        final DatePickerDialog dateDialog = new DatePickerDialog(this.getSherlockActivity(),
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // Forwards the date only while the picker view is on screen.
                        if (view.isShown()) {
                            setRemoteDate(field, year, monthOfYear, dayOfMonth);
                        }
                    }
                }, startingYear, startingMonth, startingDayOfMonth);

        String customTitle = null;

        // The title depends on the key. For the partner's birthday the title is the partner title
        // with the first name put in place of "%s", or a generic title when there is no partner.
        if (field == "anniversary")
        {
            customTitle = getString(R.string.couple_profile_anniversary_picker_title);
        }
        else if (field == "ourBirthday")
        {
            customTitle = getString(R.string.couple_profile_ourBirthday_picker_title);
        }
        else if (field == "theirBirthday")
        {
            AvocadoUser boo = this.getAvocadoApp().getCouple().getOtherUser();

            if (boo != null) {
                customTitle = getString(R.string.couple_profile_theirBirthday_picker_title);
                customTitle = customTitle.replace("%s", boo.getFirstName());
            }
            else {
                customTitle = getString(R.string.couple_profile_genericBooBirthday_picker_title);
            }
        }
        
        // The title is set after show(). When no key matched, the dialog keeps its default title.
        dateDialog.show();
        
        if (customTitle != null)
        {
            dateDialog.setTitle(customTitle);
        }
    }

    /**
     * Turns the picked day into UTC midnight. After the zone switch, all fields are set again with
     * 00:00:00 and milliseconds are zeroed, so getTime returns 00:00 UTC of that day. It then
     * caches the date, starts the matching upload and redraws.
     */
    private void setRemoteDate(String field, int year, int monthOfYear, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(year, monthOfYear, dayOfMonth);
        c.setTimeZone(TimeZone.getTimeZone("UTC"));
        c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date selectedDate = c.getTime();

        AvocadoAPIClient apiClient = this.getAvocadoApp().getApiClient();

        if (field == "anniversary")
        {
            anniversary = selectedDate;
            JSONObject jsonInfo = null;

            try
            {
                // "display" is a short date formatted from a separate calendar in the device zone,
                // and "timezone" is the device zone id. Both are stored beside the UTC epoch
                // "date" that retrieveAnniversary reads back.
                Calendar displayCal = Calendar.getInstance();
                displayCal.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                String display = df.format(displayCal.getTime());

                jsonInfo = new JSONObject();
                jsonInfo.put ("date", selectedDate.getTime());
                jsonInfo.put("display", display);
                jsonInfo.put("timezone", TimeZone.getDefault().getID());
            }
            catch (JSONException e)
            {
            }

            if (jsonInfo != null)
            {
                // Writes the same SYSTEM kind and "anniversary" key that retrieveAnniversary
                // reads. The cached value is already updated, so the screen does not wait for this
                // call.
                CoupleInfoSetTask anniversaryTask = new CoupleInfoSetTask(
                        apiClient,
                        AvocadoCoupleInfo.Kind.SYSTEM,
                        "anniversary",
                        jsonInfo)
                {
                    @Override
                    protected void onPostExecute(Boolean succeeded)
                        {
                            if (succeeded == Boolean.FALSE)
                            {
                                // TODO: alert user that it didn't work.
                            }
                        }

                };
                anniversaryTask.execute();
            }
        }
        else if (field == "ourBirthday")
        {
            ourBirthday = selectedDate;

            // The birthday is sent as year, zero-based month and day from the picker, plus the
            // device zone id, not as the Date built above.
            BirthdaySetTask ourBirthdayTask = new BirthdaySetTask (apiClient, getAvocadoApp().getCouple().getCurrentUser(), year, monthOfYear, dayOfMonth, TimeZone.getDefault().getID())
            {
                @Override
                protected void onPostExecute(AvocadoUser user)
                {
                    // TODO: display whether it was successful to the user.
                }
            };

            ourBirthdayTask.execute();
        }
        else if (field == "theirBirthday")
        {
            theirBirthday = selectedDate;

            // Targets the other user from the couple.
            BirthdaySetTask theirBirthdayTask = new BirthdaySetTask (apiClient, getAvocadoApp().getCouple().getOtherUser(), year, monthOfYear, dayOfMonth, TimeZone.getDefault().getID())
            {
                @Override
                protected void onPostExecute(AvocadoUser user)
                {
                    // TODO: display whether it was successful to the user.
                }
            };

            theirBirthdayTask.execute();
        }

        // Redraws with the new cached date at once, before any upload finishes.
        updateContent();
    }

    /**
     * When the partner's id matches UNKNOWN_USER_ID, ignoring case, it shows the unaccepted notice
     * and disables the partner's name field and birthday row. If the partner's first name is
     * known, the notice reads that name followed by the suffix string.
     */
    private void checkForUnacceptedBoo() {

        AvocadoApplication app = this.getAvocadoApp();

        if (app != null) {

            AvocadoUser otherUser = this.getAvocadoApp().getCouple().getOtherUser();

            if (otherUser != null && otherUser.getId().equalsIgnoreCase(AvocadoCouple.UNKNOWN_USER_ID)) {
                mInflatedView.findViewById(R.id.couple_profile_unaccepted_boo_text).setVisibility(View.VISIBLE);
                theirNameField.setEnabled(false);
                mInflatedView.findViewById(R.id.couple_profile_their_birthday_row).setEnabled(false);


                if (!TextUtils.isEmpty(otherUser.getFirstName())) {

                    TextView tv = (TextView)mInflatedView.findViewById(R.id.couple_profile_unaccepted_boo_text);

                    tv.setText(String.format ("%s %s",otherUser.getFirstName(), this.getResources().getString(R.string.couple_profile_unaccepted_boo_name_suffix) ));
                }
            }
        }
    }

    /**
     * Returns null while the fragment has no activity. updateContent and checkForUnacceptedBoo
     * check for this.
     */
    public AvocadoApplication getAvocadoApp() {
        FragmentActivity fragment = this.getSherlockActivity();

        return fragment != null ? (AvocadoApplication)fragment.getApplicationContext() : null;
    }
}
