/*
 * Shows the entry screen where a user types an email address, looks it up in the background and
 * routes to sign-in or sign-up based on the returned user type. In portrait layouts the logo
 * slides in on first resume, rises out of the way when a touch opens the keyboard, and returns
 * when the keyboard closes; the hasAnimatedAvocadoAway flag ties those steps together. Results
 * from the launched screens set the Continue button state and the next authentication step. A
 * broadcast receiver finishes this screen when a later io.avocado.showing_ui notification arrives.
 */
package io.avocado.android.intro;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.avocado.android.AuthenticationController;
import io.avocado.android.AvocadoApplication;
import io.avocado.android.AvocadoEditText;
import io.avocado.android.BaseActivity;
import io.avocado.android.Preferences;
import io.avocado.android.R;
import io.avocado.android.SignInActivity;
import io.avocado.apiclient.AvocadoEmailLookupResult;

import java.lang.ref.WeakReference;

/**
 * Get Started with Avocado screen
 *
 */
public class GetStartedActivity extends BaseActivity implements View.OnKeyListener, AvocadoEditText.KeyboardListener, AvocadoEditText.TouchListener {
    /**
     * Set once the start animation has run, so later resumes do not replay it.
     */
    protected boolean hasAnimatedBeginning = false;
    /**
     * True while the logo sits in its raised position; onResume reopens the keyboard and
     * onKeyboardClosed animates the logo back only when it is set.
     */
    protected boolean hasAnimatedAvocadoAway = false;
    AvocadoEditText emailTextField = null;
    LinearLayout logoLayout = null;
    LinearLayout errorLayout = null;
    LinearLayout controlsContainer = null;
    TextView errorTextView = null;
    TextView instructionsView = null;
    /**
     * Distance in dp the logo rises; it is converted to pixels before use, so the offset scales
     * with screen density.
     */
    private final float AVOCADO_DISTANCE = 100.0f;
    private ProgressDialog progressDialog;
    private Receiver broadcastReceiver;
    private Button continueButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("AvocadoApp","Creating GetStartedActivity.");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_started);

        logoLayout = (LinearLayout) findViewById(R.id.get_started_signin_logo_layout);
        controlsContainer = (LinearLayout) findViewById(R.id.get_started_controls_container);
        instructionsView = (TextView) findViewById(R.id.get_started_instructions);
        errorLayout = (LinearLayout) findViewById(R.id.get_started_error);
        errorTextView = (TextView) findViewById(R.id.get_started_error_text_view);

        emailTextField = (AvocadoEditText) findViewById(R.id.signin_emailField);
        if (isPortrait()) {
            emailTextField.useTouchToOpenKeyboard();
        }
        // The activity receives Enter keys, keyboard open and close events and touches from the
        // email field, and these drive the lookup and the logo animations.
        emailTextField.setOnKeyListener(this);
        emailTextField.setKeyboardListener(this);
        emailTextField.setTouchListener(this);

        Preferences prefs = getAvocadoApp().getPrefs();
        if (prefs != null) {
            String loginEmail = prefs.getLoginEmail();
            if (loginEmail != null) {
                emailTextField.setText(loginEmail);
                // Selecting the whole prefilled address means typing replaces it; for a stored
                // five-character address the selection spans 0 to 5.
                emailTextField.setSelection(0, loginEmail.length());
            }
        }

        // Fonts
        setDefaultTypeface(emailTextField);
        setDefaultTypefaceByViewId(R.id.get_started_title);
        setDefaultTypeface(instructionsView);
        setDefaultTypeface(errorTextView);

        // Button
        setButtonTypeface((Button) findViewById(R.id.get_started_button));

        // Tutorial views fonts
        if (findViewById(R.id.tutorial_header) != null){
            // This block runs only when the current layout contains the tutorial header.
            setLightTypeface((TextView)findViewById(R.id.tutorial_header));
            setDefaultTypeface((TextView)findViewById(R.id.tutorial_subheader));

            // first bullet
            setLightTypeface((TextView)findViewById(R.id.tutorial_first_bullet_header));
            setDefaultTypeface((TextView)findViewById(R.id.tutorial_first_bullet_text1));
            setDefaultTypeface((TextView) findViewById(R.id.tutorial_first_bullet_text2));

            // second bullet
            setLightTypeface((TextView)findViewById(R.id.tutorial_second_bullet_header));
            setDefaultTypeface((TextView)findViewById(R.id.tutorial_second_bullet_text1));

            // third bullet
            setLightTypeface((TextView)findViewById(R.id.tutorial_third_bullet_header));
            setDefaultTypeface((TextView)findViewById(R.id.tutorial_third_bullet_text1));

        }

        // Set size of main layout w/ screen dimensions.
        // This is to prevent scrolling.
        adjustViewSize();
        // Authorization controller
        AuthenticationController.INSTANCE.setActivity(GetStartedActivity.this);

        // After activity starts, notify receivers
        Intent uiIntent = new Intent("io.avocado.showing_ui");
        // The post happens before the receiver below is registered, so this instance is not yet
        // listening when its own announcement goes out.
        getAvocadoApp().postNotificationSync(uiIntent);

        // Registered for the same notification, so any later post of io.avocado.showing_ui
        // finishes this activity.
        broadcastReceiver = new Receiver(this);
        getAvocadoApp().addObserverForNotification("io.avocado.showing_ui", broadcastReceiver);
        continueButton = (Button) findViewById(R.id.get_started_button);
    }

    @Override
    protected void onNewIntent( Intent intent ) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        Log.i("AvocadoApp","Destroying GetStartedActivity");
        // Unregistering here stops the application from holding the receiver after the activity is
        // gone.
        getAvocadoApp().removeObserverForNotification(broadcastReceiver);
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.i("AvocadoApp","GetStarted activity resuming");
        // When we come back to the activity, make sure it displays properly
        if (hasAnimatedAvocadoAway) {
            // Coming back with the logo still raised means the keyboard was open, so it is opened
            // again, with 200 passed to openKeyboard.
            emailTextField.openKeyboard(200);
        }
        // The entry animation runs on the first resume only; later resumes keep the filled final
        // positions.
        if (!hasAnimatedBeginning) {
            animateAvocadoStart();
            hasAnimatedBeginning = true;
        }

        // Set size of main layout w/ screen dimensions.
        // This is to prevent scrolling.
         adjustViewSize();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Undoes setContinueButtonForChecking, so the button is usable when the screen is shown
        // again.
        continueButton.setText(R.string.button_continue);
        continueButton.setEnabled(true);
    }

    private void adjustViewSize() {
        // In portrait the main layout is pinned to the full screen size; the cast requires its
        // parent to give it FrameLayout.LayoutParams.
        if (isPortrait()) {
            final Rect screenRect = getScreenDimensions();
            final RelativeLayout getStartedMain = (RelativeLayout) findViewById(R.id.get_started_main);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getStartedMain.getLayoutParams();
            layoutParams.width = screenRect.width();
            layoutParams.height = screenRect.height();
            getStartedMain.setLayoutParams(layoutParams);
        }
    }

    /**
     * Portrait is inferred from the layout. Any layout without the logo view takes the other path,
     * and all animations and resizing are skipped.
     */
    private boolean isPortrait() {
        return logoLayout != null;
    }

    private void animateAvocadoStart() {
        if (isPortrait()) {
            // Slides the logo from 140 pixels below its place up to its laid-out position over 600
            // ms; both x values are equal, so there is no horizontal movement.
            TranslateAnimation anim = new TranslateAnimation(1.0f, 1.0f, 140.0f, 0.0f);
            anim.setDuration(600);
            anim.setFillEnabled(true);
            anim.setFillAfter(true);
            logoLayout.startAnimation(anim);
            AlphaAnimation alphaAnim = new AlphaAnimation(0.0f,1.0f);
            alphaAnim.setDuration(400);
            // The fade starts at 0 + 600 = 600 ms, when the slide ends, and runs for 400 ms, so
            // the controls appear after the logo settles.
            alphaAnim.setStartOffset(anim.getStartOffset() + anim.getDuration());
            // Fill-after keeps each view at its final animated state instead of snapping back when
            // the animation ends.
            alphaAnim.setFillEnabled(true);
            alphaAnim.setFillAfter(true);
            controlsContainer.startAnimation(alphaAnim);

        }
    }

    private void animateAvocadoAway() {
        if (isPortrait()) {
            // A negative offset moves the logo up; at a density of 2, 100 dp becomes 200 pixels.
            final float toY = getAvocadoApp().convertDpToPixels(-AVOCADO_DISTANCE);
            TranslateAnimation anim = new TranslateAnimation(1.0f, 1.0f, 0.0f, toY);
            anim.setDuration(330);
            anim.setFillEnabled(true);
            anim.setFillAfter(true);
            // Passing false lets each child keep its own interpolator; fill-after on the set keeps
            // the logo raised and faded once it ends.
            AnimationSet animSet = new AnimationSet(false);
            animSet.setFillAfter(true);
            Animation fadeAndExpand = AnimationUtils.loadAnimation(this, R.anim.fade_alpha_to_transparent);
            animSet.addAnimation(anim);
            animSet.addAnimation(fadeAndExpand);
            logoLayout.startAnimation(animSet);
            final Animation fadeControls = AnimationUtils.loadAnimation(this, R.anim.fade_alpha_to_opaque);
            controlsContainer.startAnimation(fadeControls);
            // Moves the controls up to 24 dp from the top to fill the space the logo left, then
            // forces the keyboard open.
            setTopMarginOfControls(24);
            emailTextField.forceOpenKeyboard(0);
            // Recorded so that the keyboard-closed callback and onResume know the logo is raised.
            hasAnimatedAvocadoAway = true;
        }  
    }
    
    private void animateAvocadoBack(Animation.AnimationListener animListener) {
        if (isPortrait()) {
            final float fromY = getAvocadoApp().convertDpToPixels(-AVOCADO_DISTANCE);
            // Reverses the rise, moving the logo from the raised offset back to zero over 330 ms.
            TranslateAnimation anim = new TranslateAnimation(1.0f, 1.0f, fromY, 0.0f);
            anim.setDuration(330);
            anim.setFillEnabled(true);
            anim.setFillAfter(true);
            // A listener, when given, is attached to the slide only, not to the fade or the set.
            if (animListener != null) {
                anim.setAnimationListener(animListener);
            }
            AnimationSet animSet = new AnimationSet(false);
            animSet.setFillAfter(true);
            Animation fadeAndExpand = AnimationUtils.loadAnimation(this, R.anim.fade_alpha_to_opaque);
            animSet.addAnimation(anim);
            animSet.addAnimation(fadeAndExpand);
            logoLayout.startAnimation(animSet);
            final Animation fadeControls = AnimationUtils.loadAnimation(this, R.anim.fade_alpha_to_opaque);
            controlsContainer.startAnimation(fadeControls);
            // Returns the controls to 250 dp from the top, their lower position under the logo.
            setTopMarginOfControls(250);
            hasAnimatedAvocadoAway = false;
        }

    }

    private String getEmailFromInput() {
        String email = emailTextField.getText().toString();
        return email.trim();
    }

    private void startEmailLookupProgressDialog() {
        progressDialog = startProgressDialog();
    }

    private void dismissEmailLookupProgressDialog() {
        if (progressDialog != null) {
            // Any failure while dismissing is printed and swallowed, so the lookup result is still
            // handled.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears earlier sign-in state and closes the keyboard before starting a fresh lookup of the
     * trimmed address.
     */
    protected void lookupEmailAndContinue() {
        getAvocadoApp().resetSignInState();
        closeKeyboard(emailTextField);

        final String email = getEmailFromInput();

        // Start async email lookup
        EmailLookupTask lookupTask = new EmailLookupTask(email, getAvocadoApp().getApiClient()) {
            @Override
            protected void onPreExecute() {
                startEmailLookupProgressDialog();
            }

            @Override
            protected void onPostExecute(AvocadoEmailLookupResult avocadoEmailLookupResult) {
                emailLookedCompleted(avocadoEmailLookupResult, this.apiError);
            }
        };

        // execute runs doInBackground off the UI thread. The overrides above open the progress
        // dialog before it and pass the result and apiError to emailLookedCompleted after it;
        // AsyncTask makes the flag written in the background visible there.
        lookupTask.execute();
    }



    /**
     * Shows the error row in place of the instructions and, in portrait, forces the keyboard open
     * again so the address can be corrected.
     */
    private void showError() {
        errorLayout.setVisibility(View.VISIBLE);
        instructionsView.setVisibility(View.GONE);
        if (isPortrait()) {
            emailTextField.forceOpenKeyboard(0);
        }


    }

    /**
     * The progress dialog is dismissed first on every path. An API failure only shows a toast. A
     * null result without an API failure means the address was rejected and shows the inline
     * error. Otherwise the user type chooses the next screen.
     */
    protected void emailLookedCompleted(AvocadoEmailLookupResult result, boolean apiError) {
        dismissEmailLookupProgressDialog();
        if (apiError) {
            Toast.makeText(this,getString(R.string.sign_in_failure), Toast.LENGTH_LONG).show();
        }
        else {
            if (result == null) {
                Log.e("AvocadoApp", "Bad email entered on the get started screen.");
                showError();
            } else {
                String status = null;
                if (result != null) {
                    status = result.getUserType();
                }
                // to test the 'no account found view'
                boolean forceFail = false;
                if (forceFail) {
                    status = "NOT_FOUND";
                }
                Log.i("AvocadoApp", "Get_started email lookup completed, user status: " + status);

                // The match ignores case, so "invited" or "USER" both open sign-in with request
                // code 17. The intent carries the email, user type, inviter name and, when
                // present, the inviter avatar URL.
                if (status.equalsIgnoreCase("USER") ||
                        status.equalsIgnoreCase("INVITED")) {
                    Log.i("AvocadoApp", " => Sign in or accept invite");
                    Intent intent = new Intent(this, SignInActivity.class);
                    intent.putExtra("userEmail", result.getUserEmail());
                    intent.putExtra("userType", result.getUserType());
                    intent.putExtra("inviterName", result.getInviterName());
                    if (result.getInviterAvatarUrl() != null) {
                        intent.putExtra("inviterAvatarUrl", result.getInviterAvatarUrl());
                    }
                    startActivityForResult(intent, 17);
                } else if (status.equalsIgnoreCase("NOT_FOUND")) {
                    // An unknown address starts sign-up with request code 16 and marks the
                    // new-user flow in preferences; onActivityResult clears that mark on
                    // RESULT_OK.
                    Log.i("AvocadoApp", " => New user, so couple up");
                    Intent intent = new Intent(this, SignUpAboutYouActivity.class );
                    intent.putExtra("ourEmail", result.getUserEmail());
                    startActivityForResult(intent, 16);
                    getAvocadoApp().getPrefs().setInNewUserFlow(true);

                } else {
                    // Any other status is only logged; the screen stays as it is, with the dialog
                    // already dismissed.
                    Log.i("AvocadoApp", " => Unknown user status: " + status);
                }
            }
        }
    }

    /**
     * The view argument is not used, which lets onActivityResult call this with null.
     */
    public void getStartedButtonClicked(View view) {
        lookupEmailAndContinue();
    }

    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        boolean isHandled = false;
        // Only the key-down half of Enter starts a lookup, so one press does not run it twice.
        // Returning true consumes Enter, while every other key returns false and reaches the
        // field.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (i)
            {
                case KeyEvent.KEYCODE_ENTER:
                    lookupEmailAndContinue();
                    isHandled = true;
                    break;
            }
        }
        return isHandled;
    }

    private void setTopMarginOfControls(float dp) {
        // The cast requires the controls container to sit in a RelativeLayout; only the top margin
        // changes, and the other three are kept.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlsContainer.getLayoutParams();
        params.setMargins(params.leftMargin, getAvocadoApp().convertDpToPixels(dp), params.rightMargin, params.bottomMargin);
        controlsContainer.setLayoutParams(params);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onKeyboardOpened() {
    }

    @Override
    public void onKeyboardClosed() {
        // Closing the keyboard moves the logo back only if a touch had raised it, so a keyboard
        // opened any other way leaves the layout alone.
        if (hasAnimatedAvocadoAway) {
            animateAvocadoBack(null);
        }
    }

    @Override
    public void onKeyboardWillOpenByTouch() {
        // A touch that is about to open the keyboard raises the logo first.
        animateAvocadoAway();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("AvocadoApp", "GetStarted onActivityResult req: " + requestCode + " result: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

       // Any RESULT_OK ends the new-user flow. Request 16 then starts an automatic login, and
       // request 19 reports the user as authenticated; both first put the button in a disabled
       // checking state and bind the authentication controller to this activity. Other OK results,
       // such as one for request 17, do nothing more.
       if (resultCode == RESULT_OK) {
           getAvocadoApp().getPrefs().setInNewUserFlow(false);
           if (requestCode == 16) { // Signup
               setContinueButtonForChecking();
               AuthenticationController.INSTANCE.setActivity(this);
               getAvocadoApp().autoLogin(true);

           } else if(requestCode == 19) {
               setContinueButtonForChecking();
               AuthenticationController.INSTANCE.setActivity(this);
               AuthenticationController.INSTANCE.onUserIsAuthenticated(true);
           }
       } else if (resultCode == SignUpProgressActivity.SIGNUP_RESULT_ROLLBACK_AND_CONTINUE) {
           // Rollback-and-continue re-enables the button and runs the lookup again with the
           // current address.
           resetContinueButton();
           getStartedButtonClicked(null);
       } else if (resultCode == SignUpProgressActivity.SIGNUP_RESULT_ROLLBACK_AND_STOP) {
           resetContinueButton();
       } else { // other bad result
           resetContinueButton();
       }
    }

    /**
     * Shows the checking label and disables the button while authentication proceeds;
     * resetContinueButton and onStop undo this.
     */
    private void setContinueButtonForChecking() {
        continueButton.setText(R.string.verify_email_check_now_checking);
        continueButton.setEnabled(false);
    }
    private void resetContinueButton() {
        continueButton.setText(R.string.button_continue);
        continueButton.setEnabled(true);
    }

    /**
     * Static and holding only a weak reference, so the registration kept by the application does
     * not keep a finished activity in memory.
     */
    private static class Receiver extends BroadcastReceiver {
        WeakReference<GetStartedActivity> owner;

        public Receiver(GetStartedActivity activity) {
            owner = new WeakReference<>(activity);
        }

        @Override
        public void onReceive( Context context, Intent intent ) {
            // Nothing happens if the activity has already been collected; otherwise the receiver
            // unregisters itself before finishing the activity, so it acts at most once.
            GetStartedActivity activity = owner.get();
            if ( activity != null ) {
                AvocadoApplication app = (AvocadoApplication)activity.getApplication();
                app.removeObserverForNotification(this);
                activity.finish();
            }
        }
    }
}
