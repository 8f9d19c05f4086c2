/*
 * Runs the sign-in flow from a single enum instance that holds the current activity, an optional
 * application and a requested start fragment. go() and loginFromApp() start a background LoginTask
 * with the stored email and password. Its result goes through onLoginComplete, which opens the
 * verification screen, the tab screen or the sign-in screen. Before getAvocadoApp is used,
 * setActivity or loginFromApp must supply an activity or application. Steps that start screens do
 * nothing while no activity is set.
 */
package io.avocado.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import io.avocado.android.intro.GetStartedActivity;
import io.avocado.android.intro.VerifyUserActivity;
import io.avocado.android.tabs.TabBarActivity;
import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.AvocadoAPIResponse;

public enum AuthenticationController {

    INSTANCE;

    private static final String LOG_TAG = "AvocadoAuthController";
    private Activity baseActivity;
    /**
     * goToSignIn sets this to true, and this class never sets it back to false.
     */
    boolean checkForVerificationUponResume = false;
    /**
     * True from a LoginTask's onPreExecute until its onPostExecute, so go() won't start a second
     * task meanwhile.
     */
    private boolean doingAuth = false;
    /**
     * Set only by loginFromApp; when present, getAvocadoApp returns it instead of the activity's
     * application context.
     */
    private AvocadoApplication application;

    /**
     * Kept for launchTabs, which forwards it as the "fragment_name" extra only when it is
     * non-empty.
     */
    private String startFragment;

    public void setActivity(Activity baseActivity) {
        this.baseActivity = baseActivity;
    }

    public boolean isActivitySet() {
        return baseActivity != null;
    }

    /**
     * With credentials and stored cookies, the tabs open at once (if the user is verified) and a
     * LoginTask then re-authenticates with presentUi false, so the tabs aren't launched a second
     * time. With credentials but no cookies, the tabs open only after the login succeeds. With no
     * credentials, the sign-in screen opens.
     */
    public void go(String startFragment) {
        this.startFragment = startFragment;
        AvocadoApplication avocadoApp = getAvocadoApp();
        if (avocadoApp.hasLoginCredentials()) {
            boolean presentUiFromLogin = true;
            boolean hasStoredAuthCookies = avocadoApp.hasStoredAuthCookies();
            if (hasStoredAuthCookies) {
                onLoginComplete(true, true, false);
                presentUiFromLogin = false;
            }
            // The cookie shortcut above still runs when a task is already in progress; only the
            // new task is skipped.
            if (doingAuth) {
                Log.i(LOG_TAG, "Auth already in progress, ignoring subsequent request");
            }
            else {
                LoginTask loginTask = new LoginTask(avocadoApp.getPrefs().getLoginEmail(),
                        avocadoApp.getPrefs().getLoginPassword(), avocadoApp.getApiClient(), presentUiFromLogin);
                loginTask.execute();
            }

        }
        else {
            goToSignIn(0);
        }
    }

    private void launchTabs() {
        if (baseActivity != null) {
            Intent tabsActivity = new Intent(baseActivity, TabBarActivity.class);
            // If TabBarActivity is already in the back stack, the activities above it are finished
            // rather than a second copy being stacked.
            tabsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if ( ! TextUtils.isEmpty( startFragment )) {
                tabsActivity.putExtra("fragment_name", startFragment );
            }
            Log.i(LOG_TAG, "launching tabs");
            baseActivity.startActivity(tabsActivity);
        }
    }


    /**
     * Unlike go, this ignores doingAuth, takes no cookie shortcut and does nothing without stored
     * credentials.
     */
    public void loginFromApp(AvocadoApplication app, boolean presentUI) {
        this.application = app;
        if (app.hasLoginCredentials()) {
            LoginTask loginTask = new LoginTask(app.getPrefs().getLoginEmail(),
                    app.getPrefs().getLoginPassword(), app.getApiClient(), presentUI);
            loginTask.execute();
        }
    }

    public class LoginTask extends AsyncTask<Void, Void, Boolean> {

        String email = null;
        String password = null;
        boolean presentUiOnComplete;
        AvocadoAPIClient apiClient = null;
        boolean apiError = false;

        public LoginTask(String email, String password, AvocadoAPIClient apiClient, boolean presentUiOnSuccess) {
            this.email = email;
            this.password = password;
            this.apiClient = apiClient;
            this.presentUiOnComplete = presentUiOnSuccess;
        }

        @Override
        protected void onPreExecute() {
            doingAuth = true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                AvocadoAPIResponse response = apiClient.login(email, password);
                // Only status 400 counts as rejected credentials; any other code returned without
                // an exception counts as success.
                if (response.getResponseCode() == 400) {
                    Log.i(LOG_TAG, "Login failure, code 400");
                    return false;
                }
            } catch (AvocadoAPIException e) {
                // For example, an API error with presentUi true returns false, so onLoginComplete
                // logs out, shows the toast and opens sign-in. With presentUi false it returns
                // true, so the app is still notified as authenticated.
                apiError = true;
                // A session restored from saved cookies already shows the tabs; offline, it stays on them.
                return !presentUiOnComplete;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            doingAuth = false;
            if (success == null) {
                success = false;
            }
            onLoginComplete(success, presentUiOnComplete, apiError);
        }
    }

    public AvocadoApplication getAvocadoApp() {
        // If no application was set and no activity either, this dereferences null.
        return application != null ? application : (AvocadoApplication) baseActivity.getApplicationContext();
    }

    private void showVerifyScreen() {
        if (baseActivity != null) {
            Intent verifyIntent = new Intent(baseActivity, VerifyUserActivity.class);
            // Request codes 19 here and 18 in goToSignIn let baseActivity tell the two results
            // apart in onActivityResult.
            baseActivity.startActivityForResult(verifyIntent, 19);
        }
    }

    public void goToSignIn(int flags) {
        if (baseActivity != null) {
            checkForVerificationUponResume = true;
            Intent myIntent = new Intent(baseActivity, GetStartedActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | flags);
            baseActivity.startActivityForResult(myIntent, 18);
        }
    }

    /**
     * The unverified-user check comes first, so a verified-false current user gets the
     * verification screen even after a successful login. Returns true only when the success or
     * failure branch ran.
     */
    protected boolean onLoginComplete(boolean success, boolean presentUiOnSuccess, boolean apiError) {
        boolean result = false;
        AvocadoApplication avocadoApp = getAvocadoApp();
        if (avocadoApp == null) {
            Log.i(LOG_TAG, "Login complete, no avo app");
        }
        else if (avocadoApp.getCouple() != null && avocadoApp.getCouple().getCurrentUser() != null && !avocadoApp.getCouple().getCurrentUser().getIsVerified()) {
            Log.i(LOG_TAG, "AuthController, user not verified, showing verification page");
            showVerifyScreen();
        }
        else {
            if (success) {
                Log.i(LOG_TAG, "AuthController, user verified");
                onUserIsAuthenticated(presentUiOnSuccess);
            }
            else {
                Log.i(LOG_TAG, "AuthController, failure logging out");
                avocadoApp.logout();
                if (apiError) {
                    // a login started from the application may have no activity to show a toast on
                    if (baseActivity != null) {
                        Toast.makeText(baseActivity, baseActivity.getString(R.string.sign_in_failure), Toast.LENGTH_LONG).show();
                    }
                    // just show the screen
                    showErrorContent();
                }
                // This runs after the error handling as well, so every failed login ends on the
                // sign-in screen.
                goToSignIn(0);
            }
            result = true;
        }
        return result;
    }

    public void showErrorContent() {
    }

    /**
     * The application is notified even when showUI is false; only the tab launch is skipped.
     */
    public void onUserIsAuthenticated(boolean showUI) {
        AvocadoApplication app = getAvocadoApp();
        if (app != null) {
            app.onUserIsAuthenticated();
            if (showUI) {
                launchTabs();
            }
        }
    }

    public void onUserNotAuthenticated() {
        showVerifyScreen();
    }

    public void onForceUserOffline() {
        getAvocadoApp().logout();
    }

    public void onLoggedOut() {
        // NEW_TASK plus CLEAR_TOP let the sign-in screen start fresh after logout.
        goToSignIn(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }


}
