package io.avocado.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import io.avocado.android.AvocadoApplication;

/*
 * Receiver for all Google Cloud To Device messages
 *
 */
public class GCMSimpleReceiver extends BroadcastReceiver {
  private static final String LOG_TAG = "AvocadoApp";

  private static final String INTENT_REGISTRATION_KEY = "com.google.android.c2dm.intent.REGISTRATION";
  private static final String INTENT_RECEIVE_KEY = "com.google.android.c2dm.intent.RECEIVE";
  /**
   * Despite its name, this is compared with the intent action, not read as an extra.
   */
  private static final String INTENT_EXTRA_SPECIAL_MESSAGE_KEY = "com.google.android.gcm.GCMConstants.INTENT_FROM_GCM_MESSAGE";
  private static final String INTENT_RETRY_KEY = "com.google.android.gcm.intent.RETRY";

  /**
   * Extra used on registration intent to get the error from C2DM.
   */
  public static final String EXTRA_ERROR = "error";

  /**
   * Extra used on registration intent to get the registration id returned by C2DM.
   */
  public static final String EXTRA_REGISTRATION_ID = "registration_id";

  /**
   * Extra used on registration intent to get the unregistration info from C2DM.
   */
  public static final String EXTRA_UNREGISTERED = "unregistered";

  /**
   * Service not available error.
   */
  public static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

  /**
   * Too many registrations error.
   */
  public static final String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";

  /**
   * Some error thrown from Google C2DM
   */
  public static final String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
  public static final String ERR_INVALID_SENDER = "INVALID_SENDER";
  public static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
  public static final String ERR_INVALID_PARAMETERS = "INVALID_PARAMETERS";
  public static final String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Each check is independent, but the constants differ, so an intent matches at most one.
    if (INTENT_REGISTRATION_KEY.equals(intent.getAction())) {
      handleRegistration(context, intent);
    }

    // Special-message and retry actions are only logged. They trigger no handling.
    if (INTENT_EXTRA_SPECIAL_MESSAGE_KEY.equals(intent.getAction())) {
      Log.d(LOG_TAG, "Ignoring  GCM message " + intent.getAction());
    }

    if (INTENT_RETRY_KEY.equals(intent.getAction())) {
      Log.d(LOG_TAG, "Ignoring Retry GCM message " + intent.getAction());
    }

    if (INTENT_RECEIVE_KEY.equals(intent.getAction())) {
      handleMessage(context, intent);
    }

  }

  /**
   * Handle registration intents from GCM
   *
   * @param context
   * @param intent
   */
  private void handleRegistration(Context context, Intent intent) {
    String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
    String error = intent.getStringExtra(EXTRA_ERROR);

    Log.i(LOG_TAG, "GCM registration");

    // handle error
    if (!TextUtils.isEmpty(error)) {
      Log.d(LOG_TAG, "Cloud registration failed: " + error);

      if (ERR_SERVICE_NOT_AVAILABLE.equals(error)) {
      }

      if (ERR_TOO_MANY_REGISTRATIONS.equals(error)) {
        Log.d(LOG_TAG, "Cloud registration failed too many registrations: " + error);
      }
    }
    // unregister ?
    else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
      Log.d(LOG_TAG, "Cloud Messaging was unregistered.");

    }
    // successful registration
    else if (regId != null) {
      Log.d(LOG_TAG, "Cloud registration success with ID: " + regId);

      AvocadoApplication app = getApplication(context);
      if (app != null) {
        // Hands the id to the application, which continues the registration.
        app.onCloudRegistered(regId);
      } else {
        Log.i(LOG_TAG, "GCM registration : not going to avo because null app");
      }
    }
    // neither error, unregistration nor registration id
    else {
      Log.d(LOG_TAG, "Cloud registration failed mysteriously.");
    }

  }

  /**
   * Get the global application instance, which is of type AvocadoApplication.
   *
   * @param context
   *     the Context
   * @return the AvocadoApplication instance associated with the given Context.
   */
  private AvocadoApplication getApplication(Context context) {
    // Throws ClassCastException if the application class is not AvocadoApplication.
    return (AvocadoApplication) context.getApplicationContext();
  }

  /**
   * Handle incoming data messages
   *
   * @param context
   * @param intent
   */
  private void handleMessage(Context context, Intent intent) {
    Log.d(LOG_TAG, "Received cloud message. Extras: " + intent.getExtras());

    // Expects the message to carry extras, since getExtras() returns null when there are none. A
    // missing key passes null on to onC2DMReceived.
    String message = intent.getExtras().getString("text");
    String userId = intent.getExtras().getString("toUserId");
    String type = intent.getExtras().getString("type");

    AvocadoApplication app = getApplication(context);

    if (app == null) {
      Log.e(LOG_TAG, "Not notifying user of C2DM due to app being null!");
    } else {
      app.onC2DMReceived(message, userId, type);
    }
  }
}
