/*
 * Static helpers for the app's video handling. They build styled alert dialogs for a missing
 * player and for size or duration limits, launch a viewer for a local or downloaded video, and let
 * the user pick or capture an image or video. They also offer a few cache-file and metadata
 * utilities. Every size alert goes through MyAlertDialogFragment.newInstance, which stores the
 * title, message and button resource ids in the fragment arguments; onCreateDialog reads them back
 * and reports clicks to the fragment tagged "image_picker". The download helper hands the cached
 * file's local path to launchExternalVideoPlayer.
 */
package io.avocado.android.video;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.Typefaces;
import io.avocado.android.imageutils.UrlImageViewHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VideoUtils {


    /**
     * Shows a plain AlertDialog built from the shared video_error_dialog layout, not a fragment,
     * so it is not recreated after a configuration change. The context's application must be an
     * AvocadoApplication, because the unchecked cast below throws otherwise.
     */
    public static void displayNoVideoPlayerAlert(final Context context) {

        LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);
        View dialogLayout = inflater.inflate(R.layout.video_error_dialog, null);
        final AvocadoApplication app = ((AvocadoApplication) context.getApplicationContext());

        TextView dialogTitle = (TextView) dialogLayout.findViewById(R.id.video_error_title);
        TextView dialogMessage = (TextView) dialogLayout.findViewById(R.id.video_error_message1);
        TextView message2 = (TextView) dialogLayout.findViewById(R.id.video_error_message2);
        // INVISIBLE keeps the second message's space in the layout, whereas the fragment dialog
        // below uses GONE to collapse it.
        message2.setVisibility(View.INVISIBLE);

        final Button noButton = (Button) dialogLayout.findViewById(R.id.video_error_button1);
        final Button yesButton = (Button) dialogLayout.findViewById(R.id.video_error_button2);

        Typefaces.setAppDefaultTypeface(app, dialogTitle);
        Typefaces.setAppDefaultTypeface(app, dialogMessage);
        Typefaces.setAppButtonTypeface(app, noButton);
        Typefaces.setAppButtonTypeface(app, yesButton);

        yesButton.setText(R.string.video_button_yes_download);
        dialogTitle.setText(R.string.video_alert_no_player_title);
        dialogMessage.setText(R.string.video_alert_no_player_message);

        // The click listeners are attached after show(), which works because they sit on the
        // inflated views that the dialog already holds.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setView(dialogLayout);
        alertDialog.show();

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a market: details URI from the package name stored in resources, so the
                // store app opens that package's page; the dialog is cancelled after the launch.
                String moboPackage = context.getString(R.string.video_alert_mobo_player_package);
                Intent viewerLaunchIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + moboPackage));
                context.startActivity(viewerLaunchIntent);

                alertDialog.cancel();
            }
        });
    }

    /**
     * Offers a single OK button; the button2 value of -1 makes onCreateDialog hide the second
     * button.
     */
    public static MyAlertDialogFragment displayVideoTooSmallAlert(final Context context) {

        int title = R.string.video_alert_size_too_small;
        String message = context.getResources().getString(R.string.video_alert_size_too_small_message);
        int button1 = R.string.video_alert_size_ok_button;
        int button2 = -1;

        return displayVideoSizeWrongAlert(title, message, button1, button2);

    }

    /**
     * When addOptionToSave is false, the alert shows the source-delete message and only OK. When
     * it is true, it shows the regular message plus a save button in the second slot.
     */
    public static MyAlertDialogFragment getVideoTooLargeAlert(final Context context, boolean addOptionToSave) {

        int title = R.string.video_alert_size_too_large;
        String message = !addOptionToSave ? context.getResources().getString(R.string.video_alert_size_too_large_message_source_delete) : context.getResources().getString(R.string.video_alert_size_too_large_message);
        int button1 = R.string.video_alert_size_ok_button;
        int button2 = !addOptionToSave ? -1 : R.string.video_alert_size_save_button;

        return displayVideoSizeWrongAlert(title, message, button1, button2);

    }

    /**
     * Both message templates get videoMaxDuration as their one format argument; for example, a
     * template containing %d becomes 60 for a 60-second limit. The title reuses the too-large
     * string, and the button choice mirrors getVideoTooLargeAlert.
     */
    public static MyAlertDialogFragment getVideoTooLongAlert(final Context context, int videoDuration, int videoMaxDuration, boolean addOptionToSave) {

        String timeSourceMessage = String.format(context.getResources().getString(R.string.video_alert_size_too_long_message_source_delete), videoMaxDuration);
        String timeRegularMessage = String.format(context.getResources().getString(R.string.video_alert_size_too_long_message), videoMaxDuration);

        int title = R.string.video_alert_size_too_large;
        String message = !addOptionToSave ? timeSourceMessage : timeRegularMessage;
        int button1 = R.string.video_alert_size_ok_button;
        int button2 = addOptionToSave ? R.string.video_alert_size_save_button : -1;

        return displayVideoSizeWrongAlert(title, message, button1, button2);

    }


    /**
     * Always uses the source-delete message with a single OK button, whatever the caller's state.
     */
    public static MyAlertDialogFragment getExternalVideoTooLargeAlert(final Context context) {

        int title = R.string.video_alert_size_too_large;
        String message = context.getResources().getString(R.string.video_alert_size_too_large_message_source_delete);
        int button1 = R.string.video_alert_size_ok_button;
        int button2 = -1;

        return displayVideoSizeWrongAlert(title, message, button1, button2);

    }

    /**
     * Only builds the fragment. Nothing appears until the caller shows it through a
     * FragmentManager.
     */
    private static MyAlertDialogFragment displayVideoSizeWrongAlert(int title, String message, int button1, int button2) {
        return MyAlertDialogFragment.newInstance(title, message, button1, button2);
    }

    /**
     * Click callback type that also implements Serializable, so an instance can be stored in a
     * Bundle as a Serializable value.
     */
    public static abstract class SerializableOnClickListener implements Serializable {
        public abstract void onClick(View view);
    }

    /**
     * Keeps all of its content in the arguments Bundle, so when the platform recreates the
     * fragment with the no-arg constructor, onCreateDialog rebuilds the same dialog.
     */
    public static class MyAlertDialogFragment extends SherlockDialogFragment {

        public static MyAlertDialogFragment newInstance(int title, String message, int button1, int button2) {
            MyAlertDialogFragment frag = new MyAlertDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            args.putString("message", message);
            args.putInt("button1ResId", button1);
            args.putInt("button2ResId", button2);
            frag.setArguments(args);
            // Back presses and outside taps do not dismiss the dialog, so it can only close
            // through one of the two button handlers.
            frag.setCancelable(false);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            int title = getArguments().getInt("title");
            String message = getArguments().getString("message");
            int button1ResId = getArguments().getInt("button1ResId");
            int button2ResId = getArguments().getInt("button2ResId");

            // The activity supplies the theme for inflation and resolves the title resource. It is
            // the attached host while onCreateDialog runs.
            Context context = getActivity();

            LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);
            View dialogLayout = inflater.inflate(R.layout.video_error_dialog, null);
            final AvocadoApplication app = ((AvocadoApplication) context.getApplicationContext());

            TextView dialogTitle = (TextView) dialogLayout.findViewById(R.id.video_error_title);
            TextView dialogMessage = (TextView) dialogLayout.findViewById(R.id.video_error_message1);
            TextView message2 = (TextView) dialogLayout.findViewById(R.id.video_error_message2);
            // GONE removes the second message and the checkbox from the layout entirely. Because
            // this dialog never offers a "don't show again" choice, both handlers pass false to
            // the listener.
            message2.setVisibility(View.GONE);
            CheckBox checkBox = ((CheckBox) dialogLayout.findViewById(R.id.video_error_checkbox));
            checkBox.setVisibility(View.GONE);

            final Button button1 = (Button) dialogLayout.findViewById(R.id.video_error_button1);
            final Button button2 = (Button) dialogLayout.findViewById(R.id.video_error_button2);

            Typefaces.setAppDefaultTypeface(app, dialogTitle);
            Typefaces.setAppDefaultTypeface(app, dialogMessage);
            Typefaces.setAppButtonTypeface(app, button1);
            Typefaces.setAppButtonTypeface(app, button2);

            // Real resource ids are positive, so the -1 from the factory methods hides the button.
            // For example, getVideoTooLargeAlert(context, false) leaves only the OK button
            // visible.
            if (button1ResId > -1) {
                button1.setText(button1ResId);
            } else {
                button1.setVisibility(View.GONE);
            }

            if (button2ResId > -1) {
                button2.setText(button2ResId);
            } else {
                button2.setVisibility(View.GONE);
            }

            // The title arrives as a resource id and is resolved here. The message was already
            // resolved to text by the caller before it was stored in the arguments.
            dialogTitle.setText(context.getString(title));
            dialogMessage.setText(message);

            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is looked up by the tag "image_picker" in the host activity's
                    // support fragment manager. The fragment found must implement
                    // VideoAlertDialogListener, or the cast throws ClassCastException. If no
                    // fragment has that tag, the click only dismisses the dialog.
                    Fragment frag = getSherlockActivity().getSupportFragmentManager().findFragmentByTag("image_picker");
                    if (frag != null) {
                        ((VideoAlertDialogListener) frag).okButtonClick(false);
                    }
                    dismiss();
                }
            });

            // The second button, labelled save in the too-large and too-long alerts, reports
            // cancelButtonClick rather than a separate save callback.
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Fragment frag = getSherlockActivity().getSupportFragmentManager().findFragmentByTag("image_picker");
                    if (frag != null) {
                        ((VideoAlertDialogListener) frag).cancelButtonClick(false);
                    }
                    dismiss();

                }
            });


            // The AlertDialog gets no title or buttons of its own; everything visible comes from
            // the custom layout wired up above.
            return new AlertDialog.Builder(context)
                    .setView(dialogLayout)
                    .create();

        }

        /**
         * Callback implemented by the fragment tagged "image_picker". okButtonClick maps to the
         * first button and cancelButtonClick to the second.
         */
        public interface VideoAlertDialogListener {
            public void okButtonClick(boolean doNotShowAgain);

            public void cancelButtonClick(boolean doNotShowAgain);
        }

    }

    /**
     * Forces the MIME type video/mp4 whatever the real file type, so only activities registered
     * for that type match. startActivity throws ActivityNotFoundException when none does, which
     * callers must handle.
     */
    public static void launchVideoUri(Context context, Uri videoUri) throws Exception {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(videoUri, "video/mp4");
        context.startActivity(intent);
    }

    public static void launchExternalVideoPlayer(final Context context, String path) {

        Uri videoUri = Uri.parse(path);
        String scheme = videoUri.getScheme();
        if (scheme != null) {

            try {
                launchVideoUri(context, videoUri);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    public static void downloadAndLaunchExternalVideoPlayer(final Context context, String url) {
        final ImageView dummyImageView = new ImageView(context);
        AvocadoApplication applicationContext = ((AvocadoApplication) context.getApplicationContext());
        UrlImageViewHelper.getInstance().downloadUrlToExternalCachedFile(context, url, dummyImageView, new UrlImageViewHelper.FileDownloadedListener() {

            @Override
            public void onFileDownloaded(String url, String path) {
                Log.i("AvocadoApp", "viewing video at path: " + path);
                launchExternalVideoPlayer(context, "file://" + path);
            }

        });
    }

    /**
     * Delegates to UrlImageViewHelper.doesFileExist with a third argument of 1. That result also
     * decides whether delete and getUriForUrl go ahead.
     */
    public static boolean isDownloaded(Context context, String url) {
        return UrlImageViewHelper.doesFileExist(context, url, 1);
    }

    /**
     * Returns false without touching the disk when the file is not reported as downloaded.
     * Otherwise it returns the result of File.delete on the external cache location derived from
     * the URL's filename.
     */
    public static boolean delete(Context context, String url) {

        if (!isDownloaded(context, url))
            return false;

        String filename = UrlImageViewHelper.getFilenameForUrl(url);
        File file = UrlImageViewHelper.getExternalCacheFileLocation(context, filename);
        return file.delete();
    }

    /**
     * Returns null when the file is not downloaded. The URI is built from getExternalFileLocation,
     * while delete uses getExternalCacheFileLocation for the same filename.
     */
    public static Uri getUriForUrl(Context context, String url) {

        if (!isDownloaded(context, url)) {
            return null;
        } else {

            String filename = UrlImageViewHelper.getFilenameForUrl(url);
            File file = UrlImageViewHelper.getExternalFileLocation(filename);
            return Uri.fromFile(file);

        }

    }


    /**
     * MATCH_DEFAULT_ONLY limits matches to activities declaring CATEGORY_DEFAULT, the ones an
     * implicit startActivity can reach. At least one match returns true.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(action);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }

    public static void dispatchTakePictureIntent(Fragment fragment, Uri outputUri, int chooseImageRequestCode) {

        Intent chooseImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        chooseImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

        PackageManager packageManager = fragment.getActivity().getPackageManager();

        Intent getParentIntent = new Intent();
        getParentIntent.setType("image/*");
        getParentIntent.setAction(Intent.ACTION_GET_CONTENT);
        List<ResolveInfo> apps = packageManager.queryIntentActivities(getParentIntent, 0);

        List<Intent> allIntents = new ArrayList<Intent>();

        for (int i = 0; i < apps.size(); i++) {
            ResolveInfo res = apps.get(i);

            String packageName = res.activityInfo.packageName;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

            intent.setType("image/*");
            // An explicit ComponentName pins each extra intent to one activity, so the chooser
            // lists each as its own entry.
            intent.setComponent(new ComponentName(packageName, res.activityInfo.name));
            allIntents.add(intent);
        }

        // Create the "chooser" intent--we always present this to the user, rather than relying on
        // the default-intent behavior.
        final Intent chooserIntent = Intent.createChooser(
                chooseImageIntent,
                fragment.getResources().getString(R.string.pick_photo_source_title));

        // EXTRA_INITIAL_INTENTS takes an array of Parcelables, so the list is copied into an
        // Intent array of the same size. An empty list gives an empty array and only the main
        // entry.
        Intent[] intentCollection = new Intent[allIntents.size()];
        allIntents.toArray(intentCollection);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentCollection);

        fragment.startActivityForResult(chooserIntent, chooseImageRequestCode);

    }

    /**
     * This is the reverse of the picture flow: the main entry picks an existing video, and each
     * capture activity becomes an extra entry carrying the limits. EXTRA_VIDEO_QUALITY 1 requests
     * high quality, the duration limit is in seconds and the size limit is in bytes.
     */
    public static void dispatchTakeVideoIntent(Fragment fragment, Uri outputUri, int chooseVideoRequestCode, int videoLengthInSeconds, long videoMaxBytes) {

        Intent chooseVideoIntent = new Intent(Intent.ACTION_PICK);
        chooseVideoIntent.setType("video/*");

        PackageManager packageManager = fragment.getActivity().getPackageManager();

        Intent getParentIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        List<ResolveInfo> apps = packageManager.queryIntentActivities(getParentIntent, 0);


        List<Intent> allIntents = new ArrayList<Intent>();

        for (int i = 0; i < apps.size(); i++) {
            ResolveInfo res = apps.get(i);

            String packageName = res.activityInfo.packageName;

            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

            intent.setComponent(new ComponentName(packageName, res.activityInfo.name));

            if (outputUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                // Grants the capture app read and write access to outputUri so it can write into a
                // content URI. setFlags replaces any earlier flags on this intent.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, videoLengthInSeconds);
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, videoMaxBytes);

            allIntents.add(intent);
        }

        // Create the "chooser" intent--we always present this to the user, rather than relying on
        // the default-intent behavior.
        final Intent chooserIntent = Intent.createChooser(
                chooseVideoIntent,
                fragment.getResources().getString(R.string.pick_video_source_title));


        Intent[] intentCollection = new Intent[allIntents.size()];
        allIntents.toArray(intentCollection);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentCollection);

        fragment.startActivityForResult(chooserIntent, chooseVideoRequestCode);

    }

    /**
     * Despite the name, the check tests whether the string ends with a MIME type. For example,
     * "VIDEO/MP4" lowercases to a match, while "video/quicktime" or a file path ending in .mp4
     * does not. A null or empty input returns false.
     */
    public static boolean isVideoPath(String pathToCheck) {

        if (TextUtils.isEmpty(pathToCheck)) {
            return false;
        } else {

            pathToCheck = pathToCheck.toLowerCase();

            return pathToCheck.endsWith("video/3gpp") || pathToCheck.endsWith("video/mp4");

        }

    }

    /**
     * Checks the MIME type that the ContentResolver reports for the URI. A null type, returned for
     * unknown content, falls into the empty check and yields false.
     */
    public static boolean isVideoPath(Context context, Uri videoUri) {
        String type = context.getContentResolver().getType(videoUri);
        return VideoUtils.isVideoPath(type);
    }

    /**
     * Copies a raw resource to outputPath in 1 KB chunks. Errors are printed rather than thrown,
     * so a failed copy can leave a partial file behind with no signal to the caller.
     */
    public static void copyToSdCard(Context context, int resourceId, String outputPath) {

        InputStream input = context.getResources().openRawResource(resourceId);
        FileOutputStream output = null;
        byte[] buff = new byte[1024];

        try {

            output = new FileOutputStream(outputPath);

            int len;

            // read returns -1 at end of stream, and the > 0 test stops the loop there.
            while ((len = input.read(buff)) > 0) {
                output.write(buff, 0, len);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The input stream closes first. An exception from either close is caught and only
            // printed.
            try {
                input.close();
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns whole seconds, truncated; for example, metadata of "90500" ms gives 90. It returns
     * -1 when no duration metadata exists. A setDataSource failure propagates to the caller, but
     * the retriever is released in every case.
     */
    public static int getVideoDuration(FileDescriptor videoFileDescriptor) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoFileDescriptor);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return time != null ? (int) (Long.parseLong(time) / 1000) : -1; //milliseconds --> seconds
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
