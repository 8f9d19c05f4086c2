/*
 * Runs a two-step password change: a view flipper first shows the current-password page,
 * continueClick moves to the next page, and changeClick copies all three password fields into
 * instance fields before starting a background task. The task sends them through the application's
 * API client and reduces the HTTP result to an error string or null. Its UI-thread callback then
 * either stores the new password and closes the screen, or shows the error and resets the
 * new-password fields.
 */
package io.avocado.android.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.TitleBarActivity;
import io.avocado.android.Typefaces;
import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends TitleBarActivity {

	protected final String LOG_TAG = "AvocadoApp";

	private AvocadoAPIClient apiClient;

	private TextView errorTextView;

	private ViewFlipper flipper;

	/**
	 * Filled by changeClick just before the task executes and read by doInBackground on a worker
	 * thread, so they hold the values from the moment of the click.
	 */
	private String currentPassword;

	private String newPassword1;

	private String newPassword2;

	private static final String CHANGE_FAILED_MESSAGE = "Unable to change password. Please try again.";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changepassword);
		setLightTypeface(R.id.title);
		setLightTypeface(R.id.change_pw_intro_text);
		setLightTypeface(R.id.current_password_edit);
		setButtonTypeface(R.id.change_password_button);
		setLightTypeface(R.id.new_password_1);
		setLightTypeface(R.id.new_password_2);
		setLightTypeface(R.id.error_message);
		setButtonTypeface(R.id.change_password_change_button);

		flipper = (ViewFlipper) findViewById(R.id.viewswitcher);
		errorTextView = (TextView) findViewById(R.id.error_message);

		apiClient = getAvocadoApp().getApiClient();

		hideErrorMessage();
	}

	@Override
	protected void onCancelClicked() {
		finish();
	}

	@Override
	protected void onSaveClicked() {

	}

	@Override
	public AvocadoApplication getAvocadoApp() {
		return (AvocadoApplication) getApplicationContext();
	}

	public void setButtonTypeface(final int viewId) {
		final Button btn = (Button) findViewById(viewId);
		setButtonTypeface(btn);
	}

	@Override
	public void setButtonTypeface(final Button btn) {
		Typefaces.setAppButtonTypeface(getAvocadoApp(), btn);
	}

	@Override
	public void setLightTypeface(final TextView v) {
		Typefaces.setAppLightTypeface(getAvocadoApp(), v);
	}

	public void setLightTypeface(final int viewId) {
		final TextView v = (TextView) findViewById(viewId);
		setLightTypeface(v);
	}

	public void continueClick(View v) {
		hideErrorMessage();
		// Index 1 selects the flipper's second child; any error from an earlier attempt is hidden
		// first.
		flipper.setDisplayedChild(1);
	}

	public void changeClick(View v) {

		currentPassword = ((EditText) findViewById(R.id.current_password_edit))
				.getText().toString();
		newPassword1 = ((EditText) findViewById(R.id.new_password_1)).getText()
				.toString();
		newPassword2 = ((EditText) findViewById(R.id.new_password_2)).getText()
				.toString();

		hideErrorMessage();

		// A new task is created for each click because an AsyncTask instance can be executed only
		// once.
		new ChangePasswordTask(this).execute();
	}

	private void hideErrorMessage() {
		// INVISIBLE rather than GONE keeps the view's layout space, so showing an error later does
		// not shift the other views.
		errorTextView.setVisibility(View.INVISIBLE);
	}

	private void showErrorMessage(String text) {
		errorTextView.setText(text);
		errorTextView.setVisibility(View.VISIBLE);
	}

	private class ChangePasswordTask extends
			AsyncTask<Void, Void, String> {

		private ProgressDialog dialog;

		public ChangePasswordTask(Activity activity) {
			// The dialog is tied to the given activity and is indeterminate, so it shows a spinner
			// with no progress value.
			dialog = new ProgressDialog(activity);
			dialog.setIndeterminate(true);
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.change_password_wait));
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			// Stays null unless the request fails or the server returns an error status;
			// onPostExecute treats null or empty as success.
			String errorMessage = null;

			try {
				AvocadoAPIResponse response = apiClient.changePassword(
						currentPassword, newPassword1, newPassword2);

				// a 400 response carries the reason in its "message" field
				if (response.getResponseCode() == 400) {
					// Preset so that an empty body still yields the generic message. A body such
					// as {"message":"Wrong password"} replaces it with that text. A body that
					// fails to parse, or that has no "message" key (getString throws), falls back
					// to the generic message.
					errorMessage = CHANGE_FAILED_MESSAGE;
					String responseTxt = response.getResponse();
					if (!TextUtils.isEmpty(responseTxt)) {
						try {
							JSONObject responseJson = new JSONObject(
									responseTxt);
							errorMessage = responseJson.getString("message");
						} catch (JSONException je) {
							je.printStackTrace();
							errorMessage = CHANGE_FAILED_MESSAGE;
						}
					}
				} else if (response.getResponseCode() < 200
						|| response.getResponseCode() >= 300) {
					// Any other status outside 200–299, such as 401 or 500, gets the generic
					// message, while a 204 counts as success.
					errorMessage = CHANGE_FAILED_MESSAGE;
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any exception from the call, such as a network failure, becomes the generic
				// message, so the user sees a failure instead of the worker thread dying.
				errorMessage = CHANGE_FAILED_MESSAGE;
			}

			return errorMessage;
		}

		@Override
		protected void onPostExecute(String errorMessage) {

			// Dismissed only if still showing, so a dialog that is already closed is not dismissed
			// a second time.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// On success the new password is saved for the next launch's sign-in and the activity
			// closes; otherwise both new-password fields are cleared, the current password is kept
			// and focus goes to the first new field.
			if (TextUtils.isEmpty(errorMessage)) {
				getAvocadoApp().getPrefs().setLoginPassword(newPassword1);
				ChangePasswordActivity.this.finish();
			} else {
				showErrorMessage(errorMessage);
				EditText newPassword2Edit = (EditText) findViewById(R.id.new_password_2);
				newPassword2Edit.setText("");

				EditText newPassword1Edit = (EditText) findViewById(R.id.new_password_1);
				newPassword1Edit.setText("");
				// Made focusable before requestFocus, which has no effect on a view that cannot
				// take focus.
				newPassword1Edit.setFocusable(true);
				newPassword1Edit.requestFocus();
			}

		}

	}
}
