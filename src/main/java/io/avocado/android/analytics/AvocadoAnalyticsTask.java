/*
 * Collects device, app and install details when constructed and sends them to the API client's
 * tracking call on a background thread. The constructor does every lookup that needs the Context,
 * so doInBackground uses stored fields only; failures in either step are printed and never reach
 * the caller.
 */
package io.avocado.android.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings.Secure;
import android.webkit.WebSettings;
import android.webkit.WebView;

import io.avocado.apiclient.AvocadoAPIClient;

public class AvocadoAnalyticsTask extends AsyncTask<Void, Void, Void> {
  private AvocadoAPIClient apiClient;
  private String packageName;
  private String avocadoVersion;
  private static String useragent = null;
  private String uuid;

  /**
   * The literal tested here contains no "staging", so this field is always "production".
   */
  final private String environment = "https://couples-app.example/".contains("staging") ? "staging" : "production";
  final private String hardwareModel = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
  final private String softwareVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);

  public AvocadoAnalyticsTask(Context context, AvocadoAPIClient apiClient) {
    this.packageName = context.getPackageName();
    try {
      PackageManager packageManager = context.getPackageManager();
      // Only versionName is read, and any lookup failure leaves it as "unknown".
      PackageInfo packInfo = packageManager.getPackageInfo(this.packageName, 0);
      this.avocadoVersion = packInfo.versionName;
    } catch(Exception e) {
      e.printStackTrace();
      this.avocadoVersion = "unknown";
    }

    // The user agent is static, so only the first instance in the process builds a WebView to read
    // it; later instances reuse the cached string.
    if(useragent == null) {
      WebView webview = new WebView(context);
      WebSettings webSettings = webview.getSettings();
      useragent = webSettings.getUserAgentString();
    }

    this.uuid = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);

    this.apiClient = apiClient;
  }

  @Override
  protected Void doInBackground(Void... params) {

    try {
      apiClient.trackEvent(hardwareModel, softwareVersion, this.packageName, this.avocadoVersion, environment, useragent, uuid);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }
}
