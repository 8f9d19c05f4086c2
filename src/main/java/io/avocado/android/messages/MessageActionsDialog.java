/*
 * Shows the actions for one message item: save its photo or cached video to device storage, copy
 * its text, delete it, add it to a list, share it, or toggle its bookmark. onCreate reads the
 * argument flags, and onCreateDialogView relies on them to hide disabled buttons, so any field it
 * uses must already be set. Every button uses the same onClick, which tells them apart by
 * comparing view identity. Most actions hand off to another screen, dialog or helper and dismiss
 * at once. Saving runs in an AsyncTask, which dismisses the dialog itself when it ends.
 */
package io.avocado.android.messages;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import io.avocado.android.BaseDialog;
import io.avocado.android.R;
import io.avocado.android.Typefaces;
import io.avocado.android.bookmarks.BookmarkToggler;
import io.avocado.android.imageutils.ImageDownloader;
import io.avocado.android.imageutils.UrlImageViewHelper;
import io.avocado.android.lists.ListAddActivityLeaf;
import io.avocado.android.sharing.ShareActivity;
import io.avocado.android.video.VideoUtils;
import io.avocado.apiclient.AvocadoActivity;
import io.avocado.apiclient.AvocadoPhotoActivity;
import io.avocado.apiclient.AvocadoVideoActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class MessageActionsDialog extends BaseDialog implements
		View.OnClickListener {

	private Button saveButton;
	private Button copyButton;
	private Button deleteButton;
	private Button addToListButton;
	private Button shareButton;
	private Button bookmarkButton;

	/**
	 * Each flag defaults to false, so a button stays hidden unless its argument is set to true.
	 */
	private boolean saveEnabled = false;
	private boolean copyEnabled = false;
	private boolean deleteEnabled = false;
	private boolean addToListEnabled = false;
	private boolean shareEnabled = false;
	private boolean bookmarkEnabled = false;

	/**
	 * Text passed as LIST_TEXT; it goes to the clipboard and to the add-to-list screen, and may be
	 * null.
	 */
	private String itemText;
	private AvocadoActivity avocadoActivity;

	/**
	 * Screens shorter than this many pixels get tighter button spacing in resizeIfNecessary.
	 */
	private static int RESIZE_THRESHOLD_HEIGHT = 1000;
	/**
	 * Request code for the add-to-list screen, which is started from the hosting activity, so that
	 * activity receives the result.
	 */
	private static int ADD_TO_LIST_RESULT = 1;

	/**
	 * Keys of the argument bundle; each constant's name() is the key string. The bookmark button's
	 * flag is read from PEARS_SHARE.
	 */
	public enum ARGUMENTS {
		SAVE, COPY, DELETE, ADD_TO_LIST, SHARE, LIST_TEXT, PEARS_SHARE, AVOCADO_ACTIVITY
	}

	@Override
	protected int getMainLayoutId() {
		return R.layout.messages_actions;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no arguments, every flag stays false and itemText and avocadoActivity stay null, so
		// no buttons show.
		Bundle args = getArguments();
		if (args != null) {
			saveEnabled = args.getBoolean(ARGUMENTS.SAVE.name(), false);
			copyEnabled = args.getBoolean(ARGUMENTS.COPY.name(), false);
			deleteEnabled = args.getBoolean(ARGUMENTS.DELETE.name(), false);
			addToListEnabled = args.getBoolean(ARGUMENTS.ADD_TO_LIST.name(),
					false);
			shareEnabled = args.getBoolean(ARGUMENTS.SHARE.name(), false);
			bookmarkEnabled = args.getBoolean(ARGUMENTS.PEARS_SHARE.name(),
					false);
			itemText = args.getString(ARGUMENTS.LIST_TEXT.name());
			// Null when no AVOCADO_ACTIVITY entry was passed; save, delete, share and bookmark all
			// act on this value.
			avocadoActivity = (AvocadoActivity) args
					.getSerializable(ARGUMENTS.AVOCADO_ACTIVITY.name());
		}
	}

	@Override
	protected void onCreateDialogView() {
		saveButton = (Button) baseView.findViewById(R.id.actions_save_button);
		copyButton = (Button) baseView.findViewById(R.id.actions_copy_button);
		deleteButton = (Button) baseView
				.findViewById(R.id.actions_delete_button);
		addToListButton = (Button) baseView
				.findViewById(R.id.actions_add_to_list_button);
		shareButton = (Button) baseView.findViewById(R.id.actions_share_button);
		bookmarkButton = (Button) baseView
				.findViewById(R.id.actions_pears_share_button);

		// GONE, not INVISIBLE, so hidden buttons take no space and the visible ones close up.
		saveButton.setVisibility(saveEnabled ? View.VISIBLE : View.GONE);
		copyButton.setVisibility(copyEnabled ? View.VISIBLE : View.GONE);
		deleteButton.setVisibility(deleteEnabled ? View.VISIBLE : View.GONE);
		addToListButton.setVisibility(addToListEnabled ? View.VISIBLE
				: View.GONE);
		shareButton.setVisibility(shareEnabled ? View.VISIBLE : View.GONE);
		bookmarkButton.setVisibility(bookmarkEnabled ? View.VISIBLE
				: View.GONE);

		Typefaces.setAppButtonTypeface(getAvocadoApp(), saveButton);
		Typefaces.setAppButtonTypeface(getAvocadoApp(), copyButton);
		Typefaces.setAppButtonTypeface(getAvocadoApp(), deleteButton);
		Typefaces.setAppButtonTypeface(getAvocadoApp(), addToListButton);
		Typefaces.setAppButtonTypeface(getAvocadoApp(), shareButton);
		Typefaces.setAppButtonTypeface(getAvocadoApp(), bookmarkButton);

		saveButton.setOnClickListener(this);
		copyButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		addToListButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		bookmarkButton.setOnClickListener(this);

		// When the PEARS_SHARE flag is set, an AVOCADO_ACTIVITY argument is needed too, because
		// its bookmark state picks the button label.
		if (bookmarkEnabled) {
			if (avocadoActivity.isBookmarked()) {
				bookmarkButton
						.setText(R.string.messages_action_pears_remove_share);
			} else {
				bookmarkButton.setText(R.string.messages_action_pears_share);
			}
		}

		// Runs after the buttons are looked up, since it changes their layout params.
		resizeIfNecessary();
	}

	@Override
	public void onClick(View v) {
		if (v == saveButton) {
			if (avocadoActivity != null) {
				if (avocadoActivity instanceof AvocadoPhotoActivity) {
					AvocadoPhotoActivity photoActivity = (AvocadoPhotoActivity) avocadoActivity;
					URL largeUrl = photoActivity.getMedia().getLargeUrl();
					URL medUrl = photoActivity.getMedia().getMediumUrl();
					URL smallUrl = photoActivity.getMedia().getSmallUrl();

					// Picks the largest size available: with no large URL but a medium one, the
					// medium image is saved. If none exists, no download starts and the dialog
					// stays open.
					String urlToDownload = null;
					if (largeUrl != null) {
						urlToDownload = largeUrl.toString();
					} else if (medUrl != null) {
						urlToDownload = medUrl.toString();
					} else if (smallUrl != null) {
						urlToDownload = smallUrl.toString();
					}

					if (urlToDownload != null) {
						new ImageDownload().execute(urlToDownload);
					}
				} else if (avocadoActivity instanceof AvocadoVideoActivity) {
					// Saving a video only copies a file already cached on the device; if it isn't
					// cached, the user is told and the dialog closes.
					if (!VideoUtils.isDownloaded(getSherlockActivity(),
							((AvocadoVideoActivity) avocadoActivity).getUrl()
									.toString())) {
						Toast.makeText(getSherlockActivity(),
								getString(R.string.video_not_downloaded_error),
								Toast.LENGTH_LONG).show();
						dismiss();
					} else {
						new VideoDownload().execute(((AvocadoVideoActivity) avocadoActivity)
								.getUrl().toString());
					}
				}
			}
		} else if (v == copyButton) {
			ClipboardManager clipboard = (ClipboardManager) getSherlockActivity()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			// Stores plain text in the clipboard; itemText comes straight from the arguments.
			clipboard.setText(itemText);

			Toast.makeText(
					getSherlockActivity(),
					getSherlockActivity().getString(
							R.string.messages_text_copied_to_clipboard),
					Toast.LENGTH_LONG).show();
			dismiss();
		} else if (v == deleteButton) {
			// Deletion goes to DeleteActivityDialog with the same activity; this dialog closes
			// right after showing it.
			DeleteActivityDialog dialog = new DeleteActivityDialog();
			Bundle args = new Bundle();
			args.putSerializable(
					DeleteActivityDialog.ARGUMENTS.AVOCADO_ACTIVITY.name(),
					avocadoActivity);
			dialog.setArguments(args);
			dialog.showDialog(getSherlockActivity());
			dismiss();
		} else if (v == addToListButton) {
			Intent shareIntent = new Intent(getSherlockActivity(),
					ListAddActivityLeaf.class);
			shareIntent.putExtra(
					getSherlockActivity().getString(R.string.list_activity_id),
					avocadoActivity);
			shareIntent.putExtra(
					getSherlockActivity().getString(R.string.list_text_id),
					itemText);
			// Started through the hosting activity rather than this fragment, so the result with
			// code 1 arrives in that activity's onActivityResult.
			getSherlockActivity()
					.startActivityForResult(shareIntent, ADD_TO_LIST_RESULT);
			dismiss();
		} else if (v == shareButton) {
			Intent shareIntent = new Intent(getActivity(), ShareActivity.class);
			shareIntent.putExtra("activity", avocadoActivity);
			// Unlike add-to-list, this uses the fragment's own startActivityForResult, with
			// request code 2 and the extra key "activity".
			startActivityForResult(shareIntent, 2);
			dismiss();
		} else if (v == bookmarkButton) {
			new BookmarkToggler().toggle(getAvocadoApp(), getSherlockActivity(),
					avocadoActivity);
			dismiss();
		}
	}

	/**
	 * On short screens, each action button's bottom margin is divided by 3 and truncated to an
	 * int; for example, 20 px becomes 6 px. The LayoutParams objects are changed in place, and a
	 * button whose params are null is skipped. Hidden buttons are changed as well.
	 */
	private void resizeIfNecessary() {
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		if (screenHeight < RESIZE_THRESHOLD_HEIGHT) {
			ArrayList<LinearLayout.LayoutParams> paramsArray = new ArrayList<LinearLayout.LayoutParams>();

			paramsArray.add((LinearLayout.LayoutParams) findViewById(
					R.id.actions_save_button).getLayoutParams());
			paramsArray.add((LinearLayout.LayoutParams) findViewById(
					R.id.actions_copy_button).getLayoutParams());
			paramsArray
					.add((LinearLayout.LayoutParams) findViewById(R.id.actions_add_to_list_button)
							.getLayoutParams());
			paramsArray.add((LinearLayout.LayoutParams) findViewById(
					R.id.actions_share_button).getLayoutParams());
			paramsArray.add((LinearLayout.LayoutParams) findViewById(
					R.id.actions_pears_share_button).getLayoutParams());
			paramsArray
					.add((LinearLayout.LayoutParams) findViewById(R.id.actions_delete_button)
							.getLayoutParams());

			for (LinearLayout.LayoutParams params : paramsArray) {
				if (params != null) {
					params.bottomMargin = (int) (params.bottomMargin / 3.0);
				}
			}
		}
	}

	/**
	 * Saves the photo into an "Avocado.io" folder on external storage and, if that worked, has the
	 * media scanner index it. The dialog stays open until the download finishes.
	 */
	private class ImageDownload extends AsyncTask<String, Void, Void> {

		/**
		 * Set in onPreExecute on the main thread, then read by doInBackground and onPostExecute.
		 */
		private String outputPath;
		private boolean failed = false;

		protected void onPreExecute() {
			Toast.makeText(getSherlockActivity(),
					R.string.toast_photo_saving, Toast.LENGTH_SHORT).show();
			// make sure the /Avocado.io directory exists
			File externalStorageDir = Environment.getExternalStorageDirectory();
			// The folder sits at the root of external storage; if mkdir fails, the download step
			// reports the failure.
			File avocadoDir = new File(externalStorageDir, "Avocado.io");
			if (!avocadoDir.exists()) {
				avocadoDir.mkdir();
			}
			// The current time in milliseconds makes the name unique per save, for example
			// Avocado.io/avocado-saved-image-<millis>.jpg.
			outputPath = String.format("%s/%s-%s.jpg", avocadoDir,
					"avocado-saved-image", new Date().getTime());
		}

		protected Void doInBackground(String... strings) {
			String url = strings[0];
			// A null result from the blocking download counts as a failure; it runs here because
			// it blocks.
			failed = ImageDownloader.blockingDownloadImage(getSherlockActivity(), url,
					outputPath, ImageDownloader.WRITE_SD_CARD_PUBLIC, -1, -1) == null;
			return null;
		}

		/**
		 * The scan intent is built either way, but it is only sent when the download worked.
		 */
		protected void onPostExecute(Void v) {
			Intent mediaScanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			File f = new File(outputPath);
			Uri contentUri = Uri.fromFile(f);
			mediaScanIntent.setData(contentUri);
			SherlockFragmentActivity activity = getSherlockActivity();
			// getSherlockActivity() returns null once the fragment is detached; then there is no
			// broadcast or toast, but the dialog is still dismissed.
			if (activity != null && !failed) {
				activity.sendBroadcast(mediaScanIntent);
				// success
				Toast.makeText(activity,
						R.string.toast_photo_saved, Toast.LENGTH_SHORT)
						.show();
			}
			dismiss();
		}
	};

	/**
	 * Copies an already cached video out of the app's video provider to a URI from VideoUtils,
	 * then, if the copy worked, asks the media scanner to index it.
	 */
	private class VideoDownload extends AsyncTask<String, Void, Void> {

		/**
		 * Filled in doInBackground and read in onPostExecute as the URI to scan.
		 */
		private Uri outputUri;
		private boolean failed = false;

		protected void onPreExecute() {
			Toast.makeText(getSherlockActivity(),
					R.string.toast_photo_saving, Toast.LENGTH_SHORT).show();
			// make sure the /Avocado.io directory exists
			File externalStorageDir = Environment.getExternalStorageDirectory();
			// Creates the same folder as ImageDownload; the output location itself comes from
			// VideoUtils.
			File avocadoDir = new File(externalStorageDir, "Avocado.io");
			if (!avocadoDir.exists()) {
				avocadoDir.mkdir();
			}
		}

		/**
		 * The URL string passed to execute is not read; the URL is taken again from
		 * avocadoActivity.
		 */
		protected Void doInBackground(String... strings) {
			URL inputURL = ((AvocadoVideoActivity) avocadoActivity).getUrl();
			String inputFilename = UrlImageViewHelper
					.getFilenameForUrl(inputURL.toString());
			// The cached copy is read through the app's video content provider, under the file
			// name UrlImageViewHelper derives from the URL.
			Uri inputUri = Uri
					.parse("content://io.avocado.android.video.provider/"
							+ inputFilename);
			outputUri = VideoUtils.getUriForUrl(getSherlockActivity(),
					inputURL.toString());

			InputStream is = null;
			OutputStream outStream = null;
			try {
				is = getActivity().getContentResolver()
						.openInputStream(inputUri);
				outStream = getActivity().getContentResolver()
						.openOutputStream(outputUri);

				// Copies in 1 KiB chunks; read returns -1 at end of stream, which ends the loop.
				byte[] buf = new byte[1024];
				int len;
				while ((len = is.read(buf)) > 0) {
					outStream.write(buf, 0, len);
				}
			} catch (Exception e) {
				failed = true;
				e.printStackTrace();
			} finally {
				// An error while closing the input is only logged, because its data was already
				// read. An error while closing the output marks the copy failed, since its bytes
				// may not have been fully written.
				try {
					if (is != null) {
						is.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (outStream != null) {
						outStream.close();
					}
				} catch (Exception e) {
					failed = true;
					e.printStackTrace();
				}
			}

			return null;
		}

		protected void onPostExecute(Void v) {
			Intent mediaScanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			mediaScanIntent.setData(outputUri);
			SherlockFragmentActivity activity = getSherlockActivity();
			// Same rule as for images: scan and toast only when attached and successful; dismiss
			// in every case.
			if (activity != null && !failed) {
				activity.sendBroadcast(mediaScanIntent);
				// success
				Toast.makeText(activity,
						R.string.toast_photo_saved, Toast.LENGTH_SHORT)
						.show();
			}
			dismiss();
		}
	};
}
