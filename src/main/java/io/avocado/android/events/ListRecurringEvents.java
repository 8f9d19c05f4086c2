/*
 * Shows the occurrences of a recurring event that arrive as a Parcelable array under "events".
 * Each row shows "MMM d - title" and up to two attendee avatars taken from the local couple.
 * Tapping a row opens EditEventActivity for a result. When that result carries needs_fetch,
 * onActivityResult patches the matching item and, if the recurrence influence is not NONE, every
 * later item too. It also passes the intent on as this activity's own RESULT_OK, so the caller
 * learns a refetch is needed.
 */
package io.avocado.android.events;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.avocado.android.BaseActivity;
import io.avocado.android.R;
import io.avocado.android.imageutils.UrlImageViewHelper;
import io.avocado.apiclient.AvocadoCalendarEvent;
import io.avocado.apiclient.AvocadoCouple;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ListRecurringEvents extends BaseActivity {

    /**
     * Used both as the size given to convertToNiceAvatar and as the requested width and height for
     * each avatar download.
     */
    public static final int AVATAR_SIZE = 50;

    /**
     * Reset at the start of every onActivityResult and then set from the returned "needs_fetch"
     * extra; each row click forwards the current value to EditEventActivity.
     */
    private boolean needsFetch = false;
    private RecurringEventsAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * The adapter is built on this same list and getCount/getView index into it directly, so
     * in-place edits appear once notifyDataSetChanged runs.
     */
    private List<AgendaEventItem> listItems = new ArrayList<AgendaEventItem>();
    /**
     * Passes each downloaded avatar bitmap through the app's convertToNiceAvatar at AVATAR_SIZE
     * before it is shown.
     */
    private UrlImageViewHelper.ImageOperation emoticonImageOperation;

	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView adds content, so this order
        // is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_recurring_events);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Each array element is cast back to AgendaEventItem, so the sender must put only
                // those objects in the array.
                Parcelable eventItems[] = bundle.getParcelableArray("events");
                listItems.clear();
                for (Parcelable event : eventItems) {
                    listItems.add((AgendaEventItem) event);
                }
            }
        }

        // simple_list_item_1 only reaches the superclass; getView inflates its own row layout and
        // never uses it.
        adapter = new RecurringEventsAdapter(this,
                android.R.layout.simple_list_item_1, listItems);
        this.getListView().setAdapter(adapter);

        // create image operation
        emoticonImageOperation = new UrlImageViewHelper.ImageOperation() {

            @Override
            public Bitmap processBitmap(Bitmap bmp) {
                return getAvocadoApp().convertToNiceAvatar(bmp, AVATAR_SIZE);
            }
        };

        setTypeface();
        setupCancelButton();
	}

    public ListView getListView() {
        return (ListView) findViewById(R.id.recurring_events_list);
    }

    private void setTypeface() {
        getAvocadoApp().setDefaultTypeface((TextView) findViewById(R.id.event_cancel_text));
    }

    private void setupCancelButton() {
        View button = findViewById(R.id.event_cancel_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        needsFetch = false;
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                needsFetch = bundle.getBoolean("needs_fetch");
                // Only a true needs_fetch changes anything: the received intent becomes this
                // activity's result and the list is patched locally.
                if (needsFetch) {
                    this.setResult(RESULT_OK, data);
                    AvocadoCalendarEvent calendarEvent = (AvocadoCalendarEvent) bundle.getSerializable("saved_event");
                    AvocadoCalendarEvent.RecurrenceInfluence influence = (AvocadoCalendarEvent.RecurrenceInfluence) bundle.getSerializable("influence");
                    if (calendarEvent != null) {
                        // Stops at the first item whose event id equals the saved event's id; only
                        // that item receives the new event object itself.
                        for (int i = 0; i < listItems.size(); i++) {
                            AgendaEventItem listItem = listItems.get(i);
                            if (listItem.avocadoCalendarEvent.getId().equals(calendarEvent.getId())) {
                                updateListItem(listItem, calendarEvent);
                                listItem.avocadoCalendarEvent = calendarEvent;

                                // Example: the event saved at index 2 of 5 with an influence other
                                // than NONE gives items 3 and 4 the new title and attendance.
                                // Items 0 and 1 are untouched, and items 3 and 4 keep their old
                                // avocadoCalendarEvent.
                                if (influence != AvocadoCalendarEvent.RecurrenceInfluence.NONE) {
                                    for (int j = i + 1; j < listItems.size(); j++) {
                                        AgendaEventItem eventItem = listItems.get(j);
                                        updateListItem(eventItem, calendarEvent);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    // Runs even when no id matched, which just redraws the unchanged rows.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds a new array in the same order as the attendance list, so entries 0 and 1 decide which
     * avatars getView shows; an empty list gives a zero-length array and no avatars.
     */
    private void updateListItem(AgendaEventItem listItem, AvocadoCalendarEvent calendarEvent) {
        listItem.title = calendarEvent.getTitle();

        List<String> attendance = calendarEvent.getAttendance();
        listItem.usersAttending = new String[attendance.size()];
        for (int ii = 0; ii < attendance.size(); ii++) {
            listItem.usersAttending[ii] = attendance.get(ii);
        }
    }

    private class RecurringEventsAdapter extends ArrayAdapter<AgendaEventItem> {
		private ListRecurringEvents listActivity;

		/**
		 * Constructor for the list adapter. 
		 */
		public RecurringEventsAdapter(ListRecurringEvents listActivity, int textViewResourceId,
				List<AgendaEventItem> objects) {
			super(listActivity, textViewResourceId, objects);
			this.listActivity = listActivity;
		}
		
		@Override
		public int getCount() {
			// Reads the outer listItems, the same list handed to super, so the count tracks edits
			// made in onActivityResult.
			return listItems.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View listView = convertView;
            final AgendaEventItem event = listItems.get(position);

			ViewHolder vh;
			// this is the first time the view is being constructed. So we need
			// to get all the info that we need to fill in the row.
			if (listView == null) {
				LayoutInflater vi = (LayoutInflater)listActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				listView = vi.inflate(R.layout.list_recurring_events_row, null);

				vh = new ViewHolder();
				vh.title = (TextView) listView.findViewById(R.id.title);
                vh.avatars = new ImageView[2];
                vh.avatars[0] = (ImageView) listView.findViewById(R.id.event_item_avatar_1);
                vh.avatars[1] = (ImageView) listView.findViewById(R.id.event_item_avatar_2);

                vh.title.setTypeface(getAvocadoApp().getListTypeface());

				// The tag keeps the holder, so a recycled row skips the findViewById lookups.
				listView.setTag(vh);
			} else {
				// we are recycling the row
				vh = (ViewHolder) listView.getTag();
			}

            // Both avatars are hidden first so a recycled row does not keep the previous event's
            // avatars; only a resolved URL shows one again.
            vh.avatars[0].setVisibility(View.INVISIBLE);
            vh.avatars[1].setVisibility(View.INVISIBLE);

            // "MMM d" in the default locale gives, for example, "Mar 5", so a row reads "Mar 5 -
            // Dinner".
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
            String medDateFormat = sdf.format(event.startTime);
            vh.title.setText(String.format("%s - %s", medDateFormat, event.title));

            // Only the first two attendees get an avatar. Indexes past the end of the array are
            // skipped.
            for (int i = 0; i < 2; i++) {
                URL url = null;
                AvocadoCouple couple = listActivity.getAvocadoApp().getApiClient().getLocalCouple();
                if (event.usersAttending != null && i < event.usersAttending.length
                        && !TextUtils.isEmpty(event.usersAttending[i])) {
                    // An attendee id that matches neither member of the couple leaves url null and
                    // that avatar hidden.
                    if (couple.isCurrentUserId(event.usersAttending[i])) {
                        url = couple.getCurrentUser().getAvatarUrl();
                    } else if (couple.isOtherUserId(event.usersAttending[i])) {
                        url = couple.getOtherUser().getAvatarUrl();
                    }

                    if (url != null) {
                        vh.avatars[i].setVisibility(View.VISIBLE);

                        UrlImageViewHelper.getInstance().setUrlDrawable(vh.avatars[i],
                                url.toString(), -1, AVATAR_SIZE, AVATAR_SIZE, UrlImageViewHelper.sAvatarCacheTag,
                                emoticonImageOperation);
                    }
                }
            }

			// A new listener is set on every bind so it captures this position's event, and a
			// recycled row opens the event it currently shows.
			listView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(ListRecurringEvents.this, EditEventActivity.class);
					i.putExtra("event_item", event.avocadoCalendarEvent);
                    i.putExtra("needs_fetch", needsFetch);
					startActivityForResult(i, 9);
				}
			});
			return listView;
		}

		private class ViewHolder {
			public TextView title;
			public ImageView[] avatars;
		}
	}
}
