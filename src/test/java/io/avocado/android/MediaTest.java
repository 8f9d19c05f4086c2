/*
 * Exercises the media tab end to end: files are placed where the app will read them, the app's
 * picker is opened, the phone's answer is given through host.answer, and the caption screen sends
 * the upload. The results are checked in the service's records, the grid, the lightbox and the
 * conversation. The fields tabs, media and grid are filled by openMediaTab and must be filled
 * again whenever the activity is recreated. For video, clip builds a minimal MP4 and decodes
 * registers with Robolectric's retriever shadow the duration and frame the app will read. Each
 * wait polls with settles up to a ten-second deadline.
 */
package io.avocado.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import io.avocado.android.lightbox.MediaLightboxActivity;
import io.avocado.android.media.MediaFragment;
import io.avocado.android.media.MediaUploadDetailsLeaf;
import io.avocado.android.tabs.TabBarActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The media tab: photos and videos uploaded through the caption screen, the grid, the lightbox, delete. */
public class MediaTest extends AppTestCase {

    /**
     * The current tab activity; it is replaced after host.restore because the old instance's views
     * are gone.
     */
    private TabBarActivity tabs;
    /**
     * Found by the tag that the pager gives its media page, so it reflects the tab activity found
     * last.
     */
    private MediaFragment media;
    /**
     * The grid inside the media fragment, whose children the tests tap and count.
     */
    private GridView grid;

    private void openMediaTab() {
        tabs = signedInAt(TabBarActivity.TABS.MEDIA);
        findGrid();
    }

    private void findGrid() {
        // The tag has the form "android:switcher:" + pager id + ":" + position, which is the tag a
        // FragmentPagerAdapter gives its pages. Here the position is the MEDIA tab's ordinal.
        media = (MediaFragment) tabs.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.tab_pager + ":" + TabBarActivity.TABS.MEDIA.ordinal());
        grid = (GridView) media.getView().findViewById(R.id.media_gridView);
    }

    /** The picker's button; returns the chooser that the app asks the phone for. */
    private Intent openPicker(int button) {
        // The add menu item opens the "image_picker" dialog. After the button click, the intent
        // the app sent to the phone is read back from the host.
        shadowOf(tabs).clickMenuItem(R.id.add);
        host.settle(500);
        DialogFragment picker = (DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("image_picker");
        picker.getDialog().findViewById(button).performClick();
        host.settle(500);
        return host.asked();
    }

    /** The caption screen sends what was picked; the grid shows it. */
    private void send(String caption) {
        // After the upload, waits for the grid's child count to equal the number of media the
        // service holds for ann. This makes it a count of what has reached both sides, not just
        // the newest item.
        host.waitFor(MediaUploadDetailsLeaf.class, 5000);
        host.type("media_upload_detail_caption", caption);
        host.tap("save_button");
        host.waitFor(TabBarActivity.class, 5000);
        waitUntil(() -> grid.getChildCount() == service.media("ann@example.com").size(), "The grid should show the upload");
    }

    /** The picker's button, then the phone's gallery hands back a file; the caption screen sends it. */
    private void upload(String file, int button, String caption) {
        openPicker(button);
        host.answer(new Intent().setData(Uri.parse("content://media/" + file)));
        send(caption);
    }

    /** An MP4 with one 64x48 video track: ftyp, then moov/trak/tkhd. */
    private static byte[] clip() {
        // The buffer is 2048 bytes, and the returned array includes the zero bytes after the last
        // box.
        ByteBuffer mp4 = ByteBuffer.allocate(2048);
        // The ftyp box is 16 bytes: a 4-byte size, the type "ftyp", the brand "isom" and a 4-byte
        // minor version of 0.
        mp4.putInt(16).put("ftypisom".getBytes()).putInt(0);
        // Each size counts its own 8-byte header: moov holds trak, which holds the 92-byte tkhd,
        // so trak is 8 + 92 and moov is 8 + 8 + 92.
        mp4.putInt(8 + 8 + 92).put("moov".getBytes()).putInt(8 + 92).put("trak".getBytes());
        // The tkhd box is 92 bytes: an 8-byte header, 4 bytes of version and flags, 36 bytes left
        // as zero, nine 4-byte matrix entries and then width and height.
        mp4.putInt(92).put("tkhd".getBytes()).putInt(3).position(mp4.position() + 36);
        mp4.putInt(0x10000).putInt(0).putInt(0).putInt(0).putInt(0x10000).putInt(0).putInt(0).putInt(0)
                .putInt(0x40000000).putInt(64 << 16).putInt(48 << 16);
        return mp4.array();
    }

    /** The phone's decoder gives the picker the clip's length and the caption screen its first frame. */
    private void decodes(Uri clip) {
        // Every file descriptor maps to the key "clip", so the 5000 ms duration is found for
        // whatever file the app opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("clip"),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        // The frame is keyed by the clip's Uri, so it must be the same Uri the app later reads.
        ShadowMediaMetadataRetriever.addFrame(tabs, clip, 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
    }

    /** A video from the phone's gallery, uploaded from the media tab. */
    private void uploadVideo(String caption) throws Exception {
        Files.write(new File(tabs.getCacheDir(), "camera_video.mp4").toPath(), clip());
        decodes(Uri.parse("content://media/camera_video.mp4"));
        upload("camera_video.mp4", R.id.media_picker_video_button, caption);
    }

    /**
     * Polls with a 200 ms settle until the condition is true or ten seconds pass, then fails with
     * the message and the screen text.
     */
    private void waitUntil(BooleanSupplier done, String what) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what + "\n" + host.screen());
            }
            host.settle(200);
        }
    }

    @Test
    public void photoUploadsShowsInGridAndLightboxAndDeletes() throws Exception {
        openMediaTab();
        File photo = new File(tabs.getCacheDir(), "camera_photo.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        upload("camera_photo.jpg", R.id.media_picker_camera_button, "Beach day");
        Map<String, Object> stored = service.media("ann@example.com").get(0);
        assertEquals("Beach day", stored.get("caption"));
        assertEquals(30, ((Map<?, ?>) stored.get("info")).get("height"));

        // A tap opens the lightbox; the caption replaces "loading" once the photo has loaded.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        // The caption view first reads "loading", so the test waits for the caption text and does
        // not just wait for the activity.
        MediaLightboxActivity lightbox = host.waitFor(MediaLightboxActivity.class, 5000);
        TextView caption = (TextView) lightbox.findViewById(R.id.media_leaf_caption);
        waitUntil(() -> "Beach day".equals(caption.getText().toString()), "The lightbox should show the photo");
        host.back();
        host.waitFor(TabBarActivity.class, 5000);

        // A long press offers delete.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0,
                grid.getAdapter().getItemId(0));
        // Lets the "ActionsDialog" attach before the restore.
        host.settle(500);
        // The phone reclaims the app while the dialog is open; the dialog comes back with the tab.
        host.restore();
        // The restored activity is a new instance, so the fields are reloaded; the old grid would
        // belong to the destroyed activity.
        tabs = (TabBarActivity) host.current();
        findGrid();
        DialogFragment actions = (DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("ActionsDialog");
        assertNotNull(actions);
        actions.getDialog().findViewById(R.id.list_item_dialog_delete_button).performClick();
        // The delete counts as complete only when the service holds no media, the grid is empty
        // and the bottom upsell bar is gone.
        waitUntil(() -> service.media("ann@example.com").isEmpty() && grid.getChildCount() == 0
                && media.getView().findViewById(R.id.media_bottom_upsell_bar).getVisibility() == View.GONE,
                "The photo should be deleted and the count follow");
    }

    /** A tablet's lightbox has a grid of thumbnails beside the photo. */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletLightboxShowsTheThumbnailTappedAfterASwipe() throws Exception {
        openMediaTab();
        for (String name : new String[] {"beach", "hills"}) {
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(tabs.getCacheDir(), name + ".jpg"));
            upload(name + ".jpg", R.id.media_picker_camera_button, name);
        }
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        MediaLightboxActivity lightbox = host.waitFor(MediaLightboxActivity.class, 5000);
        TextView caption = (TextView) lightbox.findViewById(R.id.media_leaf_caption);
        ViewSwitcher photos = (ViewSwitcher) lightbox.findViewById(R.id.media_switcher);
        waitUntil(() -> "hills".equals(caption.getText().toString()), "The newest photo should show");
        swipe(photos);
        waitUntil(() -> "beach".equals(caption.getText().toString()), "A swipe should show the other photo");

        // The tapped thumbnail shows in the slot on show, where a swipe works again.
        GridView thumbnails = (GridView) lightbox.findViewById(R.id.lightbox_gridview);
        // Tapping thumbnail 0 must bring hills back, and the next swipe must still move to beach.
        thumbnails.performItemClick(thumbnails.getChildAt(0), 0, thumbnails.getAdapter().getItemId(0));
        waitUntil(() -> "hills".equals(caption.getText().toString()), "The tapped photo should show");
        swipe(photos);
        waitUntil(() -> "beach".equals(caption.getText().toString()), "A swipe should work again");
    }

    /** A quick leftward swipe over the photo on show. */
    private void swipe(ViewSwitcher photos) {
        // A leftward drag of 300 px across the current photo in 40 ms: down at x 400, move to 300,
        // up at 100. A one-second settle then lets the switch finish.
        View photo = ((ViewGroup) photos.getCurrentView()).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 300, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 300, 300, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 100, 300, 0));
        host.settle(1000);
    }

    @Test
    public void videoUploadsAndShowsWithAPlayBadge() throws Exception {
        openMediaTab();
        uploadVideo("First steps");

        // The height comes from the tkhd height of 48, found at info.video.resolution.h.
        Map<String, Object> stored = service.media("ann@example.com").get(0);
        assertEquals("video", stored.get("type"));
        assertEquals("First steps", stored.get("caption"));
        assertEquals(48, ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) stored.get("info")).get("video")).get("resolution")).get("h"));
        // The first cell's play badge must be visible for a video.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.media_video_thumbnail_play).getVisibility());
    }

    @Test
    public void photoTakenByTheCameraUploads() throws Exception {
        openMediaTab();
        // The chooser the app sends wraps the camera intent in EXTRA_INTENT, and that intent's
        // EXTRA_OUTPUT holds the address to write to.
        Intent camera = openPicker(R.id.media_picker_camera_button).getParcelableExtra(Intent.EXTRA_INTENT);
        // The camera writes its picture at the address it was handed and returns no data.
        BufferedImage picture = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        // The seed is fixed at 1, so the picture has the same pixels on every run.
        Random noise = new Random(1);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 150; y++) {
                picture.setRGB(x, y, noise.nextInt());
            }
        }
        try (OutputStream out = tabs.getContentResolver().openOutputStream(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            ImageIO.write(picture, "jpg", out);
        }
        // An answer with no data makes the app read the picture from the output address it chose.
        host.answer(null);
        send("Sunrise");
        // The service must record the camera picture's height of 150.
        assertEquals(150, ((Map<?, ?>) service.media("ann@example.com").get(0).get("info")).get("height"));

        // With the service gone the lightbox's picture fails to load, and the caption still replaces "loading".
        service.stop();
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        TextView caption = (TextView) host.waitFor(MediaLightboxActivity.class, 5000).findViewById(R.id.media_leaf_caption);
        waitUntil(() -> "Sunrise".equals(caption.getText().toString()), "The lightbox should show the caption");
    }

    @Test
    public void videoRecordedByACaptureAppUploads() throws Exception {
        openMediaTab();
        Intent chooser = openPicker(R.id.media_picker_video_button);
        // A capture app records the clip at the address it was handed and returns no data.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = tabs.getContentResolver().openOutputStream(output)) {
            out.write(clip());
        }
        // The decoder data is registered for the output address the app will read.
        decodes(output);
        host.answer(null);
        send("Recorded");
        assertEquals("video", service.media("ann@example.com").get(0).get("type"));
    }

    @Test
    public void downloadedVideoMessageIsSavedToThePhone() throws Exception {
        openMediaTab();
        uploadVideo("First steps");
        // The conversation shows the video and downloads it; its actions dialog saves it.
        tabs.selectItem(TabBarActivity.TABS.MESSAGES.ordinal(), false);
        // A view with the play badge id appears once the conversation has the video.
        waitUntil(() -> host.find("message_video_thumbnail_play") != null, "The message should download its video");
        host.find("First steps").performLongClick();
        host.settle(1000);
        // The actions dialog is found under the tag "dialog".
        DialogFragment actions = (DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("dialog");
        actions.getDialog().findViewById(R.id.actions_save_button).performClick();
        File folder = new File(Environment.getExternalStorageDirectory(), "Avocado.io");
        waitUntil(() -> folder.list() != null && folder.list().length == 1, "The video should be saved");
        assertArrayEquals(clip(), Files.readAllBytes(folder.listFiles()[0].toPath()));
    }
}
