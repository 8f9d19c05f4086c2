/*
 * Shows a preview of a picture or video with a caption field. On save it either hands the caption
 * and media URI back to the messages screen, or, when another app shared the media, uploads it
 * directly. onCreate runs initShareState first; that method reads the launching intent and sets
 * the media type, the preview URI and the external-launch flag, which the preview, the tap handler
 * and the save path all read later. Tapping a picture opens the sketch screen, whose result
 * replaces the URI and redraws the preview; tapping a video opens an external player.
 * MediaUploader callbacks show and dismiss a progress dialog and then close the activity.
 */
package io.avocado.android.media;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.squareup.picasso.Picasso;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.TitleBarActivity;
import io.avocado.android.Typefaces;
import io.avocado.android.imageutils.ImagePicker;
import io.avocado.android.imageutils.ImagePicker.MEDIA;
import io.avocado.android.messages.MessagesFragment;
import io.avocado.android.picassotransformations.CropCircleTransformation;
import io.avocado.android.sketching.SketchActivity;
import io.avocado.android.tabs.TabBarActivity;
import io.avocado.android.video.VideoUtils;
import io.avocado.apiclient.AvocadoCouple;
import io.avocado.apiclient.AvocadoMedia;
import io.avocado.apiclient.AvocadoUser;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Leaf Activity displaying a caption prompt for a user to send along with their uploaded media.
 * The image displayed is provided via a URI pointing to the image.
 */
public class MediaUploadDetailsLeaf extends TitleBarActivity implements MediaUploader.Listener, VideoUtils.MyAlertDialogFragment.VideoAlertDialogListener {

    /**
     * Holds the raw string from the "io.avocado.uri" extra when the activity is opened without
     * ACTION_SEND; it is parsed into imageUri only in that case.
     */
    private String uriPath;
    /**
     * URI that is previewed, passed to the sketch screen or video player, and sent on save; a
     * saved sketch replaces it.
     */
    private Uri imageUri;
    /**
     * The stream URI exactly as the other app shared it, kept even when imageUri is switched to a
     * file URI.
     */
    private Uri incomingUriFromExternalShare;
    private ImageView imageView;
    /**
     * True only when initShareState accepted an ACTION_SEND stream with a content or file scheme.
     * It selects direct upload on save, skips the cancel confirmation and sets the result of
     * participateInUnlockScreen.
     */
    private boolean launchedFromExternalApp = false;
    /**
     * Set in initShareState from the MEDIA_TYPE extra, from a video MIME type, or to PICTURE by
     * default. It chooses the thumbnail or Picasso preview, the player or sketch screen on tap,
     * and the checks run on save.
     */
    private MEDIA mediaType;
    /**
     * Created in onMediaUploadStarted and dismissed in onMediaUploaded; null until an upload
     * starts.
     */
    private ProgressDialog uploadProgress;

    // Callback fired when the user presses the cancel button in the cancel confirmation dialog
    public void doCancel() {
        // Hides the keyboard opened for the caption field before the activity closes.
        hideKeyboard(getEditText());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initShareState, because shared EXTRA_TEXT is written
        // straight into the caption field, which is looked up by id.
        setContentView(R.layout.media_upload_details);

        setCustomSaveStringResource(R.string.button_done);

        // Must run before renderAvatar and renderImage, because it sets mediaType and imageUri,
        // which the preview, the click listener and the visibility switch below all read.
        initShareState();

        Typefaces.setAppDefaultTypeface(getAvocadoApp(), (TextView) findViewById(R.id.media_upload_detail_caption));

        // Assigned before renderImage, which silently does nothing while imageView is null.
        imageView = (ImageView) findViewById(R.id.media_upload_detail_image);

        renderAvatar();
        renderImage();

        Typefaces.setAppDefaultTypeface(getAvocadoApp(), (TextView) findViewById(R.id.tap_to_sketch_text));

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaType == MEDIA.VIDEO) {
                    VideoUtils.launchExternalVideoPlayer(MediaUploadDetailsLeaf.this, imageUri.toString());
                }
                else {
                    Intent sketchActivity = new Intent(MediaUploadDetailsLeaf.this, SketchActivity.class);
                    // Passes the current imageUri, which may already be an earlier sketch; the
                    // result comes back in onActivityResult under REQ_CODE_SKETCH.
                    sketchActivity.putExtra("image_uri", imageUri);
                    sketchActivity.putExtra("send_button_text", MediaUploadDetailsLeaf.this.getString(R.string.button_save));
                    startActivityForResult(sketchActivity, AvocadoApplication.REQ_CODE_SKETCH);
                }
            }
        });

        if( mediaType == MEDIA.VIDEO ) { // Hide "tap to sketch text" and show video play arrow
            findViewById(R.id.tap_to_sketch_text).setVisibility(View.GONE);
            findViewById(R.id.media_upload_video_thumbnail_play).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.tap_to_sketch_text).setVisibility(View.VISIBLE);
            findViewById(R.id.media_upload_video_thumbnail_play).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCancelClicked() {
        // The confirmation dialog guards a staged caption only for in-app launches; a share from
        // another app closes at once.
        if (!launchedFromExternalApp) {
            // The media type is passed so the dialog can pick the picture or video wording.
            MediaUploadDetailsLeaf.CancelConfirmationDialog dialog = MediaUploadDetailsLeaf.CancelConfirmationDialog.newInstance(mediaType);
            dialog.show(getSupportFragmentManager(), "caption_cancel_confirm");
        } else {
            finish();
        }
    }

    @Override
    protected void onSaveClicked() {
        hideKeyboard(getEditText());

        // The caption is read before the branch, so both the direct upload and the returned intent
        // carry the field's text, which may be empty.
        String caption = getCaptionFromEditText();
        String uriString = imageUri.toString();

        if (launchedFromExternalApp) {
            // If we are uploading a media file from an external app we upload the media immediately
            if( mediaType == MEDIA.VIDEO) {
                int videoDuration = 0; // video duration measured in seconds
                long fileSize = 0; // fileSize measured in bytes

                ParcelFileDescriptor pfd = null;
                try {
                    // Any failure here leaves fileSize and videoDuration at 0, and the checks
                    // below then show the too-small alert.
                    pfd = getContentResolver().openFileDescriptor(incomingUriFromExternalShare, "r");
                    fileSize = pfd.getStatSize();
                    videoDuration = VideoUtils.getVideoDuration(pfd.getFileDescriptor());
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // The descriptor is closed whether or not reading succeeded; pfd is still null
                    // if openFileDescriptor threw.
                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Log.i("AvocadoApp", "Video size: " + fileSize);

                long videoMaxSize = getAvocadoApp().getAllowedVideoLengthInBytes();
                int videoMaxDuration = getAvocadoApp().getAllowedVideoLengthInSeconds();

                // The checks run in a fixed order: duration over the limit, then unreadable or
                // tiny input, then byte size. For example, with a 30-second limit a 45-second clip
                // gets the too-long alert even if its size is also too large; a 10-second clip of
                // 500 bytes gets the too-small alert.
                if (videoDuration > videoMaxDuration) {
                    VideoUtils.MyAlertDialogFragment errorMessageDialog = VideoUtils.getVideoTooLongAlert(this, videoDuration, videoMaxDuration, false);
                    errorMessageDialog.show(getSupportFragmentManager(), "error_dialog");
                } else {
                    // if we don't have a proper duration value for the video
                    if ( videoDuration < 1 || fileSize < 1024 ) {
                        VideoUtils.MyAlertDialogFragment errorMessageDialog = VideoUtils.displayVideoTooSmallAlert(this);
                        errorMessageDialog.show(getSupportFragmentManager(), "error_dialog");
                    }
                    else {
                        // Only a video that passed both duration checks and has at least 1024
                        // bytes reaches the size limit.
                        if (fileSize > videoMaxSize) {
                            VideoUtils.MyAlertDialogFragment errorMessageDialog = VideoUtils.getExternalVideoTooLargeAlert(this);
                            errorMessageDialog.show(getSupportFragmentManager(), "error_dialog");
                        } else {
                            // Uploads imageUri, which may be a file URI derived from the share,
                            // with this activity as listener, so the upload callbacks drive the
                            // progress dialog and the closing.
                            MediaUploader uploader = new MediaUploader(getAvocadoApp(), imageUri, caption, false, mediaType, this, null);
                            uploader.upload();
                        }
                    }
                }
            }
            else {
                // if photo upload the photo data
                MediaUploader uploader = new MediaUploader(getAvocadoApp(), imageUri, caption, false, mediaType, this, null);
                // Shared pictures skip every size and duration check.
                uploader.upload();
            }
        } else {
            // Otherwise we return back to the Messaging leaf to stage the caption + media for sending
            Intent data = new Intent(this, TabBarActivity.class);
            // CLEAR_TOP together with the messages fragment name targets the messages tab;
            // from_caption marks the caption and URI extras as coming from here.
            data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            data.putExtra("fragment_name", MessagesFragment.class.getName());
            data.putExtra("from_caption", true);
            data.putExtra("caption", caption);
            data.putExtra("uri", uriString);
            data.putExtra(ImagePicker.MEDIA_TYPE, mediaType);
            // The intent is returned as the activity result rather than started, so the caller
            // receives it in its own onActivityResult.
            setResult(RESULT_OK, data);

            finish();
        }
    }

    private void initShareState() {
        // Reset first, so only an accepted content or file share below sets it to true.
        launchedFromExternalApp = false;




        boolean loggedIn = true;
        AvocadoApplication app = getAvocadoApp();
        if( app == null ) {
            loggedIn = false;
        }
        else
        {
            // The application is initialised before the couple is read. A missing couple, a
            // missing current user or an unverified user all count as not logged in.
            app.initialize();
            AvocadoCouple couple = app.getCouple();
            if( couple == null || couple.getCurrentUser() == null || !couple.getCurrentUser().getIsVerified()) {
                loggedIn = false;
            }
        }

            // The dialog cannot be cancelled and its only button finishes the activity; the intent
            // is still processed below while it is showing.
            if (!loggedIn) {
                String title = getString(R.string.media_action_cannot_share_title);
                String message = getString(R.string.media_action_cannot_share_message);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                MediaUploadDetailsLeaf.this.finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }

            final Intent intent = getIntent();
            if (intent == null) {
                finish();
            } else {
                // Without a MEDIA_TYPE extra the media is treated as a picture. A video MIME type
                // on a content or file share overrides this further down.
                if (intent.hasExtra(ImagePicker.MEDIA_TYPE)) {
                    MEDIA mediaType = (MEDIA) intent.getSerializableExtra(ImagePicker.MEDIA_TYPE);
                    this.mediaType = mediaType;
                } else {
                    this.mediaType = MEDIA.PICTURE;
                }

                intent.getFlags();
                String action = intent.getAction();
                // Any other action, including none, is treated as an in-app launch that carries a
                // URI string.
                if (action != null && action.equals(Intent.ACTION_SEND)) {
                    Log.i("AvocadoApp", "MediaUploadDetailsLeaf ACTION_SEND");

                    Bundle extras = intent.getExtras();

                    // Check for string extra
                    if (extras != null) {
                        // Shared text becomes the initial caption; empty text leaves the field as
                        // the layout set it.
                        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                        if (!TextUtils.isEmpty(sharedText)) {
                            setCaptionFromString(sharedText);
                        }
                    }

                    if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) { // if we get data to be uploaded from another app via SEND intent, we set up the caption leaf
                        Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                        if (uri != null) {
                            String scheme = uri.getScheme();
                            if (scheme != null && scheme.equals("content")) {

                                String mimeType = intent.getType();

                                // try to get a file uri from the uri we're given.
                                String filePath;
                                // Cleared so the fallback below can tell whether the cursor
                                // produced a usable file path.
                                imageUri = null;
                                // The content and file branches set this. The video size and
                                // duration checks in onSaveClicked read from this original URI,
                                // not from imageUri.
                                incomingUriFromExternalShare = uri;

                                // lots of hoops to jump through to get the image / video from external sources.
                                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                                if (cursor != null) {
                                    // If the cursor has no rows, reading the column throws and the
                                    // catch falls back to the given uri.
                                    cursor.moveToFirst();
                                    try {
                                        int idx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                        filePath = cursor.getString(idx);
                                        File dataFile = new File(filePath);
                                        // A path inside this app's own data directory is never
                                        // turned into a file URI; imageUri then stays null and the
                                        // content URI is used.
                                        if (!isInsideAppDataDir(dataFile)) {
                                            imageUri = Uri.fromFile(dataFile);
                                        }
                                    } catch (Exception e) {
                                        // could not find default data column for image or video, fall back to the given uri
                                    } finally {
                                        cursor.close();
                                    }
                                }

                                // Covers three cases: no cursor, no DATA column, or a path inside
                                // app data.
                                if (imageUri == null) {
                                    imageUri = uri;
                                }

                                // The MIME type can only raise the type to VIDEO; it never turns a
                                // VIDEO from the MEDIA_TYPE extra back into PICTURE.
                                if (!TextUtils.isEmpty(mimeType) && mimeType.startsWith("video")) {
                                    mediaType = MEDIA.VIDEO;
                                }

                                launchedFromExternalApp = true;
                            }
                            else if ( scheme != null && scheme.equals("file")) {
                                // if external file is already a file that isn't in the Android library then we can use it as is
                                String path = uri.getPath();
                                // A file URI with no path, or one pointing into this app's data
                                // directory, ends the activity instead of being shown or uploaded.
                                if (path == null || isInsideAppDataDir(new File(path))) {
                                    Log.i("AvocadoApp", "MediaUploadDetailsLeaf Finishing due to file uri in app data");
                                    finish();
                                } else {
                                    // Both URIs are the same here, since a file URI needs no
                                    // conversion.
                                    imageUri = uri;
                                    incomingUriFromExternalShare = uri;
                                    String mimeType = intent.getType();
                                    if (!TextUtils.isEmpty(mimeType) && mimeType.startsWith("video")) {
                                        mediaType = MEDIA.VIDEO;
                                    }
                                    launchedFromExternalApp = true;
                                }
                            } else {
                                // Schemes other than content and file, and a null scheme, close
                                // the activity.
                                finish();
                            }
                        } else {
                            Log.i("AvocadoApp", "MediaUploadDetailsLeaf Finishing due to nul uri");
                            finish();
                        }
                    } else {
                        Log.i("AvocadoApp", "MediaUploadDetailsLeaf due to null extras or it does not contain a stream");
                        finish();
                    }
                } else {
                    // get image that was created in the camera
                    uriPath = getIntent().getStringExtra("io.avocado.uri");
                    if (uriPath != null) {
                        imageUri = Uri.parse(uriPath);
                    } else {
                        Log.i("AvocadoApp", "MediadUploadDetailsLeaf exiting unknown");
                        finish();
                    }
                }
            }
    }

    @Override
    public boolean participateInUnlockScreen() {
        // Returns false for shares from other apps and true for in-app launches.
        return !launchedFromExternalApp;
    }

    /**
     * Compares canonical paths, so symbolic links and ".." segments are resolved first. With a
     * data directory of /data/data/app, /data/data/app/files/a.jpg is inside, while
     * /data/data/appx/a.jpg is not, because a separator is appended before the prefix test. If
     * either path cannot be resolved, the file counts as inside, so callers refuse it.
     */
    private boolean isInsideAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private void setCaptionFromString(String text) {
        // An existing caption is kept when the text is null or empty.
        if (!TextUtils.isEmpty(text)) {
            getEditText().setText(text);
        }
    }

    public String getCaptionFromEditText() {
        return getEditText().getText().toString();
    }

    public EditText getEditText() {
        // Looked up by id on each call rather than cached.
        return (EditText) findViewById(R.id.media_upload_detail_caption);
    }

    /**
     * Shows the current user's avatar as a 50 dp circle. A missing application, couple, user or
     * avatar URL hides the view instead. The view becomes visible only once Picasso has loaded the
     * image, and a load error hides it.
     */
    public void renderAvatar() {
        final ImageView avatarView = (ImageView)findViewById(R.id.media_upload_detail_avatar);

        AvocadoApplication app = getAvocadoApp();
        if( app == null ) {
            avatarView.setVisibility(View.GONE);
            return;
        }
        AvocadoCouple couple = app.getCouple();
        if( couple == null ) {
            avatarView.setVisibility(View.GONE);
            return;
        }
        AvocadoUser currentUser = couple.getCurrentUser();
        if(currentUser == null ) {
            avatarView.setVisibility(View.GONE);
            return;
        }
        URL avatarUrl = currentUser.getAvatarUrl();
        if(avatarUrl == null ) {
            avatarView.setVisibility(View.GONE);
            return;
        }

        // The same pixel size is used for both sides, so the square crop becomes a full circle
        // after the transformation.
        int size = app.convertDpToPixels(50);

        Picasso.with(this).load(avatarUrl.toString()).
                resize(size, size).
                centerCrop().
                transform(new CropCircleTransformation()).
                noFade().into(avatarView, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                avatarView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError() {
                avatarView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Videos get a single frame decoded on the spot; pictures are loaded by Picasso.
     */
    public void renderImage() {
        if( imageView != null ) {
            if( mediaType == MEDIA.VIDEO) {
                // Generate thumbnail from video
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                android.graphics.Bitmap thumbnail = null;

                try {
                    retriever.setDataSource(this, imageUri);
                    // getFrameAtTime with no arguments lets the retriever choose the frame; any
                    // exception leaves thumbnail null.
                    thumbnail = retriever.getFrameAtTime();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        // The retriever is released in every case, and its own catch keeps a
                        // failed release from escaping.
                        retriever.release();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }

                if (thumbnail != null) {
                    imageView.setImageBitmap(thumbnail);
                } else {
                    Log.e("AvocadoApp", "Could not load image from Uri: " + imageUri);
                    // Without a frame there is nothing to preview, so the activity closes.
                    finish();
                }
            } else {
                // The target box is 440 by 520 dp in pixels and centerCrop fills it. Bypassing
                // Picasso's memory cache makes each render decode the image again, as happens
                // after a sketch replaces imageUri.
                int width = getAvocadoApp().convertDpToPixels(440);
                int height = getAvocadoApp().convertDpToPixels(520);
                Picasso.with(this).load(imageUri).centerCrop().resize(width, height).skipMemoryCache().noFade().into(imageView);
            }
        }
    }

    @Override
    public void onMediaUploadStarted(Uri imageUri, boolean isPhoto, String caption, String id) {
        // onMediaUploadProgress does nothing, so the dialog shows only the send message until the
        // upload finishes.
        uploadProgress = startProgressDialog();
        uploadProgress.setMessage(getString(R.string.media_action_send_photo));
    }

    @Override
    public void onMediaUploaded(AvocadoMedia media, Uri uri, MediaUploader mediaUploader, String id) {
        try {
            // The dismiss is wrapped so that a failure there still lets the activity set its
            // result and close.
            uploadProgress.dismiss();
        }catch(Exception e) {
            e.printStackTrace();
        }
        // RESULT_OK is set without data, unlike the in-app save path, which returns the caption
        // and URI.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onMediaUploadProgress(Integer progress, boolean isPhoto, String id) {

    }

    // Cancellation dialog
    public static class CancelConfirmationDialog extends SherlockDialogFragment {
        /**
         * The media type travels in the fragment arguments bundle, which the framework restores
         * when the dialog fragment is recreated.
         */
        public static CancelConfirmationDialog newInstance(MEDIA mediaType) {
            CancelConfirmationDialog frag = new CancelConfirmationDialog();
            Bundle args = new Bundle();

            args.putSerializable("media_type", mediaType);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            MEDIA mediaType = (MEDIA)getArguments().getSerializable("media_type");

            // Only PICTURE gets the picture wording; any other value, including null, gets the
            // video wording.
            builder.setMessage(mediaType == MEDIA.PICTURE ? R.string.caption_cancel_confirmation_picture : R.string.caption_cancel_confirmation_video)
                    .setPositiveButton(R.string.caption_cancel_confirmation_media_yes_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The host activity must be a MediaUploadDetailsLeaf for this cast;
                            // doCancel hides the keyboard and finishes it.
                            MediaUploadDetailsLeaf activity = (MediaUploadDetailsLeaf) getSherlockActivity();
                            activity.doCancel();
                            MediaUploadDetailsLeaf.CancelConfirmationDialog.this.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.caption_cancel_confirmation_media_no_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            MediaUploadDetailsLeaf.CancelConfirmationDialog.this.dismiss();
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        Log.i("AvocadoApp", "onActivityResult MediaUploadDetailsLeaf, requestCode: " + requestCode + " resultCode: " + resultCode);

        // Only the sketch request is handled here; every other request code goes to the
        // superclass.
        if (requestCode == AvocadoApplication.REQ_CODE_SKETCH) {
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    // we got an uri to a sketching
                    String uriString = intent.getStringExtra("uri");
                    // The sketch comes back as a URI string in the "uri" extra and replaces
                    // imageUri, so later taps and saves use the sketch. A cancelled sketch or a
                    // null intent keeps the previous image.
                    imageUri = Uri.parse(uriString);

                    // Update the preview image with the sketch.
                    renderImage();
                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Both buttons of the video alert dialogs shown from onSaveClicked close the activity whatever
     * deleteMediaClicked holds, and no upload is started.
     */
    @Override
    public void okButtonClick(boolean deleteMediaClicked) {
        finish();
    }

    @Override
    public void cancelButtonClick(boolean deleteMediaClicked) {
        finish();
    }
}
