/*
 * Drives the conversation screen end to end and checks each outcome in three places: the service's
 * record of the conversation (through recorded), the app's own message store (through stored,
 * sendState and storedRows), and the views on screen (through host.find). Each test signs in and
 * acts through taps, typing, dialog buttons and synthetic touch events. It then polls with
 * waitUntil, because sends, uploads and real-time updates finish asynchronously. Failure and retry
 * paths come from turning service.setDown on and off around an action. The tabs field must be
 * assigned before tapInDialog or offered runs.
 */
package io.avocado.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import io.avocado.android.hug.HugActivity;
import io.avocado.android.imagesearch.ImageSearchLookup;
import io.avocado.android.imagesearch.ImageSearchView;
import io.avocado.android.kiss.KissActivity;
import io.avocado.android.media.MediaUploadDetailsLeaf;
import io.avocado.android.messages.PickLocationActivity;
import io.avocado.android.messages.QuickNotesLeaf;
import io.avocado.android.pears.ShareAgreementActivity;
import io.avocado.android.provider.AvocadoContract;
import io.avocado.android.sketching.SketchActivity;
import io.avocado.android.tabs.TabBarActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The conversation: send, retry, bookmark and delete messages; hugs, kisses, sketches sent as
 * photos, quick notes and places.
 */
public class MessagesTest extends AppTestCase {

    /**
     * The tab screen the current test works in. tapInDialog looks up dialog fragments in its
     * fragment manager and offered builds its options menu, so both need it assigned first.
     */
    private TabBarActivity tabs;

    /** The types (or texts, for messages) of the conversation the service keeps, oldest first. */
    private List<String> recorded() {
        List<String> out = new ArrayList<String>();
        // Walks the service's activities for the queried account in the order the service returns
        // them.
        for (Map<String, Object> a : service.conversation("ann@example.com")) {
            // Assumes every activity carries a data map. A text entry marks a message, so a
            // message shows as its words and anything else, a hug for example, shows as its type
            // string, such as "hug".
            Object text = ((Map<?, ?>) a.get("data")).get("text");
            out.add(text != null ? (String) text : (String) a.get("type"));
        }
        return out;
    }

    /**
     * Returns the send state of the first stored row with this text, or null while no row matches
     * yet. That null lets waitUntil keep polling until the app has written the row; the tests
     * compare the result against "success" and "error".
     */
    private String sendState(String text) {
        Cursor c = stored(text);
        // Column 0 is SEND_STATE, because stored projects only that column.
        String state = c.moveToFirst() ? c.getString(0) : null;
        // Closing here matters because waitUntil may call this many times in one wait.
        c.close();
        return state;
    }

    /** The send states of the app's own stored messages with this text or caption. */
    private Cursor stored(String text) {
        // Matches rows by exact text or caption through a bound argument, so texts with quotes
        // need no escaping. The caller owns the returned cursor and must close it.
        return RuntimeEnvironment.getApplication().getContentResolver().query(
                AvocadoContract.MessageItems.CONTENT_URI, new String[] {AvocadoContract.MessageItems.SEND_STATE},
                AvocadoContract.MessageItems.TEXT_OR_CAPTION + "=?", new String[] {text}, null);
    }

    /** How many rows of the app's own store hold this text. */
    private int storedRows(String text) {
        Cursor c = stored(text);
        // Counts every matching row, so a duplicate stored copy would show as 2.
        int rows = c.getCount();
        c.close();
        return rows;
    }

    /**
     * Polls the condition until it holds, failing after 10 seconds of wall time with the current
     * screen dump appended to the message. The condition is checked before any settle, so a
     * condition that is already true returns at once; host.settle(200) runs between checks.
     */
    private void waitUntil(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out: " + what + "\n" + host.screen());
            }
            host.settle(200);
        }
    }

    /**
     * Types into the message field and taps Send; the typed text is the key that later lookups by
     * text or caption use.
     */
    private void send(String text) {
        host.type("messages_messageField", text);
        host.tap("Send");
    }

    /** Taps a view of the dialog fragment shown over the tabs. */
    private void tapInDialog(String tag, int id) {
        // Looks the fragment up by tag in the tab screen's support fragment manager. The image
        // picker uses the tag "image_picker"; the other dialogs here use "dialog".
        DialogFragment dialog = (DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("No dialog " + tag, dialog);
        // Clicks the view inside the fragment's dialog, then settles for a second so the next
        // dialog or screen can appear.
        dialog.getDialog().findViewById(id).performClick();
        host.settle(1000);
    }

    private void longPress(String text) {
        // Waits for the row first, since messages from the service may still be loading after
        // sign-in; find runs again after the wait to get the view to long-click.
        waitUntil("row " + text, () -> host.find(text) != null);
        host.find(text).performLongClick();
        host.settle(1000);
    }

    private void confirm() {
        // Presses the positive button of the most recently shown alert. Flows that ask twice call
        // this twice, so each press lands on whichever alert is then newest.
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(1000);
    }

    @Test
    public void sentTextIsRecordedAndShown() {
        tabs = signedInAt(TabBarActivity.TABS.MESSAGES);
        send("Hello Bob");
        // Waits on the stored send state rather than the screen, so the service record is complete
        // before it is compared.
        waitUntil("sent", () -> "success".equals(sendState("Hello Bob")));
        // The conversation holds exactly this one message.
        assertEquals(List.of("Hello Bob"), recorded());
        waitUntil("shown", () -> host.find("Hello Bob") != null);
    }

    @Test
    public void failedMessageIsRetried() {
        tabs = signedInAt(TabBarActivity.TABS.MESSAGES);
        // With the service down, the send is stored with state "error". Bringing the service back
        // before retrying lets the retry succeed.
        service.setDown(true);
        send("Are you there?");
        waitUntil("failed", () -> "error".equals(sendState("Are you there?")));
        service.setDown(false);
        // Tapping the retry marker opens a dialog whose retry button resends the message.
        host.tap("message_retry");
        tapInDialog("dialog", R.id.message_failed_retry);
        waitUntil("retried", () -> "success".equals(sendState("Are you there?")));
        // The retry leaves one record at the service, not two.
        assertEquals(List.of("Are you there?"), recorded());
    }

    @Test
    public void bookmarkDeleteAndDeleteAll() {
        // Sets up the account with sharing enabled and two partner messages before sign-in, so the
        // conversation arrives with both rows.
        service.createCouple("Ann", "ann@example.com", "Bob", "bob@example.com", "secret1");
        service.setPearsProfile("ann@example.com", true);
        service.sendMessageAs("bob@example.com", "Keep this");
        service.sendMessageAs("bob@example.com", "Forget this");
        signIn("ann@example.com", "secret1");
        tabs = host.waitFor(TabBarActivity.class, 10000);

        // The first bookmark asks to accept sharing, then bookmarks.
        longPress("Keep this");
        tapInDialog("dialog", R.id.actions_pears_share_button);
        host.waitFor(ShareAgreementActivity.class, 5000);
        host.tap("ok_button");
        // Index 0 is the oldest activity, the first message sent.
        waitUntil("bookmarked", () -> Boolean.TRUE.equals(service.conversation("ann@example.com").get(0).get("bookmarked")));

        longPress("Forget this");
        // Delete opens a second dialog, and its delete button confirms.
        tapInDialog("dialog", R.id.actions_delete_button);
        tapInDialog("dialog", R.id.delete);
        waitUntil("deleted", () -> recorded().equals(List.of("Keep this")));
        waitUntil("gone from the screen", () -> host.find("Forget this") == null);

        // Deleting everything asks for two confirmations. Afterwards the service keeps only a
        // single activity, of type status.
        shadowOf(tabs).clickMenuItem(R.id.messages_delete_all_activities);
        confirm();
        confirm();
        waitUntil("all deleted", () -> recorded().equals(List.of("status")));
        waitUntil("screen emptied", () -> host.find("Keep this") == null);
    }

    @Test
    public void deleteAllWhileTheServiceIsDownKeepsTheConversation() {
        service.createCouple("Ann", "ann@example.com", "Bob", "bob@example.com", "secret1");
        service.sendMessageAs("bob@example.com", "Keep this");
        signIn("ann@example.com", "secret1");
        tabs = host.waitFor(TabBarActivity.class, 10000);
        waitUntil("shown", () -> host.find("Keep this") != null);

        // Taking the service down before the menu action makes the delete request fail.
        service.setDown(true);
        shadowOf(tabs).clickMenuItem(R.id.messages_delete_all_activities);
        confirm();
        confirm();
        // The refused delete comes back within a moment; the app keeps what it has.
        long end = System.currentTimeMillis() + 3000;
        // A fixed wait rather than waitUntil, because the check is that nothing changes during the
        // window.
        while (System.currentTimeMillis() < end) {
            host.settle(200);
        }
        // Exactly one stored row remains, and the message is still on screen.
        assertEquals(1, storedRows("Keep this"));
        assertNotNull(host.find("Keep this"));
    }

    @Test
    public void partnerReadingTheConversationShowsTheReadCheckmark() {
        tabs = signedInAt(TabBarActivity.TABS.MESSAGES);
        send("Hello Bob");
        waitUntil("sent", () -> "success".equals(sendState("Hello Bob")));
        // The read receipt arrives over the real-time channel, so the test waits for one open
        // connection before the partner marks the conversation read.
        waitUntil("channel open", () -> service.realtimeConnections("ann@example.com") == 1);
        waitUntil("shown", () -> host.find("Hello Bob") != null);
        // No checkmark is shown before the partner reads.
        assertNull(host.find("message_read_checkmark"));

        service.markReadAs("bob@example.com", System.currentTimeMillis());
        waitUntil("read checkmark", () -> host.find("message_read_checkmark") != null);
    }

    @Test
    public void autoCleanMenuFollowsTheSetting() {
        tabs = signedInAt(TabBarActivity.TABS.MESSAGES);
        // Turning on deletion every time needs two confirmations; afterwards the menu swaps that
        // item for the stop item.
        shadowOf(tabs).clickMenuItem(R.id.messages_delete_every_time);
        confirm();
        confirm();
        // offered rebuilds the menu on each poll, so the change shows without reopening the
        // screen.
        waitUntil("stop offered", () -> offered(R.id.messages_stop_deleting_every_time));
        assertFalse(offered(R.id.messages_delete_every_time));
        shadowOf(tabs).clickMenuItem(R.id.messages_stop_deleting_every_time);
        waitUntil("delete offered again", () -> offered(R.id.messages_delete_every_time));
    }

    /** Whether the options menu, as the phone builds it when it opens, shows this item. */
    private boolean offered(int id) {
        // Builds the menu the way it is built when it opens: the panel is created, then prepared,
        // and any visibility the prepare step sets is what isVisible reports. findItem must find
        // the id; otherwise isVisible throws a NullPointerException.
        Menu menu = new RoboMenu(tabs);
        tabs.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        tabs.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(id).isVisible();
    }

    @Test
    public void hugAndKissArePublished() {
        tabs = signedInAt(TabBarActivity.TABS.MESSAGES);
        // The lightning button opens the input choices; hug and kiss share one dialog.
        host.tap("messages_ligntningboltButton");
        host.tap("input_hugkiss");
        tapInDialog("dialog", R.id.hug_kiss_hug_button);
        host.waitFor(HugActivity.class, 5000);
        host.tap("hug_send_hug_button");
        host.waitFor(TabBarActivity.class, 5000);
        // The hug is recorded before the kiss flow starts.
        assertEquals(List.of("hug"), recorded());

        host.tap("messages_ligntningboltButton");
        host.tap("input_hugkiss");
        tapInDialog("dialog", R.id.hug_kiss_kiss_button);
        KissActivity kiss = host.waitFor(KissActivity.class, 5000);
        View photo = kiss.findViewById(R.id.kiss_image);
        // Sends a lone up event at the photo's centre, for example (100, 75) for a 200 by 150
        // view.
        touch(photo, MotionEvent.ACTION_UP, photo.getWidth() / 2f, photo.getHeight() / 2f);
        host.tap("save_button");
        host.waitFor(TabBarActivity.class, 5000);
        assertEquals(List.of("hug", "kiss"), recorded());
    }

    /** A line drawn in the picker's sketch pad and saved; the caption screen opens with it. */
    private void sketch() {
        host.tap("messages_ligntningboltButton");
        host.tap("input_camera");
        tapInDialog("image_picker", R.id.media_picker_sketch_button);
        SketchActivity sketch = host.waitFor(SketchActivity.class, 5000);
        ViewGroup canvas = (ViewGroup) sketch.findViewById(R.id.sketch_canvas);
        // The last child is the top layer, the one that receives the stroke.
        View layer = canvas.getChildAt(canvas.getChildCount() - 1);
        // Down at (10, 10), a move to (60, 60) and an up there make one diagonal stroke.
        touch(layer, MotionEvent.ACTION_DOWN, 10, 10);
        touch(layer, MotionEvent.ACTION_MOVE, 60, 60);
        touch(layer, MotionEvent.ACTION_UP, 60, 60);
        // Saving the sketch leads to the caption screen, and sketch waits for it.
        host.tap("save_button");
        host.waitFor(MediaUploadDetailsLeaf.class, 5000);
    }

    @Test
    public void sketchFromThePickerIsSentAsAPhoto() {
        tabs = signedInAt(TabBarActivity.TABS.MESSAGES);
        sketch();
        host.type("media_upload_detail_caption", "Our cat");
        host.tap("save_button");
        host.waitFor(TabBarActivity.class, 5000);
        // The service records the sketch as one activity of type photo and holds one media item.
        waitUntil("uploaded", () -> recorded().equals(List.of("photo")));
        assertEquals(1, service.media("ann@example.com").size());
        waitUntil("stored", () -> "success".equals(sendState("Our cat")));
    }

    @Test
    public void failedPhotoIsRetriedAndSent() {
        tabs = signedInAt(TabBarActivity.TABS.MESSAGES);
        sketch();
        host.type("media_upload_detail_caption", "Our cat");
        // Down before save, so the upload fails and the message is stored with state "error".
        service.setDown(true);
        host.tap("save_button");
        host.waitFor(TabBarActivity.class, 5000);
        waitUntil("failed", () -> "error".equals(sendState("Our cat")));
        service.setDown(false);
        host.tap("message_retry");
        tapInDialog("dialog", R.id.message_failed_retry);
        waitUntil("retried", () -> "success".equals(sendState("Our cat")));
        // Exactly one media item exists after the retry.
        assertEquals(1, service.media("ann@example.com").size());
    }

    @Test
    public void searchedImageIsSentAsAPhoto() throws Exception {
        service.createCouple("Ann", "ann@example.com", "Bob", "bob@example.com", "secret1");
        // 30L * 24 * 3600 * 1000 is 30 days in milliseconds, 2,592,000,000. The long literal keeps
        // the product from overflowing int, whose maximum is 2,147,483,647.
        service.recordPurchase("ann@example.com", "io.avocado.avocadoapp.subscription.google.monthly.new",
                "renewing", 30L * 24 * 3600 * 1000);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Encodes a blank 40 by 30 RGB image as JPEG bytes, which the service's image search
        // returns for the words given with it.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        service.addSearchImage(jpeg.toByteArray(), "sunset beach");
        tabs = signInAt(TabBarActivity.TABS.MESSAGES);
        host.tap("messages_ligntningboltButton");
        host.tap("input_camera");
        tapInDialog("image_picker", R.id.media_picker_search_button);

        host.waitFor(ImageSearchLookup.class, 5000);
        host.type("image_lookup_text", "sunset");
        host.tap("save_button");
        // Results load asynchronously; the first result is tapped once it is present.
        waitUntil("results", () -> host.find("image_search_result_0") != null);
        host.tap("image_search_result_0");
        host.waitFor(ImageSearchView.class, 5000);
        // The save tap waits until the full image has a drawable.
        waitUntil("full image", () -> ((ImageView) host.find("search_view_image")).getDrawable() != null);
        host.tap("save_button");

        host.waitFor(MediaUploadDetailsLeaf.class, 5000);
        host.type("media_upload_detail_caption", "Sunset");
        host.tap("save_button");
        host.waitFor(TabBarActivity.class, 5000);
        // The recorded purchase appears in the conversation as a subscription activity before the
        // photo.
        waitUntil("uploaded", () -> recorded().equals(List.of("subscription", "photo")));
        assertEquals(1, service.media("ann@example.com").size());
        waitUntil("stored", () -> "success".equals(sendState("Sunset")));
    }

    @Test
    public void quickNoteIsSentAtOnce() {
        // The note is saved before sign-in, so the quick notes list has it when first shown.
        app().getQuickNotes().add("On my way");
        app().saveQuickNotes();
        tabs = signedInAt(TabBarActivity.TABS.MESSAGES);
        host.tap("messages_ligntningboltButton");
        host.tap("input_quicknotes");
        QuickNotesLeaf notes = host.waitFor(QuickNotesLeaf.class, 5000);
        ListView list = (ListView) notes.findViewById(R.id.quicknotes_list_view);
        // Clicks the first row, position 0, which sends the note with no further input.
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.waitFor(TabBarActivity.class, 5000);
        waitUntil("sent", () -> recorded().equals(List.of("On my way")));
    }

    @Test
    public void messageCarriesThePickedPlace() {
        // The place and the simulated fix have the same coordinates.
        service.addPlace("Blue Cafe", "1 Main Street", 52.52, 13.40);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.40);
        here.setTime(System.currentTimeMillis());
        // Feeds the fix to the shadowed location manager before the screen opens.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        tabs = signedInAt(TabBarActivity.TABS.MESSAGES);
        View field = host.find("messages_messageField");
        // A touch 2 pixels from the field's right edge opens the place picker.
        touch(field, MotionEvent.ACTION_DOWN, field.getWidth() - 2, field.getHeight() / 2f);
        host.waitFor(PickLocationActivity.class, 5000);
        waitUntil("places", () -> host.find("Blue Cafe") != null);
        ListView places = (ListView) host.find("locations_list");
        // Turns the row's view into its adapter position, then clicks that position.
        int row = places.getPositionForView(host.find("Blue Cafe"));
        places.performItemClick(places.getChildAt(row), row, 0);
        host.waitFor(TabBarActivity.class, 5000);
        send("Meet me here");
        waitUntil("sent", () -> recorded().equals(List.of("Meet me here")));
        // The message's data carries a location map holding the chosen place's name and latitude.
        Map<?, ?> location = (Map<?, ?>) ((Map<?, ?>) service.conversation("ann@example.com").get(0).get("data")).get("location");
        assertEquals("Blue Cafe", location.get("name"));
        assertEquals(52.52, (Double) location.get("lat"), 0.001);
    }

    /**
     * Builds an event whose down time and event time are both now, with no meta state, and
     * dispatches it through the view's touch handling.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
