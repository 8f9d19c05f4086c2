package io.avocado.android.events;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.apiclient.AvocadoCalendarEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Shows a single day: one header row for the day, followed by the events passed in through the
 * arguments or through viewEvent.
 */
public class EventPickerFragment extends SherlockFragment {
    private View mInflatedView;
    private AgendaEventItem[] eventItems;
    private Date selectedDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflate the event_picker_fragment element and read the event items and the
     * selected date from the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflatedView = inflater.inflate(R.layout.event_picker_fragment, container, false);

        Bundle b = getArguments();
        if (b != null) {
            Parcelable[] parcleArray = b.getParcelableArray("event_items");
            // A restored array comes back as a plain Parcelable[], so its items are copied. A missing
            // array leaves eventItems as it was (null on first creation), so only the day header is listed.
            if (parcleArray instanceof AgendaEventItem[])
                eventItems = (AgendaEventItem[])(AgendaEventItem[])parcleArray;
            else if (parcleArray != null) {
                eventItems = new AgendaEventItem[parcleArray.length];
                System.arraycopy(parcleArray, 0, eventItems, 0, parcleArray.length);
            }
            selectedDate = (Date) b.getSerializable("selected_date");
        }

        initAdapter();

        return mInflatedView;
    }

    /**
     * Build an adapter with a single day header for the selected date (or the date of the
     * first event), followed by the events that were passed in.
     */
    private void initAdapter() {
        List<AgendaEventItem> itemsForAdapter = new ArrayList<AgendaEventItem>();

        // Falls back to the first event's start, or to the current time when there are no events.
        Date dateToDisplay = (selectedDate != null) ? selectedDate : getFirstDateFromEventItems();
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(dateToDisplay);
        // Truncates to local midnight, so 14:37 on a day becomes 00:00 that same day. This same
        // Date goes into the header and into the adapter.
        dateCal.set(Calendar.HOUR_OF_DAY, 0);
        dateCal.set(Calendar.MINUTE, 0);
        dateCal.set(Calendar.SECOND, 0);
        dateCal.set(Calendar.MILLISECOND, 0);
        Date dateToDisplayAtStartOfDay = dateCal.getTime();
        // Synthetic event that the adapter receives at index 0 as the day header. It is added even
        // when there are no events.
        AvocadoCalendarEvent singleDayHeader = new AvocadoCalendarEvent("_SINGLE_DAY_", dateToDisplayAtStartOfDay,
                null, null, null, null, null, null, null, null, null, false, false, null, null);
        itemsForAdapter.add(new AgendaEventItem(singleDayHeader));
        if (eventItems != null) {
            Collections.addAll(itemsForAdapter, eventItems);
        }

        // Finally, hook up a simple listview to the data we built up
        ListView listView = getListView();
        AgendaAdapter agendaAdapter = new AgendaAdapter(getSherlockActivity(), getAvocadoApp(),
                null, null, itemsForAdapter, false, true, dateToDisplayAtStartOfDay);
        listView.setAdapter(agendaAdapter);
        if (itemsForAdapter.size() > 0) {
            showListView();
        } else {
            showEmptyView();
        }
    }

    private void showListView() {
        mInflatedView.findViewById(R.id.events_picker_list_view).setVisibility(View.VISIBLE);
        mInflatedView.findViewById(R.id.event_picker_empty_view).setVisibility(View.GONE);
    }

    private void showEmptyView() {
        mInflatedView.findViewById(R.id.event_picker_empty_view).setVisibility(View.VISIBLE);
        mInflatedView.findViewById(R.id.events_picker_list_view).setVisibility(View.INVISIBLE);
    }

    public ListView getListView() {
        return (ListView)(mInflatedView.findViewById(R.id.events_picker_list_view));
    }


    /**
     * Rebuilds only while attached, because initAdapter needs the inflated view. Otherwise the
     * items are used at the next onCreateView, unless the arguments then supply an
     * event_items array.
     */
    void viewEvent(AgendaEventItem[] eventItems) {
        this.eventItems = eventItems;
        if (isAdded()) {
            // reset data
            initAdapter();
        }
    }

    private Date getFirstDateFromEventItems() {
        return ((eventItems != null) && (eventItems.length > 0) && (eventItems[0] != null)) ?
                eventItems[0].startTime : new Date();
    }

    /**
     * Returns null while the fragment is detached from its activity.
     */
    public AvocadoApplication getAvocadoApp() {
        FragmentActivity activity = getSherlockActivity();
        return (activity != null) ? (AvocadoApplication) activity.getApplicationContext() : null;
    }

}
