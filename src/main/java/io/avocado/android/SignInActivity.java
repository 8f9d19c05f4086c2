/*
 * Drives the password step of signing in, or of accepting an invitation, for an email passed in
 * through intent extras. onCreate builds an AvocadoEmailLookupResult from those extras, and its
 * user type picks the title, instructions, button text and avatar. The same type later makes
 * signIn choose doAcceptInvitation or doLogin. An accepted invitation chains into doLogin, and
 * each login result reaches signInDidComplete, which either calls goNext to hand off to
 * AuthenticationController or shows an error. showError and showSuccess hide the instructions, and
 * hideError and hideSuccess show them again.
 */
package io.avocado.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.avocado.android.picassotransformations.CropCircleTransformation;
import io.avocado.apiclient.AvocadoAPIResponse;
import io.avocado.apiclient.AvocadoEmailLookupResult;
import io.avocado.apiclient.tasks.InvitationAcceptTask;
import io.avocado.apiclient.tasks.LoginTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends BaseActivity implements View.OnKeyListener {

	/**
	 * Assigned in every run of onCreate, from the extras or from the USER fallback, so later
	 * methods call it without a null check. Its user type is compared with INVITED, ignoring case,
	 * in onCreate, maybeShowBooAvatar, signIn and onActivityResult.
	 */
	private AvocadoEmailLookupResult emailInfo = null;
    LinearLayout controlsContainer = null;
    LinearLayout logoLayout = null;
    /**
     * errorLayout, successLayout, passwordField, errorTextView and instructionsView are looked up
     * once in onCreate. The show and hide helpers and the sign-in tasks use them directly, so
     * those methods depend on onCreate having run.
     */
    LinearLayout errorLayout = null;
    LinearLayout successLayout = null;
    AvocadoEditText passwordField = null;
    TextView errorTextView = null;
    TextView instructionsView = null;
	/**
	 * Pixel size of the 150dp avatar, computed in onCreate. It is used both for the Picasso resize
	 * and for the plain image's layout size.
	 */
	private int avatarSize;
	private Context mContext;
	/**
	 * Set by startSignInProgressDialog and kept after dismissal, which is why
	 * dismissSignInProgressDialog checks isShowing before dismissing.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Coarse reason for a failed login. doLogin picks it from the response, and signInDidComplete
	 * maps it to a message.
	 */
	enum SignInFailGuess {
		NO_FAILURE,
		INVALID_PASSWORD,
		BAD_CONNECTIVITY
	}
	private boolean avocadoShowing = true;

    private final float AVOCADO_DISTANCE = 240F;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        Log.i("AvocadoApp", "SignInActivity resuming");

        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mContext = this;

        setContentView(R.layout.sign_in);

        instructionsView = (TextView) findViewById(R.id.signin_instructions);

        errorLayout = (LinearLayout) findViewById(R.id.signin_error);
        successLayout = (LinearLayout) findViewById(R.id.signin_success);

        errorTextView = (TextView) findViewById(R.id.signin_error_text_view);

        controlsContainer = (LinearLayout) findViewById(R.id.signin_controls_container);

        passwordField = (AvocadoEditText)findViewById(R.id.signin_passwordField);

        setDefaultTypefaceByViewId(R.id.signin_title);
        setDefaultTypeface(getEmailField());
        setDefaultTypeface(passwordField);
        setDefaultTypeface(instructionsView);
        setDefaultTypeface(errorTextView);

        setDefaultTypeface((TextView) findViewById(R.id.signin_success_text_view));
        setDefaultTypeface((TextView) findViewById(R.id.signin_success_more_text_view));

        setButtonTypefaceByViewId(R.id.signin_button);


        // The tutorial views exist only in layouts that contain tutorial_header, so checking that
        // one id guards all the lookups below.
        if (findViewById(R.id.tutorial_header) != null) {
            setLightTypeface((TextView) findViewById(R.id.tutorial_header));
            setDefaultTypeface((TextView) findViewById(R.id.tutorial_subheader));
            setLightTypeface((TextView) findViewById(R.id.tutorial_first_bullet_header));
            setDefaultTypeface((TextView) findViewById(R.id.tutorial_first_bullet_text1));
            setDefaultTypeface((TextView) findViewById(R.id.tutorial_first_bullet_text2));
            setLightTypeface((TextView) findViewById(R.id.tutorial_second_bullet_header));
            setDefaultTypeface((TextView) findViewById(R.id.tutorial_second_bullet_text1));
            setLightTypeface((TextView) findViewById(R.id.tutorial_third_bullet_header));
            setDefaultTypeface((TextView) findViewById(R.id.tutorial_third_bullet_text1));
        }

		avocadoShowing = true;

		Bundle extras = getIntent().getExtras();

		// With no extras, getExtras() returns null and this block throws. The catch logs it and
		// falls back to a USER lookup result with no email.
		try{
			String userEmail = extras.getString("userEmail");
			String userType = extras.getString("userType");
			String inviterName = extras.getString("inviterName");
			String inviterAvatarUrl = extras.getString("inviterAvatarUrl");
            emailInfo = new AvocadoEmailLookupResult(userEmail, userType, inviterName, inviterAvatarUrl);
		}
		catch (NullPointerException e) {
			Log.e("AvocadoApp", "SignInActivity defaulting to USER type, lacking 'userEmailStatus' extra");
			emailInfo = new AvocadoEmailLookupResult(null, "USER", null, null);
		}

		Resources res = getResources();
		String titleText = res.getString(R.string.sign_in_title);
		String text = res.getString(R.string.sign_in_instructions);
		String buttonText = res.getString(R.string.button_continue);

		avatarSize = getAvocadoApp().convertDpToPixels(150F);

		// An invitation shows the inviter's name in the instructions and loads the inviter's
		// avatar. Any other type keeps the default strings and shows the bundled image sized to
		// avatarSize.
		if(emailInfo.getUserType().equalsIgnoreCase("INVITED")){
			titleText = res.getString(R.string.sign_in_invite_accept_title);
			text = String.format(res.getString(R.string.sign_in_invite_accept_instructions), emailInfo.getInviterName());
			buttonText = res.getString(R.string.accept_invite);

			// Picasso loads asynchronously and shows the placeholder until the image arrives. It
			// then resizes and center-crops the image to avatarSize square before
			// CropCircleTransformation is applied.
			Picasso.with(this)
                    .load(emailInfo.getInviterAvatarUrl())
					.placeholder(R.drawable.default_avatar_left)
					.resize(avatarSize, avatarSize)
					.centerCrop()
					.transform(new CropCircleTransformation())
					.noFade()
					.into(getBooAvatarImage());
		}
		else
		{
			getBooAvatarImage().setImageResource(R.drawable.signup_avocado);
			getBooAvatarImage().getLayoutParams().width = avatarSize;
			getBooAvatarImage().getLayoutParams().height = avatarSize;
		}

		getSignInTitleLabel().setText(titleText);
		instructionsView.setText(text);
		getContinueButton().setText(buttonText);
		// Enter on the password field reaches onKey, which calls signIn just as the button does.
		passwordField.setOnKeyListener(this);
		if (isPortrait())
		{
			passwordField.useTouchToOpenKeyboard();
		}
        // Only invitations force the avatar to VISIBLE; for other types the visibility stays as
        // the layout sets it.
        maybeShowBooAvatar();
    }

	private void maybeShowBooAvatar() {
		if (emailInfo.getUserType().equalsIgnoreCase("INVITED")) {
			getBooAvatarImage().setVisibility(View.VISIBLE);
		}
	}

	private boolean isPortrait() {
		return (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	TextView getSignInTitleLabel() {
		return (TextView) findViewById(R.id.signin_title);

	}

	ImageView getBooAvatarImage() {
		return ((ImageView) findViewById(R.id.signup_boo_avatar));
	}

	Button getContinueButton() {
		return ((Button) findViewById(R.id.signin_button));
	}

	private EditText getEmailField() {
		return ((EditText) findViewById(R.id.signin_emailField));
	}

	/**
	 * Final step of doLogin. hideSuccess runs first, so the success panel that onPostExecute
	 * showed is removed before any error appears. BAD_CONNECTIVITY and NO_FAILURE both get the
	 * generic failure text; only INVALID_PASSWORD gets its own message.
	 */
	private void signInDidComplete(boolean isSignedIn, SignInFailGuess failGuess) {

		if(isSignedIn) {
			goNext();
		} else {
			Log.e("AvocadoApp", "LOGIN FAILED: Could not login via the API.");
            hideSuccess();
			if(failGuess == SignInFailGuess.BAD_CONNECTIVITY){
				showError(getString(R.string.sign_in_failure));
			}
			else if(failGuess == SignInFailGuess.INVALID_PASSWORD) {
				showError(getString(R.string.sign_in_bad_password));
			}
			else {
				showError(getString(R.string.sign_in_failure));
			}
		}
	}

    private void showSuccess() {
        successLayout.setVisibility(View.VISIBLE);
        instructionsView.setVisibility(View.GONE);
    }

    private void hideSuccess() {
        successLayout.setVisibility(View.GONE);
        instructionsView.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorLayout.setVisibility(View.GONE);
        instructionsView.setVisibility(View.VISIBLE);
    }

	private void showError(String message) {
        errorTextView.setText(message);
        errorLayout.setVisibility(View.VISIBLE);
        instructionsView.setVisibility(View.GONE);
	}

	/**
	 * Takes a View so it can serve as a click handler; v is not used.
	 */
	public void signInClicked(View v) {
		signIn();
	}

	public void signIn()
	{
        // Uses the same INVITED test as onCreate, so the action always matches the button text
        // chosen there.
        if(emailInfo.getUserType().equalsIgnoreCase("INVITED")){
			//accept the invite
            doAcceptInvitation();
		}
		else {
			//do the login
            doLogin();
		}
	}

    /**
     * Uses the looked-up email if present, otherwise the typed email trimmed. The password is sent
     * untrimmed. On success, doLogin re-reads both fields. On failure, a JSON body with a
     * "message" field shows that message. A null response, or a body that fails to parse, shows
     * the generic failure text.
     */
    private void doAcceptInvitation() {
        String userEmail = emailInfo.getUserEmail();
        if (TextUtils.isEmpty(userEmail)) {
            userEmail = getEmailField().getText().toString().trim();
        }
        final InvitationAcceptTask task = new InvitationAcceptTask(
                userEmail,
                passwordField.getText().toString(),
                null,
                null,
                getAvocadoApp().getApiClient())
        {
            @Override
            protected void onPostExecute(AvocadoAPIResponse response) {
                if (response != null) {
                    if (response.wasSuccess()) {
                        doLogin();
                    } else {
                        String responseString = response.getResponse();
                        try {
                            JSONObject responseObject = new JSONObject(responseString);
                            String errorMessage = responseObject.getString("message");
                            showError(errorMessage);
                        } catch (JSONException je) {
                            je.printStackTrace();
                            showError(getString(R.string.sign_in_failure));
                        }
                    }
                } else {
                    showError(getString(R.string.sign_in_failure));
                }
            }
        };

        // hideError clears any message from an earlier attempt before the request starts. This
        // path shows no progress dialog; doLogin shows one only after the invitation succeeds.
        hideError();
        task.execute();
    }

    private void doLogin() {
        // Same email choice as doAcceptInvitation: a non-empty looked-up email always wins, and
        // whatever was typed into the email field is ignored.
        String userEmail = emailInfo.getUserEmail();
        if (TextUtils.isEmpty(userEmail)) {
            userEmail = getEmailField().getText().toString().trim();
        }
        LoginTask loginTask = new LoginTask(getAvocadoApp().getApiClient(),
                userEmail,
                passwordField.getText().toString()) {
            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the request, so the dialog is up and old errors are
                // hidden while the login is in flight.
                startSignInProgressDialog();
                hideError();
            }

            @Override
            protected void onPostExecute(final AvocadoAPIResponse apiResponse) {
                // The dialog is dismissed and the success panel shown before the outcome is known.
                // On failure, signInDidComplete hides the panel again.
                dismissSignInProgressDialog();
                showSuccess();

                final boolean signedIn;

                if (apiResponse == null) {
                    signedIn = false;
                } else {
                    signedIn = apiResponse.wasSuccess();
                }

                // A null response counts as a connectivity problem. A non-null failure with code
                // 400 becomes INVALID_PASSWORD, and any other failing code, for example 500, stays
                // BAD_CONNECTIVITY.
                SignInFailGuess failGuess = SignInFailGuess.NO_FAILURE;

                if (!signedIn) {
                    failGuess = SignInFailGuess.BAD_CONNECTIVITY;
                    if (apiResponse == null) {
                        failGuess = SignInFailGuess.BAD_CONNECTIVITY;
                    } else if (apiResponse.getResponseCode() == 400) {
                        failGuess = SignInFailGuess.INVALID_PASSWORD;
                    }
                }

                final SignInFailGuess failGuessFinal = failGuess;
                final boolean signedInValue = signedIn;

                // Posts the completion to the main looper with a 1 ms delay, so it runs after the
                // current UI work finishes. Completion is skipped when getAvocadoApp returns null.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AvocadoApplication application = getAvocadoApp();
                        if (application != null) {
                            signInDidComplete(signedInValue, failGuessFinal);
                        }
                    }
                }, 1);
            }
        };

        loginTask.execute();
    }

	private void startSignInProgressDialog() {
		progressDialog = startProgressDialog();
	}

    private void dismissSignInProgressDialog() {
        if(progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

	@Override
	protected void onDestroy() {
		// Dismisses a dialog that is still showing, so it is not left attached to the window of a
		// destroyed activity.
		dismissSignInProgressDialog();
		super.onDestroy();
	}

	/**
	 * Clears stored app data and sets RESULT_OK, then lets AuthenticationController continue with
	 * this activity. The activity finishes only when onLoginComplete returns true; otherwise it
	 * stays open for a later onActivityResult.
	 */
	public void goNext()
	{
		passwordField.closeKeyboard();

        getAvocadoApp().getPrefs().clearAppData();
        setResult(RESULT_OK);
		AuthenticationController.INSTANCE.setActivity(this);
		boolean verified = AuthenticationController.INSTANCE.onLoginComplete(true, true,false);
		if (verified) {
			finish();
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// If the event is a key-down event on the "enter" button
		if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
				(keyCode == KeyEvent.KEYCODE_ENTER)) {
			// Reacts only to ACTION_DOWN, so one Enter press signs in once rather than once each
			// on key down and key up. Any other key returns false and gets default handling.
			signIn();
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("AvocadoApp", "SignInActivity onActivityResult req: " + requestCode + " result: " + resultCode);
		// Any result other than OK finishes this activity. With OK and request code 19,
		// authentication is reported, and invitees then open the avatar chooser under request code
		// 20. When that chooser returns OK, the result falls through to the superclass.
		if (resultCode == RESULT_OK) {
			if (requestCode == 19) {
				AuthenticationController.INSTANCE.setActivity(this);
				AuthenticationController.INSTANCE.onUserIsAuthenticated(true);
				if(emailInfo.getUserType().equalsIgnoreCase("INVITED")) {
					showAvatarChooser();
				}
			}
			else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			finish();
		}
	}

	private void showAvatarChooser() {
		Intent avatarIntent = new Intent(this, AvatarChooserActivity.class);
		this.startActivityForResult(avatarIntent, 20);

	}
}
