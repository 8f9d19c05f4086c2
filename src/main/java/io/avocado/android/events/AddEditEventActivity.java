/*
 * Runs the form for creating a calendar event, or editing one, for the two users of a couple, and
 * returns the saved event to its caller. onCreate reads the optional "edit_event" and
 * "selected_date" extras and picks a default start on the next whole hour. It then calls initView
 * at once or, for a Google recurring instance, first fetches the series event and then calls
 * initView; onPostCreate afterwards restores any saved instance state. Saving runs
 * validateForSave, optionally a RepeatingEventDialog to choose between this instance and all
 * instances, then doSave, which hands the form values to AddTask or EditTask; deleting goes
 * through DeleteEventDialog and DeleteTask. startDateTime and endDateTime are shared with the
 * picker fragments, each alert spinner list stays paired with its layout, and progressDialog is
 * shared by all three background tasks.
 */
package io.avocado.android.events;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.squareup.picasso.Picasso;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.TitleBarActivity;
import io.avocado.android.Typefaces;
import io.avocado.android.picassotransformations.CropCircleTransformation;
import io.avocado.android.ui.LoadingIndicatorView;
import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoCalendarEvent;
import io.avocado.apiclient.AvocadoCouple;
import io.avocado.apiclient.AvocadoUser;
import io.avocado.apiclient.tasks.RetrieveCalendarEventByIdTask;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class AddEditEventActivity extends TitleBarActivity implements RepeatingEventDialog.DialogResults{
    /**
     * Alert lead times in milliseconds. alertTime maps spinner positions 1 to 8 onto them in the
     * order listed, and intervalToSpinnerIndex maps them back. For example, TWO_HOURS is 1000 * 60
     * * 120 = 7,200,000. Every product here stays below the int range, so the int arithmetic does
     * not overflow before it is widened to long.
     */
    public final static long FIVE_MINUTES = 1000 * 60 * 5;
    public final static long TEN_MINUTES = 1000 * 60 * 10;
    public final static long FIFTEEN_MINUTES = 1000 * 60 * 15;
    public final static long THIRTY_MINUTES = 1000 * 60 * 30;
    public final static long ONE_HOUR = 1000 * 60 * 60;
    public final static long TWO_HOURS = 1000 * 60 * 120;
    public final static long TWENTY_FOUR_HOURS = 1000 * 60 * 60 * 24;
    public final static long FORTY_EIGHT_HOURS = 1000 * 60 * 60 * 48;
    /**
     * Position 0 of the alert spinner, and the fallback for any position or interval that the two
     * mappings do not list.
     */
    public final static long AT_TIME_OF_EVENT = 0;
    /**
     * Attendance flags that the avatars toggle. doSave adds a user's id to the attending list only
     * while the matching flag is true, and a false flag is shown by dimming that avatar with
     * avatarColorFilter.
     */
    boolean myAvatarSelected = true;
    boolean otherAvatarSelected = true;
    /**
     * Set only from saved instance state; setupReminderButton turns it into the reminder spinner's
     * selection.
     */
    boolean reminderOnly = false;
    /**
     * Null when creating a new event. When editing, it holds the event being changed; AddTask,
     * EditTask and setupDataForEditGoogleRecurringEvent replace or update it, so after a save it
     * holds the event returned to the caller.
     */
    AvocadoCalendarEvent eventToEdit;
    /**
     * Avatar edge length in pixels, derived from 50 dp in onCreate and used by Picasso to resize
     * both avatars.
     */
    int avatarSize;
    /**
     * Start and end of the event. The picker fragments receive and change these Calendar instances
     * directly. setupUIFromEditEvent, setEndDateTimeFromStartDateTime and EditTask replace them
     * with new objects. endDateTime stays null until initView runs, and onSaveInstanceState and
     * setupUIFromSavedState treat that as a sign that the form is not built yet.
     */
    Calendar startDateTime;
    Calendar endDateTime;
    /**
     * Shared by AddTask, EditTask and DeleteTask. Each task shows the dialog only when the field
     * is null and clears the field after dismissing it, so overlapping tasks reuse one dialog.
     */
    ProgressDialog progressDialog;
    /**
     * Each list holds the spinners whose blocks sit in alertMeItems or alertOtherItems, in the
     * same order. addAlertSpinner, the delete icon and clearAlerts always change a layout and its
     * list together, so saved positions and reminder sets stay in step with what is shown.
     */
    List<Spinner> myAlertsList = new ArrayList<>();
    List<Spinner> otherAlertsList = new ArrayList<>();
    /**
     * Multiplies each color channel by 0x77 out of 0xFF and adds nothing. This dims an avatar to
     * just under half brightness to show that user as not attending.
     */
    ColorFilter avatarColorFilter;

    /**
     * These are positions in R.array.reminder_only_values. 0 means reminder only, where end equals
     * start; 1 means a normal event with its own end.
     */
    final int REMINDER_ONLY_YES_INDEX = 0;
    final int REMINDER_ONLY_NO_INDEX = 1;
    /**
     * Selected on every new alert spinner; alertTime turns this position into AT_TIME_OF_EVENT.
     */
    final int ALERT_TIME_OF_EVENT_INDEX = 0;
    /**
     * Upper bound on the alert blocks in alertMeItems when both the couple and the current user
     * are calendar-synced. setAddAlertButtonVisibility hides the add button once the bound is
     * reached.
     */
    final int MAX_GOOGLE_REMINDERS = 1;

    /**
     * Lets the reminder spinner listener ignore its first onItemSelected call, so only later
     * selections run handleReminderSpinnerSelected. Code that needs the reminder-only layout
     * during setup calls that method directly.
     */
    boolean reminderSpinnerFirstSelection = true;

    @InjectView(R.id.event_add_content) View mainContent;

    @InjectView(R.id.event_alertme_wrapper) View alertMeWrapper;
    @InjectView(R.id.event_alertother_wrapper) View alertOtherWrapper;
    @InjectView(R.id.event_alertme_text) TextView alertMeText;
    @InjectView(R.id.event_alertother_text) TextView alertOtherText;
    @InjectView(R.id.add_alert_for_me_button) Button addAlertMeButton;
    @InjectView(R.id.add_alert_for_other_button) Button addAlertOtherButton;
    @InjectView(R.id.alert_me_items) LinearLayout alertMeItems;
    @InjectView(R.id.alert_other_items) LinearLayout alertOtherItems;
    @InjectView(R.id.event_starts_time) TextView startTimeTextView;
    @InjectView(R.id.event_starts_date) TextView startDateTextView;
    @InjectView(R.id.event_time_wrapper) View eventTimeWrapper;
    @InjectView(R.id.event_ends_time) TextView endTimeTextView;
    @InjectView(R.id.event_ends_date) TextView endDateTextView;
    @InjectView(R.id.event_starts_text) TextView eventStartsText;
    @InjectView(R.id.event_ends_text) TextView eventEndsText;
    @InjectView(R.id.event_add_title) TextView eventTitleText;
    @InjectView(R.id.event_add_title_input) TextView eventTitle;
    @InjectView(R.id.event_add_location_input) TextView eventLocation;
    /**
     * Bound to the same view as eventLocation; both names refer to one TextView.
     */
    @InjectView(R.id.event_add_location_input) TextView locationField;
    @InjectView(R.id.event_add_my_avatar) ImageView myAvatar;
    @InjectView(R.id.event_add_other_avatar) ImageView otherAvatar;
    @InjectView(R.id.event_add_notes) TextView notesField;
    @InjectView(R.id.event_add_no_boo_text) TextView noBooText;
    @InjectView(R.id.delete_event_button) Button deleteEventButton;
    @InjectView(R.id.all_day_check_box) CheckBox allDayCheckBox;
    @InjectView(R.id.reminder_only_value) Spinner reminderSpinner;
    @InjectView(R.id.event_repeats_value) Spinner repeatsSpinner;
    @InjectView(R.id.event_repeats_text) TextView eventRepeatsText;
    @InjectView(R.id.reminder_only_text) TextView reminderOnlyText;
    @InjectView(R.id.event_tap_to_invite_text) TextView tapToInviteText;

    /**
     * Shown, together with its wrapper, in place of mainContent while the series event of a Google
     * recurring instance is being fetched.
     */
    @InjectView(R.id.event_add_loading_indicator) LoadingIndicatorView loadingIndicatorView;
    @InjectView(R.id.event_add_loading_indicator_wrapper) View loadingIndicatorWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.event_add);
        // Must follow setContentView so the injected fields can be found in the inflated layout;
        // every later step reads these fields.
        ButterKnife.inject(this);

        Intent intent = getIntent();
        Date selectedDate = null;
        if (intent != null) {
            // Both extras are optional. Without edit_event the form creates a new event, and
            // without selected_date the default start stays on today's date.
            eventToEdit = (AvocadoCalendarEvent)intent.getSerializableExtra("edit_event");
            selectedDate = (Date)intent.getSerializableExtra("selected_date");
        }

        avatarSize = getAvocadoApp().convertDpToPixels(50);

        startDateTime = Calendar.getInstance();

        // The selected date keeps the current hour of day, so the form opens on the chosen day at
        // the hour after now.
        if (selectedDate != null) {
            int currentHour = startDateTime.get(Calendar.HOUR_OF_DAY);
            startDateTime.setTime(selectedDate);
            startDateTime.set(Calendar.HOUR_OF_DAY, currentHour);
        }
        // Rounds up to the next whole hour. At 14:37 the start becomes 15:00 once the hour is
        // added and the minute and second are zeroed. Calendar.add carries over midnight, so at
        // 23:37 the start becomes 00:00 of the following day.
        startDateTime.add(Calendar.HOUR_OF_DAY, 1);
        startDateTime.set(Calendar.MINUTE, 0);
        startDateTime.set(Calendar.SECOND, 0);

        avatarColorFilter = new LightingColorFilter(0xFF777777, 0x00000000);

        // Fresh lists for this activity instance; initView and the restore code only add to them
        // and clear them.
        myAlertsList = new ArrayList<>();
        otherAlertsList = new ArrayList<>();

        // Runs before initView, so the fonts also apply while a Google instance is still loading.
        setTypeface();

        // If the event was created from Google Calendar, we need to retrieve the event in order to
        // show the time / date with starts/ends that are used for recurring events.
        if (eventToEdit != null && eventToEdit.getRepeat() == AvocadoCalendarEvent.Repeat.GOOGLE_INSTANCE) {
            // The form stays hidden until the series event arrives, because initView must not run
            // before the recurrence times are known. setupDataForEditGoogleRecurringEvent calls
            // initView itself on success.
            mainContent.setVisibility(View.GONE);
            loadingIndicatorWrapper.setVisibility(View.VISIBLE);
            loadingIndicatorView.start();
            setupDataForEditGoogleRecurringEvent();

        } else {
            initView();
        }

    }

    /**
     * Builds the form in a fixed order. The date pickers come first, then setupEndDateTime, which
     * creates the endDateTime the later steps read, then the spinners, avatars and the alert views
     * with their default spinners. Only then does setupUIFromEditEvent overwrite times, spinners,
     * alerts and attendance from eventToEdit. checkForUnacceptedBoo runs after it, so the edit
     * data cannot undo its removal of the other user's controls.
     */
    void initView() {
        setupDateAndTimePickers();

        setupEndDateTime();

        setupSpinners();

        setupAvatars();

        setupReminderButton();

        setupDeleteButton();

        setupAllDayCheckBox();

        setupAlertViews();

        if (!myAvatarSelected) {
            myAvatar.setColorFilter(avatarColorFilter);
        }

        if (!otherAvatarSelected) {
            otherAvatar.setColorFilter(avatarColorFilter);
        }

        // A new event has nothing to delete, so the delete button is shown only when editing.
        if (eventToEdit == null) {
            deleteEventButton.setVisibility(View.GONE);
        }
        eventTitleText.setText(getString(R.string.event_create_an_event));
        if (eventToEdit != null) {
            eventTitleText.setText(getString(R.string.event_edit_an_event));
            setupUIFromEditEvent();
        } else {
            eventTitleText.setText(getString(R.string.event_create_an_event));
        }

        checkForUnacceptedBoo();

        // Recomputed after all alert blocks have been added, because the button state depends on
        // how many blocks alertMeItems holds.
        setAddAlertButtonVisibility();

        // Keeps the soft keyboard hidden when the form opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    @Override
    protected void onCancelClicked() {
        // Closes without calling setResult, so the caller receives Activity.RESULT_CANCELED.
        finish();
    }

    @Override
    protected void onSaveClicked() {

        // Nothing is sent when the title is empty or the start is after the end; validateForSave
        // has already shown the reason.
        boolean valid = validateForSave();
        if (valid) {
            // An edited event with a repeat value first asks whether the change applies to this
            // instance or to all instances. The answer comes back with verb CHANGE through
            // onThisEventSelected or onAllEventsSelected, which call doSave with NONE or ALL. A
            // one-off event skips the dialog.
            if (eventToEdit != null && eventToEdit.getRepeat() != null) {
                RepeatingEventDialog repeatingEventDialog = new RepeatingEventDialog();
                Bundle args = new Bundle();
                args.putSerializable("verb", RepeatingEventDialog.DialogVerb.CHANGE);
                args.putSerializable("event", eventToEdit);
                repeatingEventDialog.setArguments(args);
                repeatingEventDialog.showDialog(this);

            } else {
                doSave(AvocadoCalendarEvent.RecurrenceInfluence.NONE);
            }
        }
    }

    void setupDeleteButton() {
        // The dialog receives only the event and the DELETE verb. The DELETE branches of
        // onThisEventSelected and onAllEventsSelected are where this activity turns the user's
        // choice into a DeleteTask.
        deleteEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DeleteEventDialog deleteEventDialog = new DeleteEventDialog();
                Bundle args = new Bundle();
                args.putSerializable("verb", RepeatingEventDialog.DialogVerb.DELETE);
                args.putSerializable("event", eventToEdit);
                deleteEventDialog.setArguments(args);
                deleteEventDialog.showDialog(AddEditEventActivity.this);

            }
        });
    }

    /**
     * Checking the box snaps start and end to 00:00:00 and 23:59:59 of their days and disables the
     * time fields. Unchecking it re-enables and redraws those fields but keeps the snapped times
     * until the user picks new ones.
     */
    void setupAllDayCheckBox() {
        allDayCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    formatStartEndDateTimeForAllDay();
                } else {
                    formatStartEndDateTimeForNonAllDay();
                }
            }
        });
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // restore instance state
        if (savedInstanceState != null) {
            setupUIFromSavedState(savedInstanceState);
        }
    }

    /**
     * Mirrors onSaveInstanceState key for key. The early return covers a Google instance whose
     * series event has not been fetched yet: endDateTime is still null, the form is not built, and
     * initView later fills the form from eventToEdit instead.
     */
    void setupUIFromSavedState(Bundle bundle) {

        if (endDateTime == null) {
            return;
        }
        long startDateTimeSaved = bundle.getLong("start_datetime");
        long endDateTimeSaved = bundle.getLong("end_datetime");
        // setTime changes only the instants, so the Calendar objects the form already holds keep
        // their identity.
        startDateTime.setTime(new Date(startDateTimeSaved));
        endDateTime.setTime(new Date(endDateTimeSaved));

        reminderOnly = bundle.getBoolean("reminder_only");
        setupReminderButton();
        // Called directly because the spinner listener ignores its first callback; this way the
        // end fields show the restored reminder-only state at once.
        handleReminderSpinnerSelected(reminderOnly ? REMINDER_ONLY_YES_INDEX : REMINDER_ONLY_NO_INDEX);

        int repeatsSaved = bundle.getInt("repeats");
        repeatsSpinner.setSelection(repeatsSaved);

        int myAlertValuesSaved[] = bundle.getIntArray("my_alerts");
        myAlertsList.clear();
        // Rebuilds the alert blocks from saved spinner positions. A saved array of {0, 5} gives
        // two blocks at positions 0 and 5, which alertTime reads as 0 and 3,600,000 ms.
        clearAlerts(alertMeItems, myAlertsList);
        for (int value : myAlertValuesSaved) {
            Spinner spinner = addAlertSpinner(alertMeItems, myAlertsList);
            spinner.setSelection(value);
        }

        int otherAlertValuesSaved[] = bundle.getIntArray("other_alerts");
        otherAlertsList.clear();
        clearAlerts(alertOtherItems, otherAlertsList);
        for (int value : otherAlertValuesSaved) {
            Spinner spinner = addAlertSpinner(alertOtherItems, otherAlertsList);
            spinner.setSelection(value);
        }

        // The flags and the dimming are restored together, because doSave reads the flags and the
        // user sees the filter.
        myAvatarSelected = bundle.getBoolean("my_avatar_selected");
        otherAvatarSelected = bundle.getBoolean("other_avatar_selected");
        if (myAvatarSelected) {
            myAvatar.clearColorFilter();
        } else {
            myAvatar.setColorFilter(avatarColorFilter);
        }
        if (otherAvatarSelected) {
            otherAvatar.clearColorFilter();
        } else {
            otherAvatar.setColorFilter(avatarColorFilter);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing beyond the base state is saved while endDateTime is null, which is the case
        // while a Google instance is still loading.
        if (endDateTime == null) {
            return;
        }
        outState.putLong("start_datetime", startDateTime.getTime().getTime());
        outState.putLong("end_datetime", endDateTime.getTime().getTime());

        // Saved as a boolean taken from the spinner; setupUIFromSavedState turns it back into a
        // selection through reminderOnly.
        outState.putBoolean("reminder_only", reminderSpinner.getSelectedItemPosition() == REMINDER_ONLY_YES_INDEX);

        // Spinner positions are saved, not interval values. The restore selects the same
        // positions, so the saved values depend on the current order of the string arrays.
        outState.putInt("repeats", repeatsSpinner.getSelectedItemPosition());

        int[] myAlertValues = new int[myAlertsList.size()];
        for (int i = 0; i < myAlertsList.size(); i++) {
            myAlertValues[i] = myAlertsList.get(i).getSelectedItemPosition();
        }

        int[] otherAlertValues = new int[otherAlertsList.size()];
        for (int i = 0; i < otherAlertsList.size(); i++) {
            otherAlertValues[i] = otherAlertsList.get(i).getSelectedItemPosition();
        }

        outState.putIntArray("my_alerts", myAlertValues);
        outState.putIntArray("other_alerts", otherAlertValues);

        outState.putBoolean("my_avatar_selected", myAvatarSelected);
        outState.putBoolean("other_avatar_selected", otherAvatarSelected);

    }

    /**
     * When the other user's id equals AvocadoCouple.UNKNOWN_USER_ID, everything for that user is
     * shut off. noBooText is shown; the other avatar is dimmed, disabled and marked unselected;
     * and that user's alert blocks and spinners are removed together. initView calls this after
     * the edit data is applied, so in that state the other user ends up neither attending nor with
     * alerts.
     */
    void checkForUnacceptedBoo() {
        AvocadoApplication app = getAvocadoApp();
        if (app != null) {
            String otherUserId = getAvocadoApp().getCouple().getOtherUser().getId();
            if (otherUserId.equalsIgnoreCase(AvocadoCouple.UNKNOWN_USER_ID)) {
                alertOtherText.setText(getString(R.string.event_alert_boo));
                noBooText.setVisibility(View.VISIBLE);
                otherAvatar.setEnabled(false);
                addAlertOtherButton.setVisibility(View.GONE);
                alertOtherItems.removeAllViews();
                otherAvatar.setColorFilter(avatarColorFilter);
                otherAlertsList.clear();
                otherAvatarSelected = false;
            } else {
                noBooText.setVisibility(View.GONE);
            }
        }
    }

    // This logic is for when we're editing a local DB event that belongs to one or both users, or
    // we are editing a Google event. For Google events, we support a single alert for the current
    // user only.
    void setupAlertViews() {
        AvocadoCouple couple = getAvocadoApp().getCouple();

        if (couple != null) {
            // The Google layout is used only when both the couple and the current user report
            // calendar sync. A null couple leaves both alert sections without any spinner.
            if (couple.isCoupleCalendarSynced() && couple.getCurrentUser().isUserCalendarSynced()) {
                setupAlertViewsForGoogleEvent();
            } else {
                setupAlertViewsForNonGoogleEvent();
            }
        }

    }

    /**
     * Shows a single alert section with the event_alert_us label and one starting spinner, and
     * hides the other user's section.
     */
    void setupAlertViewsForGoogleEvent() {
        addAlertSpinner(alertMeItems, myAlertsList);
        alertOtherWrapper.setVisibility(View.GONE);
        alertMeText.setText(getString(R.string.event_alert_us));
        setupNewAlertButton(addAlertMeButton, alertMeItems, myAlertsList);
    }

    /**
     * Gives each user a section labeled with that user's first name through the event_alert format
     * string, with one starting spinner and its own add button.
     */
    void setupAlertViewsForNonGoogleEvent() {
        addAlertSpinner(alertMeItems, myAlertsList);
        addAlertSpinner(alertOtherItems, otherAlertsList);

        alertOtherWrapper.setVisibility(View.VISIBLE);
        String myFirstName = getAvocadoApp().getCouple().getCurrentUser().getFirstName();
        String otherFirstName = getAvocadoApp().getCouple().getOtherUser().getFirstName();
        alertMeText.setText(String.format(getString(R.string.event_alert), myFirstName));
        alertOtherText.setText(String.format(getString(R.string.event_alert), otherFirstName));

        setupNewAlertButton(addAlertMeButton, alertMeItems, myAlertsList);
        setupNewAlertButton(addAlertOtherButton, alertOtherItems, otherAlertsList);
    }

    /**
     * Each click adds one more block to the given layout and list; the parameters are final so the
     * listener can reach them later.
     */
    void setupNewAlertButton(Button addAlertButton, final LinearLayout alertItems, final List<Spinner> alertSpinnerList) {
        addAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addAlertSpinner(alertItems, alertSpinnerList);

            }
        });
    }


    /**
     * Inflates one alert block, fills its spinner with R.array.event_alert_values and wires its
     * delete icon. It then appends the block to alertItems and the spinner to alertSpinnerList
     * together, keeping both in the same order. The spinner starts at position 0 and is returned,
     * so callers restoring saved or edited alerts can select another position.
     */
    Spinner addAlertSpinner (final LinearLayout alertItems, final List<Spinner> alertSpinnerList) {
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; addView attaches the block to alertItems below.
        final LinearLayout alertBlock = (LinearLayout) layoutInflater.inflate(R.layout.event_add_alert_block, null);
        final Spinner alertSpinner = (Spinner)alertBlock.findViewById(R.id.alert_spinner);
        final ImageView alertDelete = (ImageView)alertBlock.findViewById(R.id.alert_delete);

        EventSpinnerAdapter alertAdapter = new EventSpinnerAdapter(this, R.layout.event_spinner_style,
                getResources().getStringArray(R.array.event_alert_values));
        alertSpinner.setAdapter(alertAdapter);
        alertDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the block and its spinner together and rechecks the add button, so
                // deleting the only Google alert brings the button back.
                alertItems.removeView(alertBlock);
                alertSpinnerList.remove(alertSpinner);
                setAddAlertButtonVisibility();
            }
        });
        alertItems.addView(alertBlock);
        alertSpinnerList.add(alertSpinner);
        alertSpinner.setSelection(ALERT_TIME_OF_EVENT_INDEX);

        // Rechecked after every add. With MAX_GOOGLE_REMINDERS at 1, adding the first block to
        // alertMeItems for a synced user hides the add button.
        setAddAlertButtonVisibility();

        return alertSpinner;
    }


    // Do not allow user to add an "Alert me" if 1) the current user is connected to Google Calendar,
    // and 2) we've reached the max # of allowed Google alerts (which is just one, currently)
    void setAddAlertButtonVisibility() {
        // Only alertMeItems is limited; other-user alerts, and alerts for an unsynced couple, can
        // grow to any number of blocks.
        AvocadoCouple couple = getAvocadoApp().getCouple();
        if (couple.isCoupleCalendarSynced() && couple.getCurrentUser().isUserCalendarSynced() &&
                (alertMeItems.getChildCount() >= MAX_GOOGLE_REMINDERS)) {
            addAlertMeButton.setVisibility(View.GONE);
        } else {
            addAlertMeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hide the soft keyboard if a view has focus
        View view = this.getWindow().getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    /**
     * Copies eventToEdit into the form: text fields, start and end, the reminder-only and repeat
     * spinners, alert blocks per user, avatar selection and the all-day state. It runs after
     * setupAlertViews, so the default alert blocks are replaced only when the event carries a
     * reminders list.
     */
    void setupUIFromEditEvent() {
        String title = eventToEdit.getTitle();
        eventTitle.setText(title);

        String location = eventToEdit.getLocation();
        eventLocation.setText(location);

        String notes = eventToEdit.getDescription();
        notesField.setText(notes);

        Date startDate = eventToEdit.getStartTime();
        // New Calendar objects replace those built by initView. Picker fragments created later use
        // these new objects, because each click reads the current field.
        startDateTime = Calendar.getInstance();
        startDateTime.setTime(startDate);

        Date endDate = eventToEdit.getEndTime();
        endDateTime = Calendar.getInstance();
        endDateTime.setTime(endDate);

        // Equal start and end mark a reminder-only event; doSave produces the same state by
        // copying the start into the end.
        if (endDate.equals(startDate)) {
            reminderSpinner.setSelection(REMINDER_ONLY_YES_INDEX);
            // Called directly because the listener skips its first selection callback.
            handleReminderSpinnerSelected(REMINDER_ONLY_YES_INDEX);
        } else {
            // A normal event needs only the selection; the end fields are redrawn below according
            // to the all-day state.
            reminderSpinner.setSelection(REMINDER_ONLY_NO_INDEX);
        }

        // set the correct value in the repeats spinner
        AvocadoCalendarEvent.Repeat repeatVal = eventToEdit.getRepeat();
        // The enum's toString is matched case-insensitively against the displayed strings. A value
        // with no matching string leaves the spinner where it was.
        if (repeatVal != null) {
            String[] spinnerValues = getResources().getStringArray(R.array.event_repeats_values);
            for (int i=0; i < spinnerValues.length; i++) {
                if (repeatVal.toString().equalsIgnoreCase(spinnerValues[i])) {
                    repeatsSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            // Position 0 is the no-repeat entry; doSave maps it back to a null repeat value.
            repeatsSpinner.setSelection(0);
        }


        String myId = getAvocadoApp().getCouple().getCurrentUser().getId();
        String otherId = getAvocadoApp().getCouple().getOtherUser().getId();

        // Handle alerts -- set appropriate value in each alert spinner
        List<AvocadoCalendarEvent.Reminder> reminders = eventToEdit.getReminders();
        // A null reminders list keeps the default blocks from setupAlertViews. A non-null list
        // replaces them, so an event whose list is empty opens with no alert blocks.
        if (reminders != null) {
            clearAlerts(alertMeItems, myAlertsList);
            clearAlerts(alertOtherItems, otherAlertsList);

            // The TreeSet drops reminders that compare equal under Reminder's ordering and returns
            // the rest in that order, so the blocks appear sorted and free of such duplicates.
            Set<AvocadoCalendarEvent.Reminder> myUniqueSavedRemindersSet = new TreeSet<>();
            Set<AvocadoCalendarEvent.Reminder> otherUniqueSavedRemindersSet = new TreeSet<>();

            // Split the saved reminders by the user they belong to
            for (AvocadoCalendarEvent.Reminder reminder : reminders) {
                // Reminders owned by neither user of the couple are not shown.
                if (reminder.userId.equals(myId)) {
                    myUniqueSavedRemindersSet.add(reminder);
                } else if (reminder.userId.equals(otherId)) {
                    otherUniqueSavedRemindersSet.add(reminder);
                }
            }

            for (AvocadoCalendarEvent.Reminder reminder : myUniqueSavedRemindersSet) {
                // An interval that is not one of the listed lead times falls back to position 0.
                int myAlertIndex = intervalToSpinnerIndex(reminder.interval);
                Spinner newSpinner = addAlertSpinner(alertMeItems, myAlertsList);
                newSpinner.setSelection(myAlertIndex);
            }

            for (AvocadoCalendarEvent.Reminder reminder : otherUniqueSavedRemindersSet) {
                int otherAlertIndex = intervalToSpinnerIndex(reminder.interval);
                Spinner newSpinner = addAlertSpinner(alertOtherItems, otherAlertsList);
                newSpinner.setSelection(otherAlertIndex);
            }

        }

        // Without attendance info neither avatar is selected; otherwise select the avatars of the
        // attending users.
        List<String> attendance = eventToEdit.getAttendance();
        if (attendance == null) {
            myAvatar.setColorFilter(avatarColorFilter);
            otherAvatar.setColorFilter(avatarColorFilter);
            myAvatarSelected = false;
            otherAvatarSelected = false;
        } else {
            if (attendance.contains(myId)) {
                myAvatarSelected = true;
                myAvatar.clearColorFilter();
            } else {
                myAvatar.setColorFilter(avatarColorFilter);
                myAvatarSelected = false;
            }

            if (attendance.contains(otherId)) {
                otherAvatarSelected = true;
                otherAvatar.clearColorFilter();
            } else {
                otherAvatar.setColorFilter(avatarColorFilter);
                otherAvatarSelected = false;
            }
        }

        // setChecked fires the checkbox listener only when the state changes, so both formatting
        // paths are also called explicitly below to cover an unchanged state.
        allDayCheckBox.setChecked(eventToEdit.isAllDay());
        if (eventToEdit.isAllDay()) {
            // For all-day events this also snaps the loaded times to 00:00:00 and 23:59:59.
            formatStartEndDateTimeForAllDay();
        } else {
            formatStartEndDateTimeForNonAllDay();
        }

    }

    // This is for getting the start time / end time of a recurring event so that we can display them
    // properly when editing the event. These times can be different than the instance time.
    void setupDataForEditGoogleRecurringEvent() {

        // Fetches the series event by the instance's recurring id on a background thread.
        // onPostExecute runs on the main thread, where the form is then built.
        new RetrieveCalendarEventByIdTask(getAvocadoApp().getApiClient(), eventToEdit.getRecurringEventId()) {
            @Override
            protected void onPostExecute(AvocadoCalendarEvent event) {
                if (event != null) {
                    // The instance id is kept as the Google instance id. The event then takes the
                    // series' start and end as its original times, the series' repeat value in
                    // place of GOOGLE_INSTANCE, and the series id as its recurring id. doSave
                    // later passes the recurring id and the original times to EditTask.
                    eventToEdit.setGoogleInstanceId(eventToEdit.getId());
                    eventToEdit.setOriginalStartTime(event.getStartTime());
                    eventToEdit.setOriginalEndTime(event.getEndTime());
                    eventToEdit.setRepeat(event.getRepeat());
                    eventToEdit.setRecurringEventId(event.getId());
                    // initView runs only after these fields are set, so both the form and the
                    // later save see the series data; the content then replaces the loading
                    // indicator.
                    initView();
                    loadingIndicatorView.stop();
                    loadingIndicatorWrapper.setVisibility(View.GONE);
                    mainContent.setVisibility(View.VISIBLE);

                } else {
                    // Without a series event the form is never built; the error dialog's OK button
                    // closes the activity.
                    showEventNotFoundError();
                }
            }
        }
        .execute();
    }


    void showEventNotFoundError() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.event_error_loading))
                .setPositiveButton(getResources().getString(R.string.button_okay), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Clears a layout and its spinner list together, keeping the pairing that addAlertSpinner
     * relies on.
     */
    void clearAlerts(LinearLayout alertBlock, List<Spinner> alertSpinnerList) {
        alertBlock.removeAllViews();
        alertSpinnerList.clear();
    }


    /**
     * Creates endDateTime one hour after the start and draws both ends with times; this must come
     * before every step that reads endDateTime.
     */
    void setupEndDateTime() {
        setEndDateTimeFromStartDateTime();

        formatStartEndDateTimeForNonAllDay();

    }


    /**
     * Turns the reminderOnly flag into a spinner position: true selects position 0, false selects
     * position 1.
     */
    void setupReminderButton () {
        if (reminderOnly) {
            reminderSpinner.setSelection(REMINDER_ONLY_YES_INDEX);
        } else {
            reminderSpinner.setSelection(REMINDER_ONLY_NO_INDEX);
        }
    }


    /**
     * Hands the saved event and the recurrence choice back through setResult under "saved_event"
     * and "influence", then closes the form. A null event leaves the activity open and sets no
     * result.
     */
    void returnNewEvent(AvocadoCalendarEvent newEvent, AvocadoCalendarEvent.RecurrenceInfluence recurrenceInfluence) {
        if (newEvent != null) {
            Intent intent = new Intent();
            intent.putExtra("saved_event", newEvent);
            intent.putExtra("influence", recurrenceInfluence);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    void doEditApi(String eventId, String title, String location, String notes, AvocadoCalendarEvent.Repeat repeatValue,
                   String[] attending, AvocadoCalendarEvent.RecurrenceInfluence recurrenceInfluence, boolean allDay,
                   String recurringEventId, Date originalStartTime, Date originalEndTime) {
        // An exception while reading the couple's users is only printed and no EditTask starts, so
        // the form stays open and nothing is saved.
        try {
            String myId = getAvocadoApp().getCouple().getCurrentUser().getId();
            String otherId = getAvocadoApp().getCouple().getOtherUser().getId();
            AvocadoUser attendingUsers[];
            if (attending != null) {
                attendingUsers = new AvocadoUser[attending.length];
                for (int i = 0; i < attending.length; i++) {
                    if (attending[i].equals(myId)) {
                        attendingUsers[i] = getAvocadoApp().getCouple().getCurrentUser();
                    } else if (attending[i].equals(otherId)) {
                        attendingUsers[i] = getAvocadoApp().getCouple().getOtherUser();
                    }
                }
            }

            // EditTask copies every value it needs into its own fields before it runs; the
            // attending ids are passed to it unchanged.
            new EditTask(eventId, title, location, notes, repeatValue, attending, recurrenceInfluence,
                    allDay, recurringEventId, originalStartTime, originalEndTime).execute();

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    // Gets the set of unique alert values that the reminder spinners are pointing to. In some cases
    // we want them unique because if two spinners point to the same value, we only need to create
    // one reminder.
    Set<Long> getUniqueAlertValues (List<Spinner> spinners) {
        Set<Long> reminderSet = new TreeSet<>();
        for (Spinner spinner : spinners) {
            long alertTime = alertTime(spinner);
            reminderSet.add(alertTime);
        }
        return reminderSet;
    }

    /**
     * Saves changes to eventToEdit off the main thread. A changed repeat value deletes the event
     * and creates it again with the new repeat value and freshly built reminders. Otherwise the
     * saved reminders are compared with the spinners, and the event is updated in place through
     * the Google or the local endpoint. It reports success as a Boolean, so onPostExecute can
     * choose between returning the event and showing the failure alert.
     */
    class EditTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Values captured from the form by doSave; eventId and recurringEventId are reassigned
         * when the event is recreated.
         */
        String eventId;
        String title;
        String location;
        String notes;
        AvocadoCalendarEvent.Repeat repeatValue;
        String[] attending;
        AvocadoCalendarEvent.RecurrenceInfluence recurrenceInfluence;
        boolean allDay;
        String recurringEventId;
        Date originalStartTime;
        Date originalEndTime;

        public EditTask(String eventId, String title, String location, String notes, AvocadoCalendarEvent.Repeat repeatValue,
                        String[] attending, AvocadoCalendarEvent.RecurrenceInfluence recurrenceInfluence, boolean allDay,
                        String recurringEventId, Date originalStartTime, Date originalEndTime) {
            this.eventId = eventId;
            this.title = title;
            this.location = location;
            this.notes = notes;
            this.repeatValue = repeatValue;
            this.attending = attending;
            this.recurrenceInfluence = recurrenceInfluence;
            this.allDay = allDay;
            this.recurringEventId = recurringEventId;
            this.originalStartTime = originalStartTime;
            this.originalEndTime = originalEndTime;
        }

        /**
         * Runs on the main thread before doInBackground, and creates the dialog only when no other
         * task already has one open.
         */
        @Override
        protected void onPreExecute() {
            //show progress dialog
            if (progressDialog == null) {
                progressDialog = getAvocadoApp().startProgressDialog(AddEditEventActivity.this);
                progressDialog.setMessage(getString(R.string.dialog_progress_saving));
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // These user ids come from the API client's local users, while doSave reads its
                // ids from the couple; every reminder built below is tagged with these ids.
                final AvocadoAPIClient apiClient = getAvocadoApp().getApiClient();
                String currentUserId = getAvocadoApp().getApiClient().getLocalCurrentUser().getId();
                String otherUserId = getAvocadoApp().getApiClient().getLocalOtherUser().getId();

                // handle case where repeat setting was changed -- need to delete and re-create the event
                if ((eventToEdit.getRepeat() != null && !eventToEdit.getRepeat().equals(repeatValue))
                        || (eventToEdit.getRepeat() == null && repeatValue != null)) {

                    // in this case, we need to delete and re-create
                    List<AvocadoCalendarEvent.Reminder> reminders = new ArrayList<>();
                    // This branch runs when the repeat value changed: a set value replaced by
                    // another, a set value cleared to null (equals(null) is false), or null
                    // replaced by a value. For example, clearing a repeat takes this branch, while
                    // keeping no repeat does not. The recreated event gets one push reminder with
                    // id "-1" per unique interval for each user, replacing the old reminders.
                    Set<Long> myAlertTimes = getUniqueAlertValues(myAlertsList);
                    Set<Long> otherAlertTimes = getUniqueAlertValues(otherAlertsList);
                    for (long interval : myAlertTimes) {
                        reminders.add(new AvocadoCalendarEvent.Reminder("-1", currentUserId, interval, AvocadoCalendarEvent.ReminderType.PUSH_NOTIFICATION));
                    }

                    for (long interval : otherAlertTimes) {
                        reminders.add(new AvocadoCalendarEvent.Reminder("-1", otherUserId, interval, AvocadoCalendarEvent.ReminderType.PUSH_NOTIFICATION));
                    }

                    // If we're editing an event in Google Calendar, we need to delete and re-create the event
                    // in Google Calendar.
                    if (eventToEdit.isGoogle()) {
                        // Since we've changed the status of the repeat, we need to delete the event
                        // For all "instances", even if we only wanted to delete "this instance". The reason
                        // is that if an instance changed from repeating to non-repeating, it actually IS the
                        // entire event. Just deleting the repeating instance, would actually just delete
                        // the event.
                        apiClient.deleteGoogleEvent(eventToEdit.getRecurringEventId(),
                                eventToEdit.getRepeat() != null ? AvocadoCalendarEvent.RecurrenceInfluence.ALL : null, // delete all instances of the recurring event if necessary
                                eventToEdit.getRecurringEventId());

                        // The deletion above uses the recurring id for both id arguments, and ALL
                        // only when the old event repeated. The new Google event is created at the
                        // original start and end that doSave passed in, not at the form's
                        // calendars.
                        eventToEdit = apiClient.createEventAtTime(originalStartTime, originalEndTime, title, location,
                                notes, repeatValue, attending, allDay, reminders);
                        // Both ids now point at the new event. The form's calendars are replaced
                        // with the new event's times, so they match what is returned.
                        eventId = eventToEdit.getId();
                        recurringEventId = eventToEdit.getId();
                        startDateTime = Calendar.getInstance();
                        startDateTime.setTime(eventToEdit.getStartTime());
                        endDateTime = Calendar.getInstance();
                        endDateTime.setTime(eventToEdit.getEndTime());
                    } else {



                        // Since we've changed the status of the repeat, we need to delete the event
                        // For all "instances", even if we only wanted to delete "this instance". The reason
                        // is that if an instance changed from repeating to non-repeating, it actually IS the
                        // entire event. Just deleting the repeating instance, would actually just delete
                        // the event.
                        apiClient.deleteEvent(eventToEdit.getId(),
                                eventToEdit.getRepeat() != null ? AvocadoCalendarEvent.RecurrenceInfluence.ALL : null); // delete all instances of the recurring event if necessary

                        // The local event is deleted by its own id, with ALL only when it
                        // repeated, and is recreated at the form's start and end.
                        eventToEdit = apiClient.createEventAtTime(startDateTime.getTime(),
                                endDateTime.getTime(), title, location, notes, repeatValue, attending, allDay, reminders);
                        eventId = eventToEdit.getId();

                    }


                } else {

                    // For edit where the repeat settings are not changing, we handle each case individually -
                    // Google events vs. non-Google events
                    List<AvocadoCalendarEvent.Reminder> savedRemindersList = eventToEdit.getReminders() != null
                            ? eventToEdit.getReminders() : new ArrayList<AvocadoCalendarEvent.Reminder>();
                    // For a Google event, the other user's wanted intervals are taken from the
                    // current user's spinners rather than from otherAlertsList.
                    Set<Long> myNewAlertTimes = getUniqueAlertValues(myAlertsList);
                    Set<Long> otherNewAlertTimes = eventToEdit.isGoogle() ? myNewAlertTimes
                            : getUniqueAlertValues(otherAlertsList);

                    List<AvocadoCalendarEvent.Reminder> adjustedRemindersList = new ArrayList<>();

                    // Keep saved reminders whose interval is still selected; mark the others for
                    // deletion with an interval of -1
                    for (AvocadoCalendarEvent.Reminder reminder : savedRemindersList) {
                        // A saved reminder is kept when its interval is still chosen by its owner.
                        // Every other saved reminder is sent back with interval -1.
                        if (reminder.userId.equals(currentUserId) && myNewAlertTimes.contains(reminder.interval)) {
                            adjustedRemindersList.add(reminder);
                        } else if (!reminder.userId.equals(currentUserId) && otherNewAlertTimes.contains(reminder.interval)) {
                            adjustedRemindersList.add(reminder);
                        } else {
                            // The interval is overwritten on the saved Reminder object itself, so
                            // eventToEdit's reminders list also holds -1 for it afterward,
                            // including when the update later fails.
                            reminder.interval = -1;
                            adjustedRemindersList.add(reminder);
                        }
                    }

                    // Now add alerts that were not previously there, but exist now
                    for (Long interval : myNewAlertTimes) {
                        // Example: a current user with saved reminders at 5 minutes and 1 hour,
                        // and spinners now at 1 hour and 24 hours, keeps 1 hour, sends 5 minutes
                        // as -1, and gets a new 24-hour reminder from this loop. Reminders already
                        // set to -1 never match a wanted interval, since every listed interval is
                        // 0 or more.
                        boolean foundMatch = false;
                        for (AvocadoCalendarEvent.Reminder reminder : adjustedRemindersList) {
                            if ((reminder.interval == interval) && (reminder.userId.equals(currentUserId))) {
                                foundMatch = true;
                            }
                        }
                        if (!foundMatch) {
                            adjustedRemindersList.add(new AvocadoCalendarEvent.Reminder("-1", currentUserId, interval, AvocadoCalendarEvent.ReminderType.PUSH_NOTIFICATION));
                        }
                    }

                    for (Long interval : otherNewAlertTimes) {
                        // For a Google event this loop also creates other-user reminders at each
                        // of the current user's intervals, because otherNewAlertTimes is the same
                        // set.
                        boolean foundMatch = false;
                        for (AvocadoCalendarEvent.Reminder reminder : adjustedRemindersList) {
                            if ((reminder.interval == interval) && (reminder.userId.equals(otherUserId))) {
                                foundMatch = true;
                            }
                        }
                        if (!foundMatch) {
                            adjustedRemindersList.add(new AvocadoCalendarEvent.Reminder("-1", otherUserId, interval, AvocadoCalendarEvent.ReminderType.PUSH_NOTIFICATION));
                        }
                    }


                    // A refused update returns null; the edited event is kept so the form can save
                    // or delete it again.
                    AvocadoCalendarEvent edited = eventToEdit;
                    if (eventToEdit.isGoogle()) {

                        // Shifts of start and end in milliseconds relative to the event's stored
                        // times. Moving a 10:00 to 11:00 event to 10:30 to 11:30 gives 1,800,000
                        // for both.
                        long startTimeDiff = startDateTime.getTimeInMillis() - eventToEdit.getStartTime().getTime();
                        long endTimeDiff = endDateTime.getTimeInMillis() - eventToEdit.getEndTime().getTime();
                        eventToEdit = apiClient.updateGoogleEvent(eventId, title, notes, location,
                                startDateTime.getTime(), endDateTime.getTime(), attending,
                                recurrenceInfluence, allDay, recurringEventId, originalStartTime,
                                originalEndTime, startTimeDiff, endTimeDiff, adjustedRemindersList);

                    } else {

                        // A local event is updated with the form's times and the adjusted
                        // reminders in a single call.
                        eventToEdit = apiClient.updateEvent(eventId, title, notes, location,
                                startDateTime.getTime(), endDateTime.getTime(), attending,
                                recurrenceInfluence, allDay, adjustedRemindersList);
                    }
                    // Returning false makes onPostExecute show showEditFailedAlert, whose OK
                    // button closes the activity.
                    if (eventToEdit == null) {
                        eventToEdit = edited;
                        return false;
                    }

                }

            } catch (Exception e) {
                // Any exception, including one on the delete-and-recreate path, reports failure;
                // eventToEdit keeps whatever value it had when the exception was thrown.
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            try {
                // A dismissal that throws is only printed; the result handling below still runs.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A failed save or a null eventToEdit shows the failure alert, which closes the activity on OK.
            if (success && eventToEdit != null) {
                returnNewEvent(eventToEdit, recurrenceInfluence);
            } else {
                showEditFailedAlert();
            }

        }
    }

    /**
     * Starts AddTask with the text, repeat, attendance and all-day values; the task reads the
     * start, the end and the alert spinners from the activity fields when it runs.
     */
    void doAddApi(String title, String location, String notes, AvocadoCalendarEvent.Repeat repeatValue, String[] attending, boolean allDay) {
        new AddTask(title, location, notes, repeatValue, attending, allDay).execute();
    }

    /**
     * Collects the form into API arguments and starts AddTask when creating or EditTask when
     * editing; recurrenceInfluence matters only for edits.
     */
    void doSave(AvocadoCalendarEvent.RecurrenceInfluence recurrenceInfluence) {
        String myId = getAvocadoApp().getCouple().getCurrentUser().getId();
        String otherId = getAvocadoApp().getCouple().getOtherUser().getId();
        String title = eventTitle.getText().toString();

        if (reminderSpinner.getSelectedItemPosition() == REMINDER_ONLY_YES_INDEX) {
            // A reminder-only event is saved with its end equal to its start, which
            // setupUIFromEditEvent reads back as reminder-only.
            endDateTime = (Calendar) startDateTime.clone();

        }

        List<String> attendingIDs = new ArrayList<>();

        if (myAvatarSelected) {
            attendingIDs.add(myId);
        }
        // The other user is left out while that user's id is still unknown, whatever the avatar
        // flag says.
        if (otherAvatarSelected && !otherId.equalsIgnoreCase(AvocadoCouple.UNKNOWN_USER_ID)) {
            attendingIDs.add(otherId);
        }


        String[] attendingArray = new String[attendingIDs.size()];

        // toArray fills the exactly sized array, so attendingIds has one entry per selected user,
        // from zero to two.
        String[] attendingIds = attendingIDs.toArray(attendingArray);

        String notes = notesField.getText().toString();
        String location = locationField.getText().toString();

        int selectedRepeatsIndex = repeatsSpinner.getSelectedItemPosition();
        AvocadoCalendarEvent.Repeat repeatValue = null;

        /*
        Compare the selected index to the possible values of the enum Repeat to get the correct
        repeat value (which matches the text being displayed in the UI).
         */
        if (selectedRepeatsIndex > 0) {
            // Position 0 keeps repeatValue null, meaning no repeat; a displayed string that
            // matches no enum name also leaves it null.
            String [] spinnerValues = getResources().getStringArray(R.array.event_repeats_values);
            for (AvocadoCalendarEvent.Repeat repeats : AvocadoCalendarEvent.Repeat.values()) {
                if (repeats.toString().equalsIgnoreCase(spinnerValues[selectedRepeatsIndex])) {
                    repeatValue = repeats;
                    break;
                }
            }
        }

        boolean allDay = allDayCheckBox.isChecked();

        if (eventToEdit == null) {
            doAddApi(title, location, notes, repeatValue, attendingIds, allDay);
        } else {
            // For edits the ids and original times come from eventToEdit, so a Google instance
            // passes the series id and the series times set after the fetch.
            String eventId = eventToEdit.getId();
            String recurringEventId = eventToEdit.getRecurringEventId();
            Date originalStartTime = eventToEdit.getOriginalStartTime();
            Date originalEndTime = eventToEdit.getOriginalEndTime();
            doEditApi(eventId, title, location, notes, repeatValue, attendingIds, recurrenceInfluence, allDay,
                    recurringEventId, originalStartTime, originalEndTime);
        }
    }

    /**
     * Maps a spinner position to a lead time in milliseconds: position 5 gives ONE_HOUR, which is
     * 3,600,000. Position 0 and any unlisted position give AT_TIME_OF_EVENT, which is 0.
     * intervalToSpinnerIndex is the inverse mapping, so both must change together with
     * R.array.event_alert_values.
     */
    long alertTime(Spinner spinner) {
        long interval = AT_TIME_OF_EVENT;
        int selectedPosition = spinner.getSelectedItemPosition();
        switch (selectedPosition) {
            case 1:
                interval = FIVE_MINUTES;
                break;
            case 2:
                interval = TEN_MINUTES;
                break;
            case 3:
                interval = FIFTEEN_MINUTES;
                break;
            case 4:
                interval = THIRTY_MINUTES;
                break;
            case 5:
                interval = ONE_HOUR;
                break;
            case 6:
                interval = TWO_HOURS;
                break;
            case 7:
                interval = TWENTY_FOUR_HOURS;
                break;
            case 8:
                interval = FORTY_EIGHT_HOURS;
                break;
        }

        return interval;
    }

    /**
     * Inverse of alertTime: 7,200,000 gives 6, and -1 or any other unlisted value gives position
     * 0.
     */
    int intervalToSpinnerIndex(long interval) {
        return interval == FIVE_MINUTES ? 1
                : interval == TEN_MINUTES ? 2
                : interval == FIFTEEN_MINUTES ? 3
                : interval == THIRTY_MINUTES ? 4
                : interval == ONE_HOUR ? 5
                : interval == TWO_HOURS ? 6
                : interval == TWENTY_FOUR_HOURS ? 7
                : interval == FORTY_EIGHT_HOURS ? 8
                : ALERT_TIME_OF_EVENT_INDEX;
    }

    /**
     * Checks for an empty title first, then the order of start and end. Equal start and end pass,
     * which reminder-only events need. Only the first failing rule is reported.
     */
    boolean validateForSave() {
        boolean valid = false;
        String title = eventTitle.getText().toString();

        if (TextUtils.isEmpty(title)) {
            showAlert(getString(R.string.event_save_error_title), getString(R.string.event_save_error_no_title));
            eventTitle.requestFocus();
        } else if (startDateTime.after(endDateTime)) {
            // Calendar.after compares instants, so a start even one millisecond after the end is
            // rejected.
            showAlert("Cannot save event", "The start date must be before the end date.");
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * A plain message dialog whose OK button only dismisses it and leaves the form open;
     * DeleteTask and AddTask pass a null title.
     */
    void showAlert (String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.event_save_ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .show();
    }


    /**
     * Loads each user's avatar when a URL exists and wires tap-to-toggle attendance on both
     * avatars. A null URL, or a null other user, leaves that image view as the layout set it.
     */
    void setupAvatars() {
        AvocadoApplication app = getAvocadoApp();
        if (app != null) {
            String myAvatarUrl;
            String otherAvatarUrl;
            URL myUrl = getAvocadoApp().getCouple().getCurrentUser().getAvatarUrl();
            if (myUrl != null) {
                myAvatarUrl = myUrl.toString();
                // Resized to avatarSize on both sides, center-cropped and cut to a circle before
                // display, with no fade-in.
                Picasso.with(this)
                        .load(myAvatarUrl)
                        .resize(avatarSize, avatarSize)
                        .centerCrop()
                        .transform(new CropCircleTransformation())
                        .noFade()
                        .into(myAvatar);
            }

            AvocadoUser otherUser = getAvocadoApp().getCouple().getOtherUser();

            if (otherUser != null) {
                URL otherUrl = otherUser.getAvatarUrl();
                if (otherUrl != null) {
                    otherAvatarUrl = otherUrl.toString();

                    Picasso.with(this)
                            .load(otherAvatarUrl)
                            .resize(avatarSize, avatarSize)
                            .centerCrop()
                            .transform(new CropCircleTransformation())
                            .noFade()
                            .into(otherAvatar);
                }
            }

            // Each tap flips the flag and the dimming together. checkForUnacceptedBoo disables the
            // other avatar, and a disabled view delivers no clicks, so that avatar cannot be
            // toggled back on.
            myAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (myAvatarSelected) {
                        myAvatar.setColorFilter(avatarColorFilter);
                        myAvatarSelected = false;
                    } else {
                        myAvatar.clearColorFilter();
                        myAvatarSelected = true;
                    }
                }
            });


            otherAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (otherAvatarSelected) {
                        otherAvatar.setColorFilter(avatarColorFilter);
                        otherAvatarSelected = false;
                    } else {
                        otherAvatar.clearColorFilter();
                        otherAvatarSelected = true;
                    }
                }
            });

        }
    }

    /**
     * Each click creates a picker for the Calendar object held at that moment, so later
     * replacements of startDateTime or endDateTime are picked up. The start pickers pass true, so
     * changing the start moves the end to one hour later. The start date picker also passes the
     * all-day state, while the end pickers pass false for both flags.
     */
    void setupDateAndTimePickers() {

        startDateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment dateFragment = new DatePickerFragment(startDateTime, startDateTextView, true, allDayCheckBox.isChecked());
                dateFragment.show(getSupportFragmentManager(), "datePicker");
            }
        });

        startTimeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment timeFragment = new TimePickerFragment(startDateTime, startTimeTextView, true);
                timeFragment.show(getSupportFragmentManager(), "timePicker");
            }
        });

        endDateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment dateFragment = new DatePickerFragment(endDateTime, endDateTextView, false, false);
                dateFragment.show(getSupportFragmentManager(), "datePicker");
            }
        });

        endTimeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment timeFragment = new TimePickerFragment(endDateTime, endTimeTextView, false);
                timeFragment.show(getSupportFragmentManager(), "timePicker");
            }
        });

    }


    /**
     * Lets the user pick the time of the given calendar. When adjustEnd is set, the end time is
     * moved to one hour after the new start time.
     */
    @SuppressLint("ValidFragment")
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        /**
         * The Calendar this dialog edits and the text view that shows it; both are the activity's
         * own objects, passed by reference.
         */
        Calendar calendar;
        TextView textView;
        boolean adjustEnd;

        /**
         * Used when the system recreates the fragment. calendar is then null, and onCreateDialog
         * takes it from the activity.
         */
        public TimePickerFragment() {
        }

        public TimePickerFragment(Calendar cal, TextView viewText, boolean adjustEnd) {
            this.calendar = cal;
            this.textView = viewText;
            this.adjustEnd = adjustEnd;
            Bundle args = new Bundle();
            // Stored in the arguments so a recreated fragment can tell a start picker from an end
            // picker.
            args.putBoolean("adjust_end", adjustEnd);
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (calendar == null) {
                // Recreated by the system, so the fields are taken from the activity again.
                AddEditEventActivity activity = (AddEditEventActivity) getActivity();
                adjustEnd = getArguments().getBoolean("adjust_end");
                // Only start pickers use adjustEnd true, so the flag also selects which calendar
                // and which view to edit.
                calendar = adjustEnd ? activity.startDateTime : activity.endDateTime;
                textView = adjustEnd ? activity.startTimeTextView : activity.endTimeTextView;
            }
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            // Opens on the calendar's current hour and minute, in 24-hour mode when the device
            // setting asks for it.
            return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
            java.text.DateFormat tf = DateFormat.getTimeFormat(getActivity());

            // Seconds are cleared, so a picked time is exact to the minute.
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            String formattedTime = tf.format(calendar.getTime());

            textView.setText(formattedTime);

            // Changing the start moves the end to one hour after it and redraws both; a start set
            // to 09:45 gives an end at 10:45. Changing the end leaves the start alone, and
            // validateForSave later rejects an end that falls before the start.
            if (adjustEnd) {
                ((AddEditEventActivity) getActivity()).setEndDateTimeFromStartDateTime();
                ((AddEditEventActivity) getActivity()).formatStartEndDateTimeForNonAllDay();
            }
        }

    }

    /**
     * Lets the user pick the date of the given calendar. When adjustEndDate is set, the end time is
     * moved to one hour after the new start time.
     */
    @SuppressLint("ValidFragment")
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        /**
         * Same sharing as in TimePickerFragment: calendar is the activity's own instance, not a
         * copy.
         */
        Calendar calendar;
        TextView textView;
        boolean adjustEndDate;
        /**
         * The all-day checkbox state at the moment the picker opened.
         */
        boolean allDay;

        public DatePickerFragment(Calendar calendar, TextView textView, boolean adjustEndDate, boolean allDay) {
            this.calendar = calendar;
            this.textView = textView;
            this.adjustEndDate = adjustEndDate;
            this.allDay = allDay;
            // Both flags go into the arguments so a recreated fragment can restore them.
            Bundle args = new Bundle();
            args.putBoolean("adjust_end", adjustEndDate);
            args.putBoolean("all_day", allDay);
            setArguments(args);
        }

        public DatePickerFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (calendar == null) {
                // Recreated by the system, so the fields are taken from the activity again.
                AddEditEventActivity activity = (AddEditEventActivity) getActivity();
                adjustEndDate = getArguments().getBoolean("adjust_end");
                allDay = getArguments().getBoolean("all_day");
                calendar = adjustEndDate ? activity.startDateTime : activity.endDateTime;
                textView = adjustEndDate ? activity.startDateTextView : activity.endDateTextView;
            }
            // Calendar.MONTH and DatePickerDialog both count months from 0, so the values pass
            // through unchanged.
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // Only the date fields change; the hour and minute already in the calendar are kept.
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.YEAR, year);
            java.text.DateFormat df = DateFormat.getMediumDateFormat(getActivity());
            String formattedDate = df.format(calendar.getTime());

            textView.setText(formattedDate);

            // Changing the start date moves the end to one hour after the new start, so a
            // multi-day span collapses to one hour. With allDay set, the all-day formatting below
            // then snaps the start to 00:00:00 and that one-hour end to 23:59:59 of the same day.
            if (adjustEndDate) {
                ((AddEditEventActivity) getActivity()).setEndDateTimeFromStartDateTime();
                ((AddEditEventActivity) getActivity()).formatStartEndDateTimeForNonAllDay();
            }

            // Redraws for all day and snaps both ends to the day bounds after the date change.
            if (allDay) {
                ((AddEditEventActivity) getActivity()).formatStartEndDateTimeForAllDay();
            }
        }
    }


    /**
     * Shows only the dates for an all day event and disables the time fields.
     */
    void formatStartEndDateTimeForAllDay() {
        // The time fields show the all-day label and are disabled, so only dates can be picked.
        startTimeTextView.setText(getString(R.string.agenda_event_all_day));
        endTimeTextView.setText(getString(R.string.agenda_event_all_day));

        startTimeTextView.setEnabled(false);
        endTimeTextView.setEnabled(false);

        java.text.DateFormat sdf = DateFormat.getMediumDateFormat(this);
        // Dates are drawn before setAllDayDateTimes, which only moves the time of day, so the
        // shown dates stay correct.
        startDateTextView.setText(sdf.format(startDateTime.getTime()));
        endDateTextView.setText(sdf.format(endDateTime.getTime()));

        setAllDayDateTimes();
    }

    /**
     * Redraws the start in full and the end only where its view is enabled, so the same-as-start
     * text of a reminder-only event is kept. The end time view is enabled just before its check,
     * so only the end date depends on reminder-only mode; in that mode the end time stays
     * invisible even when its text changes.
     */
    void formatStartEndDateTimeForNonAllDay() {
        java.text.DateFormat sdf = DateFormat.getMediumDateFormat(this);
        java.text.DateFormat stf = DateFormat.getTimeFormat(this);

        startTimeTextView.setEnabled(true);
        endTimeTextView.setEnabled(true);

        startDateTextView.setText(sdf.format(startDateTime.getTime()));
        startTimeTextView.setText(stf.format(startDateTime.getTime()));

        java.text.DateFormat edf = DateFormat.getMediumDateFormat(this);
        if (endDateTextView.isEnabled()) {
            endDateTextView.setText(edf.format(endDateTime.getTime()));
        }
        java.text.DateFormat etf = DateFormat.getTimeFormat(this);
        if (endTimeTextView.isEnabled()) {
            endTimeTextView.setText(etf.format(endDateTime.getTime()));
        }
    }

    /**
     * Sets the end time to one hour after the start time.
     */
    void setEndDateTimeFromStartDateTime() {
        // A clone, so later changes to the start do not move the end. Example: a start at 23:30
        // gives an end at 00:30 of the next day.
        endDateTime = (Calendar)startDateTime.clone();
        endDateTime.add(Calendar.HOUR_OF_DAY, 1);
    }

    /**
     * Moves the start to the beginning of its day and the end to the end of its day.
     */
    void setAllDayDateTimes() {
        startDateTime.set(Calendar.HOUR_OF_DAY, 0);
        startDateTime.set(Calendar.MINUTE, 0);
        startDateTime.set(Calendar.SECOND, 0);
        startDateTime.set(Calendar.MILLISECOND, 0);

        // The end keeps its own date, so an all-day event spanning several days ends at 23:59:59
        // of its last day.
        endDateTime.set(Calendar.HOUR_OF_DAY, 23);
        endDateTime.set(Calendar.MINUTE, 59);
        endDateTime.set(Calendar.SECOND, 59);
        endDateTime.set(Calendar.MILLISECOND, 0);
    }


    /**
     * Fills the repeat and reminder-only spinners from their string arrays, whose positions the
     * rest of the class relies on, and listens to the reminder spinner.
     */
    void setupSpinners() {
        ArrayAdapter<String> repeatsAdapter = new EventSpinnerAdapter(this, R.layout.event_spinner_style,
                getResources().getStringArray(R.array.event_repeats_values));
        repeatsSpinner.setAdapter(repeatsAdapter);

        ArrayAdapter<String> reminderAdapter = new EventSpinnerAdapter(this, R.layout.event_spinner_style,
                getResources().getStringArray(R.array.reminder_only_values));
        reminderSpinner.setAdapter(reminderAdapter);

        reminderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The first selection callback is skipped; the edit and restore code call
                // handleReminderSpinnerSelected themselves for the states they set.
                if (!reminderSpinnerFirstSelection) {
                    handleReminderSpinnerSelected(position);
                }

                reminderSpinnerFirstSelection = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });

    }

    /**
     * Position 0 hides the end time while keeping its space, and replaces the end date with the
     * same-as-start text. Position 1 shows and enables both again and redraws them according to
     * the all-day box. endDateTime itself is not touched; doSave copies the start into it for
     * reminder-only saves.
     */
    void handleReminderSpinnerSelected(int position) {
        if (endTimeTextView != null) {
            if (position == REMINDER_ONLY_YES_INDEX) {
                endTimeTextView.setVisibility(View.INVISIBLE);
                endTimeTextView.setEnabled(false);
                endDateTextView.setText(getString(R.string.event_same_as_start));
                endDateTextView.setEnabled(false);
                endDateTextView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

            } else if (position == REMINDER_ONLY_NO_INDEX) {
                endTimeTextView.setVisibility(View.VISIBLE);
                endTimeTextView.setEnabled(true);
                endDateTextView.setEnabled(true);
                if (allDayCheckBox.isChecked()) {
                    formatStartEndDateTimeForAllDay();
                } else {
                    formatStartEndDateTimeForNonAllDay();
                }
            }
        }
    }


    /**
     * Answer for this instance only: a delete passes a null influence to the API, and a change
     * saves with RecurrenceInfluence.NONE.
     */
    @Override
    public void onThisEventSelected(RepeatingEventDialog.DialogVerb verb, AvocadoCalendarEvent event) {
        switch (verb) {
            case DELETE:
                deleteEvent(event, null, event.getRecurringEventId());
                break;
            case CHANGE:
                doSave(AvocadoCalendarEvent.RecurrenceInfluence.NONE);
                break;
        }
    }

    /**
     * Answer for all instances: a change saves with ALL, and a delete sends ALL only for an event
     * that has a repeat value.
     */
    @Override
    public void onAllEventsSelected(RepeatingEventDialog.DialogVerb verb, AvocadoCalendarEvent event) {
        switch (verb) {
            case DELETE:
                // this test will fail only when deleting a "one time" instance
                if (event.getRepeat() != null) {
                    deleteEvent(event, AvocadoCalendarEvent.RecurrenceInfluence.ALL, event.getRecurringEventId());
                } else {
                    deleteEvent(event, null, event.getRecurringEventId());
                }
                break;
            case CHANGE:
                doSave(AvocadoCalendarEvent.RecurrenceInfluence.ALL);
                break;
        }
    }

    void deleteEvent(AvocadoCalendarEvent event, AvocadoCalendarEvent.RecurrenceInfluence influence, String recurringEventId) {
        // The given event's id is deleted. Whether the Google or the local endpoint is called
        // depends on eventToEdit, not on this event.
        new DeleteTask(event.getId(), influence, recurringEventId).execute();
    }

    /**
     * Deletes in the background, then broadcasts "io.avocado.eventdeleted" with the id and closes
     * with RESULT_OK. If the API call fails or throws, an error is shown instead and the form stays open.
     */
    class DeleteTask extends AsyncTask<Void, Void, Void> {
        String eventId;
        AvocadoCalendarEvent.RecurrenceInfluence recurrence;
        String recurringEventId;
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
         * visible to the main thread.
         */
        boolean failed;

        public DeleteTask(String eventId, AvocadoCalendarEvent.RecurrenceInfluence recurrence, String recurringEventId) {
            this.eventId = eventId;
            this.recurrence = recurrence;
            this.recurringEventId = recurringEventId;
        }

        @Override
        protected void onPreExecute() {
            //show progress dialog
            if (progressDialog == null) {
                progressDialog = getAvocadoApp().startProgressDialog(AddEditEventActivity.this);
                progressDialog.setMessage(getString(R.string.change_password_wait));
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (eventToEdit.isGoogle()) {
                    // Both delete calls report success as a boolean; a false result or an
                    // exception marks the task as failed.
                    failed = !getAvocadoApp().getApiClient().deleteGoogleEvent(eventId, recurrence, recurringEventId);
                } else {
                    failed = !getAvocadoApp().getApiClient().deleteEvent(eventId, recurrence);
                }
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progressDialog = null;
            }

            // A failure shows the error and returns before the broadcast, so the caller is not
            // told of any deletion.
            if (failed) {
                showAlert(null, getString(R.string.sign_in_progress_title_unknown_error));
                return;
            }

            Intent onEventDeletedIntent = new Intent();
            onEventDeletedIntent.setAction("io.avocado.eventdeleted");
            onEventDeletedIntent.putExtra("eventId", eventId);

            AvocadoApplication app = getAvocadoApp();
            // The broadcast, the result and the finish all depend on the application object;
            // without it the form stays open.
            if (app != null) {
                getAvocadoApp().postNotification(onEventDeletedIntent);
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Uses the thin typeface for the heading, the button typeface for the three buttons, and the
     * default typeface for every other text view. Nothing happens when the application object is
     * null.
     */
    void setTypeface() {
        AvocadoApplication app = getAvocadoApp();
        if (app != null) {
            Typefaces.setAppThinTypeface(app, eventTitleText);

            Typefaces.setAppDefaultTypeface(app, noBooText);

            Typefaces.setAppDefaultTypeface(app, eventStartsText);
            Typefaces.setAppDefaultTypeface(app, eventEndsText);

            Typefaces.setAppDefaultTypeface(app, startDateTextView);
            Typefaces.setAppDefaultTypeface(app, endDateTextView);
            Typefaces.setAppDefaultTypeface(app, startTimeTextView);
            Typefaces.setAppDefaultTypeface(app, endTimeTextView);
            Typefaces.setAppDefaultTypeface(app, reminderOnlyText);
            Typefaces.setAppDefaultTypeface(app, eventRepeatsText);
            Typefaces.setAppDefaultTypeface(app, alertMeText);
            Typefaces.setAppDefaultTypeface(app, alertOtherText);
            Typefaces.setAppDefaultTypeface(app, tapToInviteText);

            Typefaces.setAppDefaultTypeface(app, notesField);

            Typefaces.setAppButtonTypeface(app, addAlertMeButton);
            Typefaces.setAppButtonTypeface(app, addAlertOtherButton);

            Typefaces.setAppDefaultTypeface(app, eventTitle);
            Typefaces.setAppDefaultTypeface(app, eventLocation);

            Typefaces.setAppButtonTypeface(app, deleteEventButton);

            Typefaces.setAppDefaultTypeface(app, allDayCheckBox);
        }
    }

    /**
     * Applies the app's default typeface to every spinner row, both the closed view and each
     * drop-down entry.
     */
    class EventSpinnerAdapter extends ArrayAdapter<String> {

        public EventSpinnerAdapter(Context context, int textViewResourceId,
                                   String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView v = (TextView)super.getView(position, convertView, parent);
            Typefaces.setAppDefaultTypeface(getAvocadoApp(), v);
            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView,ViewGroup parent) {

            TextView v = (TextView) super.getDropDownView(position, convertView, parent);
            // Padding is in raw pixels, so the drop-down entries get 15 px on the left and 20 px
            // above and below at any screen density.
            v.setPadding(15, 20, 0, 20);
            Typefaces.setAppDefaultTypeface(getAvocadoApp(), v);
            return v;
        }
    }

    /**
     * Creates a new event off the main thread from the form values passed in, plus the calendars
     * and alert spinners read from the activity. It stores the result in eventToEdit for
     * onPostExecute.
     */
    class AddTask extends AsyncTask<Void, Void, Void> {

        String title;
        String location;
        String notes;
        AvocadoCalendarEvent.Repeat repeatValue;
        String[] attending;
        boolean allDay;

        public AddTask(String title, String location, String notes, AvocadoCalendarEvent.Repeat repeatValue, String[] attending, boolean allDay) {
            this.title = title;
            this.location = location;
            this.notes = notes;
            this.repeatValue = repeatValue;
            this.attending = attending;
            this.allDay = allDay;
        }

        @Override
        protected void onPreExecute() {
            //show progress dialog
            if (progressDialog == null) {
                progressDialog = getAvocadoApp().startProgressDialog(AddEditEventActivity.this);
                progressDialog.setMessage(getString(R.string.dialog_progress_saving));
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                AvocadoAPIClient apiClient = getAvocadoApp().getApiClient();
                List<AvocadoCalendarEvent.Reminder> reminders = new ArrayList<>();
                // One push reminder with id "-1" per unique interval for each user; an empty
                // spinner list adds none.
                Set<Long> myAlertTimes = getUniqueAlertValues(myAlertsList);
                String currentUserId = getAvocadoApp().getApiClient().getLocalCurrentUser().getId();
                Set<Long> otherAlertTimes = getUniqueAlertValues(otherAlertsList);
                String otherUserId = getAvocadoApp().getApiClient().getLocalOtherUser().getId();

                for (long interval : myAlertTimes) {
                    reminders.add(new AvocadoCalendarEvent.Reminder("-1", currentUserId, interval, AvocadoCalendarEvent.ReminderType.PUSH_NOTIFICATION));
                }
                for (long interval : otherAlertTimes) {
                    reminders.add(new AvocadoCalendarEvent.Reminder("-1", otherUserId, interval, AvocadoCalendarEvent.ReminderType.PUSH_NOTIFICATION));
                }

                // On failure eventToEdit stays null, so returnNewEvent does nothing and the form
                // stays open with an error message.
                eventToEdit = apiClient.createEventAtTime(startDateTime.getTime(), endDateTime.getTime(), title,
                        location, notes, repeatValue, attending, allDay, reminders);

            } catch (Exception e) {
                // The exception is only printed; eventToEdit keeps its null value, and
                // onPostExecute reports the failure.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progressDialog = null;
            }

            // A null eventToEdit shows the error; the following call then does nothing, so the
            // form stays open for another try.
            if (eventToEdit == null) {
                showAlert(null, getString(R.string.sign_in_progress_title_unknown_error));
            }
            // A newly created event has no recurrence influence
            returnNewEvent(eventToEdit, AvocadoCalendarEvent.RecurrenceInfluence.NONE);
        }
    }

    /**
     * Unlike showAlert, the OK button here closes the activity without a result. Cancelling the
     * dialog with back only dismisses it and leaves the form open.
     */
    void showEditFailedAlert() {

        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.sign_in_progress_title_unknown_error))
                .setPositiveButton(getString(R.string.event_save_ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setCancelable(true)
                .show();
    }

}
