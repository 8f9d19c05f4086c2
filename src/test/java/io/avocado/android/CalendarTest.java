/*
 * Drives the calendar tab after signing in: events are added and opened by clicking cells of the
 * month view, edited on the add/edit screen, then checked both on the service (serviceEvent, by
 * title) and in the app's own content provider (stored, by row count). Helpers find day cells by
 * their Date tag, tap buttons inside the dialog fragment tagged "dialog", and switch between month
 * and agenda views by calling the fragment's menu handler directly. The tests cover add, edit and
 * delete, refused requests, weekly repeats with reminders, single-occurrence deletes, edits from a
 * series' occurrence list, a time picked across a rotation, and connecting and disconnecting
 * calendar sync through the web view.
 */
package io.avocado.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import io.avocado.android.events.AddEditEventActivity;
import io.avocado.android.events.CalendarSyncAuthActivity;
import io.avocado.android.events.CalendarSyncDisconnectActivity;
import io.avocado.android.events.EventsFragment;
import io.avocado.android.events.ListRecurringEventsActivity;
import io.avocado.android.provider.AvocadoContract;
import io.avocado.android.tabs.TabBarActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The calendar tab: month and agenda views; add, edit and delete events; repeats and reminders; sync. */
public class CalendarTest extends AppTestCase {

    /**
     * Set by openCalendarTabSignedIn and read by every helper below, so each test opens the tab
     * first.
     */
    private TabBarActivity tabs;
    private EventsFragment calendar;

    private void openCalendarTab() {
        service.createCouple("Ann", "ann@example.com", "Bob", "bob@example.com", "secret1");
        openCalendarTabSignedIn();
    }

    private void openCalendarTabSignedIn() {
        tabs = signInAt(TabBarActivity.TABS.EVENTS);
        // The fragment is fetched by reflection from the activity's mTabsAdapter field, through
        // its getFragment(int) at the events tab's ordinal.
        Object adapter = ReflectionHelpers.getField(tabs, "mTabsAdapter");
        calendar = ReflectionHelpers.callInstanceMethod(adapter, "getFragment",
                ReflectionHelpers.ClassParameter.from(int.class, TabBarActivity.TABS.EVENTS.ordinal()));
    }

    /** The month view's cell for this day, its month scrolled into view. */
    private TextView dayCell(Date day) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(day);
        ListView months = (ListView) calendar.getView().findViewById(R.id.calendar_list_view);
        // The month list's position is the number of months from the current one: from a November
        // to the February after it, that is 1*12 + 1 - 10 = 3, since Calendar counts months from
        // 0.
        months.setSelection((then.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * 12
                + then.get(Calendar.MONTH) - now.get(Calendar.MONTH));
        // Laying out builds the rows now in view, so the cell exists to be found.
        host.layOut();
        return findCell(months, day);
    }

    private TextView findCell(View view, Date day) {
        // Cells are tagged with their day's Date, and Date.equals compares milliseconds, so the
        // day must be a local midnight as dayOf gives, or no cell matches. The search is depth
        // first and returns the first match, or null.
        if (view instanceof TextView && day.equals(view.getTag())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findCell(((ViewGroup) view).getChildAt(i), day);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Date today() {
        return dayOf(System.currentTimeMillis());
    }

    /** The day an event of the service starts on (the add screen starts it at the next full hour). */
    private static Date dayOf(Map<String, Object> event) {
        return dayOf(((Number) event.get("startTime")).longValue());
    }

    private static Date dayOf(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // Zeroing hour, minute, second and millisecond in the default time zone gives that day's
        // midnight, the value the cells are tagged with.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** The event the stand-in service keeps for this couple, by title, or null. */
    private Map<String, Object> serviceEvent(String title) {
        // When several events share a title, the first match wins.
        for (Map<String, Object> event : service.calendarEvents("ann@example.com")) {
            if (title.equals(event.get("title"))) {
                return event;
            }
        }
        return null;
    }

    /** The title shown in the agenda view, or null. */
    private TextView shownInAgenda(String title) {
        host.layOut();
        View found = host.find(title);
        // The view must be both found by name and visible on screen, so a title in a hidden view
        // counts as not shown.
        return found instanceof TextView && found.isShown() ? (TextView) found : null;
    }

    private void openDay(Date day) {
        // Clicking a day cell opens the add/edit screen; on a day that has an event it opens with
        // that event's fields, as the first test checks.
        dayCell(day).performClick();
        host.waitFor(AddEditEventActivity.class, 5000);
    }

    private void saveAndReturn() {
        host.tap("save_button");
        host.waitFor(TabBarActivity.class, 5000);
        // Settling gives the save's background work time to finish before the next check.
        host.settle(1000);
    }

    private void tapInDialog(int id) {
        // The dialog fragment tagged "dialog" on the current activity holds the choice buttons; id
        // names the button to click.
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) host.current()).getSupportFragmentManager()
                .findFragmentByTag("dialog");
        dialog.getView().findViewById(id).performClick();
        host.settle(1000);
    }

    @Test
    public void addEditAndDeleteAnEventFromTheMonthView() {
        openCalendarTab();
        openDay(today());
        host.type("event_add_title_input", "Dinner at Luigi's");
        host.type("event_add_location_input", "Via Roma");
        saveAndReturn();

        Map<String, Object> added = serviceEvent("Dinner at Luigi's");
        assertNotNull(added);
        assertEquals("Via Roma", added.get("location"));
        // An event day's number shows in the colour R.color.avocado; after the delete it returns
        // to the default text colour.
        assertEquals(tabs.getResources().getColor(R.color.avocado), dayCell(dayOf(added)).getCurrentTextColor());

        openDay(dayOf(added));
        assertEquals("Dinner at Luigi's", ((TextView) host.find("event_add_title_input")).getText().toString());
        host.type("event_add_title_input", "Dinner at Mario's");
        saveAndReturn();
        // Retitling keeps the same service id and leaves no event under the old title, so an edit
        // updates the event rather than adding one.
        assertEquals(added.get("id"), serviceEvent("Dinner at Mario's").get("id"));
        assertEquals(null, serviceEvent("Dinner at Luigi's"));

        openDay(dayOf(added));
        host.tap("delete_event_button");
        // Delete asks for confirmation in a dialog, and its delete button carries it out.
        tapInDialog(R.id.delete);
        host.waitFor(TabBarActivity.class, 5000);
        host.settle(1000);
        assertTrue(service.calendarEvents("ann@example.com").isEmpty());
        assertEquals(tabs.getResources().getColor(R.color.default_text_color), dayCell(dayOf(added)).getCurrentTextColor());
    }

    @Test
    public void aDeleteOrSaveTheServiceRefusesKeepsTheEventAndItsScreen() {
        openCalendarTab();
        openDay(today());
        host.type("event_add_title_input", "Dentist");
        saveAndReturn();
        Map<String, Object> dentist = serviceEvent("Dentist");

        openDay(dayOf(dentist));
        // With the service down the delete is refused: the edit screen stays and is not finishing,
        // an unknown-error alert shows, and the service still has the event.
        service.setDown(true);
        host.tap("delete_event_button");
        tapInDialog(R.id.delete);
        assertTrue(host.current() instanceof AddEditEventActivity);
        assertFalse(host.current().isFinishing());
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(tabs.getString(R.string.sign_in_progress_title_unknown_error), shadowOf(alert).getMessage().toString());
        assertNotNull(serviceEvent("Dentist"));

        // A refused save keeps the event too: with its alert cancelled, the form saves the same event again.
        alert.cancel();
        // Cancelling each alert returns to the form; once the service is back, exactly one event
        // results, under the new title.
        host.type("event_add_title_input", "Dentist visit");
        host.tap("save_button");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).cancel();
        service.setDown(false);
        saveAndReturn();
        assertEquals(1, service.calendarEvents("ann@example.com").size());
        assertNotNull(serviceEvent("Dentist visit"));
    }

    /** Chooses an item of the calendar tab's menu, as a tap on it in the action bar does. */
    private void chooseMenuItem(int id) {
        // A one-item MenuBuilder supplies an item with that id for the fragment's
        // onOptionsItemSelected to act on; its title is arbitrary.
        calendar.onOptionsItemSelected(new MenuBuilder(tabs).add(0, id, 0, "item"));
        host.settle(500);
    }

    private int storedOccurrences(String title) {
        return stored(AvocadoContract.CalendarEvents.CONTENT_URI, "title=?", title);
    }

    private int stored(Uri uri, String selection, String... args) {
        // Counts the rows the app stored in its own content provider that match the selection,
        // closing the cursor after counting.
        Cursor c = tabs.getContentResolver().query(uri, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void weeklyEventWithAReminderRepeatsAndOneOccurrenceIsDeleted() {
        openCalendarTab();
        openDay(today());
        host.type("event_add_title_input", "Yoga");
        ((Spinner) host.find("event_repeats_value")).setSelection(2); // Weekly
        ViewGroup myAlerts = (ViewGroup) host.find("alert_me_items");
        ((Spinner) myAlerts.getChildAt(0).findViewById(R.id.alert_spinner)).setSelection(5); // 1 hour before
        saveAndReturn();

        Map<String, Object> yoga = serviceEvent("Yoga");
        // The service keeps the repeat as "weekly", and at least one reminder is for the signed-in
        // user at 3600000 ms, that is 60 × 60 × 1000, one hour.
        assertEquals("weekly", yoga.get("recurrenceType"));
        String annId = app().getCouple().getCurrentUser().getId();
        boolean hourBefore = false;
        for (Object reminder : (List<?>) yoga.get("reminders")) {
            Map<?, ?> r = (Map<?, ?>) reminder;
            hourBefore |= annId.equals(r.get("userId")) && Long.valueOf(3600000L).equals(((Number) r.get("interval")).longValue());
        }
        assertTrue(hourBefore);
        int weeks = storedOccurrences("Yoga");
        // The app stores each occurrence as its own row, at least 13 for this weekly series;
        // joined with reminders, the count carrying this user's hour reminder must equal it, so
        // every occurrence has the reminder.
        assertTrue("occurrences stored: " + weeks, weeks >= 13);
        assertEquals(weeks, stored(AvocadoContract.CalendarEvents.CONTENT_WITH_REMINDERS_URI,
                "title=? AND reminder_user_sid=? AND reminder_interval=3600000", "Yoga", annId));

        chooseMenuItem(R.id.agenda_view);
        assertNotNull(shownInAgenda("Yoga"));
        chooseMenuItem(R.id.month_view);

        // Only the first occurrence goes; the series stays.
        openDay(dayOf(yoga));
        host.tap("delete_event_button");
        tapInDialog(R.id.delete);
        // A delete on a repeating event asks which occurrences go. This-event-only removes one
        // local row, leaves the series on the service, and takes the event colour off the first
        // day.
        tapInDialog(R.id.recurring_dialog_this_event_only);
        host.waitFor(TabBarActivity.class, 5000);
        host.settle(1000);
        assertNotNull(serviceEvent("Yoga"));
        assertEquals(weeks - 1, storedOccurrences("Yoga"));
        assertEquals(tabs.getResources().getColor(R.color.default_text_color), dayCell(dayOf(yoga)).getCurrentTextColor());
    }

    /** Adds a weekly "Yoga" starting in three days and opens the list of its occurrences; the first row's date. */
    private String openYogaList() {
        openCalendarTab();
        // Three days ahead keeps the start past tomorrow, as the single agenda row needs.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        openDay(dayOf(day.getTimeInMillis()));
        host.type("event_add_title_input", "Yoga");
        ((Spinner) host.find("event_repeats_value")).setSelection(2); // Weekly
        saveAndReturn();
        // The first row's label is the start date as "MMM d" in the default locale, which the list
        // rows put before " - " and the title.
        String first = new SimpleDateFormat("MMM d").format(new Date(((Number) serviceEvent("Yoga").get("startTime")).longValue()));

        // After tomorrow a series shows as one agenda row, which opens the list of its occurrences.
        chooseMenuItem(R.id.agenda_view);
        ListView agenda = (ListView) calendar.getView().findViewById(R.id.agenda_list_view);
        // The series row is reached by scrolling to the end of the agenda, and the list is laid
        // out before the tap looks for it.
        agenda.setSelection(agenda.getCount() - 1);
        host.layOut();
        host.tap("Yoga");
        host.waitFor(ListRecurringEventsActivity.class, 5000);
        return first;
    }

    /** Opens the list's first "Yoga" row, titles it "Pilates" and saves it for the occurrences that choice names. */
    private void retitleFirst(String first, int choice) {
        host.tap(first + " - Yoga");
        host.waitFor(AddEditEventActivity.class, 5000);
        host.type("event_add_title_input", "Pilates");
        host.tap("save_button");
        // choice is the id of the recurring dialog's button that says which occurrences the save
        // applies to.
        tapInDialog(choice);
        host.waitFor(ListRecurringEventsActivity.class, 5000);
    }

    @Test
    public void aSeriesChangedFromItsListShowsTheNewTitleThere() {
        String first = openYogaList();
        retitleFirst(first, R.id.recurring_dialog_all_future_events);
        assertNotNull(serviceEvent("Pilates"));
        assertNotNull(host.find(first + " - Pilates"));
    }

    @Test
    public void oneOccurrenceChangedFromItsListKeepsItsRowThatSavesAndDeletesAgain() {
        String first = openYogaList();
        // Saving for this occurrence only still shows the new title on the first row.
        retitleFirst(first, R.id.recurring_dialog_this_event_only);
        assertNotNull(host.find(first + " - Pilates"));

        // The row now holds the occurrence on its own, which saves and deletes by its id.
        host.tap(first + " - Pilates");
        host.waitFor(AddEditEventActivity.class, 5000);
        host.type("event_add_title_input", "Tai chi");
        // No recurring-choice dialog is tapped here: the detached occurrence saves straight back
        // to the list, and its delete removes only it while the series remains on the service.
        host.tap("save_button");
        host.waitFor(ListRecurringEventsActivity.class, 5000);
        assertNotNull(host.find(first + " - Tai chi"));
        host.tap(first + " - Tai chi");
        host.waitFor(AddEditEventActivity.class, 5000);
        host.tap("delete_event_button");
        tapInDialog(R.id.delete);
        host.waitFor(ListRecurringEventsActivity.class, 5000);
        assertNull(serviceEvent("Tai chi"));
        assertNotNull(serviceEvent("Yoga"));
    }

    @Test
    public void aNewTimeAndRepeatAreSavedTogether() {
        openCalendarTab();
        openDay(today());
        host.type("event_add_title_input", "Swim");
        saveAndReturn();
        Map<String, Object> swim = serviceEvent("Swim");

        openDay(dayOf(swim));
        host.tap("event_starts_time");
        // Rotating recreates the screen while the time picker is open; the picker fragment, tagged
        // "timePicker", is found again on the new activity and set to 06:30.
        host.rotate(); // the picker comes back on the recreated screen
        DialogFragment picker = (DialogFragment) ((FragmentActivity) host.current()).getSupportFragmentManager()
                .findFragmentByTag("timePicker");
        TimePickerDialog dialog = (TimePickerDialog) picker.getDialog();
        dialog.updateTime(6, 30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) host.find("event_repeats_value")).setSelection(2); // Weekly
        saveAndReturn();

        Map<String, Object> saved = serviceEvent("Swim");
        Calendar start = Calendar.getInstance();
        start.setTime(dayOf(swim));
        start.set(Calendar.HOUR_OF_DAY, 6);
        start.set(Calendar.MINUTE, 30);
        // The expected start is the event's day at 06:30:00.000 local time, since dayOf's midnight
        // has zero seconds and milliseconds.
        assertEquals(start.getTimeInMillis(), ((Number) saved.get("startTime")).longValue());
        assertEquals("weekly", saved.get("recurrenceType"));
    }

    @Test
    public void calendarSyncConnectsFromTheNagBarAndDisconnects() throws Exception {
        service.createCouple("Ann", "ann@example.com", "Bob", "bob@example.com", "secret1");
        // The purchase is recorded before signing in, so the tab opened afterwards offers the sync
        // nag bar.
        service.recordPurchase("ann@example.com", "io.avocado.avocadoapp.subscription.google.yearly", "permanent", 0);
        openCalendarTabSignedIn();
        host.tap("calendar_sync_nag_bar");
        CalendarSyncAuthActivity auth = host.waitFor(CalendarSyncAuthActivity.class, 5000);
        host.tap("calendar_auth_continue_button");

        // The phone's browser: the page the web view was given, with its cookies; then "Allow".
        WebView web = (WebView) auth.findViewById(R.id.calendar_auth_webview);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith(service.baseUrl()));
        // The test plays the phone's browser itself: it fetches the page the web view loaded,
        // sending the web view's cookies for it, and takes the first link whose href holds code=.
        HttpURLConnection get = (HttpURLConnection) new URL(page).openConnection();
        get.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(page));
        String html = new String(get.getInputStream().readAllBytes(), "UTF-8");
        Matcher allow = Pattern.compile("href=\"([^\"]*code=[^\"]*)\"").matcher(html);
        assertTrue(html, allow.find());
        // &amp; is unescaped from the HTML href, and redirects are not followed, so the Location
        // header, the app's callback URL, can be handed to the web view client, which must claim
        // it by returning true.
        HttpURLConnection callback = (HttpURLConnection) new URL(allow.group(1).replace("&amp;", "&")).openConnection();
        callback.setInstanceFollowRedirects(false);
        String next = callback.getHeaderField("Location");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next));
        host.waitFor(TabBarActivity.class, 5000);
        assertTrue(service.calendarConnected("ann@example.com"));
        // The connection is checked both on the service and on the signed-in user the app keeps.
        assertTrue(app().getCouple().getCurrentUser().isUserCalendarSynced());

        // Disconnecting from its own screen must clear both again.
        host.launch(new Intent(tabs, CalendarSyncDisconnectActivity.class));
        host.tap("calendar_disconnect_disconnect_button");
        host.waitFor(TabBarActivity.class, 5000);
        host.settle(1000);
        assertFalse(service.calendarConnected("ann@example.com"));
        assertFalse(app().getCouple().getCurrentUser().isUserCalendarSynced());
    }
}
