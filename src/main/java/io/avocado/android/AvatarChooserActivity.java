/*
 * Lets the signed-in user replace their avatar while showing both partners' avatars and names,
 * read once from the app's couple in onCreate, which finishes with a toast if the couple or
 * current user is missing. Tapping your avatar or the go or retake button opens the ImagePicker
 * dialog. A sketch (a picked Intent whose requestCode extra is 24) goes to SketchUploadTask; any
 * other picked URI goes through the cropper and onActivityResult into SetAvatarFromBitmapTask, and
 * a picked Bitmap is uploaded directly. Each path ends in onAvatarUploadComplete, which swaps in
 * the retake/accept controls and shows a compliment. The progressDialog field is shared by these
 * paths, and whichever callback finishes dismisses it.
 */
package io.avocado.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import io.avocado.android.broadcasting.Receiver;
import io.avocado.android.imageutils.BitmapUtils;
import io.avocado.android.imageutils.ImagePicker;
import io.avocado.android.picassotransformations.CropCircleTransformation;
import io.avocado.android.sketching.SketchUploadTask;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.AvocadoAPIRequest;
import io.avocado.apiclient.AvocadoCouple;
import io.avocado.apiclient.AvocadoMedia;
import io.avocado.apiclient.AvocadoNotLoggedInException;
import io.avocado.apiclient.AvocadoUser;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Acts as the picker's listener, the avatar-changed receiver's listener and the sketch upload
 * callback, so results from all three reach this one screen.
 */
public class AvatarChooserActivity extends BaseActivity implements ImagePicker.Listener, Receiver.AvatarChangedListener, SketchUploadTask.SketchAvatarUploaded {

    /**
     * Created in onCreate with a "send_button_text" argument so the picker's confirm button reads
     * as the save label.
     */
    private ImagePicker imagePicker;
    private String yourName;
    private String theirName;
    /**
     * Set when an upload starts and dismissed by whichever completion callback runs; null until
     * the first upload.
     */
    private ProgressDialog progressDialog;
    /**
     * Captured once in onCreate; the render methods re-read the couple from the app instead of
     * using this field.
     */
    private AvocadoCouple couple;
    /**
     * Edge length in pixels used for both the cropper's output and Picasso's resize, so cropped
     * uploads and rendered avatars are 255 by 255.
     */
    public static final int CROP_SIZE = 255;

    protected final String LOG_TAG = "AvocadoApp";

    public void onCreate(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "AvatarChooserActivity onCreate");
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        imagePicker = new ImagePicker();
        Bundle args = new Bundle();
        args.putString("send_button_text", getString(R.string.button_save));
        imagePicker.setArguments(args);

        setContentView(R.layout.avatar_chooser);

        couple = getAvocadoApp().getCouple();

        // Without this guard the name lookups and configure calls below would dereference a null
        // user; returning right after finish() leaves the views unconfigured.
        if (couple == null || couple.getCurrentUser() == null) {
            Log.i(LOG_TAG, "AvatarChooserActivity couple or couple.getCurrentUser is null, finishing");
            Toast.makeText(this, getString(R.string.settings_connectivity_error), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        yourName = couple.getCurrentUser().getFirstName();
        // With no partner, theirName is the empty string, and the subtitle and compliments are
        // formatted with it as is.
        theirName = couple.getOtherUser() != null ? couple.getOtherUser().getFirstName() : "";

        configureAvatars();
        configureTitle();
        configureSubtitle();
        configureGoButton();
        configureCancelButton();
        configureRetakeButton();
        configureAcceptButton();

        configureCompliment();
        listenForAvatarChanged();
    }

    protected void showMediaPickerDialog() {
        imagePicker.showDialog(this);
    }

    /**
     * Picks one of nine compliment resources and formats it with the partner's first name;
     * nextInt(9) yields an index from 0 to 8.
     */
    private String getRandomCompliment() {
        List<Integer> COMPLIMENTS = Arrays.asList(R.string.avatar_chooser_compliment_1,
                R.string.avatar_chooser_compliment_2,
                R.string.avatar_chooser_compliment_3,
                R.string.avatar_chooser_compliment_4,
                R.string.avatar_chooser_compliment_5,
                R.string.avatar_chooser_compliment_6,
                R.string.avatar_chooser_compliment_7,
                R.string.avatar_chooser_compliment_8,
                R.string.avatar_chooser_compliment_9);
        int index = new Random().nextInt(COMPLIMENTS.size());
        if (index < 0) {
            index = 0;
        }
        return getString(COMPLIMENTS.get(index), theirName);
    }

    private void configureCompliment() {
        TextView complimentView = (TextView) findViewById(R.id.avatar_chooser_compliment);
        if (complimentView != null) {
            Typefaces.setAppDefaultTypeface(getAvocadoApp(), complimentView);
        }
    }

    /**
     * Sets a fresh compliment and fades it in over 600 ms after a 150 ms delay, keeping it visible
     * afterwards through fill-after. The move animation is added and the set started only in
     * portrait, so in other orientations the text is set but no animation runs.
     */
    private void showCompliment() {
        TextView complimentView = (TextView) findViewById(R.id.avatar_chooser_compliment);
        if (complimentView != null) {
            complimentView.setText(getRandomCompliment());
            AnimationSet animationSet = new AnimationSet(false);
            AlphaAnimation fadeInCompliment = new AlphaAnimation(0.0f, 1.0f);
            fadeInCompliment.setDuration(600);
            fadeInCompliment.setStartOffset(150);
            fadeInCompliment.setFillEnabled(true);
            fadeInCompliment.setFillAfter(true);
            animationSet.addAnimation(fadeInCompliment);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                Animation moveCompliment = AnimationUtils.loadAnimation(this, R.anim.animate_avatar_compliment);
                moveCompliment.setFillAfter(true);
                animationSet.addAnimation(moveCompliment);
                complimentView.startAnimation(animationSet);
            }
        }
    }

    /**
     * Shows the default left image first, then starts remote loads for both partners; names get
     * the default typeface.
     */
    private void configureAvatars() {
        ImageView youAvatarView = (ImageView) findViewById(R.id.avatar_chooser_you_avatar);
        youAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMediaPickerDialog();
            }
        });
        youAvatarView.setImageResource(R.drawable.default_avatar_left);
        renderYourAvatar();
        renderTheirAvatar();
        TextView yourNameView = (TextView) findViewById(R.id.avatar_chooser_you_name);
        TextView theirNameView = (TextView) findViewById(R.id.avatar_chooser_them_name);
        yourNameView.setText(yourName);
        theirNameView.setText(theirName);
        Typefaces.setAppDefaultTypeface(getAvocadoApp(), yourNameView);
        Typefaces.setAppDefaultTypeface(getAvocadoApp(), theirNameView);
    }


    /**
     * Reads the current user from the app's couple on each call rather than the field from
     * onCreate, so later calls render whatever avatar URL the app then holds.
     */
    private void renderYourAvatar() {
        AvocadoUser me = getAvocadoApp().getCouple().getCurrentUser();
        URL avatarURL = null;
        if (me != null) {
            avatarURL = me.getAvatarUrl();
        }
        renderAvatar(R.id.avatar_chooser_you_avatar, avatarURL, R.drawable.default_avatar_left);
    }

    private void renderTheirAvatar() {
        AvocadoUser them = getAvocadoApp().getCouple().getOtherUser();
        URL avatarURL = null;
        if (them != null) {
            avatarURL = them.getAvatarUrl();
        }
        renderAvatar(R.id.avatar_chooser_them_avatar, avatarURL, R.drawable.default_avatar_right);
    }


    /**
     * Loads through Picasso with the given default as placeholder while loading, center-crops to
     * CROP_SIZE square, then applies the circle transformation with no fade-in.
     */
    private void renderAvatar(int resourceId, URL avatarUrl, int defaultResourceID) {
        ImageView avatarView = (ImageView) findViewById(resourceId);
        // Nothing is loaded without a URL; the view keeps its current image
        if (avatarUrl != null) {
            Picasso.with(this).load(avatarUrl.toString())
                .placeholder(defaultResourceID)
                .resize(CROP_SIZE, CROP_SIZE)
                .centerCrop()
                .transform(new CropCircleTransformation())
                .noFade()
                .into(avatarView);
        }
    }

    private void configureTitle() {
        TextView titleView = (TextView) findViewById(R.id.avatar_chooser_title);
        Typefaces.setAppThinTypeface(getAvocadoApp(), titleView);
    }

    private void configureSubtitle() {
        TextView subtitleView = (TextView) findViewById(R.id.avatar_chooser_subtitle);
        // The subtitle resource is formatted with the partner's name, which may be empty.
        subtitleView.setText(getString(R.string.avatar_chooser_subtitle_label, theirName));
        Typefaces.setAppDefaultTypeface(getAvocadoApp(), subtitleView);
    }

    private Button getGoButton() {
        return (Button) findViewById(R.id.avatar_chooser_go_button);
    }

    private void configureGoButton() {
        Button goButton = getGoButton();
        Typefaces.setAppButtonTypeface(getAvocadoApp(), goButton);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMediaPickerDialog();
            }
        });
    }

    private Button getCancelButton() {
        return (Button) findViewById(R.id.avatar_chooser_cancel_button);
    }

    private void configureCancelButton() {
        Button cancelButton = getCancelButton();
        Typefaces.setAppButtonTypeface(getAvocadoApp(), cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports a cancel to the launching activity; an avatar already uploaded during
                // this visit stays set.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void configureRetakeButton() {
        Button retakeButton = (Button) findViewById(R.id.avatar_chooser_retake_button);
        Typefaces.setAppButtonTypeface(getAvocadoApp(), retakeButton);
        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMediaPickerDialog();
            }
        });
    }

    private void configureAcceptButton() {
        Button acceptButton = (Button) findViewById(R.id.avatar_chooser_accept_button);
        Typefaces.setAppButtonTypeface(getAvocadoApp(), acceptButton);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports success; this button appears only after an upload completes, through
                // showPostPhotoControls.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * One-way swap from the starting controls to the retake/accept controls; nothing here switches
     * them back.
     */
    private void showPostPhotoControls() {
        View startingControls = findViewById(R.id.avatar_chooser_starting_controls);
        View postPhotoControls = findViewById(R.id.avatar_chooser_post_photo_controls);
        startingControls.setVisibility(View.GONE);
        postPhotoControls.setVisibility(View.VISIBLE);
    }

    /**
     * Common finish for the crop, sketch and picker-upload paths: re-render your avatar, show
     * retake/accept, then the compliment.
     */
    public void onAvatarUploadComplete() {
        renderYourAvatar();
        showPostPhotoControls();
        showCompliment();
    }

    public void launchImageCropActivity(Uri uri) {
        // Asks for a square crop of CROP_SIZE; the result comes back to onActivityResult under
        // BitmapUtils.CROP_REQUEST_CODE.
        BitmapUtils.startImageCropper(this, uri, CROP_SIZE, CROP_SIZE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only crop results are handled here; every other request code goes to the superclass. A
        // crop returning null data does nothing.
        if (requestCode == BitmapUtils.CROP_REQUEST_CODE) {
            if (data != null) {
                // The cropped image arrives as a Bitmap in the "data" extra; if it is absent, a
                // toast is shown and nothing is uploaded.
                Bitmap bmp = data.getParcelableExtra("data");
                if (bmp == null) {
                    Log.i(LOG_TAG, "$$ Error onMediaPicked returned no bitmap");
                    Toast.makeText(getApplicationContext(), "Sorry, failed to find image", Toast.LENGTH_LONG).show();
                } else {
                    uploadAvatar(bmp);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void uploadAvatar(Bitmap bmp) {
        new SetAvatarFromBitmapTask(bmp).execute();
    }

    /**
     * On success, shows the returned bitmap at once, then onAvatarUploadComplete re-renders from
     * the user's URL. The dialog is dismissed whether or not the upload worked.
     */
    public void onSketchAvatarUploaded(Bitmap bmp) {
        if (bmp == null) {
            Log.i(LOG_TAG, "Avatar upload failed.");
        } else {
            Log.i(LOG_TAG, "Avatar successfully set.");
            ImageView yourAvatarView = (ImageView) findViewById(R.id.avatar_chooser_you_avatar);
            yourAvatarView.setImageBitmap(bmp);
            onAvatarUploadComplete();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void onMediaPicked(Uri uri, Intent data) {
        Log.i(LOG_TAG, "onMediaPicked uri Launching image cropper");
        boolean isSketch = false;
        // getIntExtra defaults to 0, so an Intent without the extra takes the crop path.
        if (data != null && data.getIntExtra("requestCode", 0) == 24) {
            isSketch = true;
        }
        if (isSketch) {
            new SketchUploadTask(uri, this, getAvocadoApp(), this).execute(null, null, null);
        } else {
            launchImageCropActivity(uri);
        }
    }

    /**
     * A picked bitmap is uploaded as is, with no crop step.
     */
    public void onMediaPicked(Bitmap bmp) {
        Log.i(LOG_TAG, "onMediaPicked bmp uploading avatar Launching image cropper");
        uploadAvatar(bmp);
    }

    public void onAvatarChanged(Intent intent) {
        renderYourAvatar();
        renderTheirAvatar();
    }

    /**
     * Kept in the shared field so onMediaUploaded or onSketchAvatarUploaded can dismiss it.
     */
    public void onMediaUploadStarted(Uri imageUri) {
        // start dialog
        progressDialog = startProgressDialog();
    }

    public void onMediaUploadProgress(Integer progress) {
        // progress is not shown
    }

    public void onMediaUploaded(AvocadoMedia media, Uri uri) {
        // done
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        onAvatarUploadComplete();
    }

    /**
     * onPreExecute shows the dialog on the UI thread, doInBackground writes the bitmap to a cache
     * file and uploads it off the UI thread while passing itself as upload listener, and
     * onPostExecute reports on the UI thread.
     */
    private class SetAvatarFromBitmapTask extends AsyncTask<Void, Void, AvocadoUser> implements AvocadoAPIRequest.UploadListener {
        private Bitmap bmp;

        public SetAvatarFromBitmapTask(Bitmap bmp) {
            this.bmp = bmp;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = startProgressDialog();
        }

        @Override
        protected AvocadoUser doInBackground(Void... params) {
            AvocadoUser user = null;
            try {
                // The upload needs a file, so the bitmap is first saved under the "new_avatar"
                // cache name; a null file means no upload and a null result.
                File photo = BitmapUtils.getNewCacheFileFromBitmap(bmp, "new_avatar", AvatarChooserActivity.this);
                if (photo == null) {
                    Log.e(LOG_TAG, "We couldn't find the file of the avatar that got picked.");
                } else {
                    // The client returns the updated user; a non-null value is what onPostExecute
                    // treats as success.
                    user =  getAvocadoApp().getApiClient().setAvatar(photo, this);
                }
            } catch (AvocadoNotLoggedInException e) {
                Log.e(LOG_TAG, "Avatar can't be changed. We're not logged in..", e);
            } catch (AvocadoAPIException e) {
                Log.e(LOG_TAG, "An unknown API error happened while changing avatars.", e);
            }
            // Null after either caught API exception or a missing file; other exceptions are not
            // caught here.
            return user;
        }

        @Override
        protected void onPostExecute(AvocadoUser you) {
            if (progressDialog != null) {
                // Any exception from dismiss is printed and swallowed so the result handling below
                // still runs.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A failure is only logged: the controls stay as they were and no message is shown.
            if (you == null) {
                Log.i(LOG_TAG, "Avatar upload failed.");
            } else {
                Log.i(LOG_TAG, "Avatar successfully set.");
                onAvatarUploadComplete();
            }
        }

        @Override
        public void onUploadProgress(Integer progress) {
            // not used
        }
    }
}
