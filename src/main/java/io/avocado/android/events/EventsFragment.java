/*
 * Shows the couple's calendar events either as an agenda list or as a month calendar. It reads
 * event and reminder rows from the content provider through a CursorLoader, builds
 * AvocadoCalendarEvent objects from them and feeds the same list to both adapters. fetch asks the
 * service helper to sync events from the start of today to the first of the month four months
 * ahead. The result receiver then clears the fetching flag and forces the loader to reload, and a
 * content observer on the events URI also triggers reloads. In two-column mode a child
 * EventPickerFragment in the right pane shows the chosen event or a day's events; otherwise taps
 * open AddEditEventActivity or EventPickerActivity. While the fragment is resumed, a handler
 * refreshes a countdown to the next event every 30 seconds, and the chosen view and a calendar
 * sync nag bar are kept in the app's prefs.
 */
package io.avocado.android.events;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.Typefaces;
import io.avocado.android.calendaradapter.library.CalendarAdapter;
import io.avocado.android.concurrent.TimeUnit;
import io.avocado.android.provider.AvocadoContract;
import io.avocado.android.service.AvocadoService;
import io.avocado.android.service.AvocadoServiceHelper;
import io.avocado.android.subscription.SubscriptionUpsellActivity;
import io.avocado.android.tabs.BaseTabFragment;
import io.avocado.android.tabs.TabBarActivity;
import io.avocado.android.util.CalendarUtils;
import io.avocado.android.util.DetachableResultReceiver;
import io.avocado.apiclient.AvocadoCalendarEvent;
import io.avocado.apiclient.AvocadoCouple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The fragment serves as the agenda adapter's series source, the service result receiver, the
 * cursor loader callback and the calendar's date listener. All four paths meet in this object's
 * shared item lists and in selectedEvent.
 */
public class EventsFragment extends BaseTabFragment implements AgendaAdapter.SeriesForEvent, DetachableResultReceiver.Receiver, LoaderManager.LoaderCallbacks<Cursor>, CalendarAdapter.OnDateSelectedListener {
    /**
     * Handled the same way as R.id.edit in onOptionsItemSelected.
     */
    static final int MENU_ID_EDIT = 0;

    AvocadoServiceHelper serviceHelper;
    View inflatedView;
    DetachableResultReceiver receiver;
    /**
     * Set by fetch just before a request is sent, and cleared when onReceiveResult sees an error
     * or finished status; while it is set, fetch returns at once.
     */
    boolean fetching;

    ListView agendaListView;
    AgendaAdapter agendaAdapter;

    ListView calendarListView;
    CalendarAdapter calendarAdapter;

    /**
     * Used to find the EventPickerFragment already in the right pane, so that it is updated in
     * place instead of a second one being added.
     */
    final String RIGHT_PANE_TAG = "events_right_pane";

    /**
     * The event that the right pane and the edit menu act on. Agenda clicks, edit results and the
     * first agenda event set it; deletes, empty loads and edit results without a saved event clear
     * it to null.
     */
    AvocadoCalendarEvent selectedEvent;

    /**
     * Sorted events with the three header rows inserted; the same list is handed to the agenda
     * adapter and scanned for the next-event countdown.
     */
    List<AgendaEventItem> itemsForAgendaAdapter = new ArrayList<AgendaEventItem>();
    /**
     * One item per loaded event, with no headers and no series collapsing; used by the month grid,
     * by day lookups and by series lookups.
     */
    List<AgendaEventItem> itemsForCalendarAdapter = new ArrayList<AgendaEventItem>();

    DeleteReceiver deleteReceiver = new DeleteReceiver();
    Handler handler;
    /**
     * 30 seconds between countdown refreshes.
     */
    static final int CHECK_NEXT_EVENT_DELAY_MS = 30 * 1000;
    /**
     * Decided in onCreateView from the layout and the API level; it chooses between the right pane
     * and separate activities.
     */
    boolean twoColumnMode = false;
    /**
     * Replaced from prefs in onCreate; persisted through saveCurrentViewToPrefs each time the view
     * changes.
     */
    CurrentView currentView = CurrentView.CALENDAR;

    enum CurrentView {
        AGENDA,
        CALENDAR
    }

    /**
     * The handler is created here, so the countdown runnable and the service result receiver both
     * post to the thread that builds the fragment.
     */
    public EventsFragment() {
        handler = new Handler();
    }

    /**
     * Ignores changes once the fragment has no activity; otherwise it forces the loader to query
     * again, and the new rows arrive in onLoadFinished.
     */
    final ContentObserver observer = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            if (EventsFragment.this.getActivity() == null) {
                return;
            }

            reload();
        };
    };

    /**
     * The string may be null when no event remains today, and it is passed to the adapter as is.
     */
    void setNextEventTime() {
        Calendar now = Calendar.getInstance();
        String nextEvent = calculateNextEventTimeForRendering(now);

        if (agendaAdapter != null) {
            agendaAdapter.setNextEventView(nextEvent);
        }
    }

    /**
     * Each run posts itself again, so once started it repeats every 30 seconds until onPause or
     * restartEventTimer removes it.
     */
    Runnable checkEventRunnable = new Runnable() {
        @Override
        public void run() {
            setNextEventTime();

            handler.postDelayed(checkEventRunnable, CHECK_NEXT_EVENT_DELAY_MS);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is not retained, so a configuration change rebuilds the fragment and all of
        // its fields.
        setRetainInstance(false);

        serviceHelper = AvocadoServiceHelper.getServiceHelper(getActivity());

        // Service results come back through this receiver to onReceiveResult, delivered on the
        // fragment's handler.
        receiver = new DetachableResultReceiver(handler);
        receiver.setReceiver(this);

        // The mode must be known before onViewStateRestored calls loadCurrentView.
        setCurrentViewFromPrefs();

        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // notifyForDescendants is true, so a change to any URI under the events URI triggers the
        // observer; onDetach unregisters it.
        getActivity().getContentResolver().registerContentObserver(AvocadoContract.CalendarEvents.CONTENT_URI, true, observer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflatedView = inflater.inflate(R.layout.events, container, false);

        if (inflatedView == null) {
            return null;
        }

        // Two-column mode needs both the event_wrapper container in the inflated layout and the
        // Honeycomb-or-later check.
        twoColumnMode = inflatedView.findViewById(R.id.event_wrapper) != null &&
                AvocadoApplication.isHoneycombAndUp();

        // In portrait the right pane width is fixed to the screen width minus 150 pixels; for
        // example, an 800-pixel-wide screen gives a 650-pixel pane.
        if (twoColumnMode && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int w = getResources().getDisplayMetrics().widthPixels;
            ViewGroup vg = (ViewGroup) inflatedView.findViewById(R.id.event_wrapper);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w - 150, RelativeLayout.LayoutParams.MATCH_PARENT);
            vg.setLayoutParams(params);
        }

        agendaListView = (ListView) inflatedView.findViewById(R.id.agenda_list_view);
        calendarListView = (ListView) inflatedView.findViewById(R.id.calendar_list_view);
        // Both init methods set their adapter on a list view, so the views must be found first.
        initAgendaAdapter();
        initCalendarAdapter();

        // Subscribes the delete receiver under the event-deleted notification name; onDestroyView
        // removes it.
        getAvocadoApp().addObserverForNotification("io.avocado.eventdeleted", deleteReceiver);

        maybeShowCalendarSyncNagBar();

        return inflatedView;
    }

    @Override
    public void onDetach() {
        // Pairs with the registration in onAttach, so no observer outlives the attachment.
        getActivity().getContentResolver().unregisterContentObserver(observer);

        super.onDetach();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs once the view exists, so the visibility switch and the right pane apply to the
        // restored layout.
        loadCurrentView();
    }

    /**
     * Also called after every load, so that in two-column mode the right pane shows the new data.
     */
    void loadCurrentView() {
        switch (currentView) {
            case AGENDA:
                setCurrentViewToAgenda();
                break;
            case CALENDAR:
                setCurrentViewToCalendar();
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under "current_view" as a serializable enum.
        outState.putSerializable("current_view", currentView);
    }

    @Override
    protected void fetch() {
        // Only one request runs at a time. The flag is cleared only in onReceiveResult for result
        // codes STATUS_ERROR and STATUS_FINISHED; any other code leaves it set.
        if (fetching) return;

        // Stopped again in onReceiveResult once the request ends.
        startLoadingIndicator();

        Calendar nowCal = GregorianCalendar.getInstance();
        // Midnight at the start of today; for example, a call on 10 March at 15:20 gives 10 March
        // 00:00.
        Calendar cal = new GregorianCalendar(nowCal.get(Calendar.YEAR), nowCal.get(Calendar.MONTH), nowCal
                .get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        Date startDate = cal.getTime();

        // Moves to the first of the month four months ahead, at 00:00; 10 March becomes 10 July
        // and then 1 July.
        cal.add(Calendar.MONTH, 4);
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);

        // The difference is measured from the current moment, not from midnight, and its element 4
        // is passed as the length argument of the request.
        int[] yearsMonthsWeeksDays = CalendarUtils.getCalendarDifference(nowCal, cal);
        fetching = true;

        serviceHelper.getCalendarEvents(startDate, yearsMonthsWeeksDays[4], receiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Two-column mode has two menus, one for when an event is selected and one for when none
        // is; single-column mode always uses events_menu.
        if (twoColumnMode) {
            if (selectedEvent != null) {
                getSherlockActivity().getSupportMenuInflater().inflate(R.menu.events_twopanel_menu, menu);
            } else {
                getSherlockActivity().getSupportMenuInflater().inflate(R.menu.events_twopanel_no_event_menu, menu);
            }
        } else {
            getSherlockActivity().getSupportMenuInflater().inflate(R.menu.events_menu, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items are handled here only when super did not take them, yet the method returns true
        // either way.
        boolean result = super.onOptionsItemSelected(menuItem);
        if (!result) {
            switch (menuItem.getItemId()) {
                // Both ids edit selectedEvent, and editEvent reads its start time, so nothing
                // happens when no event is selected.
                case MENU_ID_EDIT:
                case R.id.edit:
                    if (selectedEvent != null) {
                        editEvent(selectedEvent);
                    }
                    break;
                case R.id.agenda_view:
                    setCurrentViewToAgenda();
                    break;
                case R.id.month_view:
                    setCurrentViewToCalendar();
                    break;
                case R.id.add:
                    // A null date opens the editor without a preset day.
                    addEvent(null);
                    break;
            }
        }

        return true;
    }

    void initAgendaAdapter() {
        // The adapter receives itemsForAgendaAdapter; populateAgendaAdapter later refills that
        // list, resets it on the adapter and notifies the adapter.
        agendaAdapter = new AgendaAdapter(getSherlockActivity(), getAvocadoApp(), this, this, itemsForAgendaAdapter, true, false, null);
        agendaListView.setAdapter(agendaAdapter);
    }

    void initCalendarAdapter() {
        // The month grid runs from today to three months ahead, while fetch covers up to the first
        // of the fourth month; on 10 March the grid ends 10 June and the fetch ends 1 July.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, 3);

        calendarAdapter = new CalendarAdapter.Builder(getActivity())
                .titleTypeface(Typefaces.getAppThinTypeface(getAvocadoApp()))
                .daysOfWeekTypeface(Typefaces.getAppDefaultTypeface(getAvocadoApp()))
                .calendarCellTypeface(Typefaces.getAppDefaultTypeface(getAvocadoApp())).startDate(new Date())
                .endDate(cal.getTime()).eventColor(getResources().getColor(R.color.avocado))
                .onDateSelectedListener(this).create();
        calendarListView.setAdapter(calendarAdapter);
    }

    void setCurrentViewToCalendar() {
        // Does nothing when getAvocadoApp returns null.
        if (getAvocadoApp() != null) {
            agendaListView.setVisibility(View.GONE);
            calendarListView.setVisibility(View.VISIBLE);

            currentView = CurrentView.CALENDAR;
            // Persisted so that the next onCreate restores this view.
            saveCurrentViewToPrefs();

            if (twoColumnMode) {
                // The right pane lists the events on the selected event's start day, or on today
                // when nothing is selected.
                Date calendarEventsDate = selectedEvent == null ? new Date() : selectedEvent.getStartTime();
                AgendaEventItem[] eventItems = getCalendarEventsFromDate(calendarEventsDate);
                showEventsInEventPickerInRightPane(eventItems);
            }
        }
    }

    void setCurrentViewToAgenda() {
        if (getAvocadoApp() != null) {
            agendaListView.setVisibility(View.VISIBLE);
            calendarListView.setVisibility(View.GONE);

            currentView = CurrentView.AGENDA;
            saveCurrentViewToPrefs();

            if (twoColumnMode) {
                // With no selection, the first non-header item in agenda order becomes the
                // selection.
                if (selectedEvent == null && itemsForAgendaAdapter != null) {
                    for (AgendaEventItem item : itemsForAgendaAdapter) {
                        if (!item.isHeaderType()) {
                            selectedEvent = item.avocadoCalendarEvent;
                            break;
                        }
                    }
                }

                if (selectedEvent != null) {
                    showEventInRightPane(selectedEvent);
                }
            }
        }
    }

    /**
     * Wraps a single event as a one-element array for the picker.
     */
    void showEventInRightPane(AvocadoCalendarEvent event) {
        showEventsInEventPickerInRightPane(new AgendaEventItem[]{new AgendaEventItem(event)});
    }

    void showEventsInEventPickerInRightPane(AgendaEventItem[] eventItems) {
        EventPickerFragment eventPickerFragment = null;

        Fragment fragment = getChildFragmentManager().findFragmentByTag(RIGHT_PANE_TAG);
        // A tagged fragment of another type does not count as a picker.
        if (fragment != null && fragment instanceof EventPickerFragment) {
            eventPickerFragment = (EventPickerFragment) fragment;
        }

        // When no picker exists, a new one receives the items through its arguments under
        // "event_items".
        if (eventPickerFragment == null) {
            eventPickerFragment = new EventPickerFragment();
            Bundle args = new Bundle();
            args.putParcelableArray("event_items", eventItems);
            eventPickerFragment.setArguments(args);

            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            // If the tag was held by a fragment of another type, that fragment is removed and
            // replaced; otherwise the picker is simply added to event_wrapper.
            if (getChildFragmentManager().findFragmentByTag(RIGHT_PANE_TAG) == null) {
                fragmentTransaction.add(R.id.event_wrapper, eventPickerFragment, RIGHT_PANE_TAG);
            } else {
                fragmentTransaction.remove(fragment);
                fragmentTransaction.replace(R.id.event_wrapper, eventPickerFragment, RIGHT_PANE_TAG);
            }
            fragmentTransaction.commit();
        } else {
            // An existing picker is updated in place with no fragment transaction.
            eventPickerFragment.viewEvent(eventItems);
        }
    }

    /**
     * In two-column mode the clicked event is shown in the right pane; in single-column mode it
     * opens in the editor.
     */
    public void onAgendaItemClicked(AgendaEventItem event) {
        selectedEvent = event.avocadoCalendarEvent;
        if (twoColumnMode) {
            showEventInRightPane(selectedEvent);
        } else {
            editEvent(selectedEvent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loader exists only between onResume and onPause, so reload has nothing to force
        // while the fragment is paused.
        getLoaderManager().initLoader(CalendarEventsQuery._TOKEN, null, this);
        restartEventTimer();
    }

    @Override
    public void onPause() {
        super.onPause();

        getLoaderManager().destroyLoader(CalendarEventsQuery._TOKEN);
        // Ends the self-reposting countdown chain.
        handler.removeCallbacks(checkEventRunnable);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the subscription made in onCreateView.
        getAvocadoApp().removeObserverForNotification(deleteReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    void restartEventTimer() {
        // Removing the pending run first keeps a single chain alive; because each run posts itself
        // again, a second chain would double the refresh rate.
        handler.removeCallbacks(checkEventRunnable);
        handler.post(checkEventRunnable);
    }

    /**
     * Builds the agenda rows from the loaded events. It sorts them and inserts TODAY, TOMORROW and
     * AFTER_TOMORROW headers at the day boundaries. After the third header it keeps only the first
     * instance of each repeating series, and it repeats multi-day events under the following day's
     * header.
     */
    void populateAgendaAdapter(List<AvocadoCalendarEvent> allEvents) {
        if (allEvents == null || allEvents.size() == 0) {
            // With no events, the selection is cleared so the right pane and the edit menu don't
            // act on a stale event.
            selectedEvent = null;
        }
        itemsForAgendaAdapter.clear();
        if (allEvents != null) {
            for (AvocadoCalendarEvent calEvent : allEvents) {
                itemsForAgendaAdapter.add(new AgendaEventItem(calEvent));
            }
        }

        // The boundary scans below stop at the first item past each cutoff, so they place headers
        // correctly only if this order puts later start times after earlier ones.
        Collections.sort(itemsForAgendaAdapter);

        Date endOfToday = CalendarUtils.endOfTodayTime();
        Date endOfTomorrow = CalendarUtils.endOfTomorrowTime();

        //TODAY header
        AvocadoCalendarEvent todayHeader = new AvocadoCalendarEvent("_TODAY_", null, null, null,
                null, null, null, null, null, null, null, false,
                false, null, null);
        // The TODAY header always sits at index 0.
        itemsForAgendaAdapter.add(0, new AgendaEventItem(todayHeader));

        int tomorrowHeaderIndex;
        // Finds the first item starting after the end of today; items with a null startTime never
        // stop the scan. For [TODAY, 9:00 today, 18:00 today, 10:00 tomorrow] it stops at 3, and
        // if no such item exists the index equals the size, so the header is appended.
        for (tomorrowHeaderIndex = 0; tomorrowHeaderIndex < itemsForAgendaAdapter.size(); tomorrowHeaderIndex++) {
            AgendaEventItem item = itemsForAgendaAdapter.get(tomorrowHeaderIndex);
            if (item.startTime != null && item.startTime.after(endOfToday)) {
                break;
            }
        }
        if (tomorrowHeaderIndex > itemsForAgendaAdapter.size()) {
            tomorrowHeaderIndex = itemsForAgendaAdapter.size();
        }

        //TOMORROW header
        AvocadoCalendarEvent tomorrowHeader = new AvocadoCalendarEvent("_TOMORROW_", null, null, null, null,
                null, null, null, null, null, null, false, false, null, null);
        // Inserting here shifts every later item one place to the right.
        itemsForAgendaAdapter.add(tomorrowHeaderIndex, new AgendaEventItem(tomorrowHeader));

        int afterTomorrowHeaderIndex;
        // The scan starts at the TOMORROW header. For [TODAY, 9:00, 18:00, TOMORROW, 10:00
        // tomorrow, 14:00 the day after] it stops at 5.
        for (afterTomorrowHeaderIndex = tomorrowHeaderIndex; afterTomorrowHeaderIndex < itemsForAgendaAdapter.size();
             afterTomorrowHeaderIndex++) {
            AgendaEventItem item = itemsForAgendaAdapter.get(afterTomorrowHeaderIndex);
            if (item.startTime != null && item.startTime.after(endOfTomorrow)) {
                break;
            }
        }
        if (afterTomorrowHeaderIndex > itemsForAgendaAdapter.size()) {
            afterTomorrowHeaderIndex = itemsForAgendaAdapter.size();
        }

        //AFTER_TOMORROW header
        AvocadoCalendarEvent afterTomorrowHeader = new AvocadoCalendarEvent("_AFTER_TOMORROW_", null, null, null,
                null, null, null, null, null, null, null, false, false, null, null);
        // Everything from this index onward belongs to days after tomorrow.
        itemsForAgendaAdapter.add(afterTomorrowHeaderIndex, new AgendaEventItem(afterTomorrowHeader));

        if (afterTomorrowHeaderIndex > itemsForAgendaAdapter.size()) {
            afterTomorrowHeaderIndex = itemsForAgendaAdapter.size();
        }

        // Starting from the AFTER_TOMORROW header, each later item from the same series as an
        // earlier one is marked for removal, and the earlier item is flagged
        // aLittleAfterThatSeries. A weekly event on the 12th, 19th and 26th keeps only the 12th,
        // with the flag set. Items whose repeat is null are never paired.
        List<AgendaEventItem> itemsToRemove = new ArrayList<AgendaEventItem>();
        for (int j = afterTomorrowHeaderIndex; j < itemsForAgendaAdapter.size(); j++) {
            AgendaEventItem item = itemsForAgendaAdapter.get(j);
            // Items already marked are not used as anchors for further matches.
            if (itemsToRemove.contains(item))
                continue;

            for (int k = j + 1; k < itemsForAgendaAdapter.size(); k++) {
                AgendaEventItem compareItem = itemsForAgendaAdapter.get(k);
                if (itemsToRemove.contains(compareItem) || compareItem.avocadoCalendarEvent.getRepeat() == null ||
                        item.avocadoCalendarEvent.getRepeat() == null)
                    continue;

                if (compareItem.avocadoCalendarEvent.fromSameSeries(item.avocadoCalendarEvent)) {
                    itemsToRemove.add(compareItem);
                    item.aLittleAfterThatSeries = true;
                }
            }
        }
        // Removal happens after the scan, so the indices used during the scan stay valid.
        itemsForAgendaAdapter.removeAll(itemsToRemove);

        // Multi-day items get extra copies. An item before the TOMORROW header that ends after
        // today gets a copy just after that header, which moves the AFTER_TOMORROW header down by
        // one. A copy in the tomorrow section that ends after tomorrow is also inserted just after
        // the AFTER_TOMORROW header. An event from 20:00 today to 10:00 the day after tomorrow
        // therefore appears three times, because the loop later reaches its inserted copy too.
        for (int i = 0; i < itemsForAgendaAdapter.size(); i++) {
            AgendaEventItem item = itemsForAgendaAdapter.get(i);

            if (!item.isMultiDay())
                continue;

            if (i < tomorrowHeaderIndex) {
                //also list it under tomorrow if it lasts past today
                if (item.endTime != null && item.endTime.after(endOfToday)) {
                    itemsForAgendaAdapter.add(tomorrowHeaderIndex + 1, item);
                    afterTomorrowHeaderIndex++;
                }
            } else if (i > tomorrowHeaderIndex && i < afterTomorrowHeaderIndex) {
                //also list it under the day after tomorrow if it lasts past tomorrow
                if (item.endTime != null && item.endTime.after(endOfTomorrow)) {
                    itemsForAgendaAdapter.add(afterTomorrowHeaderIndex + 1, item);
                }
            }
        }

        // Restarts the countdown at once so it reads the new list.
        restartEventTimer();
        agendaAdapter.setListItems(itemsForAgendaAdapter);
        // Header positions go to the adapter, starting with the fixed 0 for TODAY.
        agendaAdapter.setHeaderIndices(new int[]{
                0, tomorrowHeaderIndex, afterTomorrowHeaderIndex
        });
        agendaAdapter.notifyDataSetChanged();
    }

    /**
     * Builds one item per event, with no headers and no collapsing, so day lookups and series
     * lookups see every instance.
     */
    void populateCalendarAdapter(List<AvocadoCalendarEvent> avocadoCalendarEvents) {
        itemsForCalendarAdapter.clear();
        for (AvocadoCalendarEvent avocadoCalendarEvent : avocadoCalendarEvents) {
            itemsForCalendarAdapter.add(new AgendaEventItem(avocadoCalendarEvent));
        }
        calendarAdapter.setCalendarEvents(itemsForCalendarAdapter);
        calendarAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the time left until the first item, in agenda order, that starts after now and no
     * later than 23:59:00 today. It returns null when there is none.
     */
    String calculateNextEventTimeForRendering(Calendar now) {
        String nextEventTimeString = null;

        Calendar todayPreMidnight = Calendar.getInstance();
        todayPreMidnight.set(Calendar.HOUR_OF_DAY, 23);
        todayPreMidnight.set(Calendar.MINUTE, 59);
        todayPreMidnight.set(Calendar.SECOND, 0);
        todayPreMidnight.set(Calendar.MILLISECOND, 0);

        for (AgendaEventItem item : itemsForAgendaAdapter) {
            if (item.startTime == null) {
                continue;
            }

            if (item.startTime.after(now.getTime()) && !item.startTime.after(todayPreMidnight.getTime())) {
                //Pad by 55 seconds before truncating to whole minutes
                long msDifference = item.startTime.getTime() - now.getTime().getTime() + 55000L;
                long hour = TimeUnit.MILLISECONDS.toHours(msDifference);
                // min is the number of minutes left after the whole hours; with 85 total minutes
                // and 1 hour it is 25.
                long min = TimeUnit.MILLISECONDS.toMinutes(msDifference) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(msDifference));

                StringBuilder sb = new StringBuilder();
                if (hour > 0) {
                    sb.append(hour).append("hr ");
                }
                if (min > 0) {
                    sb.append(min).append("m");
                }

                // Zero hours and minutes give an empty string rather than null. That happens when
                // the event is less than five seconds away, since the padded total then stays
                // under one minute.
                nextEventTimeString = sb.toString();

                break;
            }
        }

        return nextEventTimeString;
    }

    @Override
    public List<AgendaEventItem> getSeriesForEvent(AgendaEventItem event) {
        List<AgendaEventItem> eventsInSeries = new ArrayList<AgendaEventItem>();

        if (event.avocadoCalendarEvent.getRepeat() != null) {
            for (AgendaEventItem eventInList : itemsForCalendarAdapter) {
                if (eventInList.avocadoCalendarEvent.getRepeat() != null &&
                        eventInList.avocadoCalendarEvent.fromSameSeries(event.avocadoCalendarEvent)) {
                    eventsInSeries.add(eventInList);
                }
            }
        }

        return eventsInSeries;
    }

    @Override
    public String getTabName() {
        // Identifies this fragment to the tab bar as the EVENTS tab.
        return TabBarActivity.TABS.EVENTS.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(LOG_TAG, "Events Activity result " + requestCode);

        // Code 8 comes from editEvent, and code 9 comes from addEvent and showEventPicker.
        switch (requestCode) {
            case 9:
            case 7:
            case 8:
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // Refetches on RESULT_OK or when the editor sets needs_fetch. If a saved
                        // event also calls fetch, that second call returns early because the flag
                        // is already set.
                        if (resultCode == Activity.RESULT_OK || extras.getBoolean("needs_fetch")) {
                            fetch();
                        }
                        AvocadoCalendarEvent editedEvent = (AvocadoCalendarEvent) extras.getSerializable("saved_event");
                        // A result without saved_event clears the selection.
                        selectedEvent = editedEvent;
                        if (editedEvent != null) {
                            fetch();
                        }
                    }
                }
                break;
            case 29:
                // Rechecks whether the sync nag bar should still show.
                maybeShowCalendarSyncNagBar();
                break;
        }
    }

    @Override
    public void onDateSelected(Date date) {
        AgendaEventItem[] calendarEvents = getCalendarEventsFromDate(date);
        if (calendarEvents == null || calendarEvents.length == 0) {
            addEvent(date);
        } else if (calendarEvents.length == 1) {
            editEvent(calendarEvents[0].avocadoCalendarEvent);
        } else if (calendarEvents.length > 1) {
            if (twoColumnMode) {
                showEventsInEventPickerInRightPane(calendarEvents);
            } else {
                showEventPicker(calendarEvents, date);
            }
        }
    }

    /**
     * An item counts for the date if it starts or ends on the same calendar day, compared by year
     * and day of year in the default time zone, or if it strictly spans the given instant. For
     * example, an event from 9 March 22:00 to 11 March 08:00 matches 10 March at 00:00.
     */
    AgendaEventItem[] getCalendarEventsFromDate(Date date) {
        Calendar selectedDateCal = Calendar.getInstance();
        selectedDateCal.setTime(date);
        List<AgendaEventItem> itemsOnDay = new ArrayList<AgendaEventItem>();

        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();

        for (AgendaEventItem item : itemsForCalendarAdapter) {
            // Header rows have no times, so they are skipped before their dates are read.
            if (item.isHeaderType()) continue;

            startCal.setTime(item.startTime);
            endCal.setTime(item.endTime);

            if (selectedDateCal.get(Calendar.YEAR) == startCal.get(Calendar.YEAR) &&
                    selectedDateCal.get(Calendar.DAY_OF_YEAR) == startCal.get(Calendar.DAY_OF_YEAR)) {
                itemsOnDay.add(item);
            } else if (selectedDateCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR) &&
                    selectedDateCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR)) {
                itemsOnDay.add(item);
            } else if (item.startTime.getTime() < date.getTime() && item.endTime.getTime() > date.getTime()) {
                itemsOnDay.add(item);
            }
        }

        AgendaEventItem[] eventItems = new AgendaEventItem[itemsOnDay.size()];
        itemsOnDay.toArray(eventItems);

        return eventItems;
    }

    void reload() {
        // Only acts while the fragment is added and the loader exists, that is, between onResume
        // and onPause.
        if (isAdded()) {
            Loader<Cursor> loader = getLoaderManager().getLoader(CalendarEventsQuery._TOKEN);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Error and finished statuses end the request the same way: the indicator stops, the flag
        // clears and the local rows are reloaded.
        switch (resultCode) {
            case AvocadoService.STATUS_ERROR:
            case AvocadoService.STATUS_FINISHED:
                stopLoadingIndicator();
                fetching = false;
                reload();
                break;
        }
    }

    /**
     * Column constants index into PROJECTION, so the two must keep the same order; _TOKEN is the
     * loader id.
     */
    interface CalendarEventsQuery {
        String[] PROJECTION = {
                "_id",
                "sid",
                "start_time",
                "end_time",
                "title",
                "description",
                "location",
                "repeat",
                "time_created",
                "time_updated",
                "attending",
                "all_day",
                "is_google",
                "timezone",
                "recurring_event_id",
                "reminder_sid",
                "reminder_user_sid",
                "reminder_interval",
                "reminder_type"
        };

        int _ID = 0;
        int SID = 1;
        int START_TIME = 2;
        int END_TIME = 3;
        int TITLE = 4;
        int DESCRIPTION = 5;
        int LOCATION = 6;
        int REPEAT = 7;
        int TIME_CREATED = 8;
        int TIME_UPDATED = 9;
        int ATTENDING = 10;
        int ALL_DAY = 11;
        int IS_GOOGLE = 12;
        int TIMEZONE = 13;
        int RECURRING_EVENT_ID = 14;
        int REMINDER_SID = 15;
        int REMINDER_USER_SID = 16;
        int REMINDER_INTERVAL = 17;
        int REMINDER_TYPE = 18;

        int _TOKEN = 4101;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        Loader<Cursor> loader = null;
        switch (id) {
            case CalendarEventsQuery._TOKEN:
                // No selection and no sort order are given. The reminder grouping in
                // onLoadFinished collects rows of one event only while they are adjacent in the
                // cursor.
                loader = new CursorLoader(getActivity(), AvocadoContract.CalendarEvents.CONTENT_WITH_REMINDERS_URI,
                        CalendarEventsQuery.PROJECTION, null, null, null);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (getActivity() == null) {
            return;
        }

        final int token = loader.getId();
        switch (token) {
            case CalendarEventsQuery._TOKEN: {
                List<AvocadoCalendarEvent> allEvents = new ArrayList<AvocadoCalendarEvent>();
                // Resets to before the first row, so a cursor that is delivered again is read from
                // the start.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    String sid = cursor.getString(CalendarEventsQuery.SID);
                    // Rows without a sid are skipped entirely.
                    if (sid == null) {
                        continue;
                    }

                    long startTime = cursor.getLong(CalendarEventsQuery.START_TIME);
                    long endTime = cursor.getLong(CalendarEventsQuery.END_TIME);
                    String title = cursor.getString(CalendarEventsQuery.TITLE);
                    String description = cursor.getString(CalendarEventsQuery.DESCRIPTION);
                    String location = cursor.getString(CalendarEventsQuery.LOCATION);
                    String recurrenceType = cursor.getString(CalendarEventsQuery.REPEAT);
                    AvocadoCalendarEvent.Repeat repeat = null;
                    try {
                        // An empty value, "-1" or "weekdays" in any case gives null. Any other
                        // value is upper-cased before the lookup, so "monthly" is looked up as
                        // "MONTHLY"; an unknown name throws, the exception is caught, and repeat
                        // stays null.
                        if (!TextUtils.isEmpty(recurrenceType) && !recurrenceType.equals("-1") && !recurrenceType.toLowerCase().equals("weekdays")) {
                            repeat = AvocadoCalendarEvent.Repeat.valueOf(recurrenceType.toUpperCase());
                        } else {
                            repeat = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    long timeCreated = cursor.getLong(CalendarEventsQuery.TIME_CREATED);
                    long timeUpdated = cursor.getLong(CalendarEventsQuery.TIME_UPDATED);
                    String attending = cursor.getString(CalendarEventsQuery.ATTENDING);
                    List<String> attendingUsers = new ArrayList<String>();
                    if (attending != null && attending.length() > 0) {
                        // Comma-separated user ids; Arrays.asList returns a fixed-size list.
                        attendingUsers = Arrays.asList(attending.split(","));
                    }
                    // Any non-zero integer counts as true.
                    boolean allDay = cursor.getInt(CalendarEventsQuery.ALL_DAY) != 0;
                    boolean isGoogle = cursor.getInt(CalendarEventsQuery.IS_GOOGLE) != 0;
                    String timezone = cursor.getString(CalendarEventsQuery.TIMEZONE);
                    String recurringEventId = cursor.getString(CalendarEventsQuery.RECURRING_EVENT_ID);

                    // Collect reminders from the consecutive rows that share this event's sid
                    List<AvocadoCalendarEvent.Reminder> reminders = new ArrayList<AvocadoCalendarEvent.Reminder>();
                    // Reads reminders from rows while the sid stays the same. When a different sid
                    // appears it steps back one row, so the outer moveToNext lands on that new
                    // row. For rows A, A, B it reads rows 0 and 1, sees B at row 2, steps back to
                    // 1, and the outer loop moves to 2.
                    while (true) {
                        String curSid = cursor.getString(CalendarEventsQuery.SID);
                        if (!sid.equals(curSid)) {
                            cursor.moveToPrevious();
                            break;
                        }

                        // A row with a null reminder sid adds no reminder but still belongs to the
                        // event.
                        if (!cursor.isNull(CalendarEventsQuery.REMINDER_SID)) {
                            String id = cursor.getString(CalendarEventsQuery.REMINDER_SID);
                            String userId = cursor.getString(CalendarEventsQuery.REMINDER_USER_SID);
                            long interval = cursor.getLong(CalendarEventsQuery.REMINDER_INTERVAL);
                            // Any type string other than the push-notification name gives a null
                            // type.
                            AvocadoCalendarEvent.ReminderType type = cursor.getString(CalendarEventsQuery.REMINDER_TYPE)
                                    .equals(AvocadoCalendarEvent.ReminderType.PUSH_NOTIFICATION.toString()) ?
                                    AvocadoCalendarEvent.ReminderType.PUSH_NOTIFICATION : null;
                            reminders.add(new AvocadoCalendarEvent.Reminder(id, userId, interval, type));
                        }

                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }

                    // Times stored as epoch milliseconds become Date objects.
                    allEvents.add(new AvocadoCalendarEvent(sid, new Date(startTime), new Date(endTime), title,
                            description, location, new Date(timeCreated), new Date(timeUpdated), repeat,
                            attendingUsers, reminders, allDay, isGoogle, timezone, recurringEventId));
                }

                // Both adapters get the same events, then loadCurrentView refreshes the visible
                // view and the right pane.
                populateAgendaAdapter(allEvents);
                populateCalendarAdapter(allEvents);

                loadCurrentView();
                break;
            }
            default:
                // Only a cursor from an unknown loader id is closed here.
                cursor.close();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Always clears the selection. In two-column mode it refetches; in single-column mode it
     * refetches only when the "from" extra equals "tabbar", ignoring case.
     */
    class DeleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            selectedEvent = null;
            if (intent == null) {
                return;
            }

            if (twoColumnMode) {
                fetch();
            } else if (intent.getExtras() != null) {
                String from = intent.getExtras().getString("from");
                if (!TextUtils.isEmpty(from) && from.equalsIgnoreCase("tabbar")) {
                    fetch();
                }
            }
        }
    }

    void setCurrentViewFromPrefs() {
        // Only the AGENDA enum name selects the agenda; null or any other value selects the
        // calendar.
        String lastCalendarView = getAvocadoApp().getPrefs().getSavedCalendarView();
        if (lastCalendarView != null) {
            if (lastCalendarView.equals(CurrentView.AGENDA.toString())) {
                currentView = CurrentView.AGENDA;
            } else {
                currentView = CurrentView.CALENDAR;
            }
        } else {
            currentView = CurrentView.CALENDAR;
        }
    }

    void saveCurrentViewToPrefs() {
        getAvocadoApp().getPrefs().setSavedCalendarView(currentView.toString());
    }

    /**
     * Once the nag is dismissed it stays hidden. Otherwise a synced couple with an unsynced user
     * gets the "connected" text, an unsynced couple gets the "not connected" text, and a fully
     * synced couple gets no bar. A null couple counts as not synced, so it shows the "not
     * connected" text.
     */
    void maybeShowCalendarSyncNagBar() {
        AvocadoCouple couple = getAvocadoApp().getCouple();
        boolean coupleCalendarSynced = couple != null && couple.isCoupleCalendarSynced();
        boolean userCalendarSynced = couple != null && couple.getCurrentUser().isUserCalendarSynced();
        boolean calendarSyncNagHasBeenDismissed = getAvocadoApp().getPrefs().hasCalendarSyncNagBeenDismissed();

        if (!calendarSyncNagHasBeenDismissed) {
            if (coupleCalendarSynced && !userCalendarSynced) {
                showCalendarSyncNagBarWithText(getString(R.string.calendar_sync_nag_boo_connected));
            } else if (!coupleCalendarSynced) {
                showCalendarSyncNagBarWithText(getString(R.string.calendar_sync_nag_boo_not_connected));
            } else {
                hideCalendarSyncNagBar();
            }
        } else {
            hideCalendarSyncNagBar();
        }
    }

    void showCalendarSyncNagBarWithText(String text) {
        String getStartedText = getString(R.string.calendar_sync_nag_get_started);
        SpannableString textSpannable = new SpannableString(text);
        // Colors only the first occurrence of the get-started phrase, and only if the text
        // contains it.
        if (text.contains(getStartedText)) {
            int startIndex = text.indexOf(getStartedText);
            textSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.avocado)),
                    startIndex, startIndex + getStartedText.length(), 0);
        }

        TextView nagTextView = (TextView) inflatedView.findViewById(R.id.calendar_sync_nag_text);
        Typefaces.setAppDefaultTypeface(getAvocadoApp(), nagTextView);
        nagTextView.setText(textSpannable);

        final View nagBar = inflatedView.findViewById(R.id.calendar_sync_nag_bar);
        nagBar.setVisibility(View.VISIBLE);
        nagBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap records the dismissal, then opens calendar authentication when the couple
                // has a subscription and the upsell screen otherwise.
                getAvocadoApp().getPrefs().setCalendarSyncNagDismissed();

                if (getAvocadoApp().getCouple() != null && getAvocadoApp().getCouple().hasSubscription()) {
                    launchCalendarAuthenticationFlow();
                } else {
                    launchSubscriptionUpsell();
                }
            }
        });

        View nagCancel = inflatedView.findViewById(R.id.calendar_sync_nag_cancel);
        nagCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel records the dismissal and hides the bar at once.
                getAvocadoApp().getPrefs().setCalendarSyncNagDismissed();
                nagBar.setVisibility(View.GONE);
            }
        });
    }

    void hideCalendarSyncNagBar() {
        View nagBar = inflatedView.findViewById(R.id.calendar_sync_nag_bar);
        // Tolerates a layout without the bar.
        if (nagBar != null) {
            nagBar.setVisibility(View.GONE);
        }
    }

    void launchCalendarAuthenticationFlow() {
        Intent calendarAuthActivity = new Intent(getActivity(), CalendarSyncAuthActivity.class);
        startActivity(calendarAuthActivity);
    }

    void launchSubscriptionUpsell() {
        Intent subscriptionUpsellActivity = new Intent(getActivity(), SubscriptionUpsellActivity.class);
        startActivity(subscriptionUpsellActivity);
    }

    void addEvent(Date date) {
        Intent addEventIntent = new Intent(getActivity(), AddEditEventActivity.class);
        addEventIntent.putExtra("selected_date", date);
        // Request code 9 leads to a refetch in onActivityResult.
        startActivityForResult(addEventIntent, 9);
    }

    void editEvent(AvocadoCalendarEvent event) {
        Intent addIntent = new Intent(getActivity(), AddEditEventActivity.class);
        addIntent.putExtra("edit_event", event);
        // Reads the event's start time, so the event must not be null.
        addIntent.putExtra("selected_date", event.getStartTime());
        startActivityForResult(addIntent, 8);
    }

    void showEventPicker(AgendaEventItem[] calendarEvents, Date date) {
        Intent eventPicker = new Intent(getActivity(), EventPickerActivity.class);
        Bundle args = new Bundle();
        // The activity receives the items and the date wrapped in a bundle under the "events"
        // extra.
        args.putParcelableArray("event_items", calendarEvents);
        args.putSerializable("selected_date", date);
        eventPicker.putExtra("events", args);
        startActivityForResult(eventPicker, 9);
    }
}
