/*
 * On the system low-battery broadcast, reports the current battery fraction through the
 * application unless the last report falls within the threshold or the user has turned reports
 * off. PublishLowBatteryTask is a separate background task that hands a prepared message straight
 * to the API client.
 */
package io.avocado.android.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.util.Log;

import io.avocado.android.AvocadoApplication;
import io.avocado.apiclient.AvocadoActivity;

import java.util.Locale;

public class BatteryLowReceiver extends BroadcastReceiver {

  private static final String LOG_TAG = "AvocadoApp";

  private static final String LOW_BATTERY_NOTIFICATION = Intent.ACTION_BATTERY_LOW;

  public static final int LOW_BATTERY_NOTICE_THRESHOLD_MINUTES = 20;

  @Override
  public void onReceive(Context context, Intent intent) {
    if (LOW_BATTERY_NOTIFICATION.equals(intent.getAction())) {
      Log.i(LOG_TAG, "Got Low Battery");

      try {
        AvocadoApplication app = getApplication(context);
        if (app != null) {

          long lowBatteryTime = app.getPrefs().getLowBatteryTime();
          long currentTime = System.currentTimeMillis();
          // Integer division truncates: a gap of 1,500,000 ms gives 25 minutes, which passes the
          // strict check below, while a gap of exactly 20 minutes does not.
          long differenceInMinutes = (currentTime - lowBatteryTime) / 1000 / 60;

          // if it has been long enough since we last told the server about low battery
          if (differenceInMinutes > LOW_BATTERY_NOTICE_THRESHOLD_MINUTES) {

            boolean sendNotification = app.getPrefs().getSendLowBatteryNotification(context);

            // if the user wants us to do so
            if (sendNotification == true) {

              // get battery level
              IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
              // A null receiver returns the last sticky battery-changed broadcast without
              // registering anything, or null if there is none.
              Intent batteryStatus = app.registerReceiver(null, ifilter);

              if (null != batteryStatus) {
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // Both extras default to -1 when absent, and a zero level is skipped too, so
                // nothing is sent without a usable reading.
                if (level > 0 && scale > 0) {
                  float batteryPct = (float) level / scale;
                  // Level 15 with scale 100 gives 0.15, formatted as "0.15"; the English locale
                  // keeps a dot as the decimal separator.
                  String notificationString = String.format(Locale.ENGLISH, "%.2f", batteryPct);

                  app.sendLowBatteryNotification(notificationString);
                }
              }
            }
          }

        }
      } catch (Exception e) {
        // Any failure, including the cast in getApplication, is only printed, so this broadcast
        // never throws out of onReceive.
        e.printStackTrace();
      }
    }
  }

  /**
   * Get the global application instance, which is of type AvocadoApplication.
   *
   * @param context the Context
   * @return the AvocadoApplication instance associated with the given Context.
   *
   */
  private AvocadoApplication getApplication(Context context) {
    return (AvocadoApplication) context.getApplicationContext();
  }

  public static class PublishLowBatteryTask extends AsyncTask<Void, Integer, AvocadoActivity> {
    private AvocadoApplication app;
    private String message;

    public PublishLowBatteryTask(AvocadoApplication app, String message) {
      this.app = app;
      this.message = message;
    }

    @Override
    protected AvocadoActivity doInBackground(Void... unused) {
      // Returns null in every case; the message is sent only when both the application and its
      // context are present, and API failures are printed.
      if (app != null) {
        Context context = app.getApplicationContext();

        if(context != null) {
          try {
            app.getApiClient().sendLowBatteryNotification(message);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
      return null;
    }
  }
}
