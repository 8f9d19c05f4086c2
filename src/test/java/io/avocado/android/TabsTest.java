/*
 * Checks the main tab screen after sign-in: the tab count and switching, a launch that names a
 * fragment, conversation rows that open lists and events, and messages and offline state arriving
 * over the real-time channel. waitForChannel counts the service's open connections while advancing
 * the main looper's clock, so reconnect timers can fire. stored and waitForStored confirm delivery
 * through the app's message store.
 */
package io.avocado.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import io.avocado.android.events.AddEditEventActivity;
import io.avocado.android.events.EventsFragment;
import io.avocado.android.lists.CoolListActivity;
import io.avocado.android.provider.AvocadoContract;
import io.avocado.android.tabs.TabBarActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The main screen after sign-in, and the partner's changes arriving over the real-time channel. */
public class TabsTest extends AppTestCase {

    @Test
    public void fiveTabsSwitchAndFragmentNameOpensItsTab() {
        TabBarActivity tabs = signedInAt(TabBarActivity.TABS.MESSAGES);
        ActionBar bar = tabs.getSupportActionBar();
        // Five tabs, with messages selected at the start.
        assertEquals(5, bar.getTabCount());
        assertEquals(TabBarActivity.TABS.MESSAGES.ordinal(), bar.getSelectedNavigationIndex());

        host.tap("Us");
        assertEquals(TabBarActivity.TABS.SETTINGS.ordinal(), bar.getSelectedNavigationIndex());

        // A later launch, as from a notification, names the calendar tab.
        host = new Host();
        host.launch(new Intent(tabs, SplashActivity.class).putExtra("fragment_name", EventsFragment.class.getName()));
        TabBarActivity again = host.waitFor(TabBarActivity.class, 10000);
        assertEquals(TabBarActivity.TABS.EVENTS.ordinal(), again.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void listAndEventRowsOfTheConversationOpenThem() {
        service.createCouple("Ann", "ann@example.com", "Bob", "bob@example.com", "secret1");
        service.createListAs("bob@example.com", "Holiday");
        service.createEventAs("bob@example.com", "Dinner");
        TabBarActivity tabs = signInAt(TabBarActivity.TABS.MESSAGES);

        // Rows are found and tapped by their shown text.
        host.tap("Created the list \"Holiday\"");
        host.waitFor(CoolListActivity.class, 5000);
        assertEquals("Holiday", ((TextView) host.find("action_bar_title")).getText().toString());
        host.back();
        host.waitFor(TabBarActivity.class, 5000);

        host.tap("Created the event \"Dinner\"");
        host.waitFor(AddEditEventActivity.class, 5000);
        assertEquals("Dinner", ((TextView) host.find("event_add_title_input")).getText().toString());
        // Opening the event also switches the tabs to events.
        assertEquals(TabBarActivity.TABS.EVENTS.ordinal(), tabs.getSupportActionBar().getSelectedNavigationIndex());
    }

    private void waitForChannel(int connections) {
        long end = System.currentTimeMillis() + 15000;
        // Waits for exactly this count, so it can also wait for a drop to zero; it fails after 15
        // seconds.
        while (service.realtimeConnections("ann@example.com") != connections) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Expected " + connections + " real-time connections");
            }
            // The client's reconnect timers run on the main thread's clock.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            host.settle(200);
        }
    }

    private boolean stored(String text) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                AvocadoContract.MessageItems.CONTENT_URI, null,
                AvocadoContract.MessageItems.TEXT_OR_CAPTION + "=?", new String[] {text}, null);
        int found = c.getCount();
        c.close();
        // True only for exactly one row, so a duplicate copy counts as not stored.
        return found == 1;
    }

    private void waitForStored(String text) {
        long end = System.currentTimeMillis() + 10000;
        while (!stored(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Not stored: " + text + "\n" + host.screen());
            }
            host.settle(200);
        }
    }

    @Test
    public void partnersMessageArrivesOverTheChannelAndIsStoredAfterADrop() {
        signedInAt(TabBarActivity.TABS.MESSAGES);
        waitForChannel(1);
        service.sendMessageAs("bob@example.com", "Hello from Bob");
        waitForStored("Hello from Bob");

        // After a drop, the count must fall to zero and then return to one before the next message
        // is sent.
        service.dropConnections("ann@example.com");
        waitForChannel(0);
        waitForChannel(1);
        service.sendMessageAs("bob@example.com", "Back again");
        waitForStored("Back again");
    }

    @Test
    public void offlineWarningShowsWhenTheChannelGivesUp() {
        TabBarActivity tabs = signedInAt(TabBarActivity.TABS.MESSAGES);
        waitForChannel(1);
        View warning = tabs.findViewById(R.id.offline_indicator);
        assertEquals(View.GONE, warning.getVisibility());
        // Stopping the service makes the channel fail. Each pass advances the main looper 5
        // seconds so retry timers run, for up to 30 seconds of wall time.
        service.stop();
        long end = System.currentTimeMillis() + 30000;
        while (warning.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            host.settle(100);
        }
        assertEquals(View.VISIBLE, warning.getVisibility());
    }
}
