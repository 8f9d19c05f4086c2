/*
 * Shows the splash layout at launch and, after a 500 ms delay, hands control to
 * AuthenticationController with an optional fragment name taken from the launching intent. It also
 * clears the new-user flag, cancels all notifications and prunes aged files from the external
 * cache. Results for request codes 18 and 19 become authenticated, unauthenticated or
 * forced-offline calls on the controller. A weakly held receiver finishes the splash when the app
 * posts the showing_ui notification.
 */
package io.avocado.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import io.avocado.apiclient.AvocadoUser;

import java.lang.ref.WeakReference;

public class SplashActivity extends SherlockFragmentActivity {

	final protected String LOG_TAG = "AvocadoApp";

    /**
     * Registered in onCreate and removed in onDestroy. It also removes itself when it fires.
     */
    private Receiver broadcastReceiver;

    @Override
	public void onCreate(Bundle savedInstanceState) {

		getAvocadoApp().setNormalLaunch();

		Log.i(LOG_TAG, "Creating splash screen.");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		AvocadoApplication app = getAvocadoApp();
        if (app != null) {
            Preferences prefs = app.getPrefs();
            if (prefs != null) {
                prefs.setInNewUserFlow(false);
            }
        }

        broadcastReceiver = new Receiver(this);
        getAvocadoApp().addObserverForNotification("io.avocado.showing_ui", broadcastReceiver);
		getAvocadoApp().getNotificationManager().cancelAll();
		doAuth();
		AvocadoApplication.deleteAgedFilesInDir(getExternalCacheDir(), 30);
	}

    @Override
    protected void onDestroy() {
        Log.i(LOG_TAG, "Splash page is finishing.");
        getAvocadoApp().removeObserverForNotification(broadcastReceiver);
        super.onDestroy();
    }

	private void doAuth() {
		String startFragment = null;
		Intent intent = getIntent();
		
		if ( intent != null ) {
            Bundle bundle = intent.getExtras();
		    if ( bundle != null ) {
    			startFragment = bundle.getString("fragment_name");
		    }
        }
		
		final String fragment = startFragment;
		
		// setActivity runs at once. go runs 500 ms later on the main thread with the fragment
		// name, which is null when the extra or the extras are absent.
		AuthenticationController.INSTANCE.setActivity(SplashActivity.this);

		new Handler().postDelayed( new Runnable() {
			public void run() {
				AuthenticationController.INSTANCE.go(fragment);
			}
		}, 500);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG, "SplashActivity onActivityResult req: " + requestCode + " result: " + resultCode);
		AvocadoApplication app = getAvocadoApp();
		// For request 18, OK re-checks that the current user exists and is verified before
		// reporting, and any other result finishes the splash. For request 19, results other than
		// OK and CANCELED are ignored.
		if (requestCode == 18) {
			if (resultCode == RESULT_OK) {
				//returning from sign up
				AvocadoUser me = app.getCouple().getCurrentUser();
				if (me != null && me.getIsVerified()) {
					AuthenticationController.INSTANCE.onUserIsAuthenticated(true);
				} else {
					AuthenticationController.INSTANCE.onUserNotAuthenticated();
				}
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				finish();
			}
		}
		else if (requestCode == 19) {
			if (resultCode == RESULT_OK) {
				//returning from a sign in
				AuthenticationController.INSTANCE.onUserIsAuthenticated(true);
			}
			else if (resultCode == RESULT_CANCELED) {
				Log.i(LOG_TAG, "Splash, forcing user offline");
				AuthenticationController.INSTANCE.onForceUserOffline();
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public AvocadoApplication getAvocadoApp() {
		return (AvocadoApplication) getApplicationContext();
	}

    private static class Receiver extends BroadcastReceiver {

        /**
         * Held weakly so the app-level registration does not keep a finished splash in memory.
         * Once the activity is collected, onReceive does nothing.
         */
        WeakReference<Activity> owner;

        public Receiver(Activity owner) {
            this.owner = new WeakReference<Activity>(owner);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = owner.get();
            if (activity != null) {
                AvocadoApplication app = (AvocadoApplication)activity.getApplication();
                app.removeObserverForNotification(this);
                activity.finish();
            }
        }

    }

}
