/*
 * Exercises the settings tab against the service: password change, the terms link, the profile
 * birthday, the lock pattern, the notification sound and the subscription state. Tests reach
 * screens through menu items, taps and preference clicks (openPreference, tapPreference) and drive
 * dialogs through the Robolectric shadows' latest-dialog lookup. They check results in the app's
 * saved preferences, in the service's replies and in the text on the current screen. draw feeds a
 * lock pattern in as touch events, and shown reads a TextView on whichever screen is current.
 */
package io.avocado.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import io.avocado.android.lockscreen.LockPatternView;
import io.avocado.android.lockscreen.RemoveLockPatternActivity;
import io.avocado.android.lockscreen.SetLockPatternActivity;
import io.avocado.android.lockscreen.UnlockPatternActivity;
import io.avocado.android.settings.ChangePasswordActivity;
import io.avocado.android.settings.CoupleProfileActivity;
import io.avocado.android.settings.PreferencesLeaf;
import io.avocado.android.subscription.ExistingSubscriptionActivity;
import io.avocado.android.subscription.SubscriptionUpsellActivity;
import io.avocado.android.tabs.TabBarActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/** Settings and subscriptions, from the settings tab, against the stand-in service. */
public class SettingsTest extends AppTestCase {

    /**
     * Opens the change screen from the tab menu. The current password is entered and checked
     * first; only then are the two new-password fields filled and submitted, and the steps must
     * keep this order.
     */
    private void changePassword(TabBarActivity tabs, String current, String next) {
        shadowOf(tabs).clickMenuItem(R.id.change_password);
        host.waitFor(ChangePasswordActivity.class, 5000);
        host.type("current_password_edit", current);
        host.tap("change_password_button");
        host.type("new_password_1", next);
        host.type("new_password_2", next);
        host.tap("change_password_change_button");
    }

    @Test
    public void changePasswordIsAcceptedByTheServiceAndAWrongCurrentOneIsRefused() throws Exception {
        TabBarActivity tabs = signedInAt(TabBarActivity.TABS.SETTINGS);
        changePassword(tabs, "wrong1", "secret2");
        // A refused current password keeps the change screen open with the error text.
        host.waitFor(ChangePasswordActivity.class, 2000);
        assertEquals("Your current password is incorrect.", shown(R.id.error_message));
        host.tap("cancel_button");

        // While the service is down the change fails, and the saved password stays the old one.
        service.setDown(true);
        changePassword(tabs, "secret1", "secret2");
        // Checked straight after submitting: the saved password is still the old one.
        assertEquals("secret1", app().getPrefs().getLoginPassword());
        host.waitFor(ChangePasswordActivity.class, 2000);
        assertEquals("Unable to change password. Please try again.", shown(R.id.error_message));
        host.tap("cancel_button");
        service.setDown(false);

        changePassword(tabs, "secret1", "secret2");
        host.waitFor(TabBarActivity.class, 5000);

        // The next launch signs in with the saved password, which the service must accept.
        relaunchStaysSignedIn();
    }

    @Test
    public void termsLinkAsksThePhoneToViewTheTerms() {
        signedInAt(TabBarActivity.TABS.SETTINGS);
        host.tap("settings_terms_link");
        // host.asked returns the intent the app sent out; it must be a view request whose data is
        // the terms URI.
        assertEquals(Intent.ACTION_VIEW, host.asked().getAction());
        assertEquals(AvocadoApplication.URLS.TERMS.toUri(), host.asked().getData());
    }

    @Test
    public void birthdayPickedInTheProfileIsRecordedByTheService() throws Exception {
        signedInAt(TabBarActivity.TABS.SETTINGS);
        host.tap("our_info");
        host.waitFor(CoupleProfileActivity.class, 5000);
        host.tap("couple_profile_our_birthday_row");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Picks the date and presses OK, then settles two seconds so the update reaches the
        // service.
        picker.updateDate(1990, Calendar.JANUARY, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(2000);
        // clear zeroes every field, including the time of day that getInstance fills in from the
        // current time, so expected is midnight UTC on the picked day.
        Calendar expected = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        expected.clear();
        expected.set(1990, Calendar.JANUARY, 15);
        // Reads the birthday back from the service through the app's API client.
        assertEquals(expected.getTime(), app().getApiClient().retrieveCouple().getCurrentUser().getBirthday());
    }

    /** Draws the pattern through the view's touch handling; cells are numbered 0-8 row by row. */
    private void draw(Activity screen, int... cells) {
        // Each cell's centre is ((cell % 3) + 0.5) × w across and ((cell / 3) + 0.5) × h down. For
        // cell 5 in a 300 by 300 view that gives (250, 150).
        LockPatternView view = (LockPatternView) screen.findViewById(R.id.lock_pattern);
        float w = view.getWidth() / 3f;
        float h = view.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // The first cell gets a down event and the rest get move events, with event times one
            // apart starting at t.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action,
                    (cells[i] % 3 + 0.5f) * w, (cells[i] / 3 + 0.5f) * h, 0));
        }
        // Lifts at the last cell. An empty cells array would fail at this index, so at least one
        // cell is required.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + cells.length, MotionEvent.ACTION_UP,
                (cells[cells.length - 1] % 3 + 0.5f) * w, (cells[cells.length - 1] / 3 + 0.5f) * h, 0));
        host.settle(500);
    }

    private void openPreference(String key) {
        host.tap("settings_click");
        tapPreference(key);
    }

    /**
     * Finds the list position whose adapter item is this very Preference object, compared by
     * identity, and clicks it with no view. If no position matches, nothing is clicked.
     */
    private void tapPreference(String key) {
        PreferencesLeaf leaf = host.waitFor(PreferencesLeaf.class, 5000);
        Preference preference = leaf.findPreference(key);
        ListView list = leaf.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        host.settle(1000);
    }

    @Test
    public void lockPatternSetGuardsTheAppAndCanBeRemoved() {
        signedInAt(TabBarActivity.TABS.SETTINGS);
        openPreference("pattern_unlock");
        Activity set = host.waitFor(SetLockPatternActivity.class, 5000);
        // The pattern is drawn and saved, then drawn again and saved to confirm it.
        draw(set, 0, 1, 2, 5);
        host.tap("save_button");
        draw(set, 0, 1, 2, 5);
        host.tap("save_button");
        host.waitFor(PreferencesLeaf.class, 5000);
        // The saved pattern is the drawn cell numbers in order.
        assertEquals("0125", app().getPrefs().getUnlockPattern());

        // Once the app comes back to the front, the unlock screen stands before it; Back and a
        // wrong pattern don't pass.
        host.back();
        host.waitFor(TabBarActivity.class, 2000);
        host.leaveAndReturn();
        Activity unlock = host.waitFor(UnlockPatternActivity.class, 5000);
        host.back();
        // 0, 3, 6 is the wrong pattern, so the unlock screen stays.
        draw(unlock, 0, 3, 6);
        host.waitFor(UnlockPatternActivity.class, 1000);
        draw(unlock, 0, 1, 2, 5);
        host.waitFor(TabBarActivity.class, 5000);
        // After the right pattern, the lock screen is no longer due.
        assertFalse(app().shouldShowLockScreen());

        openPreference("pattern_unlock");
        Activity remove = host.waitFor(RemoveLockPatternActivity.class, 5000);
        // Removing the pattern needs the current one drawn again.
        draw(remove, 0, 1, 2, 5);
        host.tap("save_button");
        host.waitFor(PreferencesLeaf.class, 5000);
        assertTrue(TextUtils.isEmpty(app().getPrefs().getUnlockPattern()));
    }

    @Test
    public void doneWithNoPickAfterACancelledPickKeepsTheSavedSound() {
        signedInAt(TabBarActivity.TABS.SETTINGS);
        openPreference("pref_notifications_tone");
        AlertDialog sounds = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the fourth item (index 3) and then cancels, so nothing should be saved.
        shadowOf(sounds).clickOnItem(3);
        sounds.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle(500);
        tapPreference("pref_notifications_tone");
        sounds = (AlertDialog) ShadowDialog.getLatestDialog();
        // After reopening, OK is pressed with no pick; the saved value must still be the earlier
        // one.
        sounds.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(500);
        assertEquals("woop", PreferenceManager.getDefaultSharedPreferences(app()).getString("pref_notifications_tone", null));
    }

    private String shown(int id) {
        // Reads from whichever screen host.current returns, so it must run only after the expected
        // screen is up.
        return ((TextView) host.current().findViewById(id)).getText().toString();
    }

    @Test
    public void upsellWhileUnpaidAndARecordedPurchaseShowsTheSubscription() {
        TabBarActivity tabs = signedInAt(TabBarActivity.TABS.SETTINGS);
        // The service's limits for a couple without a subscription reached the app.
        assertEquals(5, app().getNonSubscriberListCreationLimit());
        assertEquals(tabs.getString(R.string.settings_subscription_no_subscription_label), shown(R.id.subscriptions_label));
        host.tap("subscriptions_click");
        host.waitFor(SubscriptionUpsellActivity.class, 5000);
        // The store offers no price to an unpaid user here, so buying starts nothing.
        host.tap("upsell_subscription_monthly_button");
        host.waitFor(SubscriptionUpsellActivity.class, 1000);
        assertFalse(app().hasSubscription());
        host.back();
        host.waitFor(TabBarActivity.class, 2000);

        // One 15-second deadline covers both the wait for the real-time connection and the wait
        // for the label, so a slow connection leaves less time for the label. Neither loop fails
        // on its own; the assertions after them report the failure.
        long end = System.currentTimeMillis() + 15000;
        while (service.realtimeConnections("ann@example.com") == 0 && System.currentTimeMillis() < end) {
            host.settle(200);
        }
        // Recorded only after the connection is open, so the change can reach the app over the
        // channel; the last argument is the same 30-day span in milliseconds.
        service.recordPurchase("ann@example.com", "io.avocado.avocadoapp.subscription.google.monthly.new",
                "renewing", 30L * 24 * 3600 * 1000);
        String unlimited = tabs.getString(R.string.settings_subscription_subscription_label);
        while (!unlimited.equals(shown(R.id.subscriptions_label)) && System.currentTimeMillis() < end) {
            host.settle(200);
        }
        assertEquals(unlimited, shown(R.id.subscriptions_label));
        host.tap("subscriptions_click");
        host.waitFor(ExistingSubscriptionActivity.class, 5000);
        assertEquals(unlimited, shown(R.id.existing_subscription_label));
        // The expected sublabel formats the expiry time in the medium date style in GMT, the form
        // the screen's text is compared against.
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertEquals(tabs.getString(R.string.settings_subscription_subscription_sublabel_expires,
                df.format(app().getSubscriptionExpirationTime())), shown(R.id.existing_subscription_sublabel));
    }
}
