/*
 * Shows a screen for ending Google calendar sync. It has a title, a meta line naming the current
 * user's Google email when known, a description with one bolded phrase and a disconnect button.
 * Pressing the button clears the local user's calendar-synced flag, starts a
 * CalendarSyncDisconnectTask on the API client and finishes without waiting for the task.
 */
package io.avocado.android.events;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import io.avocado.android.R;
import io.avocado.android.TitleBarActivity;
import io.avocado.android.Typefaces;
import io.avocado.apiclient.AvocadoCouple;
import io.avocado.apiclient.AvocadoUserGoogleInfo;
import io.avocado.apiclient.tasks.CalendarSyncDisconnectTask;

public class CalendarSyncDisconnectActivity extends TitleBarActivity {
	private static final String TAG = CalendarSyncDisconnectActivity.class.getSimpleName();

	@InjectView(R.id.calendar_disconnect_intro_title)
	TextView introTitleText;

	@InjectView(R.id.calendar_disconnect_intro_title_meta)
	TextView introTitleMetaText;

	@InjectView(R.id.calendar_disconnect_intro_description)
	TextView introDescriptionText;

	@InjectView(R.id.calendar_disconnect_disconnect_button)
	Button disconnectButton;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_sync_disconnect);
		ButterKnife.inject(this);

		// onSaveClicked does nothing here, so the save action is hidden; cancel finishes.
		setSaveButtonHidden(true);

		setupView();
	}

	@Override
	protected void onCancelClicked() {
		finish();
	}

	@Override
	protected void onSaveClicked() {
	}

	private void setupView() {
		Typefaces.setAppThinTypeface(getAvocadoApp(), introTitleText);
		Typefaces.setAppDefaultTypeface(getAvocadoApp(), introTitleMetaText);
		Typefaces.setAppDefaultTypeface(getAvocadoApp(), introDescriptionText);
		Typefaces.setAppButtonTypeface(getAvocadoApp(), disconnectButton);

		introTitleText.setText(getString(R.string.calendar_sync_disconnect_title));
		setTitleMetaText();
		setDescriptionText();
		disconnectButton.setText(getString(R.string.calendar_sync_disconnect_button));
		disconnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				disconnect();
			}
		});
	}

	private void setTitleMetaText() {
		final AvocadoCouple couple = getAvocadoApp().getCouple();
		// The meta line is filled only when both the couple and the current user's Google info
		// exist. Otherwise it keeps the text the layout gives it.
		if (couple != null) {
			final AvocadoUserGoogleInfo googleInfo = couple.getCurrentUser().getGoogleInfo();
			if (googleInfo != null) {
				// The meta string resource serves as a String.format pattern, with the email as
				// its single argument.
				introTitleMetaText.setText(String.format(getString(R.string.calendar_sync_disconnect_title_meta),
						googleInfo.getEmail()));
			}
		}
	}

	private void setDescriptionText() {
		final String fullString = getString(R.string.calendar_sync_disconnect_description);
		final String stringToBold = getString(R.string.calendar_sync_disconnect_description_bold);
		final Editable descriptionEditable = new SpannableStringBuilder(fullString);
		// Only the first occurrence of the bold phrase gets the bold span, and the phrase must
		// appear in the full string for the range to be valid.
		descriptionEditable.replace(fullString.indexOf(stringToBold),
				fullString.indexOf(stringToBold) + stringToBold.length(), Html.fromHtml("<b>" + stringToBold + "</b>"));
		introDescriptionText.setText(descriptionEditable);
	}

	private void disconnect() {
		// The local flag is cleared before the task runs, so locally the user already counts as
		// unsynced while the server request is pending.
		getAvocadoApp().getApiClient().getLocalCurrentUser().setCalendarSynced(false);
		new CalendarSyncDisconnectTask(getAvocadoApp().getApiClient()).execute();
		finish();
	}
}
