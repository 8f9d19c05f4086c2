/*
 * Lets a user create or edit a calendar event shared by the two users of a couple. The form holds
 * start and end times, a reminder-only mode, a repeat rule, a row of alert spinners for each user
 * and two avatars that mark who attends. onCreate reads an optional event to edit and a selected
 * day from the launching intent, builds the widgets, and then either fills them from that event or
 * adds one default alert row per user. Saving first validates the form. A repeating event being
 * edited then goes through RepeatingEventDialog, and AddTask or EditTask calls the API client on a
 * background thread and hands the saved event back through setResult. The fields startDateTime,
 * endDateTime, addEvent, progressDialog and the two spinner lists are shared by the activity, the
 * picker fragments and the tasks.
 */
package io.avocado.android.events;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.BaseActivity;
import io.avocado.android.R;
import io.avocado.android.events.RepeatingEventDialog.DialogVerb;
import io.avocado.android.imageutils.UrlImageViewHelper;
import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoCalendarEvent;
import io.avocado.apiclient.AvocadoCalendarEvent.RecurrenceInfluence;
import io.avocado.apiclient.AvocadoCalendarEvent.Reminder;
import io.avocado.apiclient.AvocadoCalendarEvent.Repeat;
import io.avocado.apiclient.AvocadoCouple;
import io.avocado.apiclient.AvocadoUser;

import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implementing DialogResults lets the repeat and delete dialogs report the chosen verb back
 * through onThisEventSelected and onAllEventsSelected, which then save or delete.
 */
public class AddEvent extends BaseActivity implements RepeatingEventDialog.DialogResults
   {
	/**
	 * Reminder offsets in milliseconds, each matched to one alert spinner position by alertTime
	 * and intervalToSpinnerIndex; for example 1000 * 60 * 5 = 300,000 ms for five minutes, and the
	 * last factor is a long literal so each product is a long.
	 */
	public static final long FIVE_MINUTES = 1000 * 60 * 5L;
	public static final long TEN_MINUTES = 1000 * 60 * 10L;
	public static final long FIFTEEN_MINUTES = 1000 * 60 * 15L;
	public static final long THIRTY_MINUTES = 1000 * 60 * 30L;
	/**
	 * Zero offset means alert at the start itself; it is also the value a spinner at position 0,
	 * or at any position outside the table, converts to.
	 */
	public static final long AT_TIME_OF_EVENT = 0L;
	public static final long ONE_HOUR = 1000 * 60 * 60L;
	public static final long TWO_HOURS = 1000 * 60 * 60 * 2L;
	public static final long TWENTY_FOUR_HOURS = 1000 * 60 * 60 * 24L;
	public static final long FORTY_EIGHT_HOURS = 1000 * 60 * 60 * 48L;
	
	private ImageView myAvatar;
	private ImageView otherAvatar;
	private TextView startTimeTextView;
	private TextView startDateTextView;
	private TextView endDateTextView;
	private TextView endTimeTextView;
	private TextView alertMeText;
	private TextView alertOtherText;
	private Spinner repeatsSpinner;
	private Spinner reminderSpinner;
	private TextView notesField;
	private TextView locationField;
	private TextView eventTitleText;
	private TextView eventTitle;
	private TextView eventLocation;
	/**
	 * Holds the event being edited, or null when creating. After a save, the tasks replace it with
	 * the event the server returns.
	 */
	private AvocadoCalendarEvent addEvent;
	/**
	 * Post-processing step handed to UrlImageViewHelper so that each downloaded avatar is reshaped
	 * to avatarSize before it is shown.
	 */
	private UrlImageViewHelper.ImageOperation emoticonImageOperation;
	/**
	 * Shared by all three background tasks: onPreExecute creates it only when it is null, and
	 * onPostExecute dismisses it and sets it back to null, so overlapping tasks reuse one dialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Pixel size equal to 50 dp on this device, used both for the avatar download size and for the
	 * reshaping step.
	 */
	private int avatarSize;
	/**
	 * Mutable calendars that the picker fragments change in place; they are read by validation,
	 * save and state saving, so endDateTime must exist before any of those run.
	 */
	private Calendar startDateTime;
	private Calendar endDateTime;
	/**
	 * True means the user attends. An unselected avatar is drawn dimmed with avatarColorFilter,
	 * and the flags decide which ids go into the attending array in doSave.
	 */
	private boolean myAvatarSelected = true;
	private boolean otherAvatarSelected = true;
	/**
	 * Read only by setupReminderButton. After start-up, the live reminder-only state is the
	 * reminder spinner's position together with the enabled state of the end date and time views.
	 */
	private boolean reminderOnly = false;
	private ColorFilter avatarColorFilter;
	
	/**
	 * Positions in the reminder_only_values array (0 = yes, 1 = no) and the position of the
	 * at-time-of-event entry in the alert spinner array.
	 */
	private final int REMINDER_ONLY_YES_INDEX = 0;
	private final int REMINDER_ONLY_NO_INDEX = 1;
	private final int ALERT_TIME_OF_EVENT_INDEX = 0;
	
	/**
	 * Each list holds the alert spinners of one user in the same order as their rows in the
	 * matching container. Adding and deleting a row keep the list and the container in step.
	 */
	private List<Spinner> myAlertsList = new ArrayList<Spinner>();
	private List<Spinner> otherAlertsList = new ArrayList<Spinner>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
      {
	   super.onCreate(savedInstanceState);
	   
	   getSupportActionBar().setDisplayShowTitleEnabled(false);
	   getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	   getSupportActionBar().setIcon(R.drawable.tab_calendar_selected);
	   
	   setContentView(R.layout.event_add);
      
	   // Both extras are optional. "edit_event" switches the screen to edit mode, and
	   // "selected_date" chooses the day for a new event.
	   Date selectedDate = null;
	   Intent bundle = getIntent();
	   if (bundle != null)
	      {
		   addEvent = (AvocadoCalendarEvent)bundle.getSerializableExtra("edit_event");
		   selectedDate = (Date)bundle.getSerializableExtra("selected_date");
	      }   
	   
	   avatarSize = getAvocadoApp().convertDpToPixels(50.0f);

	   emoticonImageOperation = new UrlImageViewHelper.ImageOperation() 
	      {
	      @Override public Bitmap processBitmap(Bitmap bmp) 
            {
	         return getAvocadoApp().convertToNiceAvatar(bmp, avatarSize);
            }
	      };

      // The start is moved to the next whole hour. For example, at 14:37 with a day selected, the
      // calendar takes that day, keeps hour 14, adds one hour and clears minutes and seconds,
      // giving 15:00 on the chosen day.
      startDateTime = Calendar.getInstance();
      if (selectedDate != null)
         {
         // The current hour is read before setTime, because setTime replaces the time of day with
         // the one stored in selectedDate.
         int hourOfDay = startDateTime.get(Calendar.HOUR_OF_DAY);
         startDateTime.setTime(selectedDate);
         
         startDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
         }
      // Calendar.add carries across the day boundary, so at 23:37 the start becomes 00:00 on the
      // following day.
      startDateTime.add(Calendar.HOUR_OF_DAY, 1);
      startDateTime.set(Calendar.MINUTE, 0);
      startDateTime.set(Calendar.SECOND, 0);
      
			// Multiplies each colour channel by 0x77 and adds nothing, which darkens the avatar;
			// this dimming is how the screen shows that a user is not attending.
			avatarColorFilter = new LightingColorFilter(0xff777777, 0);
						
			alertMeText = (TextView)findViewById(R.id.event_alertme_text);
			alertOtherText = (TextView)findViewById(R.id.event_alertother_text);
			startTimeTextView = (TextView)findViewById(R.id.event_starts_time);
			startDateTextView = (TextView)findViewById(R.id.event_starts_date);
			endTimeTextView = (TextView)findViewById(R.id.event_ends_time);
			endDateTextView = (TextView)findViewById(R.id.event_ends_date);
			eventTitleText = (TextView)findViewById(R.id.event_add_title);
			eventTitle = (TextView)findViewById(R.id.event_add_title_input);
			eventLocation = (TextView)findViewById(R.id.event_add_location_input);
			myAvatar = (ImageView)findViewById(R.id.event_add_my_avatar);
			otherAvatar = (ImageView)findViewById(R.id.event_add_other_avatar);
			notesField = (TextView)findViewById(R.id.event_add_notes);
			// Uses the same view id as eventLocation, so locationField and eventLocation refer to
			// one view.
			locationField = (TextView)findViewById(R.id.event_add_location_input);
			myAlertsList = new ArrayList<Spinner>();
			otherAlertsList = new ArrayList<Spinner>();
			
			// The order matters. setupEndDateTime must run before anything reads endDateTime.
			// setupSpinners gives reminderSpinner its adapter before setupReminderButton selects a
			// position. The alert buttons need the spinner lists, which are created just above.
			setupDateAndTimePickers();
			setupEndDateTime();			
			setupSpinners();
			setupAvatars();
			setupReminderButton();
			setupAlertText();
			setupMyNewAlertButton();
			setupOtherNewAlertButton();
			setTypeface();

			if (myAvatarSelected == false)
			   myAvatar.setColorFilter(avatarColorFilter);
			if (otherAvatarSelected == false)
				otherAvatar.setColorFilter(avatarColorFilter);
			
			if (addEvent == null)
				;
			
			// Shows the create title by default; edit mode overwrites it just below.
			eventTitleText.setText(getString(R.string.event_create_an_event));
			if (addEvent != null)
			   {
				eventTitleText.setText(getString(R.string.event_edit_an_event));
				// Edit mode adds no default alert rows. Rows come only from the event's saved
				// reminders, so an event without reminders starts with no rows.
				setupUIFromEditEvent();
			   }
			else
			   {
				eventTitleText.setText(getString(R.string.event_create_an_event));
				
				// add a single alert spinner for the each user to get started
				addAlertSpinner(R.id.alert_me_items, myAlertsList);
				addAlertSpinner(R.id.alert_other_items, otherAlertsList);
			   }
			
			// Runs after the default rows exist, so when the other user is still unknown the
			// default row for them is removed again.
			checkForUnacceptedBoo();
			
			// Keeps the soft keyboard closed when the screen opens, even though the form has text
			// fields.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
      }

	/**
	 * Item ids for the action bar entries created in onCreateOptionsMenu and handled in
	 * onOptionsItemSelected.
	 */
	static final int MENU_ID_SAVE = 1;
	static final int MENU_ID_DELETE = 2;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	   {
	   super.onCreateOptionsMenu(menu);

	   // Delete is offered only in edit mode, because a new event has nothing on the server to
	   // remove yet.
	   if (addEvent != null)
	      menu.add(Menu.NONE, MENU_ID_DELETE, Menu.NONE, getString(R.string.button_delete)).setIcon(R.drawable.content_discard).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	   menu.add(Menu.NONE, MENU_ID_SAVE, Menu.NONE, getString(R.string.button_save)).setIcon(R.drawable.content_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

	   return true;
	   }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	   {
	   boolean bHandled;
	   
	   // The base class gets the first chance at the item. The switch runs only if it did not
	   // handle it, and true is returned for every item either way.
	   bHandled = super.onOptionsItemSelected(item);
	   if (!bHandled)
	      {
	      switch (item.getItemId()) 
		      {		      
		      case MENU_ID_SAVE:
		         boolean bValidated = validateForSave();
		         if (bValidated)
		            {
		            // Editing a repeating event asks whether the change applies to this occurrence
		            // or to all of them; the callbacks then call doSave with NONE or ALL. New
		            // events and non-repeating edits save at once with NONE.
		            if (addEvent != null && addEvent.getRepeat() != null)
		               {
		               RepeatingEventDialog repeatingEventDialog = new RepeatingEventDialog();
		               Bundle args = new Bundle();
		               args.putSerializable("verb", DialogVerb.CHANGE);
		                  
                     repeatingEventDialog.setArguments(args);
                     repeatingEventDialog.showDialog(AddEvent.this);
		               }
		            else
		        			doSave(RecurrenceInfluence.NONE);
		            }
		         break;
		      case MENU_ID_DELETE:
			      // The event travels in the dialog arguments, and the callbacks receive it as
			      // their event parameter when a delete is chosen.
			      DeleteEventDialog deleteEventDialog = new DeleteEventDialog();
			      Bundle args = new Bundle();
			      args.putSerializable("verb", DialogVerb.DELETE);
			      args.putSerializable("event", addEvent);
	            deleteEventDialog.setArguments(args);
	            deleteEventDialog.showDialog(AddEvent.this);
		         break;
		      // The up arrow closes the screen without setting a result.
		      case android.R.id.home:
		         finish();
		         break;
		      } 
	      }
	   return (true);	   	   
	   }
	
	/**
	 * Restores after onCreate has built the default or edit-mode widgets, so saved values
	 * overwrite whatever onCreate filled in.
	 */
	@Override
   protected void onPostCreate(Bundle savedInstanceState) 
      {
      super.onPostCreate(savedInstanceState);
      
      if (savedInstanceState != null)
        	setupUIFromSavedState(savedInstanceState);
      }
	
	/**
	 * Reads back the keys written by onSaveInstanceState: times, reminder-only mode, repeat
	 * position, alert rows and the avatar flags, and rebuilds the matching widgets.
	 */
	private void setupUIFromSavedState(Bundle bundle)
	   {
		long startDateTimeSaved = bundle.getLong("start_datetime");
      long endDateTimeSaved = bundle.getLong("end_datetime");
      // Both calendars already exist at this point, because onCreate created them before
      // onPostCreate runs.
      startDateTime.setTime(new Date(startDateTimeSaved));
      endDateTime.setTime(new Date(endDateTimeSaved));
      formatStartEndDateTime();
      
      boolean reminderOnlySaved = bundle.getBoolean("reminder_only");
      this.reminderOnly = reminderOnlySaved;
      // The reminder handler is called directly, so the end fields switch to or from "same as
      // start" at once instead of waiting for the spinner listener.
      setupReminderButton();
		handleReminderSpinnerSelected(reminderOnly ? REMINDER_ONLY_YES_INDEX : REMINDER_ONLY_NO_INDEX);
		
      int repeatsSaved = bundle.getInt("repeats");
      repeatsSpinner.setSelection(repeatsSaved);
      
      // note we may have more or fewer alert spinners than default 
      // create as many spinners as saved file
      int[] myAlertValuesSaved = bundle.getIntArray("my_alerts"); 
      myAlertsList.clear();
      clearAlerts(R.id.alert_me_items, myAlertsList);
      
      Spinner spinner = null;
      // Each saved position recreates one row and selects that position, so the row count matches
      // what was on screen; an empty array leaves the container empty.
      for (int i=0; i<myAlertValuesSaved.length; i++)
         {
         spinner = addAlertSpinner(R.id.alert_me_items, myAlertsList);
         spinner.setSelection(myAlertValuesSaved[i]);
         }

      int[] otherAlertValuesSaved = bundle.getIntArray("other_alerts");
      otherAlertsList.clear();
      clearAlerts(R.id.alert_other_items, otherAlertsList);
      
      spinner = null;
      for (int i=0; i<otherAlertValuesSaved.length; i++)
         {
         spinner = addAlertSpinner(R.id.alert_other_items, otherAlertsList);
         spinner.setSelection(otherAlertValuesSaved[i]);
         }
      
      // The flags and the dimming are restored together, so the avatars match the attendance that
      // doSave will send.
      boolean meSelectedSaved = bundle.getBoolean("my_avatar_selected");
      this.myAvatarSelected = meSelectedSaved;
      boolean otherSelectedSaved = bundle.getBoolean("other_avatar_selected");
      this.otherAvatarSelected = otherSelectedSaved;
      if (myAvatarSelected)
         myAvatar.clearColorFilter();
      else
         myAvatar.setColorFilter(avatarColorFilter);
      if (otherAvatarSelected)
         otherAvatar.clearColorFilter();
      else
         otherAvatar.setColorFilter(avatarColorFilter);
	   }
	
	/**
	 * Stores the times as epoch milliseconds, reminder-only as a boolean taken from the spinner,
	 * and each alert row as its spinner position, in row order.
	 */
	@Override
   protected void onSaveInstanceState(Bundle outState) 
      {
      super.onSaveInstanceState(outState);
      
      outState.putLong("start_datetime", startDateTime.getTime().getTime());
      outState.putLong("end_datetime", endDateTime.getTime().getTime());
      
      // The boolean comes from the spinner rather than the reminderOnly field, because only the
      // spinner tracks the user's current choice.
      outState.putBoolean("reminder_only", (reminderSpinner.getSelectedItemPosition() == REMINDER_ONLY_YES_INDEX));
      outState.putInt("repeats", repeatsSpinner.getSelectedItemPosition());
      
      int[] myAlertValues = new int[myAlertsList.size()];
      for (int i=0; i<myAlertsList.size(); i++)
         {
         myAlertValues[i] = myAlertsList.get(i).getSelectedItemPosition();   
         }
      
      int[] otherAlertValues = new int[otherAlertsList.size()];
      for (int i=0; i<otherAlertsList.size(); i++)
         {
         otherAlertValues[i] = otherAlertsList.get(i).getSelectedItemPosition();   
         }
      
      outState.putIntArray("my_alerts", myAlertValues);
      outState.putIntArray("other_alerts", otherAlertValues);
      outState.putBoolean("my_avatar_selected", myAvatarSelected);
      outState.putBoolean("other_avatar_selected", otherAvatarSelected);
      }

	/**
	 * When the other user's id equals UNKNOWN_USER_ID (compared ignoring case), the other-user
	 * part of the form is shut down. The label changes, a notice is shown, the avatar is disabled
	 * and dimmed, the add-alert button is hidden, the rows are removed and the flag is cleared, so
	 * doSave leaves that user out. If the application object is null, nothing changes.
	 */
	private void checkForUnacceptedBoo()
	   {
		View unacceptedBooView = findViewById(R.id.event_add_no_boo_text);
		AvocadoApplication app = getAvocadoApp();
		if (app != null)
		   {
			AvocadoAPIClient apiClient = app.getApiClient();
		
			String otherId = apiClient.getLocalCouple().getOtherUser().getId();

			if (otherId.equalsIgnoreCase(AvocadoCouple.UNKNOWN_USER_ID))
			   {
				TextView otherBooTextView = (TextView)findViewById(R.id.event_alertother_text);
				otherBooTextView.setText(getString(R.string.event_alert_boo));
				
				unacceptedBooView.setVisibility(View.VISIBLE);
			   
				ImageView otherBooImage = (ImageView)findViewById(R.id.event_add_other_avatar);	   
				// A disabled view does not fire its click listener, so the toggle set up in
				// setupAvatars cannot select this avatar again.
				otherBooImage.setEnabled(false);
				
				findViewById(R.id.add_alert_for_other_button).setVisibility(View.GONE);
				LinearLayout alertsContainer = (LinearLayout)findViewById(R.id.alert_other_items);
				alertsContainer.removeAllViews();
				
				otherBooImage.setColorFilter(avatarColorFilter);
				// The spinner list is emptied along with the container, so the tasks find no alert
				// times for the other user.
				otherAlertsList.clear();
				otherAvatarSelected = false;
			   }
			else
				unacceptedBooView.setVisibility(View.GONE);
		   }
	   }
	
	private void setupMyNewAlertButton()
	   {
		setupNewAlertButton(R.id.add_alert_for_me_button, R.id.alert_me_items, myAlertsList);		 
	   }
	
	private void setupOtherNewAlertButton()
	   {
		setupNewAlertButton(R.id.add_alert_for_other_button, R.id.alert_other_items, otherAlertsList);		 
	   }

	/**
	 * The listener captures the container id and the list, so every tap adds a row for the same
	 * user.
	 */
	private void setupNewAlertButton(int newAlertButtonId, final int alertBlockId, final List<Spinner> alertSpinnerList)
	   {
		Button addAlertButton = (Button)findViewById(newAlertButtonId);
		addAlertButton.setOnClickListener(new OnClickListener()
		   {
			public void onClick(View view) 
			   {
				addAlertSpinner(alertBlockId, alertSpinnerList);
			   }		   
		   });
	   }
	
	/**
	 * Inflates one alert row, gives its spinner the event_alert_values choices and wires the row's
	 * delete control. The row is appended to the container and the spinner to the list, and the
	 * spinner is returned so the caller can select a saved position.
	 */
	private Spinner addAlertSpinner(final int alertBlockId, final List<Spinner> alertSpinnerList)
	   {
		// Inflated without a parent; the row gets its layout parameters when addView places it in
		// the container.
		final LinearLayout alertBlock = (LinearLayout)((LayoutInflater)getSystemService(
			      Context.LAYOUT_INFLATER_SERVICE))
			      .inflate(R.layout.event_add_alert_block, null);

		final Spinner alertSpinner = (Spinner)alertBlock.findViewById(R.id.alert_spinner);
		EventSpinnerAdapter alertAdapter = new EventSpinnerAdapter(this, R.layout.event_spinner_style,
				getResources().getStringArray(R.array.event_alert_values));
		alertSpinner.setAdapter(alertAdapter);
		
		View deleteAlert = alertBlock.findViewById(R.id.alert_delete);
		deleteAlert.setOnClickListener(new OnClickListener()
		   {
			public void onClick(View v)
			   {
				// The container is looked up by id when the tap happens. The view and the spinner
				// are removed together so the list keeps matching the rows on screen.
				LinearLayout myAlertsContainer = (LinearLayout)findViewById(alertBlockId); 
				myAlertsContainer.removeView(alertBlock);
				alertSpinnerList.remove(alertSpinner);
			   }
		   });
		
		LinearLayout alertsContainer = (LinearLayout)findViewById(alertBlockId); 
		alertsContainer.addView(alertBlock);
		alertSpinnerList.add(alertSpinner);
		// Position 0 converts to an offset of 0 ms in alertTime, so a fresh row means an alert at
		// the start time.
		alertSpinner.setSelection(ALERT_TIME_OF_EVENT_INDEX); // default to the "at time of event" choice
		
		return alertSpinner;
	   }

	@Override
   protected void onPause()
      {
	   super.onPause();
	   
	   // The window token of the focused view is what hideSoftInputFromWindow needs to close the
	   // keyboard when the screen is paused.
	   View v = this.getWindow().getCurrentFocus();
	   InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	   
	   // nothing may have focus, in which case there is no keyboard to hide
	   if (v != null)
	      imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
      }

	/**
	 * Fills the event_alert format with each user's first name, giving one label per alert
	 * section.
	 */
	private void setupAlertText()
	   {
    	AvocadoAPIClient apiClient = getAvocadoApp().getApiClient();
    	String myFirstName = apiClient.getLocalCurrentUser().getFirstName();
    	String otherFirstName = apiClient.getLocalOtherUser().getFirstName();
    	
    	alertMeText.setText(String.format(getString(R.string.event_alert),myFirstName));
    	alertOtherText.setText(String.format(getString(R.string.event_alert),otherFirstName));	 
	  }
	
	/**
	 * Copies the edited event into the form: text fields, times, reminder-only mode, repeat, alert
	 * rows and attendance. The calendars are replaced with new instances, and the picker listeners
	 * read the fields only at tap time, so they use the new ones.
	 */
	private void setupUIFromEditEvent() 
      {
	   String title = addEvent.getTitle();
 	   eventTitle.setText(title);
	   
	   String location = addEvent.getLocation();
 	   eventLocation.setText(location);
	   
 	   String notes = addEvent.getDescription();
 	   notesField.setText(notes);
	   
	   Date startDate = addEvent.getStartTime();
	   startDateTime = Calendar.getInstance();
	   startDateTime.setTime(startDate);
		
		Date endDate = addEvent.getEndTime();
		endDateTime = Calendar.getInstance();
		endDateTime.setTime(endDate);

		formatStartEndDateTime();
		
		// A zero-length event is treated as reminder-only, the same rule doSave uses when it
		// copies the start into the end. Selecting a position also reaches the spinner listener,
		// which updates the end fields.
		if (endDate.equals(startDate))
		   reminderSpinner.setSelection(REMINDER_ONLY_YES_INDEX);
		else
		   reminderSpinner.setSelection(REMINDER_ONLY_NO_INDEX);
			
		// The repeat enum's toString is matched case-insensitively against the spinner strings. If
		// no string matches, the spinner keeps its current position.
		Repeat repeatVal = addEvent.getRepeat();
		if (repeatVal != null)
		   {
		   String[] spinnerValues = getResources().getStringArray(R.array.event_repeats_values); 
		   for (int i = 0; i < spinnerValues.length; i++)
		      if (repeatVal.toString().equalsIgnoreCase(spinnerValues[i]))
		         {
		         repeatsSpinner.setSelection(i);
			      break;
		         }
		   }
		else
		   repeatsSpinner.setSelection(0);
		
		AvocadoAPIClient apiClient = getAvocadoApp().getApiClient();
		String myId = apiClient.getLocalCouple().getCurrentUser().getId();
		String otherId = apiClient.getLocalCouple().getOtherUser().getId();
		
		// A null reminder list leaves the alert sections as they are, and in edit mode that means
		// no rows.
		List<Reminder> reminders = addEvent.getReminders();
		if (reminders != null)
		   {
         // if we have multiple reminders for the same interval,
         // store only 1 copy in order to avoid duplicates.
         clearAlerts(R.id.alert_me_items, myAlertsList);
         clearAlerts(R.id.alert_other_items, otherAlertsList);

         // The TreeSets use Reminder's own ordering, so which reminders count as duplicates
         // depends on how Reminder compares.
         Set<Reminder> myUniqueSavedRemindersSet = new TreeSet<Reminder>();
         Set<Reminder> otherUniqueSavedRemindersSet = new TreeSet<Reminder>();

         for (Reminder reminder : reminders)
   	      {
   	      // Reminders that belong to neither user are ignored and get no row.
   	      if (reminder.userId.equals(myId))
   	         myUniqueSavedRemindersSet.add(reminder);
   	      else if (reminder.userId.equals(otherId))
   	         otherUniqueSavedRemindersSet.add(reminder);
   	      }
         
   	   Spinner newSpinner = null;
   	   int myAlertIndex = 0;
         for (Reminder reminder : myUniqueSavedRemindersSet)
   	      {
         	// An interval that is not in the table maps to position 0, so, for example, a
         	// 20-minute reminder shows as "at time of event".
         	myAlertIndex = intervalToSpinnerIndex(reminder.interval);
            newSpinner = addAlertSpinner(R.id.alert_me_items, myAlertsList);
            newSpinner.setSelection(myAlertIndex);
   	      }
         
         int otherAlertIndex = 0;
         for (Reminder reminder : otherUniqueSavedRemindersSet)
   	      {
         	otherAlertIndex = intervalToSpinnerIndex(reminder.interval);
         	
            newSpinner = addAlertSpinner(R.id.alert_other_items, otherAlertsList);
            newSpinner.setSelection(otherAlertIndex);
   	      }
		   }

		// A null attendance list dims both avatars. Otherwise each avatar is selected only when
		// that user's id is in the list.
		List<String> attendance = addEvent.getAttendance();
		if (attendance == null)
		   { // event is optional for me or other user
		   myAvatar.setColorFilter(avatarColorFilter);
			otherAvatar.setColorFilter(avatarColorFilter);
			
			myAvatarSelected = false;
			otherAvatarSelected = false;
		   }
		else
		   {
		   if (attendance.contains(myId) == true)
		      {
		      myAvatarSelected = true;
            myAvatar.clearColorFilter();
		      }
		   else
		      {
            myAvatar.setColorFilter(avatarColorFilter);
            myAvatarSelected = false;
		      }
		   
		   if (attendance.contains(otherId) == true)
		      {
		      otherAvatarSelected = true;
            otherAvatar.clearColorFilter();
		      }
		   else
		      {
            otherAvatar.setColorFilter(avatarColorFilter);
            otherAvatarSelected = false;
		      }
		   }   
	   }
	
	/**
	 * Removes every row view and empties the list together, so the two cannot drift apart.
	 */
	private void clearAlerts(int alertBlockId, List<Spinner> alertSpinnerList)
	   {
		LinearLayout alertBlock = (LinearLayout)findViewById(alertBlockId); 
		alertBlock.removeAllViews();
		alertSpinnerList.clear();
	   }
	
	/**
	 * Starts the end one hour after the start and shows both, so for a new event starting at 15:00
	 * the end reads 16:00.
	 */
	private void setupEndDateTime()
      {
	   setEndDateTimeFromStartDateTime();
	   formatStartEndDateTime();
      }
	
	/**
	 * Also assigns the reminderSpinner field, so it can run on its own when state is restored. The
	 * position follows reminderOnly, which is false unless a saved state set it.
	 */
	private void setupReminderButton()
	   {
		reminderSpinner = (Spinner)findViewById(R.id.reminder_only_value);
		if (reminderOnly == true)
		   reminderSpinner.setSelection(REMINDER_ONLY_YES_INDEX);
		else
			reminderSpinner.setSelection(REMINDER_ONLY_NO_INDEX);
	   }
   
	/**
	 * Sends the event and its recurrence influence back under "saved_event" and "influence", then
	 * closes the screen. With a null event nothing happens and the screen stays open.
	 */
	private void returnNewEvent(AvocadoCalendarEvent newEvent, RecurrenceInfluence recurrenceInfluence)
      {
		if (newEvent != null)
		   {
		   Intent bundle = new Intent();
		   bundle.putExtra("saved_event", newEvent);
		   bundle.putExtra("influence", recurrenceInfluence);
		   
		   setResult(Activity.RESULT_OK, bundle);
		   finish();
		   }
      }
	
	/**
	 * Starts an EditTask with the form values. Any exception thrown while reading the couple's ids
	 * is printed and no task starts.
	 */
	private void doEditApi(String titleText, 
			                 String location, 
			                 String notes, 
			                 Repeat repeatValue, 
			                 String[] attending,
			                 RecurrenceInfluence recurrenceInfluence)
	   {
		try
         {	 
      	 AvocadoAPIClient apiClient = getAvocadoApp().getApiClient();
    		String myId = apiClient.getLocalCouple().getCurrentUser().getId();
    		String otherId = apiClient.getLocalCouple().getOtherUser().getId();

    		if (attending != null)
    		   { 
      		AvocadoUser[] attendingUsers = new AvocadoUser[attending.length];
      	   for (int i = 0; i < attending.length; i++)
      	      {
      	      if (attending[i].equals(myId))
      	         attendingUsers[i] = apiClient.getLocalCurrentUser();
      	      else if(attending[i].equals(otherId))
      	         attendingUsers[i] = apiClient.getLocalOtherUser();
      	      }
    		   }
         
      	 // The attending ids, not AvocadoUser objects, are what EditTask passes to updateEvent.
      	 new EditTask(titleText, location, notes, repeatValue, attending, recurrenceInfluence).execute();
         }
		catch (Exception e)
	      {
			e.printStackTrace();
	      }
	   }
	
	/**
	 * Converts each row's position to milliseconds, and the set drops repeats. For example, rows
	 * at positions 2, 2 and 5 give {600000, 3600000}, so only two reminders are sent.
	 */
	private Set<Long> getUniqueAlertValues(List<Spinner> spinners)
	   {
	   Set<Long> reminderSet = new TreeSet<Long>();
	   long alertTime = 0L;
	   for (Spinner spinner : spinners)
	      {
	      alertTime = alertTime(spinner);
	      reminderSet.add(alertTime);
	      }
	   return reminderSet;
	   }
	
	private void doAddApi(String titleText, 
			                String location, 
			                String notes, 
			                Repeat repeatValue, 
			                String[] attending)
	   {
		// All network work happens in AddTask; this only creates and starts it.
		new AddTask(titleText, location, notes, repeatValue, attending).execute();
	   }
	
	
	/**
	 * Collects the form into API values and starts the add or edit request. recurrenceInfluence
	 * matters only for edits, and it comes from the repeat dialog or is NONE.
	 */
	private void doSave(final RecurrenceInfluence recurrenceInfluence)
	   {
		AvocadoAPIClient apiClient = getAvocadoApp().getApiClient();
		String myId = apiClient.getLocalCouple().getCurrentUser().getId();
		String otherId = apiClient.getLocalCouple().getOtherUser().getId();
		String titleText = eventTitle.getText().toString();

		
		// In reminder-only mode the end becomes a copy of the start. The zero-length event that
		// results is what setupUIFromEditEvent later recognises as reminder-only.
		if (reminderSpinner.getSelectedItemPosition() == REMINDER_ONLY_YES_INDEX)
			endDateTime = (Calendar)startDateTime.clone();
		
		List<String> attendingIDs = new ArrayList<String>();
		// Attendance is built from the avatar flags. The other user is left out while still
		// unknown, even if the flag is set.
		if (myAvatarSelected)
			attendingIDs.add(myId);
		// Don't add the other user to attending if unknown
		if (otherAvatarSelected && !otherId.equalsIgnoreCase(AvocadoCouple.UNKNOWN_USER_ID))
			attendingIDs.add(otherId);
		// toArray fills the array sized to the list and returns it.
		String[] attending = new String[attendingIDs.size()];
		attending = attendingIDs.toArray(attending);
	
      String notes = notesField.getText().toString();
      String location = locationField.getText().toString();
	
      int selectedRepeatsIndex = repeatsSpinner.getSelectedItemPosition();
      Repeat repeatValue = null;
      
      // Position 0 is treated as no repeat and leaves repeatValue null. Any other position is
      // matched to the Repeat enum by its string, ignoring case.
      if (selectedRepeatsIndex > 0)
         {
      	String[] spinnerValues = getResources().getStringArray(R.array.event_repeats_values); 
      	for (Repeat repeats : Repeat.values())
      	   {
      	   if (repeats.toString().equalsIgnoreCase(spinnerValues[selectedRepeatsIndex]))
               {
              	repeatValue = repeats;
      	      break;
               }
      	   }
         }

      // A null addEvent means create, and anything else means update the existing event.
      if (addEvent == null)
         doAddApi(titleText, location, notes, repeatValue, attending);
      else
         doEditApi(titleText, location, notes, repeatValue, attending, recurrenceInfluence);	   
	   }

	/**
	 * Turns a spinner position into a reminder offset in milliseconds. Positions outside 0 to 8,
	 * including the -1 a spinner reports when nothing is selected, return 0, the same as "at time
	 * of event".
	 */
	private long alertTime(Spinner spinner)
	   {
		long l = 0;

		int selectedPosition = spinner.getSelectedItemPosition();
		switch (selectedPosition)
		   {
		   case ALERT_TIME_OF_EVENT_INDEX:
   			l = AT_TIME_OF_EVENT;
		      break;
		   case 1: // ALERT_FIVE_MINUTES_INDEX:
    			l = FIVE_MINUTES;
		      break;   
		   case 2: // ALERT_TEN_MINUTES_INDEX:
		      l = TEN_MINUTES;
		      break;
		   case 3: // ALERT_FIFTEEN_MINUTES_INDEX:
		      l = FIFTEEN_MINUTES;
		      break;
		   case 4: // ALERT_THIRTY_MINUTES_INDEX:
		      l = THIRTY_MINUTES;
		      break;
		   case 5: // ALERT_ONE_HOUR_INDEX:
		      l = ONE_HOUR;
		      break;
		   case 6: // ALERT_TWO_HOURS_INDEX:
			   l = TWO_HOURS;
			   break;
		   case 7: // ALERT_TWENTY_FOUR_HOURS_INDEX:
			   l = TWENTY_FOUR_HOURS;
			   break;
		   case 8: // ALERT_FOURTY_EIGHT_HOURS_INDEX:
			   l = FORTY_EIGHT_HOURS;
			   break;
		   }
		
		return l;
	   }
	
	/**
	 * Inverse of alertTime for the nine known offsets; for example 3,600,000 gives 5. Any other
	 * interval falls back to position 0.
	 */
	private int intervalToSpinnerIndex(long interval)
	   {
	   return (interval == FIVE_MINUTES) ? 1 : 
				 (interval == TEN_MINUTES) ? 2 :
			    (interval == FIFTEEN_MINUTES) ? 3 :
				 (interval == THIRTY_MINUTES) ? 4 :
				 (interval == ONE_HOUR) ? 5 :
			    (interval == TWO_HOURS) ? 6 :
				 (interval == TWENTY_FOUR_HOURS) ? 7 :
			    (interval == FORTY_EIGHT_HOURS) ? 8 : ALERT_TIME_OF_EVENT_INDEX;
	   }
	
	/**
	 * Blocks saving when the title is null or empty, or when the start is after the end. Equal
	 * times pass, which allows the zero-length reminder-only case.
	 */
	private boolean validateForSave()
	   {
		boolean bReturn = false;
		
		String titleText = eventTitle.getText().toString();
		if (TextUtils.isEmpty(titleText))
		   {
			// After the alert, the title field takes focus so the user can type the missing title.
			showAlert(getString(R.string.event_save_error_title), getString(R.string.event_save_error_no_title));
			{
				eventTitle.requestFocus();
			}
		   }
		else if (startDateTime.after(endDateTime))
		   {
			showAlert("Cannot save event", "The start date must be before the end date.");
		   }
		else
         bReturn = true;
		
		return (bReturn);
	   }
	
	/**
	 * Shows a cancelable dialog whose single button only dismisses it. Nothing waits for the
	 * result.
	 */
	private void showAlert(String title, String message)  
	   {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
               .setMessage(message)
               .setPositiveButton(getString(R.string.event_save_ok_button), new DialogInterface.OnClickListener()
                  {
                  public void onClick(DialogInterface dialog, int arg1) 
                     {
                        dialog.dismiss();
                     } 
                  })
               .setCancelable(true)
               .show();				
	   }
	
	/**
	 * Loads both avatars through UrlImageViewHelper when their URLs exist, and makes each avatar a
	 * toggle for attendance. If the application object is null, no images load and no toggles are
	 * attached.
	 */
	private void setupAvatars()
	   {	
		AvocadoApplication app = getAvocadoApp();
		
		if (app != null)
         {	 
      	 URL myUrl = getAvocadoApp().getApiClient().getLocalCurrentUser().getAvatarUrl();
 	       if (myUrl != null)
 	          {
   	       String myAvatarUrl = myUrl.toString();
   	       UrlImageViewHelper.getInstance().setUrlDrawable(myAvatar, 
        				                                       myAvatarUrl,
        				                                       -1,
        				                                       avatarSize,
        				                                       avatarSize,
        				                                       UrlImageViewHelper.sAvatarCacheTag,
        				                                       emoticonImageOperation);
 	          }
 	       
	       // The other user may be null or have no avatar URL, and in either case the view keeps
	       // its layout image.
	       AvocadoUser otherUser = getAvocadoApp().getApiClient().getLocalCouple().getOtherUser();
 	       if (otherUser != null)
 	          {
  	       URL otherUrl = otherUser.getAvatarUrl();
	 	       if (otherUrl != null)
    	       {
		    	   String otherAvatarUrl = otherUrl.toString();

	   		   UrlImageViewHelper.getInstance().setUrlDrawable(otherAvatar, 
	     				                                           otherAvatarUrl,
	       			                                           -1,
	       			                                           avatarSize,
	       			                                           avatarSize,
	       			                                           UrlImageViewHelper.sAvatarCacheTag,
	       			                                           emoticonImageOperation);
    	       }
 	          }
		
	       myAvatar.setOnClickListener(new OnClickListener()
	          {
	          public void onClick(View v) 
	             {
	        	   // Each tap flips the flag and the dimming together, so what the user sees
	        	   // always matches what doSave will send.
	        	   if (myAvatarSelected)
	        	      {
	        		   myAvatar.setColorFilter(avatarColorFilter);
	                  myAvatarSelected = false;
	        	      }
	        	   else
	        	      {
	                  myAvatar.clearColorFilter();
	                  myAvatarSelected = true;
	        	      }
	             }
	       	  });
	       
	       otherAvatar.setOnClickListener(new OnClickListener()
	          {
	          public void onClick(View v) 
	             {
	        	   if (otherAvatarSelected)
	        	      {
	        		   otherAvatar.setColorFilter(avatarColorFilter);
	        		   otherAvatarSelected = false;
	        	      }
	        	   else
	        	      {
	        		   otherAvatar.clearColorFilter();
	        		   otherAvatarSelected = true;
	        	      }
	             }
	       	  });
         }
	   }
	
	/**
	 * Each field opens a picker on the shared calendar. Start pickers pass true, so a new start
	 * date or time also moves the end to one hour after it; end pickers pass false and change only
	 * the end.
	 */
	private void setupDateAndTimePickers()
	   {		
		startDateTextView.setOnClickListener(new OnClickListener()
		   {
		   @Override
		   public void onClick(View v)
		      {
		      DialogFragment dateFragment = new DatePickerFragment(startDateTime, startDateTextView, true);
		      dateFragment.show(getSupportFragmentManager(), "datePicker");
		      }
		   });
		
		startTimeTextView.setOnClickListener(new OnClickListener()
		   {
		   @Override
		   public void onClick(View v)
		      {
		      DialogFragment timeFragment = new TimePickerFragment(startDateTime, startTimeTextView, true);
		      timeFragment.show(getSupportFragmentManager(), "timePicker");
		      }		   
		   });
		
		endDateTextView.setOnClickListener(new OnClickListener()
		   {
		   @Override
		   public void onClick(View v)
		      {
		      DialogFragment dateFragment = new DatePickerFragment(endDateTime, endDateTextView, false);
		      dateFragment.show(getSupportFragmentManager(), "datePicker");
		      }		   
		   });
		
		endTimeTextView.setOnClickListener(new OnClickListener()
		   {
		   @Override
		   public void onClick(View v)
		      {
		      DialogFragment timeFragment = new TimePickerFragment(endDateTime, endTimeTextView, false);
		      timeFragment.show(getSupportFragmentManager(), "timePicker");
		      }		   
		   });
	   }

	/**
	 * Date picker dialog that writes the chosen date into a shared calendar and shows it in a text
	 * view. The adjust flag is also kept in the arguments so that a recreated fragment can find
	 * its calendar and view again.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener 
	   {
		private Calendar calendar;
		private TextView textView;
		private boolean adjustEndDate;

		/**
		 * A public no-argument constructor is required for the framework to recreate the fragment;
		 * in that case the fields stay null until onCreateDialog restores them.
		 */
		public DatePickerFragment()
		   {
		   }

		public DatePickerFragment(Calendar cal, TextView viewText, boolean adjustEnd)
		   {
			calendar = cal;
			textView = viewText;
			adjustEndDate = adjustEnd;
			Bundle args = new Bundle();
			args.putBoolean("adjust_end", adjustEnd);
			setArguments(args);
		   }

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) 
		   {
		   // A null calendar means the fragment was recreated. The flag read back from the
		   // arguments picks the start calendar and view when true and the end ones when false.
		   if (calendar == null)
		      {
		      // Recreated by the system, so the fields are taken from the activity again.
		      AddEvent activity = (AddEvent)getActivity();
		      adjustEndDate = getArguments().getBoolean("adjust_end");
		      calendar = adjustEndDate ? activity.startDateTime : activity.endDateTime;
		      textView = adjustEndDate ? activity.startDateTextView : activity.endDateTextView;
		      }
		   // Use the calendar's date as the default date in the picker
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
		
			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);			
		   }
		
		/**
		 * The month is zero-based, as Calendar uses, and the time of day is left as it was. A
		 * start date also resets the end to start plus one hour and redraws both; an end date
		 * updates only its own text.
		 */
		public void onDateSet(DatePicker view, int year, int month, int day) 
		   {
	        // Store the date chosen by the user
	    	calendar.set(Calendar.MONTH, month);
	    	calendar.set(Calendar.DAY_OF_MONTH, day);
	    	calendar.set(Calendar.YEAR, year);
	   	        
	    	DateFormat df = android.text.format.DateFormat.getMediumDateFormat(getActivity());
	    	String formattedDate = df.format(calendar.getTime());
	    	
	    	textView.setText(formattedDate);
	    	
	    	if (adjustEndDate)
	    	   {
	    		((AddEvent)getActivity()).setEndDateTimeFromStartDateTime();
	    		((AddEvent)getActivity()).formatStartEndDateTime();
	    	   }
	   	}
	   }

   /**
    * Time picker counterpart of DatePickerFragment, with the same recreation rule: the adjust flag
    * in the arguments chooses the start or the end calendar and time view.
    */
   public static class TimePickerFragment extends DialogFragment 
      implements TimePickerDialog.OnTimeSetListener 
      {
      private Calendar calendar;
      private TextView textView;
      private boolean adjustEnd;

      public TimePickerFragment()
         {
         }

      public TimePickerFragment(Calendar cal, TextView viewText, boolean adjustEndDateTime)
         {
         calendar = cal;
         textView = viewText;
         adjustEnd = adjustEndDateTime;
         Bundle args = new Bundle();
         args.putBoolean("adjust_end", adjustEndDateTime);
         setArguments(args);
         }

      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) 
         {
         // Same recovery as the date picker: after recreation the flag picks startDateTime and
         // startTimeTextView, or the end ones.
         if (calendar == null)
            {
            // Recreated by the system, so the fields are taken from the activity again.
            AddEvent activity = (AddEvent)getActivity();
            adjustEnd = getArguments().getBoolean("adjust_end");
            calendar = adjustEnd ? activity.startDateTime : activity.endDateTime;
            textView = adjustEnd ? activity.startTimeTextView : activity.endTimeTextView;
            }
         // Use the calendar's time as the default values for the picker
         
         int hour = calendar.get(Calendar.HOUR_OF_DAY);
         int minute = calendar.get(Calendar.MINUTE);
      
         // Create a new instance of TimePickerDialog and return it
         return new TimePickerDialog(getActivity(), this, hour, minute,
                 android.text.format.DateFormat.is24HourFormat(getActivity()));
         }

      /**
       * Sets hour and minute, clears seconds, and shows the time in the device's time format. For
       * a start time it then also moves the end to one hour later, so picking 09:30 makes the end
       * 10:30.
       */
      public void onTimeSet(TimePicker view, int hour, int minute) 
         {
  	    	DateFormat tf = android.text.format.DateFormat.getTimeFormat(getActivity());
 	    	calendar.set(Calendar.HOUR_OF_DAY, hour);
 	    	calendar.set(Calendar.MINUTE, minute);
 	    	calendar.set(Calendar.SECOND, 0);
	    	String formattedTime = tf.format(calendar.getTime());
	    	
	    	textView.setText(formattedTime);

	    	if (adjustEnd)
 	    	   {
 	    		((AddEvent)getActivity()).setEndDateTimeFromStartDateTime();
 	    		((AddEvent)getActivity()).formatStartEndDateTime();
 	    	   }
         }
      }
	
	/**
	 * Writes the start date and time, and the end ones only while their views are enabled. In
	 * reminder-only mode the disabled end date therefore keeps its "same as start" text.
	 */
	private void formatStartEndDateTime()
	   {	 
  	   DateFormat sdf = android.text.format.DateFormat.getMediumDateFormat(this);
  	   DateFormat stf = android.text.format.DateFormat.getTimeFormat(this);
	    		
      startDateTextView.setText(sdf.format(startDateTime.getTime()));
      startTimeTextView.setText(stf.format(startDateTime.getTime()));
      
  	   DateFormat edf = android.text.format.DateFormat.getMediumDateFormat(this);
  	   if (endDateTextView.isEnabled()) { // enabled state used to detect reminder-only
        endDateTextView.setText(edf.format(endDateTime.getTime()));
  	   	}
  	   DateFormat etf = android.text.format.DateFormat.getTimeFormat(this);
  	   if (endTimeTextView.isEnabled()) { // enabled state used to detect reminder-only
        endTimeTextView.setText(etf.format(endDateTime.getTime()));
  	   	}
	   }
	
	/**
	 * A clone is used so later changes to the end do not alter the start; adding one hour carries
	 * over midnight, so 23:30 becomes 00:30 on the next day.
	 */
	private void setEndDateTimeFromStartDateTime()
	   {
		endDateTime = (Calendar)startDateTime.clone();
		endDateTime.add(Calendar.HOUR_OF_DAY, 1);
	   }
	
	/**
	 * Gives the repeat and reminder-only spinners their string arrays, and routes reminder-only
	 * changes to handleReminderSpinnerSelected. Selections made by setSelection also reach that
	 * listener.
	 */
	private void setupSpinners()
      {
	   EventSpinnerAdapter repeatsAdapter = new EventSpinnerAdapter(this, R.layout.event_spinner_style,
	                 							getResources().getStringArray(R.array.event_repeats_values));
	   repeatsSpinner = (Spinner)findViewById(R.id.event_repeats_value);
	   repeatsSpinner.setAdapter(repeatsAdapter);

	   EventSpinnerAdapter reminderAdapter = new EventSpinnerAdapter(this, R.layout.event_spinner_style,
	          											getResources().getStringArray(R.array.reminder_only_values));
	   reminderSpinner = (Spinner)findViewById(R.id.reminder_only_value);
	   reminderSpinner.setAdapter(reminderAdapter);
	   
	   reminderSpinner.setOnItemSelectedListener(new OnItemSelectedListener() 
	      {
	      public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
	         {
	         handleReminderSpinnerSelected(position);
	         }

	      public void onNothingSelected(AdapterView<?> parentView) {}
	      });
      }

	/**
	 * Switches the end fields between reminder-only mode and a normal end. It does nothing before
	 * the end views are found, and it ignores positions other than yes and no.
	 */
	private void handleReminderSpinnerSelected(int position)
	   {
      if (endTimeTextView != null)
         {
         if (position == REMINDER_ONLY_YES_INDEX)
            {
      	   // In reminder-only mode the end time is hidden and both end views are disabled;
      	   // formatStartEndDateTime reads that disabled state to leave them untouched.
      	   endTimeTextView.setVisibility(View.INVISIBLE);
      	   endTimeTextView.setEnabled(false); // enabled is used as the reminder-only state
      	   endDateTextView.setText(getString(R.string.event_same_as_start));
      	   endDateTextView.setEnabled(false); 
      	   endDateTextView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
            }
         else if (position == REMINDER_ONLY_NO_INDEX)
            {
      	   endTimeTextView.setVisibility(View.VISIBLE);
      	   endTimeTextView.setEnabled(true);  // enabled is used as the reminder-only state
      	   endDateTextView.setEnabled(true);  // enabled is used as the reminder-only state 
      	   // Re-enabling the end fields alone would leave "same as start" on screen, so the real
      	   // end date and time are written back here.
      	   formatStartEndDateTime();
      	   }
         }
	   }
	
	/**
	 * Styles the spinner items: the closed spinner shows black 14 sp text, and the dropdown shows
	 * 18 sp white text on black with padding, both in the application's default typeface.
	 */
	private class EventSpinnerAdapter extends ArrayAdapter<String> 
	   {
	   public EventSpinnerAdapter(Context context, int textViewResourceId, String[] objects) 
	   	{
	   	super(context, textViewResourceId, objects);
	   	}

	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) 
		   {
		   TextView v = (TextView)super.getView(position, convertView, parent);
		   v.setTextColor(Color.BLACK);
         v.setTextSize(14);
		   v.setTypeface(getAvocadoApp().getDefaultTypeface());
		   
		   return v;
		   }
	   
	   @Override
	   public View getDropDownView(int position, View convertView, ViewGroup parent) 
		   {
		   TextView v = (TextView)super.getDropDownView(position, convertView, parent);
		   v.setTextColor(Color.WHITE);
		   v.setTextSize(18);
         v.setPadding(15, 20, 0, 20);
		   v.setTypeface(getAvocadoApp().getDefaultTypeface());
		   v.setBackgroundColor(Color.BLACK);
		   
		   return v;
		   }
	   }

	/**
	 * A single occurrence is deleted with a null recurrence influence, and a single-occurrence
	 * change is saved with NONE.
	 */
	@Override
	public void onThisEventSelected(DialogVerb verb, AvocadoCalendarEvent event)
		{
      switch (verb) 
	      {		      
	      case DELETE:
		     	deleteEvent(event, null);
	         break;
	      case CHANGE:
	         doSave(RecurrenceInfluence.NONE);
	         break;
	      default:
	      }
		}

	/**
	 * Deleting all occurrences passes ALL only when the event repeats; otherwise it deletes with a
	 * null influence, just like the single case. Changing all occurrences saves with ALL.
	 */
	@Override
	public void onAllEventsSelected(DialogVerb verb, AvocadoCalendarEvent event)
		{
      switch (verb) 
	      {		      
	      case DELETE:
	      	if (event.getRepeat() != null)
	     			deleteEvent(event, RecurrenceInfluence.ALL);
	      	else
	      	   deleteEvent(event, null);
	         break;
	      case CHANGE:
	         doSave(RecurrenceInfluence.ALL);
	         break;
	      default:
	      }
		}

	/**
	 * Only the id and the recurrence influence go to DeleteTask, which does the network call.
	 */
	private void deleteEvent(AvocadoCalendarEvent event, RecurrenceInfluence recurrence)
	   {
		String eventId = event.getId();

      new DeleteTask(eventId, recurrence).execute();
	   }

	/**
	 * Applies the application's default typeface to the form's labels and inputs and its button
	 * typeface to the two add-alert buttons.
	 */
	private void setTypeface()
	   {
		getAvocadoApp().setDefaultTypeface((TextView)findViewById(R.id.event_add_no_boo_text));
		getAvocadoApp().setDefaultTypeface((TextView)findViewById(R.id.event_add_title));
		getAvocadoApp().setDefaultTypeface((TextView)findViewById(R.id.event_starts_text));
		getAvocadoApp().setDefaultTypeface((TextView)findViewById(R.id.event_ends_text));
		getAvocadoApp().setDefaultTypeface((TextView)findViewById(R.id.event_starts_date));
		getAvocadoApp().setDefaultTypeface((TextView)findViewById(R.id.event_ends_date));
		getAvocadoApp().setDefaultTypeface((TextView)findViewById(R.id.event_starts_time));
		getAvocadoApp().setDefaultTypeface((TextView)findViewById(R.id.event_ends_time));
		getAvocadoApp().setDefaultTypeface((TextView)findViewById(R.id.reminder_only_text));
		getAvocadoApp().setDefaultTypeface((TextView)findViewById(R.id.event_repeats_text));
		getAvocadoApp().setDefaultTypeface((TextView)findViewById(R.id.event_alertme_text));
		getAvocadoApp().setDefaultTypeface((TextView)findViewById(R.id.event_alertother_text));
		getAvocadoApp().setDefaultTypeface((TextView)findViewById(R.id.event_tap_to_invite_text));
		getAvocadoApp().setDefaultTypeface((TextView)findViewById(R.id.event_add_notes));
		getAvocadoApp().setButtonTypeface((Button)findViewById(R.id.add_alert_for_me_button));
		getAvocadoApp().setButtonTypeface((Button)findViewById(R.id.add_alert_for_other_button));
		getAvocadoApp().setDefaultTypeface(eventTitle);
		getAvocadoApp().setDefaultTypeface(eventLocation);
	   }

	/**
	 * The API client takes an event's reminders with the event itself: a reminder is added by
	 * sending the event's reminders plus the new one (id "-1"), and removed by sending it with an
	 * interval of -1. Each returns the updated event, or the given one if the update fails.
	 */
	private AvocadoCalendarEvent addEventReminder(AvocadoAPIClient apiClient, AvocadoCalendarEvent event, AvocadoUser user, long interval, RecurrenceInfluence recurrenceInfluence) throws Exception
	   {
		// The event's reminder list is copied so the new entry is not added to the event object
		// itself. The whole list plus the new entry is sent in one update.
		List<Reminder> reminders = new ArrayList<Reminder>(event.getReminders());
		reminders.add(new Reminder("-1", user.getId(), interval, AvocadoCalendarEvent.ReminderType.PUSH_NOTIFICATION));
		// A repeating event's reminder can be given an influence here. AddTask passes ALL for a
		// repeating new event, and EditTask passes the influence chosen in the repeat dialog.
		AvocadoCalendarEvent updated = apiClient.updateEvent(event.getId(), null, null, null, null, null, null, recurrenceInfluence, event.isAllDay(), reminders);
		return (updated != null ? updated : event);
	   }

	private AvocadoCalendarEvent deleteEventReminder(AvocadoAPIClient apiClient, AvocadoCalendarEvent event, Reminder reminder) throws Exception
	   {
		// Copies every reminder, replacing only those whose id matches with a copy whose interval
		// is -1 and keeping user and type.
		List<Reminder> reminders = new ArrayList<Reminder>();
		for (Reminder saved : event.getReminders())
			reminders.add(saved.id.equals(reminder.id) ? new Reminder(saved.id, saved.userId, -1, saved.type) : saved);
		// Unlike addEventReminder, this call passes no recurrence influence.
		AvocadoCalendarEvent updated = apiClient.updateEvent(event.getId(), null, null, null, null, null, null, null, event.isAllDay(), reminders);
		return (updated != null ? updated : event);
	   }

	/**
	 * Deletes one event on a background thread. A failure is reported and the screen stays open;
	 * on success it posts a deleted notice and finishes with RESULT_OK.
	 */
	private class DeleteTask extends AsyncTask<Void, Void, Void>
    	{
    	private String eventId;
    	private RecurrenceInfluence recurrence;
    	private boolean failed;
    	
    	public DeleteTask(String eventId, RecurrenceInfluence recurrence)
	      {
    		this.eventId = eventId;
    		this.recurrence = recurrence;
	      }
    	
		@Override
		protected void onPreExecute()
		   {
		   // An existing dialog is reused, so starting a second task does not open another one.
		   if (progressDialog == null)
				{
			   progressDialog = getAvocadoApp().startProgressDialog(AddEvent.this);
				progressDialog.setMessage(getString(R.string.change_password_wait));
		      }
		   }

		@Override
		protected Void doInBackground(Void... voids)
		   {
    		try
    		   {
				// A false return from deleteEvent and a thrown exception both count as failure.
				failed = !getAvocadoApp().getApiClient().deleteEvent(eventId, recurrence);
    		   }
    		catch (Exception e)
    		   {
    			e.printStackTrace();
    			failed = true;
    		   }
		   return (null);
		   }
		
		@Override
		protected void onPostExecute(Void aVoid)
		   {
		   if (progressDialog != null)
				{
		   	// A dismiss that throws is only printed, so the code that reports the result still
		   	// runs.
		   	try
		   	   {
					progressDialog.dismiss();
		   	   }
		   	catch (Exception e)
		   	   {
		   		e.printStackTrace();
		   	   }
				
		   	progressDialog = null;
				}
		   
			// A failed delete is reported and the screen stays open. Otherwise the deleted
			// notification is posted and the activity finishes.
			if (failed)
			   {
				showAlert("Cannot delete event", "The event could not be deleted.");
				return;
			   }
			Intent onEventDeletedIntent = new Intent();
        	
			// The notice carries the deleted id under "eventId". If the application object is
			// null, no notice is posted, no result is set and the screen stays open.
			onEventDeletedIntent.setAction("io.avocado.eventdeleted");
			onEventDeletedIntent.putExtra("eventId", eventId);
				
		   AvocadoApplication app = getAvocadoApp();
			if (app != null)
			   {
				getAvocadoApp().postNotification(onEventDeletedIntent);
			
				setResult(RESULT_OK);
				finish();
			   }
		   }    	
    	}		

	/**
	 * Creates the event on a background thread and then adds the chosen reminders to it one call
	 * at a time. The final server copy goes back to the caller with NONE as its influence.
	 */
	private class AddTask extends AsyncTask<Void, Void, Void>
		{
		private String titleText;
		private String location;
		private String notes;
		private Repeat repeatValue;
		private String[] attending;
		private boolean failed;

		public AddTask(String titleText, 
				         String location, 
				         String notes, 
				         Repeat repeatValue, 
				         String[] attending)
		   {
			this.titleText = titleText;
			this.location = location;
			this.notes = notes;
			this.repeatValue = repeatValue;
			this.attending = attending;
		   }
		
		@Override
		protected void onPreExecute()
			{
      	if (progressDialog == null)
      		{
      		progressDialog = getAvocadoApp().startProgressDialog(AddEvent.this);
			   progressDialog.setMessage(getString(R.string.dialog_progress_saving));
      		}
			}

		@Override
		protected Void doInBackground(Void... voids)
			{
	    	try
				{
				AvocadoAPIClient apiClient = getAvocadoApp().getApiClient();

		      // The addEvent field is written here on the background thread and read in
		      // onPostExecute. If creation throws or returns null, no reminders are added, an error
		      // alert is shown and the activity stays open. When editing, addEvent still holds the
		      // edited event after a throw, so the failure is kept in failed.
		      addEvent = apiClient.createEventAtTime(startDateTime.getTime(),
                                               endDateTime.getTime(),
                                               titleText, 
                                               location, 
                                               notes, 
                                               repeatValue,
                                               attending, false, null);
		      // Each addEventReminder call sends the full list and returns the updated event, so
		      // the next call builds on it. For example, alert times {0, 600000} for me and
		      // {3600000} for the other user make three update calls.
		      if (addEvent != null)
		         {
		         Set<Long> myAlertTimes = getUniqueAlertValues(myAlertsList);
		         Set<Long> otherAlertTimes = getUniqueAlertValues(otherAlertsList);

		         // create event reminders for me
		         for (Long reminderTime : myAlertTimes)
		            {
		            // A repeating new event gets ALL as its reminder influence, and a one-off
		            // event gets null.
		            AvocadoUser me = apiClient.getLocalCouple().getCurrentUser();
		            RecurrenceInfluence recurrenceInfluence = null;
		            if (repeatValue != null)
		               recurrenceInfluence = RecurrenceInfluence.ALL;
		            addEvent = addEventReminder(apiClient, addEvent, me, reminderTime, recurrenceInfluence);
		            }

		         // create event reminders for other user
		         for (Long reminderTime : otherAlertTimes)
		            {
		            AvocadoUser other = apiClient.getLocalCouple().getOtherUser();
		            // Checked for every alert time; while the other user is unknown, no reminder
		            // is created for them.
		            if (!other.getId().equals(AvocadoCouple.UNKNOWN_USER_ID))
		               { // only if the other user is already connected
		               RecurrenceInfluence recurrenceInfluence = null;
		               if (repeatValue != null)
		                  recurrenceInfluence = RecurrenceInfluence.ALL;
		               addEvent = addEventReminder(apiClient, addEvent, other, reminderTime, recurrenceInfluence);
		               }
		            }
		         }
				}
	    	catch (Exception e)
				{
				e.printStackTrace();
				failed = true;
				}

			return null;
			}
		
		@Override
		protected void onPostExecute(Void aVoid)
			{
			if (progressDialog != null)
				{
		   	try
		   	   {
					progressDialog.dismiss();
		   	   }
		   	catch (Exception e)
		   	   {
		   		e.printStackTrace();
		   	   }
				
				progressDialog = null;
				}

			// A null event or a thrown call shows the save error and keeps the screen open.
			// Otherwise the event is returned and the screen finishes.
			if (addEvent == null || failed)
				showAlert(getString(R.string.event_save_error_title), "The event could not be saved.");
			else
				returnNewEvent(addEvent, RecurrenceInfluence.NONE);
			}
		}
	
	/**
	 * Updates an edited event and brings its reminders in line with the alert rows. The Boolean
	 * result tells onPostExecute whether to return the event.
	 */
	private class EditTask extends AsyncTask<Void, Void, Boolean>
		{
		private String title;
		private String location;
		private String notes;
		private Repeat repeatValue;
		private String[] attending;
		private RecurrenceInfluence recurrenceInfluence;
		private boolean failed;
		
		public EditTask(String title, 
				          String location, 
				          String notes, 
				          Repeat repeatValue, 
				          String[] attending, 
				          RecurrenceInfluence recurrenceInfluence)
		   {
			this.title =title;
			this.location = location;
			this.notes = notes;
			this.repeatValue = repeatValue;
			this.attending = attending;
			this.recurrenceInfluence = recurrenceInfluence;
		   }

		@Override
		protected void onPreExecute()
		   {
		   if (progressDialog == null)
				{
				progressDialog = getAvocadoApp().startProgressDialog(AddEvent.this);
				progressDialog.setMessage(getString(R.string.dialog_progress_saving));
		      }
		   }

		@Override
		protected Boolean doInBackground(Void... voids)
		   {
			try
         {
   		   AvocadoAPIClient apiClient = getAvocadoApp().getApiClient();
   			String myId = apiClient.getLocalCouple().getCurrentUser().getId();
   			String otherId = apiClient.getLocalCouple().getOtherUser().getId();

   			// An event whose repeat value changed is not updated in place, because the update
   			// carries no repeat. The event (for a repeating one, this occurrence and later ones)
   			// is deleted, and a fresh event is created through AddTask, which returns the result
   			// itself. Returning false keeps onPostExecute here from also returning a result.
   			if ((addEvent.getRepeat() != null && !addEvent.getRepeat().equals(repeatValue))
   			      || (addEvent.getRepeat() == null && repeatValue != null))
			   	{
					// A repeating event is deleted with ALL and a one-off event with a null
					// influence. The new event is then built from the same form values.
					apiClient.deleteEvent(addEvent.getId(), addEvent.getRepeat() != null ? RecurrenceInfluence.ALL : null);	         
					doAddApi(title, location, notes, repeatValue, attending);
				   return (false);
			   	}
			
				Repeat newRepeatValue = repeatValue;
				// Passing null for an unchanged repeat value leaves the series rule as it is on
				// the server.
				if (addEvent.getRepeat() != null && addEvent.getRepeat().equals(repeatValue))
					// the repeat value has not changed so don't bother overwriting it
					newRepeatValue = null;
				
				// Keeps the event being edited so that it can be restored if the server returns no
				// updated event.
				AvocadoCalendarEvent edited = addEvent;
				// Perform the edit and set the rest of the saved event details
			  	addEvent = apiClient.updateEvent(addEvent.getId(), 
	                                 	   title, 
	  	                                 notes, 
	  	                                 location,
	                                 	   startDateTime.getTime(),
	                                 	   endDateTime.getTime(),
	                                 	   attending,
	                                 	   recurrenceInfluence, addEvent.isAllDay(), null);
			  	if (addEvent == null)
			  	   {
			  	   // The server returned no event, so the one being edited is kept.
			  	   addEvent = edited;
			  	   failed = true;
			  	   return (false);
			  	   }
			  	if (addEvent != null)
			         {
					   // Reconciles saved reminders with the alert rows for each user. For
					   // example, saved {5 min, 1 h} and wanted {1 h, 24 h} deletes 5 min, keeps 1
					   // h and adds 24 h.
					   List<Reminder> savedRemindersList = addEvent.getReminders();
					   Set<Long> myAlertTimes = getUniqueAlertValues(myAlertsList);
					   Set<Long> otherAlertTimes = getUniqueAlertValues(otherAlertsList);
					   Set<Reminder> myUniqueSavedRemindersSet = new TreeSet<Reminder>();
					   Set<Reminder> otherUniqueSavedRemindersSet = new TreeSet<Reminder>();
					
					   for (Reminder reminder : savedRemindersList)
					      {
					      if (reminder.userId.equals(myId))
					         myUniqueSavedRemindersSet.add(reminder);
					      else if (reminder.userId.equals(otherId))
					         otherUniqueSavedRemindersSet.add(reminder);
					      }
					
					   for (Reminder reminder : myUniqueSavedRemindersSet)
					   	{
					      // Removing the interval from the wanted set means that if two saved
					      // reminders share an interval, the first is kept and the second is
					      // deleted; what remains in the set is then only intervals not yet saved.
					      if (!myAlertTimes.contains(reminder.interval))
						      addEvent = deleteEventReminder(apiClient, addEvent, reminder);
					      myAlertTimes.remove(reminder.interval);
					   	}
					
					   for (Reminder reminder : otherUniqueSavedRemindersSet)
					   	{
					      if (!otherAlertTimes.contains(reminder.interval))
						      addEvent = deleteEventReminder(apiClient, addEvent, reminder);
					      otherAlertTimes.remove(reminder.interval);
					   	}
					
					   // Create new reminders for the user based on the newly created alert spinners
					
					   // create event reminders for me
					   AvocadoUser me = apiClient.getLocalCouple().getCurrentUser();
					   AvocadoUser other = apiClient.getLocalCouple().getOtherUser();
					   
					   for (Long reminderTime : myAlertTimes)
					      {
					      addEvent = addEventReminder(apiClient, addEvent, me, reminderTime, recurrenceInfluence);
					      }
					
					   // create event reminders for other user
					   for (Long reminderTime : otherAlertTimes)
				   		{
					      addEvent = addEventReminder(apiClient, addEvent, other, reminderTime, recurrenceInfluence);
				   		}
			         }
         }
      catch (Exception e)
         {
         e.printStackTrace();
         failed = true;
         return (false);
         }
			
			// This returns true once the update succeeded and no reminder call threw, so the
			// caller receives addEvent.
			return (true);
		   }
		
		/**
		 * True returns the event. False with failed set shows the save error. False without failed
		 * is the repeat-change path, where AddTask returns the result instead.
		 */
		@Override
		protected void onPostExecute(Boolean success)
		   {
			// A dismiss that throws is only printed, so the result below is still handled.
			try
		      {
				if (progressDialog != null)
					{
					progressDialog.dismiss();
					progressDialog = null;
				   }
			   }
			catch (Exception e)
		      {				
				e.printStackTrace();
		      }  			
			
			if (success)
		      returnNewEvent(addEvent, recurrenceInfluence);
			else if (failed)
			   showAlert(getString(R.string.event_save_error_title), "The event could not be saved.");
		   }
		}
   }
