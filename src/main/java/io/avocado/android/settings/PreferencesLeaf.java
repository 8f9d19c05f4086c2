/*
 * Settings screen that loads a preference hierarchy from a resource chosen by Preferences and
 * wires its entries to app state. Tone choices play a preview, and the notification-preview toggle
 * is sent to the server only when it differs from the current user's stored option. The
 * unlock-pattern and calendar-sync entries are rebuilt in onCreate and again on every onResume, so
 * they reflect changes made in the activities they launch. Returning from either calendar-sync
 * activity finishes this screen with RESULT_CALENDAR_AUTH for the caller.
 */
package io.avocado.android.settings;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.Log;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.Preferences;
import io.avocado.android.R;
import io.avocado.android.events.CalendarSyncAuthActivity;
import io.avocado.android.events.CalendarSyncDisconnectActivity;
import io.avocado.android.lockscreen.RemoveLockPatternActivity;
import io.avocado.android.lockscreen.SetLockPatternActivity;
import io.avocado.android.subscription.SubscriptionUpsellActivity;
import io.avocado.android.util.LogUtils;
import io.avocado.apiclient.AvocadoCouple;
import io.avocado.apiclient.AvocadoUser;
import io.avocado.apiclient.AvocadoUserOption;
import io.avocado.apiclient.tasks.UserOptionSetTask;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PreferencesLeaf extends SherlockPreferenceActivity {
    /**
     * Result code passed back through setResult when a calendar connect or disconnect activity
     * returns to this screen.
     */
    public static final int RESULT_CALENDAR_AUTH = 1000;

	protected final String LOG_TAG = LogUtils.makeLogTag(PreferencesLeaf.class);
	/**
	 * Maps each notification tone value stored by the tone preference to its raw sound resource;
	 * built once in the static block and read-only after that.
	 */
	public static final Map<String, Integer> nameToNotification;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.tab_couple_selected);
		getSupportActionBar().setTitle("Settings");

		// The preference XML must be added before any findPreference call below, because those
		// lookups only find keys from the loaded hierarchy.
		int resourceId = getPrefResourceId();
		addPreferencesFromResource(resourceId);

        // Setup the preference for the unlock pattern.
        setupPrefsForUnlockState();

		// Returning false leaves the click unconsumed, so the preference's default behaviour still
		// runs.
		findPreference(getString(R.string.pref_notifications_tone_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				return false;
			}
		});

		findPreference(getString(R.string.pref_notifications_tone_key)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Only tone names present in nameToNotification get a preview; the change is
				// accepted either way because the listener returns true.
				final String val = (String) newValue;
				if (nameToNotification.containsKey(val)) {
					// Play the selected tone as a preview.
					new Thread(new Runnable() {
						public void run() {
							int id = nameToNotification.get(val);
							MediaPlayer player = MediaPlayer.create(PreferencesLeaf.this, id);
							player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
									// Releasing in the completion callback frees the player once
									// the tone finishes, since nothing else keeps a reference to
									// it.
									mp.release();
								}
							});
							player.start();
						}
					}).start();
				}
				return true;
			}
		});
		
		findPreference(getString(R.string.pref_notifications_preview_key)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The checkbox value is inverted before it is passed on: unchecking it (false)
                // passes true as showMessage.
                boolean hidePreview = !(Boolean) newValue;
                notifyHostOfPreviewChange(hidePreview);
                return true;
            }
        });

        // Update the low battery preference summary with the partner's name.
        String booName =  getAvocadoApp().getCouple().getOtherUser().getFirstName();
        String prefText = getString(R.string.low_battery_preference_summary, booName);
        Preference lowBatteryPref = findPreference(getString(R.string.pref_general_battery_low_key));
        lowBatteryPref.setSummary(prefText);
	}

	static
	{
		Map<String, Integer> notificationIDs = new HashMap<String, Integer>();
		notificationIDs.put("woop", R.raw.woop);
		notificationIDs.put("activate", R.raw.activate);
		notificationIDs.put("bellhop", R.raw.bellhop);
		notificationIDs.put("blip_bloop_boop", R.raw.blip_bloop_boop);
		notificationIDs.put("excited_bell", R.raw.excited_old_school_bell);
		notificationIDs.put("hrrrrh", R.raw.hrrrrh);
		notificationIDs.put("kiddie_chord", R.raw.kiddie_chord);
		notificationIDs.put("kiss", R.raw.kiss);
		notificationIDs.put("mipe", R.raw.mipe);
		notificationIDs.put("toy_squeezes", R.raw.toy_squeezes);
		// Wrapping the map makes the shared static table read-only after class initialisation.
		nameToNotification = Collections.unmodifiableMap(notificationIDs);
	}

    /**
     * Sets up the unlock pattern preference to either set a new pattern or remove the existing one,
     * depending on whether an unlock pattern has been stored.
     */
    private void setupPrefsForUnlockState() {
        // Looked up by a literal key rather than a string resource, unlike the other preferences
        // here.
        Preference pattern_unlock = findPreference("pattern_unlock");
        // Determine whether a lock button has been set, or not.
        String unlockString = getAvocadoApp().getPrefs().getUnlockPattern();
        // A null or empty stored pattern means no lock is set, so the entry offers to set one;
        // otherwise it offers removal. The intent attached to the preference is what launches the
        // chosen activity.
        if (TextUtils.isEmpty(unlockString)) {
            pattern_unlock.setTitle(R.string.pref_lock_title);
            pattern_unlock.setSummary(R.string.pref_lock_description);
            Intent intent = new Intent(this, SetLockPatternActivity.class);
            pattern_unlock.setIntent(intent);
        } else {
            pattern_unlock.setTitle(R.string.pref_disable_lock_title);
            pattern_unlock.setSummary(R.string.pref_disable_lock_description);
            Intent intent = new Intent(this, RemoveLockPatternActivity.class);
            pattern_unlock.setIntent(intent);
        }
    }

    private void notifyHostOfPreviewChange(boolean showMessage) {
        Log.i(LOG_TAG, "Show ambiguous notifications == " + showMessage);
        
        AvocadoUser me = this.getAvocadoApp().getCouple().getCurrentUser();
        // The current user's cached option is compared with the requested value, so a task is only
        // started when they differ; toggling back to the stored value sends nothing.
        boolean currentAmbiguousNotifications = me.getOption(AvocadoUserOption.AMBIGUOUS_NOTIFICATIONS);
        
        if (currentAmbiguousNotifications != showMessage) {
            Log.i(LOG_TAG, "Ambiguous notifications changed, setting user option remotely");
            UserOptionSetTask setOptionTask = new UserOptionSetTask(AvocadoUserOption.AMBIGUOUS_NOTIFICATIONS, showMessage, this.getAvocadoApp().getApiClient()) {
                // The result is only logged; a null user simply skips the log line.
                protected void onPostExecute(AvocadoUser user) {
                    if (user != null) {
                        boolean currentAmbiguousNotifications = user.getOption(AvocadoUserOption.AMBIGUOUS_NOTIFICATIONS);
                        Log.i(LOG_TAG, "Show ambiguous notifications pref changed remotely to "+currentAmbiguousNotifications);
                    }
                }
            };
            setOptionTask.execute();

        }
    }

	private int getPrefResourceId() {
		// Delegates to Preferences so the choice of preference XML lives in one place.
		return Preferences.getPreferenceResourceId();
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Both entries are rebuilt here because the lock and calendar activities they launch may
        // have changed the underlying state before this screen resumes.
        setupPrefsForUnlockState();
        setupPrefsForUserCalendarSyncState();
        // Paired with the decrement in onPause so the application's count of visible activities
        // stays balanced.
        getAvocadoApp().incrementVisibleActivityCount(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("AvocadoApp", "PreferencesLeaf onPause, and decrement");
        getAvocadoApp().decrementVisibleActivityCount();
    }

    public AvocadoApplication getAvocadoApp() {
        // Assumes the application object is an AvocadoApplication; any other application class
        // would fail this cast.
        return (AvocadoApplication) getApplicationContext();
    }


    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// The action bar's up button simply finishes this activity.
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

    /**
     * If we have a subscription, we add the onClick handler to launch the CalendarSyncAuthActivity.  If
     * we do not have a subscription, then we'll point the user to the SubscriptionUpsellActivity.
     * Finally, if the user is already connected, then show the disconnect message.
     */
    private void setupPrefsForUserCalendarSyncState() {
        final Preference prefCalendarSync = findPreference(getString(R.string.pref_calendar_sync_key));

        AvocadoCouple couple = getAvocadoApp().getCouple();
        // False when there is no couple, so a missing couple is treated as not synced and falls
        // into the connect branch.
        Boolean calendarSynced = (couple != null && couple.getCurrentUser().isUserCalendarSynced());

        if (!calendarSynced) {
            prefCalendarSync.setTitle(getString(R.string.prefs_calendar_sync_connect_title));
            prefCalendarSync.setSummary(getString(R.string.prefs_calendar_sync_connect_subtitle));

            Intent toLaunch;
            final Intent intent;
            // Without a couple or a subscription the entry leads to the upsell screen; only
            // subscribers go to calendar authorisation.
            if (couple == null || !couple.hasSubscription()) {
                toLaunch = new Intent(this, SubscriptionUpsellActivity.class);
            } else {
                toLaunch = new Intent(this, CalendarSyncAuthActivity.class);
            }
            // Copied into a final variable so the anonymous listener below can capture it.
            intent = toLaunch;

            prefCalendarSync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Request code 29 marks the connect or upsell flow and is matched in
                    // onActivityResult.
                    startActivityForResult(intent, 29); // magic number, sorry.
                    return true;
                }
            });
        } else {
            prefCalendarSync.setTitle(getString(R.string.prefs_calendar_sync_disconnect_title));
            prefCalendarSync.setSummary(getString(R.string.prefs_calendar_sync_disconnect_subtitle));

            final Intent intent = new Intent(this, CalendarSyncDisconnectActivity.class);
            prefCalendarSync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Request code 30 marks the disconnect flow and is also matched in
                    // onActivityResult.
                    startActivityForResult(intent, 30); // magic number, sorry.
                    return true;
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The resultCode is not checked, so any return from request 29 or 30 finishes this screen,
        // including a user backing out of the upsell screen without subscribing.
        if (requestCode == 29 || requestCode == 30) {
            // If we've returned from either of these, return to the
            // Preferences activity with the calendar auth result.
            setResult(RESULT_CALENDAR_AUTH);
            finish();
        }
    }
}
