/*
 * A dialog that offers camera, sketch, image search and video buttons, starts the chosen activity
 * for a result, and hands the picked media to the hosting activity through Listener. onCreate
 * reads the arguments and any saved capture URI, and onCreateDialogView decides which buttons
 * show. onActivityResult only stores the result, and onResume later replays it through
 * onActivityResultAfterResume, which checks it and then calls onMediaPicked and dismisses.
 * cameraCaptureUri is state shared by pickCamera, pickVideo, the result handler, the saved
 * instance state and the alert button callbacks.
 */
package io.avocado.android.imageutils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.BaseDialog;
import io.avocado.android.R;
import io.avocado.android.Typefaces;
import io.avocado.android.imagesearch.ImageSearchLookup;
import io.avocado.android.sketching.SketchActivity;
import io.avocado.android.subscription.SubscriptionUpsellActivity;
import io.avocado.android.video.VideoUtils;
import io.avocado.apiclient.models.AvocadoImageSearchResult;

import java.io.File;
import java.util.Date;

/**
 * Intermediate dialog to allow the user to choose between camera, sketch, image search or video.
 * The calling activity must implement {@link Listener}.
 */
public class ImagePicker extends BaseDialog implements VideoUtils.MyAlertDialogFragment.VideoAlertDialogListener {

	/**
	 * Argument key. When true, image search is enabled even without a subscription.
	 */
	public static final String ALLOW_FREE_IMAGE_SEARCH = "allow_free_image_search";

	/**
	 * Argument key, read with a default of true. False hides the sketch button.
	 */
	public static final String ALLOW_SKETCH = "allow_sketch";

	/**
	 * Argument key, read with a default of false. The video button also needs a resolvable capture
	 * intent and a positive second limit.
	 */
	public static final String ALLOW_VIDEO = "allow_video";
	
	/**
	 * Argument key whose value is passed to SketchActivity as an extra under the same key.
	 */
	public static final String SEND_BUTTON_TEXT = "send_button_text";

	/**
	 * Marker embedded in generated camera file names, as VIDEO_URL_IDENTIFIER is in video names.
	 */
	public static final String CAMERA_URL_IDENTIFIER = "_camera_";
	public static final String VIDEO_URL_IDENTIFIER = "_video_";

  	// optional ints, send the max length in seconds and bytes
	// from the AvocadoApplication, send them as extras to override
	public static final String VIDEO_LENGTH_SECONDS = "video_length_seconds";
  	public static final String VIDEO_LENGTH_BYTES = "video_length_bytes";

  	/**
  	 * Key under which onMediaPicked stores the MEDIA value in the intent given to the listener.
  	 */
  	public static String MEDIA_TYPE = "MEDIA_TYPE";
    public static enum MEDIA {PICTURE, VIDEO};

	private boolean allowImageSearch = false;
	private boolean allowVideo = false;
	private boolean allowSketch = true;

	private String sketchSendButtonText = null;

	/**
	 * A file URI for a photo, a content URI for a video, or null. It is saved in
	 * onSaveInstanceState and restored in onCreate, so it survives recreation while the capture
	 * app runs.
	 */
	private Uri cameraCaptureUri;
	/**
	 * Both limits are read only when the video argument is true. Otherwise they stay 0, and a 0
	 * second limit hides the video button.
	 */
	private int maxVideoLengthInSeconds;
	private long maxVideoLengthInBytes;

    /**
     * The most recent video error alert shown from the result handler.
     */
    VideoUtils.MyAlertDialogFragment errorMessageDialog;

	/**
	 * True only when an image capture intent resolves and the device reports a front or a rear
	 * camera.
	 */
	private boolean cameraExists() {
		PackageManager pm = getActivity().getPackageManager();
		boolean frontCam = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		boolean rearCam = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		boolean intentAvail = VideoUtils.isIntentAvailable(getSherlockActivity(), MediaStore.ACTION_IMAGE_CAPTURE);
		if (intentAvail && (frontCam || rearCam)) {
			return true;
		}
		return false;
	}

	/**
	 * The bitmap variant is used when the camera returns only a thumbnail. The URI variant gets an
	 * intent that carries MEDIA_TYPE.
	 */
	public static interface Listener {
		public void onMediaPicked(Bitmap bmp);
		void onMediaPicked(Uri uri, Intent intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("AvocadoApp", "ImagePicker onCreate");

        // get the data from other state-dependent variables, for the photo taken on camera
        if (savedInstanceState != null) {
            // Restores the output URI chosen before the capture app took over, so the result can
            // still be located.
            Uri savedUri = savedInstanceState.getParcelable("uri");
            if (savedUri != null) {
                cameraCaptureUri = savedUri;
                Log.i("AvocadoApp","ImagePicker savedURi " + cameraCaptureUri);
            }
        }

		// Reset on every create. It becomes true with a subscription or the forcing argument.
		allowImageSearch = false;
		boolean forceAllowImageSearch = false;

		Bundle args = getArguments();
		if (args != null) {
			forceAllowImageSearch = args.getBoolean(ALLOW_FREE_IMAGE_SEARCH, false);
			allowSketch = args.getBoolean(ALLOW_SKETCH, true);
			sketchSendButtonText = args.getString(SEND_BUTTON_TEXT);
			allowVideo = args.getBoolean(ALLOW_VIDEO, false);
			if(allowVideo){
                // Argument values override the application defaults.
                maxVideoLengthInSeconds = args.getInt(VIDEO_LENGTH_SECONDS, getAvocadoApp().getAllowedVideoLengthInSeconds());
                maxVideoLengthInBytes = (long)args.getLong(VIDEO_LENGTH_BYTES, getAvocadoApp().getAllowedVideoLengthInBytes());
			}
		}

		if (getAvocadoApp().hasSubscription() || forceAllowImageSearch) {
			allowImageSearch = true;
		}
        pendingActivityResult = false; // if pending, don't process the activity result until after the activity has resumed

	}

    @Override
    public void onResume() {
        super.onResume();
        Log.i("AvocadoApp","ImagePicker onResume");
        // once resumed, process the result from the activity
        if(pendingActivityResult){
            onActivityResultAfterResume(pendingRequestCode, pendingResultCode, pendingData);
            pendingActivityResult = false;
        }
    }

    @Override
	protected int getMainLayoutId() {
		return R.layout.media_picker_dialog;
	}

	@Override
	protected void onCreateDialogView() {
		getDialog().setTitle(R.string.media_picker_dialog_prompt);

		// With no usable camera, the camera button is removed instead of left dead.
		final boolean isThereACamera = cameraExists();
		Button cameraButton = (Button) baseView.findViewById(R.id.media_picker_camera_button);
		if (isThereACamera) {
			cameraButton.setVisibility(View.VISIBLE);
			Typefaces.setAppButtonTypeface(getAvocadoApp(), cameraButton);
			cameraButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickCamera();
				}
			});
		} else {
			cameraButton.setVisibility(View.GONE);
		}

		Button sketchButton = (Button) baseView.findViewById(R.id.media_picker_sketch_button);
		Typefaces.setAppButtonTypeface(getAvocadoApp(), sketchButton);
		sketchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickSketch();
			}
		});

		Button searchButton = (Button) baseView.findViewById(R.id.media_picker_search_button);
		Typefaces.setAppButtonTypeface(getAvocadoApp(), searchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickSearch();
			}
		});

		Button videoButton = (Button) baseView.findViewById(R.id.media_picker_video_button);
		Typefaces.setAppButtonTypeface(getAvocadoApp(), videoButton);
		videoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickVideo();
			}
		});


		// The search button shows in both cases. Only its text differs, and pickSearch routes to
		// the upsell screen when search is not allowed.
		if (allowImageSearch) {
			searchButton.setText(R.string.image_search_button_sub);
		} else {
			searchButton.setText(R.string.image_search_button_no_sub);
		}

		if (allowSketch) {
			sketchButton.setVisibility(View.VISIBLE);
		} else {
			sketchButton.setVisibility(View.GONE);
		}

        // decide whether to hide or show the video button
        if (!VideoUtils.isIntentAvailable(getSherlockActivity(), MediaStore.ACTION_VIDEO_CAPTURE)) {
            allowVideo = false;
        }

        // A limit of 0, for example when the video argument was absent so the limits were never
        // read, hides the button.
        if (maxVideoLengthInSeconds <= 0) {
            allowVideo = false;
        }

        if(allowVideo){
            videoButton.setVisibility(View.VISIBLE);
        }else{
            videoButton.setVisibility(View.GONE);
        }

	}

	/**
	 * Builds a timestamped jpg name in the external cache directory. The URI is stored before
	 * dispatch so the result handler can inspect the file.
	 */
	private void pickCamera() {
		// Create the File where the photo should go
		File externalStorageDir = getSherlockActivity().getApplicationContext().getExternalCacheDir();
        File photo = new File(externalStorageDir, "avocado_image" + new Date().getTime() + CAMERA_URL_IDENTIFIER + ".jpg");

		cameraCaptureUri = Uri.fromFile(photo);
		VideoUtils.dispatchTakePictureIntent(this,cameraCaptureUri, CAPTURE_IMAGE_REQUEST_CODE);
	}

	private final static int CAPTURE_VIDEO_REQUEST_CODE = 26;

	private void pickVideo() {

        // save to the content provider
        String fileName = "avocado_video." + (new Date().getTime()) + VIDEO_URL_IDENTIFIER + ".mp4";
        // The content URI under this authority is also what okButtonClick and cancelButtonClick
        // look for when deciding to delete.
        cameraCaptureUri = Uri.parse("content://io.avocado.android.video.provider/" + fileName);

        if (!AvocadoApplication.isHoneycombAndUp()) { // no content providers on pre-honeycomb
            // With a null output URI, the capture app chooses its own location and the result must
            // come back in the intent data.
            cameraCaptureUri = null;
        }

		VideoUtils.dispatchTakeVideoIntent(this,cameraCaptureUri, CAPTURE_VIDEO_REQUEST_CODE,
			maxVideoLengthInSeconds, maxVideoLengthInBytes);
	}

	private void pickSketch() {
		Intent sketchIntent = new Intent(getSherlockActivity(), SketchActivity.class);
		if (sketchSendButtonText != null) {
			sketchIntent.putExtra(SEND_BUTTON_TEXT, sketchSendButtonText);
		}
		// The result comes back with SKETCH_REQUEST_CODE and carries a uri string extra.
		startActivityForResult(sketchIntent, SKETCH_REQUEST_CODE);
	}


	private void pickSearch() {
		if (allowImageSearch) {
			final Intent intent = new Intent(getSherlockActivity(), ImageSearchLookup.class);
			startActivityForResult(intent, SEARCH_REQUEST_CODE);
		} else {
			// Without permission, the upsell screen is started with no result expected, so the
			// dialog stays open.
			Intent intent = new Intent(getSherlockActivity(), SubscriptionUpsellActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Request codes tell results apart in onActivityResultAfterResume. The video code is 26.
	 */
	private final static int CAPTURE_IMAGE_REQUEST_CODE = 11;
	private final static int SEARCH_REQUEST_CODE = 13;
	private final static int SKETCH_REQUEST_CODE = 24;

    /**
     * Buffer for one activity result. A second result before onResume would overwrite the first.
     */
    private boolean pendingActivityResult = false;
    private Intent pendingData;
    private int pendingRequestCode;
    private int pendingResultCode;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Processing is deferred until onResume so that showing alerts and dismissing this dialog
		// happen only while the fragment is resumed.
		Log.i("AvocadoApp","onActivityResult ImagePicker, requestCode: " + requestCode + " resultCode: " + resultCode);
        pendingRequestCode = requestCode;
        pendingResultCode = resultCode;
        pendingData = data;
        pendingActivityResult = true;
        return;
	}

    public void onActivityResultAfterResume(int requestCode, int resultCode, Intent data) {
        Log.i("AvocadoApp","onActivityResult onActivityResultAfterResume ImagePicker, requestCode: " + requestCode + " resultCode: " + resultCode);
		// Any non-OK result, including a user cancel, closes the dialog without calling the
		// listener.
		if (resultCode != Activity.RESULT_OK) {
			Log.i("AvocadoApp","onActivityResult ImagePicker result not ok, exiting");
			dismissDialog();
		} else if (requestCode == CAPTURE_IMAGE_REQUEST_CODE) {
            Log.i("AvocadoApp","onActivityResult ImagePicker request code is (camera) : " + requestCode);
            // the cameraCaptureURI should not be null, but in case just skip
            if (cameraCaptureUri != null) {
                try {

                    File f = new File(cameraCaptureUri.getPath());

                    // decide whether to use the file or data generated
                    if (f.length() < 1024) { // file returned from the intent is too small
                        if(data != null){
                            Uri uri = data.getData();
                            if (uri != null) {
                                onMediaPicked(data.getData(), data, MEDIA.PICTURE);
                                dismissDialog();
                            } else if (data.hasExtra("data")) {
                                Bitmap thumbnail = (Bitmap) data.getParcelableExtra("data");
                                onMediaPicked(thumbnail);
                            } //should not get here
                        }
                    }else{
                        // The file was written, so the URI created in pickCamera is delivered.
                        onMediaPicked(cameraCaptureUri, data, MEDIA.PICTURE);
                    }
                    dismissDialog();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == CAPTURE_VIDEO_REQUEST_CODE) {
            // there is an actual video, check the filesize and video length
            Log.i("AvocadoApp","onActivityResult ImagePicker request code is (video) : " + requestCode);


            Uri videoUri =  null;

            if(data != null){
                videoUri = data.getData();
            }

            // Only a content-scheme URI is checked. Any other scheme delivers nothing and leaves
            // the dialog open.
            if (videoUri != null) {

                 // check length
                Log.i("AvocadoApp","content uri: " + videoUri);
                if (videoUri.getScheme().equals("content")) {
                    try {
                        // Size and duration are read through one descriptor, which the finally
                        // block closes even if reading the duration throws.
                        ParcelFileDescriptor pfd =
                                getSherlockActivity().getContentResolver().openFileDescriptor(videoUri, "r");

                        long fileSize;
                        int videoDuration;
                        try {
                            fileSize = pfd.getStatSize();
                            Log.i("AvocadoApp", "Video size: " + fileSize);
                            videoDuration = VideoUtils.getVideoDuration(pfd.getFileDescriptor());
                            Log.i("AvocadoApp", "Video duration: " + videoDuration);
                        } finally {
                            pfd.close();
                        }

                        // video too long
                        if(videoDuration > maxVideoLengthInSeconds){

                            cameraCaptureUri = videoUri;
                            SherlockFragmentActivity context = getSherlockActivity();
                            errorMessageDialog = VideoUtils.getVideoTooLongAlert(getSherlockActivity(), videoDuration, maxVideoLengthInSeconds, false);
                            errorMessageDialog.show(context.getSupportFragmentManager(), "error_dialog");

                        }else if (fileSize < 1024 || videoDuration < 1){
                            // Cleared so that okButtonClick has nothing to delete for an unusable
                            // clip.
                            cameraCaptureUri = null;
                            SherlockFragmentActivity context = getSherlockActivity();
                            errorMessageDialog = VideoUtils.displayVideoTooSmallAlert(getSherlockActivity());
                            errorMessageDialog.show(context.getSupportFragmentManager(),"error_dialog");

                        }else if (fileSize > maxVideoLengthInBytes){
                            cameraCaptureUri = videoUri;
                            SherlockFragmentActivity context = getSherlockActivity();
                            errorMessageDialog = VideoUtils.getVideoTooLargeAlert(getSherlockActivity(), true);
                            errorMessageDialog.show(context.getSupportFragmentManager(),"error_dialog");

                        }else{
                            // Within all limits, the clip is delivered as VIDEO.
                            cameraCaptureUri = videoUri;
                            onMediaPicked(cameraCaptureUri, data, MEDIA.VIDEO);
                            dismissDialog();
                        }



                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else if(cameraCaptureUri != null){ // data was empty, try the specified path

                try {
                    ParcelFileDescriptor pfd =
                            getSherlockActivity().getContentResolver().openFileDescriptor(cameraCaptureUri, "r");

                    long fileSize;
                    int videoDuration;
                    try {
                        fileSize = pfd.getStatSize();
                        Log.i("AvocadoApp", "Avo content provider saved file is size " + fileSize);
                        videoDuration = VideoUtils.getVideoDuration(pfd.getFileDescriptor());
                        Log.i("AvocadoApp", "Video duration: " + videoDuration);
                    } finally {
                        pfd.close();
                    }

                    // video too small
                    if (fileSize < 1024 || videoDuration < 1){
                        cameraCaptureUri = null;
                        SherlockFragmentActivity context = getSherlockActivity();
                        errorMessageDialog = VideoUtils.displayVideoTooSmallAlert(getSherlockActivity());
                        errorMessageDialog.show(context.getSupportFragmentManager(),"error_dialog");

                    }else if(fileSize > maxVideoLengthInBytes){
                        // filesize was reached, but print a nicer warning

                        errorMessageDialog = VideoUtils.getVideoTooLargeAlert(getSherlockActivity(), false);
                        errorMessageDialog.show(getSherlockActivity().getSupportFragmentManager(), "error_dialog");

                    }else if(videoDuration > maxVideoLengthInSeconds){
                        // video too long
                        SherlockFragmentActivity context = getSherlockActivity();
                        errorMessageDialog = VideoUtils.getVideoTooLongAlert(getSherlockActivity(), videoDuration, maxVideoLengthInSeconds, true);
                        errorMessageDialog.show(context.getSupportFragmentManager(), "error_dialog");

                    }else{
                        onMediaPicked(cameraCaptureUri, data, MEDIA.VIDEO);
                        dismissDialog();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

		} else if (requestCode == SEARCH_REQUEST_CODE) {
			if (data != null) {
				// The result intent is tagged with its request code before being passed on. If the
				// result's URL is null, nothing is delivered and the dialog stays open.
				data.putExtra("requestCode", requestCode);
				AvocadoImageSearchResult searchResult = (AvocadoImageSearchResult) data.getSerializableExtra("image");
				String imageUrl = searchResult.getUrl();
				if (imageUrl != null) {
					Uri path = Uri.parse(imageUrl);
					onMediaPicked(path, data, MEDIA.PICTURE);
					dismissDialog();
				}
			}
		} else if (requestCode == SKETCH_REQUEST_CODE) {
			if (data != null) {
				data.putExtra("requestCode", requestCode);
				// The sketch screen returns its output as a URI string extra.
				String uriString = data.getStringExtra("uri");
				Uri uri = Uri.parse(uriString);
				onMediaPicked(uri, data, MEDIA.PICTURE);
				dismissDialog();
			}
		}
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so a recreated fragment can still find the camera or video output.
        outState.putParcelable("uri", cameraCaptureUri);
        super.onSaveInstanceState(outState);
    }


	private void dismissDialog(){
		// dismiss over this dialog
		dismiss();
	}

	/**
	 * Delivered only when the host activity implements Listener. Otherwise the call is just
	 * logged.
	 */
	protected void onMediaPicked(Bitmap bmp) {
		Log.i("AvocadoApp","onMediaPicked with bitmap");

		SherlockFragmentActivity fragmentActivity = getSherlockActivity();
		if (fragmentActivity instanceof Listener) {
			((Listener)fragmentActivity).onMediaPicked(bmp);			
		} else {
			Log.i("AvocadoApp", "ImagePicker must be called by classes that implement ImagePicker.Listener");
		}
	}

	protected void onMediaPicked(Uri uri, Intent data, MEDIA media) {
		Log.i("AvocadoApp","ImagePicker onMediaPicked with uri: " + uri.toString());

        // A fresh intent is created when needed, so the listener always gets a non-null intent
        // carrying MEDIA_TYPE.
        if(data == null){
            data = new Intent();
        }
        data.putExtra(MEDIA_TYPE, media);
		SherlockFragmentActivity fragmentActivity = getSherlockActivity();
		if (fragmentActivity instanceof Listener) {
			Log.i("AvocadoApp","onActivityResult ImagePicker calling listener");
			((Listener)fragmentActivity).onMediaPicked(uri, data);
			Log.i("AvocadoApp","onActivityResult ImagePicker listener called");
		} else {
			Log.i("AvocadoApp", "ImagePicker must be called by classes that implement ImagePicker.Listener");
		}
	}

    @Override
    public void okButtonClick(boolean deleteChecked){
        // Deletes the clip when it lives in the app's video provider or the user ticked delete,
        // then closes the dialog. A null URI just dismisses.
        if(cameraCaptureUri != null){

            Log.i("AvocadoApp", "Ok button clicked, uri:" + cameraCaptureUri.getPath());
            boolean isAvocadoVideo = cameraCaptureUri.toString().contains("io.avocado.android.video.provider");
            if(isAvocadoVideo || deleteChecked){
                // delete the file in the Avocado Video Provider
                ContentResolver resolver = getSherlockActivity().getContentResolver();
                resolver.delete(cameraCaptureUri, null, null);

            }
        }

        dismissDialog();
    }

    @Override
    public void cancelButtonClick(boolean deleteChecked){
        // keep a copy of the video on the sdcard before dismissing
        Log.i("AvocadoApp", "Cancel button clicked");

        try{
            ParcelFileDescriptor pfd =
                    getSherlockActivity().getContentResolver().openFileDescriptor(cameraCaptureUri, "r");
            // save on the sdcard
            String savedFilePath;
            try {
                savedFilePath = BitmapUtils.copyFileToDirectory(pfd.getFileDescriptor(), Environment.getExternalStorageDirectory(), "mp4");
            } finally {
                pfd.close();
            }
            MediaScannerConnection.scanFile(getSherlockActivity(), new String[]{savedFilePath}, null, null);

            boolean isAvocadoVideo = cameraCaptureUri.toString().contains("io.avocado.android.video.provider");
            if(isAvocadoVideo || deleteChecked){
                getAvocadoApp().getContentResolver().delete(cameraCaptureUri, null, null);
            }

            dismissDialog();
        }catch (Exception e) {
            e.printStackTrace();
        }

        dismissDialog();
    }

    @Override
    public void showDialog(SherlockFragmentActivity baseActivity){
        // Shows the dialog under the fixed tag "image_picker".
        showDialog(baseActivity, "image_picker");
    }

}
