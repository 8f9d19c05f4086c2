package io.avocado.android.c2dm;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import io.avocado.android.AvocadoApplication;
import io.avocado.apiclient.tasks.GcmRegisterDeviceTask;
import io.avocado.apiclient.tasks.GcmUnregisterDeviceTask;

public class GCMCloudNotification implements CloudNotification {

  private static final String LOG_TAG = "AvocadoApp";

  /**
   * Sent as the "sender" extra of the registration request.
   */
  private final String GCM_PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";

  @Override
  public void register(AvocadoApplication app) {
    // A stored id is reused without asking GCM. It is still sent to the server, with no old id.
    if (app.needCloudId()) {

      Log.i(LOG_TAG, "needs a new cloud id");

      Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
      // A service intent must name its package on current Android; this one is Google's.
      registrationIntent.setPackage("com.google.android.gsf");

      // Sets an intent to get a pending intent to put in the registration intent
      // to prevent apps from getting a registration id in behalf of this app via
      // a fake intent.
      registrationIntent.putExtra("app", PendingIntent.getBroadcast(app, 0, new Intent(), 0));
      registrationIntent.putExtra("sender", GCM_PROJECT_NUMBER);
      // The new id arrives later as a REGISTRATION broadcast handled by GCMSimpleReceiver.
      app.startService(registrationIntent);
      // Registration ID will be returned by way of a registration intent
      // handled by GCMSimpleReceiver
    } else {
      Log.i(LOG_TAG, "Doesn't need a new cloud id, using the one we have: " + app.getPrefs().getCloudRegistrationId() );
      onCloudRegistered(app, app.getPrefs().getCloudRegistrationId(), null);
    }
  }

  @Override
  public void unregister(AvocadoApplication app) {

    Log.i(LOG_TAG, "GCM Unregister");

    Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
    unregIntent.setPackage("com.google.android.gsf");
    unregIntent.putExtra("app", PendingIntent.getBroadcast(app, 0, new Intent(), 0));
    app.startService(unregIntent);

    // The stored id is read here, before it is cleared below, so the server task still gets it.
    GcmUnregisterDeviceTask unregisterDeviceTask = new GcmUnregisterDeviceTask(app.getPrefs().getCloudRegistrationId(), app.getApiClient()) {
      @Override
      protected void onPostExecute(Boolean didUnregister) {
        if(didUnregister) {
          Log.i(LOG_TAG, "GCM Device unregistration successful at couples-app.example");
        } else {
          Log.i(LOG_TAG, "GCM Device unregistration failed at couples-app.example");
        }
      }
    };

    // The local id is cleared whether or not the server unregistration succeeds.
    app.getPrefs().clearCloudRegistrationId();
    unregisterDeviceTask.execute();
  }

  @Override
  public void onCloudRegistered(final AvocadoApplication app, final String registrationId, String oldRegistrationId) {

    Log.i(LOG_TAG, "onCloudRegistered " + registrationId);

    // Register our device at the server
    GcmRegisterDeviceTask registerTask = new GcmRegisterDeviceTask(registrationId, oldRegistrationId, app.getApiClient()) {
      @Override
      protected void onPostExecute(Boolean didRegister) {
        if(didRegister) {
          Log.i(LOG_TAG, "GCM Device registration successful.");
          // The app is told only after the server accepts the id.
          app.pushNotificationsRegistered();
        } else {
          Log.i(LOG_TAG, "GCM Device registration failed at couples-app.example");
          // On failure the stored id is cleared rather than kept.
          app.getPrefs().clearCloudRegistrationId();
        }
      }
    };

    registerTask.execute();
  }
}
