/*
 * Shows one calendar event read-only: title, start and end time, date, location, repeat rule,
 * description, both partners' avatars and each partner's alert summary. The event arrives in the
 * arguments either whole or as an id, which FetchTask loads from the API client off the main
 * thread before setupUIFromEvent fills the views. eventItem is the shared state: it is set from
 * the arguments, by FetchTask's background thread and by the hosting activity through
 * viewPopulatedEvent, and that activity reads it back for editing. Every view field is bound in
 * onCreateView, so the show and setup methods need it to have run; viewEvent parks an event in
 * pendingEvent until then.
 */
package io.avocado.android.events;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.imageutils.UrlImageViewHelper;
import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoCalendarEvent;
import io.avocado.apiclient.AvocadoCouple;

import java.net.URL;
import java.text.DateFormat;
import java.util.List;

public class EditEventFragment extends SherlockFragment {

	private ProgressDialog progressDialog;
	/**
	 * Avatar edge in pixels, converted from 50dp for the screen density; passed as both dimensions
	 * to the image loader and to convertToNiceAvatar.
	 */
	private int avatarSize;

	private View mInflatedView;
	private TextView eventTitle;
	private TextView eventDuration;
	private TextView eventDate;
	private TextView eventLocation;
	private TextView eventRepeats;
	private TextView eventDescription;
	private ImageView eventMyAvatar;
	private ImageView eventOtherAvatar;
	private TextView eventAlertMeText;
	private TextView eventAlertOtherText;
	private TextView eventAlertMeAlerts;
	private TextView eventAlertOtherAlerts;
	/**
	 * Package-visible so EditEventActivity can take the fetched copy when it was given only an id.
	 */
	AvocadoCalendarEvent eventItem;
	private UrlImageViewHelper.ImageOperation emoticonImageOperation;
	
	/**
	 * Holds an event handed to viewEvent before the fragment was attached; onCreateView replays it
	 * and viewEvent clears it.
	 */
	private AvocadoCalendarEvent pendingEvent;
	
	public EditEventFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflatedView = inflater.inflate(R.layout.edit_event_container, container, false);
		
		eventTitle = (TextView)mInflatedView.findViewById(R.id.edit_event_title);
		eventDuration = (TextView)mInflatedView.findViewById(R.id.edit_event_duration);
		eventDate = (TextView)mInflatedView.findViewById(R.id.edit_event_date);
		eventLocation = (TextView)mInflatedView.findViewById(R.id.edit_event_location);
		eventRepeats = (TextView)mInflatedView.findViewById(R.id.edit_event_repeats);
		eventDescription = (TextView)mInflatedView.findViewById(R.id.edit_event_description);
		eventMyAvatar = (ImageView)mInflatedView.findViewById(R.id.edit_event_my_avatar);
		eventOtherAvatar = (ImageView)mInflatedView.findViewById(R.id.edit_event_other_avatar);
		eventAlertMeText = (TextView)mInflatedView.findViewById(R.id.edit_event_alert_me_text);
		eventAlertOtherText = (TextView)mInflatedView.findViewById(R.id.edit_event_alert_other_text);
		eventAlertMeAlerts = (TextView)mInflatedView.findViewById(R.id.edit_event_alert_me_alerts);
		eventAlertOtherAlerts = (TextView)mInflatedView.findViewById(R.id.edit_event_alert_other_alerts);
		
		getAvocadoApp().setLightTypeface((TextView)mInflatedView.findViewById(R.id.event_details_empty_text_psst));
		getAvocadoApp().setLightTypeface((TextView)mInflatedView.findViewById(R.id.event_details_empty_text));
		
		avatarSize = getAvocadoApp().convertDpToPixels(50);
		
		// Runs on each downloaded avatar bitmap and reads avatarSize at that time, so the value
		// computed just above is used.
		emoticonImageOperation = new UrlImageViewHelper.ImageOperation() {

			@Override
			public Bitmap processBitmap(Bitmap bmp) {
				return getAvocadoApp().convertToNiceAvatar(bmp, avatarSize);
			}
			
		};
		
		boolean foundEventToShow = false;
		boolean showLoading = false;
		final Bundle bundle = getArguments();
		if (bundle != null) {
			eventItem = (AvocadoCalendarEvent)bundle.getSerializable("event_item");
			
            if (eventItem != null) {
	            // With needs_fetch, the passed copy is not drawn; the detail views keep their
	            // layout contents until the fresh fetch returns.
	            boolean needsFetch = bundle.getBoolean("needs_fetch", false);
	            if (needsFetch) {
	            	loadEvent(eventItem.getId());
	            } else {
	            	setupUIFromEvent();
	            }
	            
	            foundEventToShow = true;
            } else {
            	String eventId = bundle.getString("event_id");
            	if (!TextUtils.isEmpty(eventId)) {
	            	// Only the title shows the progress text while the id-only load runs.
	            	eventTitle.setText(getString(R.string.dialog_progress));
    				loadEvent(eventId);
    	            foundEventToShow = true;
            	}
	            
	            // show_loading is read only when the arguments carry neither an event nor a
	            // non-empty id.
	            showLoading = bundle.getBoolean("show_loading", false);
            }
        }
		
		// For example, an id-only bundle sets foundEventToShow, so the detail panel shows; a
		// bundle with neither event nor id and no show_loading shows the empty panel.
		if (foundEventToShow) {
			showListView();
		} else if (showLoading) {
			showLoading();
		} else {
			showEmptyView();
		}
		
		setTypefaces();

		// Replays an event that arrived before attachment, now that the views exist.
		if (pendingEvent != null) {
			viewEvent(pendingEvent);
		}

		return mInflatedView;
	}

	private void showListView() {
		mInflatedView.findViewById(R.id.event_edit_detail_container).setVisibility(View.VISIBLE);
		mInflatedView.findViewById(R.id.event_edit_detail_empty_view).setVisibility(View.GONE);
	}

	void showEmptyView() {
		if (mInflatedView != null) {
			mInflatedView.findViewById(R.id.event_edit_detail_container).setVisibility(View.GONE);
			mInflatedView.findViewById(R.id.event_edit_detail_empty_view).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides both the detail panel and the empty panel, leaving nothing visible.
	 */
	void showBlankView() {
		if (mInflatedView != null) {
			mInflatedView.findViewById(R.id.event_edit_detail_container).setVisibility(View.GONE);
			mInflatedView.findViewById(R.id.event_edit_detail_empty_view).setVisibility(View.GONE);
		}
	}

	/**
	 * Clears every text field and hides the avatars so that a previous event's data is not seen
	 * while a new one loads; INVISIBLE keeps the avatars' layout space.
	 */
	private void showLoading() {
		showListView();

		eventTitle.setText(getString(R.string.dialog_progress));
		
		eventDuration.setText("");
		eventDate.setText("");
		eventLocation.setText("");
		eventRepeats.setText("");
		eventDescription.setText("");
		eventAlertMeText.setText("");
		eventAlertOtherText.setText("");
		eventAlertMeAlerts.setText("");
		eventAlertOtherAlerts.setText("");
		eventMyAvatar.setVisibility(ImageView.INVISIBLE);
		eventOtherAvatar.setVisibility(ImageView.INVISIBLE);
	}
	
	/**
	 * The cases are checked in order: while detached the event is only stored, even when null;
	 * attached with null shows the empty panel; otherwise the loading placeholder shows, and a
	 * fresh fetch starts only when the fragment is visible to the user. When it is hidden, the
	 * placeholder stays and eventItem is left unchanged.
	 */
	void viewEvent(AvocadoCalendarEvent event) {
		if (!isAdded()) {
			pendingEvent = event;
		} else if (event == null) {
			showEmptyView();
		} else {
			pendingEvent = null;
			showLoading();
			
			if (getUserVisibleHint()) {
		    	eventItem = event;
	            loadEvent(eventItem.getId());
	        }
        }
	}

	/**
	 * Draws the given event directly with no fetch; the hosting activity calls it on resume and
	 * after an edit.
	 */
	void viewPopulatedEvent(AvocadoCalendarEvent event) {
		
		eventItem = event;
		setupUIFromEvent();
	}
	
	private void setupUIFromEvent() {
		if (mInflatedView != null) {
			// A null event shows the empty panel instead of the details.
			if (eventItem == null) {
				showEmptyView();
			} else {
				showListView();
		        
		        AvocadoAPIClient apiClient = getAvocadoApp().getApiClient();
		        String myId = apiClient.getLocalCouple().getCurrentUser().getId();
		        String otherId = apiClient.getLocalCouple().getOtherUser().getId();
		        
		        eventOtherAvatar.setVisibility(ImageView.VISIBLE);
				eventMyAvatar.setVisibility(ImageView.VISIBLE);

				eventTitle.setText(eventItem.getTitle());
				
				// The time format follows the device's 12- or 24-hour setting, giving for example
				// "9:00 AM - 10:30 AM" or "09:00 - 10:30".
				DateFormat stf = android.text.format.DateFormat.getTimeFormat(getSherlockActivity());
				String startTime = stf.format(eventItem.getStartTime());
				
				DateFormat etf = android.text.format.DateFormat.getTimeFormat(getSherlockActivity());
				String endTime = etf.format(eventItem.getEndTime());

				eventDuration.setText(String.format("%s - %s", startTime, endTime));
				
				// The date line uses only the start time, so an event that ends on a later day
				// still shows its start date.
				DateFormat sdf = android.text.format.DateFormat.getLongDateFormat(getSherlockActivity());
				String dateString = sdf.format(eventItem.getStartTime());
				
				eventDate.setText(dateString);
				
				if (TextUtils.isEmpty(eventItem.getDescription())) {
					mInflatedView.findViewById(R.id.edit_event_description_block).setVisibility(View.GONE);
				} else {
					// The literal text "null" is treated like an empty description and hides the
					// block.
					if (eventItem.getDescription().equals("null")) {
						mInflatedView.findViewById(R.id.edit_event_description_block).setVisibility(View.GONE);
					} else {
						mInflatedView.findViewById(R.id.edit_event_description_block).setVisibility(View.VISIBLE);
						eventDescription.setText(eventItem.getDescription());
					}
				}
				
				if (TextUtils.isEmpty(eventItem.getLocation())) {
					eventLocation.setVisibility(View.GONE);
				} else {
					eventLocation.setVisibility(View.VISIBLE);
					eventLocation.setText(eventItem.getLocation());
				}
				
				if (eventItem.getRepeat() == null) {
					mInflatedView.findViewById(R.id.edit_event_repeats_block).setVisibility(View.GONE);
				} else {
					String repeatString = null;
					// A repeat value other than the four listed leaves repeatString null, which
					// hides the block below just as a null repeat does.
					switch (eventItem.getRepeat()) {
					case DAILY:
						repeatString = getString(R.string.events_repeats_every_day);
						break;
					case WEEKLY:
						repeatString = getString(R.string.events_repeats_every_week);
						break;
					case MONTHLY:
						repeatString = getString(R.string.events_repeats_every_month);
						break;
					case YEARLY:
						repeatString = getString(R.string.events_repeats_every_year);
						break;
					default:
						break;
					}
					
					if (TextUtils.isEmpty(repeatString)) {
						mInflatedView.findViewById(R.id.edit_event_repeats_block).setVisibility(View.GONE);
					} else {
						mInflatedView.findViewById(R.id.edit_event_repeats_block).setVisibility(View.VISIBLE);
						eventRepeats.setText(repeatString);
					}
				}
				
				URL myAvatarUrl = getAvocadoApp().getApiClient().getLocalCouple().getCurrentUser().getAvatarUrl();
				// When a user has no avatar URL the load is skipped and the image view keeps
				// whatever drawable it already had.
				if (myAvatarUrl != null) {
					UrlImageViewHelper.getInstance().setUrlDrawable(eventMyAvatar,
							myAvatarUrl.toString(),
							-1,
							avatarSize,
							avatarSize,
					        UrlImageViewHelper.sAvatarCacheTag,
					        emoticonImageOperation);
				}
				
				URL otherAvatarUrl = getAvocadoApp().getApiClient().getLocalCouple().getOtherUser().getAvatarUrl();
				if (otherAvatarUrl != null) {
					UrlImageViewHelper.getInstance().setUrlDrawable(eventOtherAvatar,
							otherAvatarUrl.toString(),
							-1,
							avatarSize,
							avatarSize,
					        UrlImageViewHelper.sAvatarCacheTag,
					        emoticonImageOperation);
				}
		        
				boolean imAttending = false;
				boolean otherAttending = false;
				// Null entries are skipped. A match with the partner's id counts only when that id
				// is not UNKNOWN_USER_ID. For example, attendance [myId] leaves my avatar normal
				// and greys the partner's.
				if (eventItem.getAttendance() != null) {
					for (int i = 0; i < eventItem.getAttendance().size(); i++) {
						if (eventItem.getAttendance().get(i) != null) {
							if (eventItem.getAttendance().get(i).equals(myId)) {
								imAttending = true;
							} else if (eventItem.getAttendance().get(i).equals(otherId)) {
								if (!otherId.equals(AvocadoCouple.UNKNOWN_USER_ID)) {
									otherAttending = true;
								}
							}
						}
					}
				}
				
				// grey out the avatars of users who aren't attending
				LightingColorFilter colorFilter = new LightingColorFilter(0xFF777777, 0x000000);
				// The filter multiplies each colour channel by 0x77/0xFF and adds nothing, so a
				// white pixel 0xFF becomes 0x77, about 47% brightness.
				if (!imAttending) {
					eventMyAvatar.setColorFilter(colorFilter);
				} else {
					// The filter must be cleared explicitly because the same view is redrawn for
					// each event and would otherwise keep an earlier event's grey.
					eventMyAvatar.clearColorFilter();
				}

				if (!otherAttending) {
					eventOtherAvatar.setColorFilter(colorFilter);
				} else {
					eventOtherAvatar.clearColorFilter();
				}
				
				String myName = getAvocadoApp().getApiClient().getLocalCouple().getCurrentUser().getFirstName();
				String yourName = getAvocadoApp().getApiClient().getLocalCouple().getOtherUser().getFirstName();
				eventAlertMeText.setText(String.format(getString(R.string.event_alert), myName));
				eventAlertOtherText.setText(String.format(getString(R.string.event_alert), yourName));

				// Counts reminders per user and keeps the interval of the last one seen; reminders
				// for any other user id are ignored.
				List<AvocadoCalendarEvent.Reminder> reminders = eventItem.getReminders();
				int numMyAlerts = 0;
				int numOtherAlerts = 0;
				long myInterval = 0;
				long otherInterval = 0;
				for (AvocadoCalendarEvent.Reminder reminder : reminders) {
					if (reminder.userId.equals(myId)) {
						numMyAlerts++;
						myInterval = reminder.interval;
					} else if (reminder.userId.equals(otherId)) {
						numOtherAlerts++;
						otherInterval = reminder.interval;
					}
				}
							
				String myAlert = null;
				String otherAlert = null;
				
				// For example, no reminders give the no-alert text, two give "2 alerts", and a
				// single reminder of 900000 ms gives the 15-minute text.
				if (numMyAlerts == 0) {
					myAlert = getString(R.string.event_alert_value_no_alert);
				} else if (numMyAlerts > 1) {
					myAlert = String.format("%d alerts", numMyAlerts);
				} else {
					myAlert = intervalToString(myInterval);
				}
				
				if (numOtherAlerts == 0) {
					otherAlert = "No alerts";
				} else if (numOtherAlerts > 1) {
					otherAlert = String.format("%d alerts", numOtherAlerts);
				} else {
					otherAlert = intervalToString(otherInterval);
				}
				
				// intervalToString returns null for an interval it does not know, and then the
				// alert text is left as it was.
				if (!TextUtils.isEmpty(myAlert)) {
					eventAlertMeAlerts.setText(myAlert);
				}
				if (!TextUtils.isEmpty(otherAlert)) {
					eventAlertOtherAlerts.setText(otherAlert);
				}
			}
		}
	}

	/**
	 * Intervals are in milliseconds and must match exactly. The int products fit without overflow:
	 * the largest, 1000*60*60*24*2, is 172800000.
	 */
	private String intervalToString(long interval) {
		if (interval == 0) {
			return getString(R.string.events_alert_time_of_event);
		} else if (interval == 1000 * 60 * 5) {
			return getString(R.string.events_alert_5_minutes);
		} else if (interval == 1000 * 60 * 10) {
			return getString(R.string.events_alert_10_minutes);
		} else if (interval == 1000 * 60 * 15) {
			return getString(R.string.events_alert_15_minutes);
		} else if (interval == 1000 * 60 * 30) {
			return getString(R.string.events_alert_30_minutes);
		} else if (interval == 1000 * 60 * 60) {
			return getString(R.string.events_alert_1_hour);
		} else if (interval == 1000 * 60 * 60 * 2) {
			return getString(R.string.events_alert_2_hours);
		} else if (interval == 1000 * 60 * 60 * 24) {
			return getString(R.string.events_alert_1_day);
		} else if (interval == 1000 * 60 * 60 * 24 * 2) {
			return getString(R.string.events_alert_2_days);
		}
		
		return null;
	}

	private void setTypefaces() {
		Typeface listTypeface = getAvocadoApp().getListTypeface();
		getAvocadoApp().getLightTypeface();

		eventTitle.setTypeface(listTypeface);
		eventDuration.setTypeface(listTypeface);
		eventDate.setTypeface(listTypeface);
		eventLocation.setTypeface(listTypeface);
		eventRepeats.setTypeface(listTypeface);
		eventDescription.setTypeface(listTypeface);
		eventAlertMeText.setTypeface(listTypeface);
		eventAlertOtherText.setTypeface(listTypeface);
		eventAlertMeAlerts.setTypeface(listTypeface);
		eventAlertOtherAlerts.setTypeface(listTypeface);
	}

	/**
	 * Each call starts an independent background task; earlier tasks are not cancelled.
	 */
	private void loadEvent(String eventId) {
		new FetchTask(eventId).execute();
	}

	private class FetchTask extends AsyncTask<Void, Void, Void> {

		private final String eventId;
		/**
		 * Chooses between the loading-error message and the deleted-event message when no event is
		 * available.
		 */
		private boolean failed;
		
		public FetchTask(String eventId) {
			this.eventId = eventId;
		}
		
		@Override  
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			// If the call throws, eventItem keeps its previous value. A refetch of a passed event
			// then shows the old copy, while an id-only load says that it could not be loaded.
			try {
				eventItem = getAvocadoApp().getApiClient().getCalendarEventById(eventId);
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
			dismissProgressDialog();
			
			AvocadoApplication app = getAvocadoApp();
			// The app is null once the fragment is detached, so a result that arrives afterwards
			// is dropped without touching any views.
			if (app != null) {
				// When the call returned without throwing but left eventItem null, the
				// deleted-event message is shown; a thrown exception shows the loading-error
				// message.
				if (eventItem == null) {
					AlertDialog.Builder noListDialog = new AlertDialog.Builder(getSherlockActivity());
					noListDialog.setIcon(R.drawable.delete);
					noListDialog.setMessage(failed ? R.string.event_error_loading : R.string.event_has_been_deleted).setCancelable(false)
						.setPositiveButton(R.string.button_okay, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Acknowledging either message closes the hosting activity.
								getSherlockActivity().finish();
							}
						}).show();
				} else {
					setupUIFromEvent();
				}
			}
		}
	}

	/**
	 * Any exception from dismiss is ignored, and the field is cleared either way so a second call
	 * does nothing.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// do nothing
			}
			
			progressDialog = null;
		}
	}
	
	/**
	 * Returns null when the fragment has no activity; the other callers dereference the result
	 * directly, so they must run only while the fragment is attached.
	 */
	public AvocadoApplication getAvocadoApp() {
		FragmentActivity fragment = getSherlockActivity();

		AvocadoApplication app = null;
		if (fragment != null) {
			app = (AvocadoApplication) fragment.getApplicationContext();
		}
		
		return app;
	}
	
}
