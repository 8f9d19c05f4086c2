/*
 * Tests that drive the app from outside its own screens: broadcasts for push registration, cloud
 * messages and low battery, send intents from other apps, a direct bookmark toggle and analytics
 * sent at sign-in. Each test signs in with `signedInAt`, then acts through `app()` and `host`. It
 * checks results either on the phone side (notifications, text fields, prefs) or by polling
 * `service` with `await`. Replacing `host` with a new `Host` starts a test from an empty activity
 * stack while the signed-in account stays saved.
 */
package io.avocado.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.widget.EditText;

import io.avocado.android.bookmarks.BookmarkToggler;
import io.avocado.android.media.MediaUploadDetailsLeaf;
import io.avocado.android.pears.ShareAgreementActivity;
import io.avocado.android.tabs.TabBarActivity;
import io.avocado.apiclient.AvocadoActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Push, and the ways in from outside the app: another app's share, low battery, analytics. */
public class EntryPointsTest extends AppTestCase {

    /** Waits until the condition holds, letting the app run, or fails after maxMillis. */
    private void await(String what, long maxMillis, Callable<Boolean> condition) throws Exception {
        // The condition is checked before any settling, so one that already holds returns at once.
        // Each miss settles for up to 200 ms, so 5000 ms allows roughly 25 rounds, and the last
        // round can run past the deadline.
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out: " + what);
            }
            // Settling runs main-thread work and starts any activities or services the app asked
            // for, so the condition can change between checks.
            host.settle(200);
        }
    }

    @Test
    public void registrationReachesTheServiceAndACloudMessageShowsANotification() throws Exception {
        signedInAt(TabBarActivity.TABS.MESSAGES);
        // Google's service answers the app's REGISTER request with a REGISTRATION broadcast.
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .addCategory(app().getPackageName()).putExtra("registration_id", "device-1"));
        // Registration reaches the service from background work, so it is polled rather than
        // asserted right after the broadcast.
        await("device registered", 5000, () -> service.registeredDevices("ann@example.com").contains("device-1"));

        // With no screen of the app showing, a cloud message becomes a notification.
        host.back();
        // Advances the main looper two seconds so work posted with a delay after leaving the
        // screen runs before the message arrives.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app().getPackageName())
                .putExtra("text", "Bob: Dinner at eight?").putExtra("type", "message"));
        host.settle(500);
        ShadowNotificationManager notifications = shadowOf(
                (android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        // Notification id 0 is read. The assertions require the sender and body, split at ": ", to
        // land in the title and text extras.
        Notification shown = notifications.getNotification(0);
        assertEquals("Bob", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dinner at eight?", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void textSharedFromAnotherAppIntoANewProcessIsSent() throws Exception {
        signedInAt(TabBarActivity.TABS.MESSAGES);
        // A new process: the account is saved, but the API client starts without the session.
        app().getApiClient().tearDownRealTimeChannel();
        // Clearing the field makes the app build a new API client, as a fresh process would, after
        // the real-time channel is torn down.
        ReflectionHelpers.setField(app(), "apiClient", null);
        host = new Host();
        host.launch(new Intent(Intent.ACTION_SEND).setClass(app(), TabBarActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this place"));
        TabBarActivity tabs = host.waitFor(TabBarActivity.class, 10000);
        // Extra settling lets the shared text be placed in the message field after the screen
        // appears.
        host.settle(1000);
        assertEquals("Look at this place",
                ((EditText) tabs.findViewById(R.id.messages_messageField)).getText().toString());
        host.tap("Send");
        await("sent", 10000, () -> service.conversation("ann@example.com").stream()
                .anyMatch(a -> "Look at this place".equals(((Map<?, ?>) a.get("data")).get("text"))));
    }

    @Test
    public void photoSharedFromAnotherAppIsUploadedWithItsCaption() throws Exception {
        signedInAt(TabBarActivity.TABS.MESSAGES);
        // The gallery app's file, outside this app's data.
        File photo = new File(Environment.getExternalStorageDirectory(), "gallery_photo.jpg");
        // A real 40 by 30 JPEG is written so the upload finds an existing, decodable image file.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        host = new Host();
        host.launch(new Intent(Intent.ACTION_SEND).setClass(app(), MediaUploadDetailsLeaf.class)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))
                .putExtra(Intent.EXTRA_TEXT, "From the gallery"));
        host.waitFor(MediaUploadDetailsLeaf.class, 5000);
        host.tap("save_button");
        await("photo uploaded", 10000, () -> !service.media("ann@example.com").isEmpty());
        assertEquals("From the gallery", service.media("ann@example.com").get(0).get("caption"));
    }

    @Test
    public void lowBatteryReachesThePartnerOnceIn20Minutes() throws Exception {
        signedInAt(TabBarActivity.TABS.MESSAGES);
        // A sticky broadcast keeps level 15 of scale 100 readable later, which gives 15 / 100 =
        // 0.15, the message checked below.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100));
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        await("battery status", 5000, () -> batteryStatuses().size() == 1);
        assertEquals("0.15", batteryStatuses().get(0).get("message"));

        // A second warning soon after is not passed on.
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        // One second of settling is the window in which a passed-on second status would show up in
        // Bob's conversation.
        host.settle(1000);
        assertEquals(1, batteryStatuses().size());
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> batteryStatuses() {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        // Statuses are read from Bob's conversation, the partner's side. `"status".equals` runs
        // first, so activities of other types are skipped before their data is read.
        for (Map<String, Object> activity : service.conversation("bob@example.com")) {
            Map<String, Object> data = (Map<String, Object>) activity.get("data");
            if ("status".equals(activity.get("type")) && "battery".equals(data.get("statusType"))) {
                found.add(data);
            }
        }
        return found;
    }

    @Test
    public void firstBookmarkAsksForTheShareAgreementThenBookmarks() throws Exception {
        TabBarActivity tabs = signedInAt(TabBarActivity.TABS.MESSAGES);
        String id = service.sendMessageAs("bob@example.com", "Keep this one");
        // The message is rebuilt from the service's own JSON map, so the toggle carries the id the
        // service stores.
        AvocadoActivity message = AvocadoActivity.fromJSON(new JSONObject(message(id)));
        new BookmarkToggler().toggle(app(), tabs, message);
        host.waitFor(ShareAgreementActivity.class, 5000);
        host.tap("ok_button");
        host.waitFor(TabBarActivity.class, 5000);
        assertTrue(app().getPrefs().getPearsShareDialogAccepted());
        // If `message(id)` finds no activity, its `AssertionError` escapes `await` at once rather
        // than being retried.
        await("bookmarked", 5000, () -> Boolean.TRUE.equals(message(id).get("bookmarked")));
    }

    private Map<String, Object> message(String id) {
        for (Map<String, Object> activity : service.conversation("ann@example.com")) {
            // Calling `equals` on `id` means activities without an id are skipped rather than
            // failing.
            if (id.equals(activity.get("id"))) {
                return activity;
            }
        }
        throw new AssertionError("No activity " + id);
    }

    @Test
    public void analyticsReachTheService() throws Exception {
        signedInAt(TabBarActivity.TABS.MESSAGES);
        // No user action is taken, so the event must come from signing in alone.
        await("analytics event", 5000, () -> !service.analyticsEvents().isEmpty());
        Map<String, Object> event = service.analyticsEvents().get(0);
        assertEquals(app().getPackageName(), event.get("appId"));
        // The event must carry the package name and version "1.0".
        assertEquals("1.0", event.get("appVersion"));
    }
}
