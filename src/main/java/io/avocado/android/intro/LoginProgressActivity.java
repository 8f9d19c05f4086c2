/*
 * Logs in with the email and password passed in the launching intent, showing progress text while
 * a background task calls the API. On success the app is told the user logged in. The screen then
 * either opens the avatar chooser for an unverified user without an avatar or finishes with
 * RESULT_OK. On failure it shows an error and finishes with RESULT_CANCELED two seconds later; an
 * avatar-changed broadcast or the chooser's return also finishes it with RESULT_OK.
 */
package io.avocado.android.intro;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import io.avocado.android.AvatarChooserActivity;
import io.avocado.android.AvocadoApplication;
import io.avocado.android.BaseActivity;
import io.avocado.android.R;
import io.avocado.android.broadcasting.Receiver;
import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.AvocadoUser;

import java.util.Timer;
import java.util.TimerTask;

public class LoginProgressActivity extends BaseActivity implements Receiver.AvatarChangedListener {
    private String email = null;
    private String password = null;

    @Override
    public void onCreate ( Bundle savedInstanceState ) {
        Log.i("AvocadoApp","Creating LoginProgressActivity screen.");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sign_in_progress);

        // Registered before the login starts, so an avatar-changed broadcast at any point finishes
        // this screen with RESULT_OK.
        listenForAvatarChanged();

        Bundle signInBundle = getIntent().getExtras();
        // With no extras, getExtras returns null; the exception is logged and the login still runs
        // with null credentials.
        try {
            this.email = signInBundle.getString("email");
            this.password = signInBundle.getString("password");
        } catch ( NullPointerException npe ) {
            Log.e("AvocadoApp","LoginProgressActivity opened without valid 'email' extra");
        }

        doLogin();
    }

    private TextView getProgressLabel() {
        return (TextView)findViewById(R.id.sign_in_progress_title);
    }

    private void setProgressText ( int id ) {
        Resources resources = getResources();
        setProgressText(resources.getString(id));
    }

    private void setProgressText ( String text ) {
        getProgressLabel().setText(text);
    }

    private void doLogin() {
        setProgressText(R.string.sign_in_progress_title_logging_in);

        // The task makes the API call off the UI thread and reports back through onLoginComplete.
        LoginTask task = new LoginTask(email, password, getAvocadoApp().getApiClient());
        task.execute();
    }

    private void onLoginComplete ( boolean success ) {
        if ( success ) {
            final AvocadoUser me = getAvocadoApp().getCouple().getCurrentUser();
            getAvocadoApp().onUserLoggedIn();

            // The chooser opens only when the user has neither an avatar URL nor verified status.
            // Having either finishes straight away, after stored app data is cleared.
            if ( !me.hasAvatarUrl() && !me.getIsVerified() ) {
                showAvatarChooser();
            } else {
                getAvocadoApp().getPrefs().clearAppData();
                setResult(RESULT_OK);
                finish();
            }
        } else {
            setProgressText(R.string.sign_in_progress_title_unknown_error);
            setResult(RESULT_CANCELED);
            // The error text stays visible for 2000 ms before the screen closes.
            finishAfterDelay(2000);
        }
    }

    @Override
    public void onActivityResult( int req, int res, Intent data ) {
        Log.i("AvocadoApp", "LoginProgressActivity onActivityResult req: " + req + " result: " + res);
        // For request 20, the avatar chooser, this screen finishes with RESULT_OK whatever result
        // code came back.
        if ( req == 20 ) {
            setResult(RESULT_OK);
            finish();
        } else {
            super.onActivityResult(req, res, data);
        }
    }

    private void showAvatarChooser() {
        Intent intent = new Intent(this, AvatarChooserActivity.class );
        startActivityForResult(intent, 20);
    }

    private void finishAfterDelay( long delay ) {
        // Each call creates a new named Timer whose thread runs the task once after the delay, so
        // finish is called from that thread rather than from the UI thread.
        FinishAfterDelayTask task = new FinishAfterDelayTask();
        Timer timer = new Timer("delayedLoginProgressFinish");
        timer.schedule(task, delay);
    }

    @Override
    public void onAvatarChanged( Intent broadcast ) {
        setResult(RESULT_OK);
        finish();
    }

    protected class LoginTask extends AsyncTask<Void,Void,Boolean> {
        String email = null;
        String password = null;
        AvocadoAPIClient apiClient = null;

        public LoginTask(String email, String password, AvocadoAPIClient apiClient) {
            this.email = email;
            this.password = password;
            this.apiClient = apiClient;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Starts as null and stays null when the API throws; onPostExecute turns null into
            // false.
            Boolean success = null;

            try {
                success = this.apiClient.login(email, password).wasSuccess();
            } catch (AvocadoAPIException e) {
                // setting failure below
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            AvocadoApplication app = getAvocadoApp();
            // Completion is skipped entirely when the application object is null.
            if ( app != null ) {
                if ( success == null ) {
                    success = Boolean.FALSE;
                }

                onLoginComplete(success);
            }
        }
    }

    /**
     * An inner class, so run can reach the enclosing activity and finish it.
     */
    private class FinishAfterDelayTask extends TimerTask {

        @Override
        public void run() {
            LoginProgressActivity.this.finish();
        }
    }
}
