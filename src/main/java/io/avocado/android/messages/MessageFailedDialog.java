/*
 * Lets the user retry or delete a message that failed to send. The message's fields come in
 * through the argument bundle in onCreate. Each button posts an app notification intent with the
 * action "RETRY_FAILED_ACTIVITY" or "DELETE_FAILED_ACTIVITY", carrying some of those fields under
 * the same enum names as keys. It then shows a toast and closes; whichever component handles that
 * action does the actual work.
 */
package io.avocado.android.messages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import io.avocado.android.BaseDialog;
import io.avocado.android.R;
import io.avocado.android.Typefaces;

public class MessageFailedDialog extends BaseDialog implements
		View.OnClickListener {

	private Button retryButton;
	private Button deleteButton;

	private String sid;
	private String uri;
	private String textOrCaption;
	private String type;
	private String mediaId;
	private String videoUrl;

	/**
	 * These names serve as both the argument keys and the extra keys of the posted intents, so
	 * senders and handlers must use the same constants.
	 */
	public enum ARGUMENTS {
		SID, URI, TEXT_OR_CAPTION, TYPE, MEDIA_ID, VIDEO_URL
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// Without arguments, every field stays null and is still sent as a null extra.
		if (args != null) {
			sid = args.getString(ARGUMENTS.SID.name());
			uri = args.getString(ARGUMENTS.URI.name());
			textOrCaption = args.getString(ARGUMENTS.TEXT_OR_CAPTION.name());
			type = args.getString(ARGUMENTS.TYPE.name());
			mediaId = args.getString(ARGUMENTS.MEDIA_ID.name());
			videoUrl = args.getString(ARGUMENTS.VIDEO_URL.name());
		}
	}

	@Override
	protected int getMainLayoutId() {
		return R.layout.message_failed_dialog;
	}

	@Override
	protected void onCreateDialogView() {
		retryButton = (Button) baseView.findViewById(R.id.message_failed_retry);
		deleteButton = (Button) baseView
				.findViewById(R.id.message_failed_delete);

		Typefaces.setAppButtonTypeface(getAvocadoApp(), retryButton);
		Typefaces.setAppButtonTypeface(getAvocadoApp(), deleteButton);

		retryButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == retryButton) {
			// The retry intent carries every field except VIDEO_URL.
			Intent retryMessageIntent = new Intent("RETRY_FAILED_ACTIVITY");
			retryMessageIntent.putExtra(ARGUMENTS.SID.name(), sid);
			retryMessageIntent.putExtra(ARGUMENTS.URI.name(), uri);
			retryMessageIntent.putExtra(ARGUMENTS.TEXT_OR_CAPTION.name(),
					textOrCaption);
			retryMessageIntent.putExtra(ARGUMENTS.TYPE.name(), type);
			retryMessageIntent.putExtra(ARGUMENTS.MEDIA_ID.name(), mediaId);
			getAvocadoApp().postNotification(retryMessageIntent);
			Toast.makeText(
					getSherlockActivity(),
					getSherlockActivity().getString(
							R.string.messages_retrying_text), Toast.LENGTH_LONG)
					.show();
			dismiss();
		} else if (v == deleteButton) {
			// The delete intent carries only SID, MEDIA_ID and VIDEO_URL.
			Intent deleteMessageIntent = new Intent("DELETE_FAILED_ACTIVITY");
			deleteMessageIntent.putExtra(ARGUMENTS.SID.name(), sid);
			deleteMessageIntent.putExtra(ARGUMENTS.MEDIA_ID.name(), mediaId);
			deleteMessageIntent.putExtra(ARGUMENTS.VIDEO_URL.name(), videoUrl);
			getAvocadoApp().postNotification(deleteMessageIntent);
			Toast.makeText(
					getSherlockActivity(),
					getSherlockActivity().getString(
							R.string.messages_deleting_text), Toast.LENGTH_LONG)
					.show();
			dismiss();
		}
	}

}
