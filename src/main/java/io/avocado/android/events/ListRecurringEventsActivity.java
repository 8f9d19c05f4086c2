/*
 * Lists the occurrences passed in the launching intent's "events" extra, each row showing "MMM d -
 * title" and up to two couple avatars, and opens AddEditEventActivity when a row is tapped. When
 * the editor returns, the saved event replaces the item with the same id. Unless the influence is
 * NONE, its title and attendance are also copied onto every later item. The adapter reads the
 * activity's listItems field directly, so edits made there appear after notifyDataSetChanged. The
 * editor's result intent is passed back unchanged as this activity's own result.
 */
package io.avocado.android.events;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.avocado.android.R;
import io.avocado.android.TitleBarActivity;
import io.avocado.android.Typefaces;
import io.avocado.android.picassotransformations.CropCircleTransformation;
import io.avocado.apiclient.AvocadoCalendarEvent;
import io.avocado.apiclient.AvocadoCouple;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ListRecurringEventsActivity extends TitleBarActivity {

    RecurringEventsAdapter adapter;
    /**
     * Pixel size of a 50dp avatar, set at the end of onCreate and used as the square resize target
     * for every avatar image.
     */
    int avatarSize;

    /**
     * The one list behind the adapter: filled from the intent in onCreate, changed in place by
     * onActivityResult, and read by getCount and getView.
     */
    List<AgendaEventItem> listItems = new ArrayList<AgendaEventItem>();


    class RecurringEventsAdapter extends ArrayAdapter<AgendaEventItem> {
        ListRecurringEventsActivity listActivity;

        public RecurringEventsAdapter(ListRecurringEventsActivity activity,
                                          int textViewResourceId,
                                          List<AgendaEventItem> eventItems) {
            super(activity, textViewResourceId, eventItems);
            listActivity = activity;
        }

        @Override
        public int getCount() {
            // The count comes from the activity's listItems rather than the adapter's own storage,
            // so it always matches what getView indexes into.
            return listItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listView = convertView;
            final AgendaEventItem event = listItems.get(position);
            ViewHolder vh;

            // A row is inflated only when no recycled view is supplied; its holder is kept in the
            // view's tag so later binds skip findViewById.
            if (listView == null) {
                LayoutInflater vi = (LayoutInflater) listActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                listView = vi.inflate(R.layout.list_recurring_events_row, parent, false);
                vh = new ViewHolder();
                vh.title = (TextView) listView.findViewById(R.id.title);
                vh.avatars = new ImageView[2];
                vh.avatars[0] = (ImageView) listView.findViewById(R.id.event_item_avatar_1);
                vh.avatars[1] = (ImageView) listView.findViewById(R.id.event_item_avatar_2);

                // Set custom fonts
                Typefaces.setAppListTypeface(getAvocadoApp(), vh.title);

                listView.setTag(vh);
            } else
                vh = (ViewHolder) listView.getTag();


            // Both avatars are hidden first because a recycled row may still show the previous
            // event's attendees; only slots with a resolved URL become visible again.
            vh.avatars[0].setVisibility(View.INVISIBLE);
            vh.avatars[1].setVisibility(View.INVISIBLE);

            // In an English locale, an event starting 4 March titled "Dinner" is shown as "Mar 4 -
            // Dinner".
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
            String medDateFormat = sdf.format(event.startTime);
            vh.title.setText(String.format("%s - %s", medDateFormat, event.title));

            // Slot i shows attendee i only when that id is non-empty and belongs to the current or
            // the other user of the couple. With one attendee, slot 1 stays hidden; an unknown id
            // leaves its slot hidden too.
            for (int i = 0; i<2; i++) {
                URL url = null;
                AvocadoCouple couple = listActivity.getAvocadoApp().getCouple();
                if (event.usersAttending!= null && event.usersAttending.length > i
                        && TextUtils.isEmpty(event.usersAttending[i]) == false) {
                    if (couple.isCurrentUserId(event.usersAttending[i])) {
                        url = couple.getCurrentUser().getAvatarUrl();
                    } else if (couple.isOtherUserId(event.usersAttending[i])) {
                        url = couple.getOtherUser().getAvatarUrl();
                    }
                    if (url != null) {
                        vh.avatars[i].setVisibility(View.VISIBLE);
                        // The image is resized to avatarSize square, centre-cropped, cut to a
                        // circle and shown without a fade.
                        Picasso.with(getContext())
                                .load(url.toString())
                                .resize(avatarSize, avatarSize)
                                .centerCrop()
                                .transform(new CropCircleTransformation())
                                .noFade()
                                .into(vh.avatars[i]);
                    }
                }
            }

            // The listener is set again on every bind so a recycled row opens the event it
            // currently shows, not the one it was first built for.
            listView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent addIntent = new Intent(ListRecurringEventsActivity.this, AddEditEventActivity.class);
                    addIntent.putExtra("edit_event", event.avocadoCalendarEvent);
                    startActivityForResult(addIntent, 8);
                }
            });

            return listView;
        }

        class ViewHolder {
            public TextView title;
            public ImageView[] avatars;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_recurring_events);

        setSaveButtonHidden(true);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Parcelable[] passedEvents = bundle.getParcelableArray("events");
                // Any earlier items are dropped, and each parcelable is cast to AgendaEventItem in
                // the order passed.
                listItems.clear();
                for (Parcelable item : passedEvents) {
                    listItems.add((AgendaEventItem)item);
                }
            }
        }

        // The row layout passed here only reaches the superclass; getView inflates
        // list_recurring_events_row itself.
        adapter = new RecurringEventsAdapter(this, android.R.layout.simple_list_item_1, listItems);
        getListView().setAdapter(adapter);

        // Setup profile image size
        avatarSize = getAvocadoApp().convertDpToPixels(50);

    }

    @Override
    protected void onCancelClicked() {
        finish();
    }

    @Override
    protected void onSaveClicked() {
    }

    public ListView getListView() {
        return (ListView)findViewById(R.id.recurring_events_list);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {

            Bundle extras = data.getExtras();
            if (extras != null) {
                // Handled whether the editor returned RESULT_OK or only flagged "needs_fetch"; the
                // request code is not checked.
                if (resultCode == RESULT_OK || extras.getBoolean("needs_fetch")) {

                    // Echo the extras back to the caller
                    setResult(RESULT_OK, data);

                    AvocadoCalendarEvent event = (AvocadoCalendarEvent)extras.getSerializable("saved_event");
                    AvocadoCalendarEvent.RecurrenceInfluence recurrenceInfluence = (AvocadoCalendarEvent.RecurrenceInfluence)extras.getSerializable("influence");
                    // Only the first item with a matching id gets the new event object. Later
                    // items receive its title and attendance but keep their own event and start
                    // time. A missing "influence" extra is also not NONE, so it updates the later
                    // items as well.
                    if (event != null) {
                        // Search for the list item that has a matching id.
                        for (int i=0; i<listItems.size(); i++) {
                            AgendaEventItem listEvent = listItems.get(i);
                            if (listEvent.avocadoCalendarEvent.getId().equals(event.getId())) {
                                updateListItem(listEvent, event);
                                listEvent.avocadoCalendarEvent = event;

                                // See if we need to update all following events
                                if (recurrenceInfluence != AvocadoCalendarEvent.RecurrenceInfluence.NONE) {
                                    // Update all following events
                                    for (int j=i+1; j<listItems.size(); j++) {
                                        AgendaEventItem listEvent2 = listItems.get(j);
                                        updateListItem(listEvent2, event);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    // Runs even when no item matched, so the list is always redrawn after a
                    // handled result.
                    adapter.notifyDataSetChanged();

                }
            }
        }
    }

    /**
     * Copies only the title and attendance. Attendance ["a", "b"] becomes a new two-element
     * usersAttending array, replacing the old array; startTime and avocadoCalendarEvent are left
     * untouched.
     */
    void updateListItem(AgendaEventItem listItem, AvocadoCalendarEvent calendarEvent) {
        listItem.title = calendarEvent.getTitle();
        List<String> attendance = calendarEvent.getAttendance();
        listItem.usersAttending = new String[attendance.size()];
        for (int ii=0; ii<attendance.size(); ii++) {
            listItem.usersAttending[ii] = attendance.get(ii);
        }
    }
}
