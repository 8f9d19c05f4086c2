package io.avocado.android.intro;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.BaseActivity;
import io.avocado.android.Preferences;
import io.avocado.android.R;
import io.avocado.apiclient.AvocadoCouple;
import io.avocado.apiclient.AvocadoUser;
import io.avocado.apiclient.tasks.RetrieveCoupleTask;

/**
 * This screen is displayed while the user waits for the email that confirms
 * their credentials.
 */
public class VerifyUserActivity extends BaseActivity {
    // Result that lets our container know the user chose to sign out.
    public final static int VERIFY_USER_RESULT_SIGN_OUT = 0;
    

    /**
     * Set only after a lookup completes with a couple. Until then the resend task has no email to
     * send to.
     */
    private AvocadoUser currentUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("AvocadoApp", 
              "Creating VerifyEmailActivity screen.");
        super.onCreate(savedInstanceState);
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.verify_user);
        
        // Set light-weight fonts on all necessary standard content text.
        setLightTypefaceByViewId(R.id.verify_email_title);
        setDefaultTypefaceByViewId(R.id.verify_email_instructions);
        setButtonTypefaceByViewId(R.id.verify_email_check_button);
        setButtonTypefaceByViewId(R.id.verify_email_resend_button);
        setButtonTypefaceByViewId(R.id.verify_email_sign_out_button);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        Log.i("AvocadoApp", 
                "Resuming with VerifyEmailActivity screen.");
        // The check runs on every resume, so coming back to the app checks verification again
        // without a tap.
        verifyUser();
        
    }
    
    @Override
    protected void onDestroy() {
        // The new-user-flow flag is cleared on every exit path, including when the system destroys
        // the activity.
        notInNewUserFlowAnymore();
        super.onDestroy();
    }

    /**
     * Retrieves the couple from the server so that we can check whether the
     * current user has been verified.  If so, we return RESULT_OK and finish.
     */
    protected void verifyUser() {
        // Disable the buttons while the lookup runs.
        getAvocadoApp().getPrefs().setInNewUserFlow(true);
        // The flag is set to true on every check, so a resume puts it back even after something
        // else cleared it.
        Button checkButton = getCheckNowButton();
        Button resendButton = getResendButton();
        checkButton.setText(this.getResources().getString(R.string.verify_email_check_now_checking));
        checkButton.setEnabled(false);
        // Alpha 127 is about half opacity, so the buttons look disabled. 255 restores full
        // opacity.
        checkButton.getBackground().setAlpha(127);
        resendButton.setEnabled(false);
        resendButton.getBackground().setAlpha(127);
        // onPostExecute runs on the UI thread and re-enables both buttons whatever the outcome. If
        // there is no couple, no current user, or the user is unverified, the screen simply stays
        // open.
        RetrieveCoupleTask lookupTask = new RetrieveCoupleTask(getAvocadoApp().getApiClient()) {
            @Override
            protected void onPostExecute(AvocadoCouple couple) {
                Button checkButton = getCheckNowButton();
                Button resendButton = getResendButton();
                checkButton.setText(VerifyUserActivity.this.getResources().getString(R.string.verify_email_check_now));
                checkButton.setEnabled(true);
                checkButton.getBackground().setAlpha(255);
                resendButton.setEnabled(true);
                resendButton.getBackground().setAlpha(255);
                if (couple != null) {
                    currentUser = couple.getCurrentUser();
                    if (currentUser != null && currentUser.getIsVerified()) {
                        Log.i("AvocadoApp", "VerifyUser : verified");
                        setResult(RESULT_OK);
                        notInNewUserFlowAnymore();
                        finish();
                    }
                }
            };
        };
        lookupTask.execute();
    }

    /**
     * Inspect current couple's user's information in hopes that they've been 
     * verified.  If verified, we make sure the the AvocadoUser was updated,
     * and we hand back control to our container.
     */
    public void verifyUserClicked(View view) {
        verifyUser();
    }
    
    /**
     * Asks the server to resend the verification email.
     * @param view
     */
    public void resendEmailClicked(View view) {
        // If no lookup has set currentUser yet, the task sends nothing and the error toast is
        // shown.
        new ResendEmailTask().execute();
    }

    /**
     * The user's clicked our sign out button.  In this case, the only thing
     * we need to do is inform our container we should sign out.
     */
    public void signOutClicked(View view) {
        Log.i("AvocadoApp", 
                "VerifyUserActivity onSignOutClicked");
        // The value 0 equals Activity.RESULT_CANCELED, so the caller gets the same code as when
        // this screen is left with Back.
        setResult(VERIFY_USER_RESULT_SIGN_OUT);
        
        notInNewUserFlowAnymore();
        finish();
    }
    
    private Button getCheckNowButton() {
        return (Button) findViewById(R.id.verify_email_check_button);
    }

    private Button getResendButton() {
        return (Button) findViewById(R.id.verify_email_resend_button);
    }
    
    /**
     * Both the application and its prefs may be missing, because this also runs from onDestroy.
     */
    private void notInNewUserFlowAnymore() {
        AvocadoApplication app = getAvocadoApp();
        if (app != null) {
            Preferences prefs = app.getPrefs();
            if (prefs != null) {
                prefs.setInNewUserFlow(false);
            }
        }
    }
    
    /**
     * Returns Boolean true only when the request call did not throw. null covers both a failed
     * call and a call that was skipped.
     */
    class ResendEmailTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            Boolean result = null;
            AvocadoApplication app = getAvocadoApp();
            if (app != null && currentUser != null) {
                try {
                    app.getApiClient().requestVerificationEmail(currentUser.getEmail());
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // On success, the instructions text is reused as the confirmation message.
            if (result == null) {
                Toast.makeText(VerifyUserActivity.this, getString(R.string.verify_email_error_on_resend), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(VerifyUserActivity.this, getString(R.string.verify_email_instructions), Toast.LENGTH_LONG).show();
            }
        }
        
    }

}
