package io.avocado.android.intro;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import io.avocado.android.R;

/**
 * Collects the shared password and its confirmation, then hands them, together with the names and
 * emails received from the previous screen, to SignUpProgressActivity. Results from that activity
 * are either shown here or passed back to this screen's caller.
 */
public class SignUpSharedPasswordActivity extends SignUpBaseActivity 
                                          implements View.OnKeyListener {

    // Sign up progress activity constants.
    private final int kSignUpProgressActivityId = 1;
    
    // The following are acquired from the previous (user info) activity and
    // passed on to the next (progress) activity.
    private String ourEmail = null;
    private String ourFirstName = null;
    private String theirEmail = null;
    private String theirFirstName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("AvocadoApp", 
              "Creating sign_up_shared_password screen.");
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sign_up_shared_password);

        // Set light-weight fonts on all necessary standard content text.
        setLightTypefaceByViewId(R.id.sign_up_shared_password_title);
        setDefaultTypefaceByViewId(R.id.instructions);
        setDefaultTypefaceByViewId(R.id.sign_up_shared_password_input);
        setDefaultTypefaceByViewId(R.id.sign_up_shared_password_confirmation_input);
        setButtonTypefaceByViewId(R.id.sign_up_shared_password_continue_button);
        
        // Set fonts for tutorial view if the tutorial is enabled.
        if (findViewById(R.id.tutorial_header_container) != null) {
            // The tutorial views only exist in layouts that contain the tutorial container, so
            // they are styled only when that container is found.
            setLightTypeface((TextView) findViewById(R.id.tutorial_header));
            setDefaultTypeface((TextView) findViewById(R.id.tutorial_subheader));
            setLightTypeface((TextView) findViewById(R.id.tutorial_first_bullet_header));
            setDefaultTypeface((TextView) findViewById(R.id.tutorial_first_bullet_text1));
            setLightTypeface((TextView) findViewById(R.id.tutorial_second_bullet_header));
            setDefaultTypeface((TextView) findViewById(R.id.tutorial_second_bullet_text1));
            setLightTypeface((TextView) findViewById(R.id.tutorial_third_bullet_header));
            setDefaultTypeface((TextView) findViewById(R.id.tutorial_third_bullet_text1));
            setLightTypeface((TextView) findViewById(R.id.tutorial_fourth_bullet_header));
            setDefaultTypeface((TextView) findViewById(R.id.tutorial_fourth_bullet_text1));
        }
        
        // Retrive extras passed into the activity.
        Bundle extras = getIntent().getExtras();   
        // If the activity was started without extras, getExtras() is null. The exception is logged
        // and all four fields stay null, and they are forwarded as null.
        try {
            ourFirstName = extras.getString("ourFirstName");
            ourEmail = extras.getString("ourEmail");
            theirFirstName = extras.getString("theirFirstName");
            theirEmail = extras.getString("theirEmail");
        }
        catch (NullPointerException e) {
            Log.e("AvocadoApp", 
                  "SignUpAboutYouActivity opened without valid 'userEmail' " +
                  "extra"); 
        }
                
        // Listen for fx where confirm password keyboard's ENTER/NEXT pressed.
        getSharedPasswordConfirmationInput().setOnKeyListener(this);

        // -1 is the "no error text" marker, the same value onActivityResult uses for an
        // unrecognised error.
        showErrorText(-1);
    }
    
    private EditText getSharedPasswordInput() {
        return (EditText) findViewById(R.id.sign_up_shared_password_input);
    }

    private EditText getSharedPasswordConfirmationInput() {
        return (EditText) findViewById(R.id.sign_up_shared_password_confirmation_input);
    }
    
    /**
     * Sign up processing occurs in the next activity.  This is a convenience
     * function called when the user request that processing starts.
     */
    protected void continueToSignUp() {
        // Clear the error from any earlier attempt before retrying.
        showErrorText(-1);

        // Launch the sign up activity with all the credential info we've
        // gathered.
        String password = getSharedPasswordInput().getText().toString();
        // The passwords are not checked here. The progress activity reports a too-short or
        // mismatched password as result code 3 or 4, which onActivityResult shows on this screen.
        String passwordConfirmation = getSharedPasswordConfirmationInput().getText().toString();
        Intent performSignUpIntent = new Intent(this, 
                                                SignUpProgressActivity.class);
        performSignUpIntent.putExtra("ourEmail", ourEmail);
        performSignUpIntent.putExtra("ourFirstName", ourFirstName);
        performSignUpIntent.putExtra("theirEmail", theirEmail);
        performSignUpIntent.putExtra("theirFirstName", theirFirstName);
        performSignUpIntent.putExtra("password", password);
        performSignUpIntent.putExtra("passwordConfirmation", passwordConfirmation);
        // The request code lets onActivityResult tell this activity's result apart from codes
        // relayed from elsewhere.
        startActivityForResult(performSignUpIntent, kSignUpProgressActivityId);
    }

    public void onContinueClicked(View view) {
        continueToSignUp();
    }

    /**
     * Only the ENTER key-down is consumed. ENTER key-up and every other key return false, so
     * normal editing still reaches the field.
     */
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean result = false;
        
        // One of the most important key presses we wish to find is the ENTER
        // key.  This is because it signals the user's desire to automatically
        // "click" the next button.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && 
            (keyCode == KeyEvent.KEYCODE_ENTER)) {

            continueToSignUp();
            
            // Input has been processed, so stop it from going further.
            result = true;
        }
        
        return(result);
    }

    /**
     * Outcomes: RESULT_OK is passed up and the screen finishes. Codes 3 and 4 are shown here and
     * the screen stays. Any other code of 1 or more is passed up unchanged. RESULT_CANCELED (0)
     * does nothing, so the user stays here. For other request codes, only 8 is relayed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("AvocadoApp", "SignUpSharedPassword onActivityResult req: " + requestCode + " result: " + resultCode);
        // First see if the resultCode we receive is from the next activity in
        // the chain or is one of the "pass up" codes the next activity passed
        // on to us.
        if (requestCode == kSignUpProgressActivityId) {
            // This is where user ended up if sign up was successful or failed
            // in the next activity.  If failed, the resultCode is an error
            // code of 1 or above.
            //
            // If successful, inform our caller and finish.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else if (resultCode >= 1) {
                // Stays -1 for any code the switch does not list.
                int errorTextId = -1;

                // Attempt to figure out what error occured during the
                // sign up progress.
                switch (resultCode) {
                    case SignUpProgressActivity.SIGNUP_RESULT_PASSWORD_TOO_SHORT:
                        errorTextId = R.string.sign_up_progress_error_password_too_short;
                        break;
                        
                    case SignUpProgressActivity.SIGNUP_RESULT_PASSWORDS_DONT_MATCH:
                        errorTextId = R.string.sign_up_progress_error_passwords_dont_match;
                        break;
                    default:
                        break;
                }
                
                // How to display the error depends on whether we recocgized it
                // or not.  If recognized, display it locally.  If not pass the
                // error on to the prior activity who'll show a more generic
                // message (or at least attempt to).
                if (errorTextId == -1) {
                    // The raw code goes up so the previous activity can pick its own message.
                    setResult(resultCode);
                    finish();
                } else {
                    showErrorText(errorTextId);
                }
           } 
        }
        
        // If not from what we consider the next activity in the chain, a
        // sign out code may have been passed up, so pass it up again.
        else {
            // Only 8 is relayed. Any other code from another request is ignored.
            if (resultCode == SignUpProgressActivity.SIGNUP_RESULT_ROLLBACK_AND_CONTINUE) {
                setResult(SignUpProgressActivity.SIGNUP_RESULT_ROLLBACK_AND_CONTINUE);
                finish();
            }
        }
    }
}
