/*
 * Shows one activity for sharing, with a photo preview and an editable caption when it is a photo.
 * On each resume it starts a register task until a share is held or posted. Send runs an update
 * task with the activity id and caption, then opens a chooser that sends the share's public URL as
 * text. If the screen is destroyed before posting, the held share is destroyed. The task callbacks
 * and lifecycle methods coordinate through currentShare and postedPublicly.
 */
package io.avocado.android.sharing;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.TitleBarActivity;
import io.avocado.apiclient.AvocadoActivity;
import io.avocado.apiclient.AvocadoPhotoActivity;
import io.avocado.apiclient.AvocadoShare;
import io.avocado.apiclient.tasks.ShareDestroyTask;
import io.avocado.apiclient.tasks.ShareRegisterTask;
import io.avocado.apiclient.tasks.ShareUpdateTask;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class ShareActivity extends TitleBarActivity {
	
	/**
	 * Request code for the chooser; any result for it closes this screen, whatever the result
	 * code.
	 */
	private static final int ACTIVITY_SHARE_MENU_ACTIVITY_ID = 1;

	// UI
	AvocadoActivity activity = null;
	AvocadoPhotoActivity photoActivity = null;
	EditText sharingAsInput = null;
	EditText captionInput = null;
	ImageView photoPreview = null;
	ProgressDialog progressDialog = null;
	
	// State
	boolean postedPublicly = false;
	/**
	 * Set only by a successful register callback, so Send does nothing until that task has
	 * returned a share.
	 */
	AvocadoShare currentShare = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    Log.i("AvocadoApp", "Creating ShareActivity screen.");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_activity);
		setCustomSaveStringResource(R.string.button_send);
		
		Bundle extras = getIntent().getExtras();
		try {
			// A missing extras bundle raises the caught NullPointerException, leaving activity
			// null while the screen still opens.
			activity = (AvocadoActivity) extras.getSerializable("activity");
		} catch (NullPointerException e) {
			Log.e("AvocadoApp",
					"ShareActivity opened without valid 'activity' extra");
		}

		sharingAsInput = (EditText) findViewById(R.id.share_activity_sharing_as_input);
		// Empty defaults mean a null anywhere in the couple lookup leaves both names empty rather
		// than failing.
		String booName = "";
		String myName = "";
		try {
			myName = getAvocadoApp().getCouple().getCurrentUser().getFirstName();
			booName = getAvocadoApp().getCouple().getOtherUser().getFirstName();
		} catch (NullPointerException e) {
			// Do nothing.
		}
		// The template is filled only when both first names are non-empty; otherwise the field
		// keeps its layout text.
		if (booName.length() > 0 && myName.length() > 0) {
			sharingAsInput.setText(getString(R.string.share_activity_sharing_as_template, booName, myName));
		} else {
			sharingAsInput.setTag("");
		}

		captionInput = (EditText) findViewById(R.id.share_activity_add_message_input);
		String startingCaption = "";
		// Only photo activities supply a starting caption and a preview; any other type starts
		// with an empty caption and a hidden image.
		if (activity instanceof AvocadoPhotoActivity) {
			photoActivity = (AvocadoPhotoActivity) activity;
			startingCaption = photoActivity.getCaption();
		}
		captionInput.setText(startingCaption);

		photoPreview = (ImageView) findViewById(R.id.share_activity_image_preview);

		if (photoActivity != null) {
			URL photoUrl = photoActivity.getUrl();
			AvocadoApplication app = getAvocadoApp();
			// Without the application or a photo URL there is nothing to preview, so the screen
			// closes at once.
			if (app == null || photoUrl == null) {
				finish();
				return;
			}

			final DisplayMetrics dm = getResources().getDisplayMetrics();
			// Resizing to the screen size with centerInside fits the whole photo on screen with
			// its aspect ratio kept, and it is not kept in Picasso's memory cache.
			Picasso.with(this).load(photoUrl.toString())
							  .skipMemoryCache()
							  .noFade()
							  .resize(dm.widthPixels, dm.heightPixels)
							  .centerInside()
							  .into(photoPreview);
			
			photoPreview.setVisibility(View.VISIBLE);
		} else {
			photoPreview.setVisibility(View.GONE);
		}

		photoPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		// The result stays cancelled unless an update succeeds and switches it to OK.
		setResult(RESULT_CANCELED);
		postedPublicly = false;
	}
	
	@Override
	protected void onCancelClicked() {
		finish();
	}
	
	@Override
	protected void onSaveClicked() {
		finalizeShare();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registers a share on resume until one is posted, unless a share is already held; the
		// held share is reused.
		if (!postedPublicly && currentShare == null) {
			registerNewShare();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A registered share that was never posted is destroyed so it is not left behind.
		if (!postedPublicly) {
			deleteShare();
		}
	}
	
	private void updateUIWithCurrentShare() {
		// Values returned by the server replace the prefilled text only when they are non-null.
		if (currentShare.coupleName != null) {
			sharingAsInput.setText(currentShare.coupleName);
		}
		
		if (currentShare.caption != null) {
			captionInput.setText(currentShare.caption);
		}
	}
	
	private void registerNewShare() {
		ShareRegisterTask registerTask = new ShareRegisterTask(getAvocadoApp().getApiClient()) {
			@Override
			protected void onPostExecute(AvocadoShare share) {
				// A failed registration leaves currentShare null, so the next resume tries again.
				if (share == null) {
					Log.i("AvocadoApp", "Error: Current share is null");
				} else {
					currentShare = share;
					updateUIWithCurrentShare();
				}
			}
		};
		registerTask.execute();
	}
	
	private void deleteShare() {
		if (currentShare != null) {
			ShareDestroyTask destroyTask = new ShareDestroyTask(currentShare.shareId, getAvocadoApp().getApiClient()) {
				@Override
				protected void onPostExecute(Boolean destroyed) {
					// The result is ignored.
				}
			};
			destroyTask.execute();
		}
	}
	
	private void finalizeShare() {
		if (currentShare != null) {
			showProgressDialog();
			// The share is updated with a one-element list holding this activity's id.
			String[] idsArray = {activity.getId()};
			List<String> activityIds = Arrays.asList(idsArray);
			ShareUpdateTask updateTask = new ShareUpdateTask(currentShare.shareId, activityIds, captionInput.getText().toString(), getAvocadoApp().getApiClient()) {
				@Override
				protected void onPostExecute(AvocadoShare freshShare) {
					if (freshShare != null) {
						postedPublicly = true;
						setResult(RESULT_OK);
						
						String publicUrl = freshShare.publicUrl.toString();
						
						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain");
						String message = captionInput.getText().toString();
						// An empty caption falls back to the default photo subject.
						if (message.length() > 0) {
							i.putExtra(Intent.EXTRA_SUBJECT, message);
						} else {
							i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_activity_default_subject_photo));	
						}
						i.putExtra(Intent.EXTRA_TEXT, publicUrl);
						// The chooser's return reaches onActivityResult, which closes this screen.
						startActivityForResult(Intent.createChooser(i, getString(R.string.share_activity_share_menu_title)), ACTIVITY_SHARE_MENU_ACTIVITY_ID);
						
						dismissProgressDialog();
					} else {
						dismissProgressDialog();
					}
				}
			};
			updateTask.execute();
		}
	}
	
	private void showProgressDialog() {
		// The dialog is created on first use and reused for later sends.
		if (progressDialog == null) {
			progressDialog = startProgressDialog();
		}
		progressDialog.show();
	}
	
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == ACTIVITY_SHARE_MENU_ACTIVITY_ID) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
}
