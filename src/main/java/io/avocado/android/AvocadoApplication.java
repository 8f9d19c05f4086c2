package io.avocado.android;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import io.avocado.android.analytics.AvocadoAnalyticsTask;
import io.avocado.android.battery.BatteryLowReceiver;
import io.avocado.android.c2dm.CloudNotification;
import io.avocado.android.c2dm.GCMCloudNotification;
import io.avocado.android.lockscreen.UnlockPatternActivity;
import io.avocado.android.messages.EmoticonUploader;
import io.avocado.android.subscription.AvocadoSubscriptionListener;
import io.avocado.android.subscription.util.IabHelper;
import io.avocado.android.subscription.util.IabResult;
import io.avocado.android.subscription.util.Purchase;
import io.avocado.android.util.FileUtils;
import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.AvocadoCouple;
import io.avocado.apiclient.AvocadoCoupleSubscriptionInfo;
import io.avocado.apiclient.AvocadoEmoticon;
import io.avocado.apiclient.AvocadoNotLoggedInException;
import io.avocado.apiclient.AvocadoRealtimeChannelListener;
import io.avocado.apiclient.models.AvocadoListUpdate;
import io.avocado.apiclient.models.AvocadoSubscription;
import io.avocado.apiclient.models.AvocadoSubscription.SubscriptionType;
import io.avocado.apiclient.models.AvocadoTypingState;
import io.avocado.apiclient.models.SubscriptionUsageQuotas;
import io.avocado.apiclient.tasks.ApplySubscriptionTask;
import io.avocado.apiclient.tasks.RetrieveShouldShowNagBarTask;
import io.avocado.apiclient.tasks.RetrieveUsageQuotasTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The application object: owns the preferences, the API client built from the API domain setting,
 * the signed-in couple, notification observers (local broadcasts by name), the lock screen state
 * and the subscription state. Activities reach it through getApplicationContext().
 */
public class AvocadoApplication extends Application implements AvocadoRealtimeChannelListener,
        AvocadoSubscriptionListener {

    private static final String LOG_TAG = "AvocadoApp";

    /** Identifies this client to the service; the request signature is made with the key. */
    private static final String DEVELOPER_ID = "android";
    private static final String DEVELOPER_KEY = "android-client-key";

    /** Request codes shared by the screens that start activities for a result. */
    public static final int REQ_CODE_SELECT_CAPTIONER = 4;
    public static final int REQ_CODE_UNLOCK = 15;
    public static final int REQ_CODE_SKETCH = 24;

    /** Limits for an account without a subscription, until the service tells otherwise. */
    private static final int DEFAULT_LIST_CREATION_LIMIT = 3;
    private static final int DEFAULT_VISIBLE_MEDIA_LIMIT = 50;
    private static final int VIDEO_LENGTH_SECONDS = 30;
    private static final int SUBSCRIBER_VIDEO_LENGTH_SECONDS = 120;
    private static final long VIDEO_LENGTH_BYTES = 25L * 1024 * 1024;
    private static final long SUBSCRIBER_VIDEO_LENGTH_BYTES = 100L * 1024 * 1024;

    /** How long all activities must stay hidden before the app counts as in the background. */
    private static final long BACKGROUND_DELAY_MS = 1000;

    /** Public pages of the service's web site. */
    public enum URLS {
        LOGIN("login"), TERMS("terms"), PRIVACY("privacy"), HELP("help"), UNLIMITED("unlimited");

        private static final String WEB_BASE = "https://couples-app.example/";
        private final String path;

        URLS(String path) {
            this.path = path;
        }

        public Uri toUri() {
            return Uri.parse(WEB_BASE + path);
        }
    }

    /** Told when the user logs out, so screens can drop what they hold for the old session. */
    public interface LogoutListener {
        public void onLogout();
    }

    /** Told once the billing helper is ready. */
    public interface PurchaseSetupListener {
        public void onPurchaseSetup();
    }

    private Preferences prefs;
    private AvocadoAPIClient apiClient;
    private String apiClientDomain;
    private NotificationManager notificationManager;
    private final CloudNotification cloudNotification = new GCMCloudNotification();
    private boolean pushNotificationsRegistered = false;

    private final Map<Object, LogoutListener> logoutListeners = new HashMap<Object, LogoutListener>();

    private List<String> quickNotes;
    private List<AvocadoEmoticon> emoticons;

    private int visibleActivityCount = 0;
    private boolean inBackground = true;
    /** True while the lock pattern has to be drawn before the app may be used. */
    private boolean locked = true;
    private boolean normalLaunch = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable goToBackground = new Runnable() {
        public void run() {
            if (visibleActivityCount == 0) {
                onEnteredBackground();
            }
        }
    };

    private boolean hadSubscription = false;
    private int listCreationLimit = DEFAULT_LIST_CREATION_LIMIT;
    private int visibleMediaLimit = DEFAULT_VISIBLE_MEDIA_LIMIT;

    private IabHelper iabHelper;
    private boolean subscriptionInitialized = false;
    // Set while the real-time channel has given up reconnecting; the offline warning shows then.
    private boolean realTimeChannelDown = false;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent changed = new Intent("io.avocado.connectivity.changed");
            changed.putExtra("hasConnectivity", hasConnectivity());
            postNotification(changed);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new Preferences(this);
        notificationManager = new NotificationManager(this);
        // Made here, on the main thread, which the client's handler needs.
        getApiClient();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    // ---- platform checks and files ----

    public static boolean isHoneycombAndUp() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isJellyBeanAndUp() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Deletes the files directly in dir that were last changed more than maxAgeDays days ago.
     */
    public static void deleteAgedFilesInDir(File dir, int maxAgeDays) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        long cutoff = System.currentTimeMillis() - maxAgeDays * 24L * 60 * 60 * 1000;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.lastModified() < cutoff) {
                    if (!file.delete()) {
                        Log.i(LOG_TAG, "Could not delete aged file " + file);
                    }
                }
            }
        }
    }

    /**
     * Copies what uri points at into a new file in the cache directory.
     * @return the file, or null if the content could not be read
     */
    public File getNewFileFromUri(Uri uri, String prefix) {
        File file = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            if (in != null) {
                File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
                file = File.createTempFile(prefix, ".tmp", dir);
                out = new FileOutputStream(file);
                copy(in, out);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not copy " + uri + " to a file.", e);
            file = null;
        } finally {
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(out);
        }
        return file;
    }

    /**
     * Keeps a copy of a picked or taken photo in the device's Pictures folder, when the user's
     * "save photos" preference is on.
     */
    public void maybeSaveImageLocal(Uri imageUri) {
        if (imageUri == null || !prefs.getShouldSaveCameraPhotos(this)) {
            return;
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                getString(R.string.app_name));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(LOG_TAG, "Could not create " + dir);
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(imageUri);
            if (in != null) {
                File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
                out = new FileOutputStream(file);
                copy(in, out);
                MediaScannerConnection.scanFile(this, new String[] { file.getAbsolutePath() }, null, null);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not save " + imageUri + " locally.", e);
        } finally {
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    // ---- display, bitmaps, typefaces, dialogs ----

    public int convertDpToPixels(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public float getDisplayWidthInDp(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels / metrics.density;
    }

    /**
     * Scales bmp so that its longer side is size pixels, keeping its proportions.
     */
    public Bitmap scaleBitmapToFit(Bitmap bmp, int size) {
        if (bmp == null || size <= 0) {
            return bmp;
        }
        float scale = (float) size / Math.max(bmp.getWidth(), bmp.getHeight());
        int width = Math.max(1, Math.round(bmp.getWidth() * scale));
        int height = Math.max(1, Math.round(bmp.getHeight() * scale));
        return Bitmap.createScaledBitmap(bmp, width, height, true);
    }

    /**
     * Crops bmp to its centre square, scales it to size pixels and cuts it to a circle.
     */
    public Bitmap convertToNiceAvatar(Bitmap bmp, int size) {
        if (bmp == null || size <= 0) {
            return bmp;
        }
        int side = Math.min(bmp.getWidth(), bmp.getHeight());
        int left = (bmp.getWidth() - side) / 2;
        int top = (bmp.getHeight() - side) / 2;

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawOval(new RectF(0, 0, size, size), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, new Rect(left, top, left + side, top + side), new Rect(0, 0, size, size), paint);
        return output;
    }

    public Typeface getDefaultTypeface() {
        return Typefaces.getAppDefaultTypeface(this);
    }

    public Typeface getLightTypeface() {
        return Typefaces.getAppLightTypeface(this);
    }

    public Typeface getListTypeface() {
        return Typefaces.getAppListTypeface(this);
    }

    public void setDefaultTypeface(TextView view) {
        Typefaces.setAppDefaultTypeface(this, view);
    }

    public void setLightTypeface(TextView view) {
        Typefaces.setAppLightTypeface(this, view);
    }

    public void setButtonTypeface(Button button) {
        Typefaces.setAppButtonTypeface(this, button);
    }

    /**
     * Shows a modal, indeterminate progress dialog on activity; the caller dismisses it.
     */
    public ProgressDialog startProgressDialog(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(getString(R.string.dialog_progress));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not read the version name.", e);
            return "";
        }
    }

    public boolean hasConnectivity() {
        if (realTimeChannelDown) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    // ---- preferences, API client, couple ----

    public Preferences getPrefs() {
        return prefs;
    }

    /**
     * Re-reads the preferences, after the preferences screen changed them.
     */
    public void resetPrefs() {
        prefs = new Preferences(this);
    }

    /**
     * The API client talks to the service named by the API domain setting. When that setting has
     * changed since the client was made, a new client is made for the new domain (on the main
     * thread, which the client's handler needs).
     */
    public synchronized AvocadoAPIClient getApiClient() {
        String domain = prefs.getAPIDomain();
        if (apiClient == null
                || (!domain.equals(apiClientDomain) && Looper.myLooper() == Looper.getMainLooper())) {
            if (apiClient != null) {
                apiClient.tearDownRealTimeChannel();
            }
            apiClient = createApiClient(domain);
            apiClientDomain = domain;
        }
        return apiClient;
    }

    private AvocadoAPIClient createApiClient(String domain) {
        URI apiHost = apiBaseUri(domain);
        Log.i(LOG_TAG, "API client for " + apiHost);
        return new AvocadoAPIClient(this, apiHost, apiHost, DEVELOPER_ID, DEVELOPER_KEY, this, this);
    }

    /** The service's API address, on the API domain setting. */
    public URI getApiBaseUri() {
        return apiBaseUri(prefs.getAPIDomain());
    }

    /**
     * The API lives under /api/ on the domain. A domain without a scheme is reached over https,
     * unless it names a port other than 443, which (as for the client's Socket.IO host) means
     * plain http.
     */
    private static URI apiBaseUri(String domain) {
        String base = domain;
        if (!domain.contains("://")) {
            boolean otherPort = domain.matches(".*:\\d+/?$") && !domain.matches(".*:443/?$");
            base = (otherPort ? "http://" : "https://") + domain;
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        try {
            return new URI(base + "/api/");
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Bad API domain: " + domain, e);
        }
    }

    public AvocadoCouple getCouple() {
        return getApiClient().getLocalCouple();
    }

    /**
     * Makes sure a saved session is loaded into the API client, for entries into the app that do
     * not pass through the sign-in screens (such as sharing from another app).
     */
    public void initialize() {
        if (!getApiClient().isLoggedIn()) {
            restoreSession();
        }
    }

    public void setNormalLaunch() {
        normalLaunch = true;
    }

    // ---- sign in, sign out ----

    public boolean hasLoginCredentials() {
        return !TextUtils.isEmpty(prefs.getLoginEmail()) && !TextUtils.isEmpty(prefs.getLoginPassword());
    }

    /**
     * Loads the saved session (cookies and couple) into the API client.
     * @return true if there was one and the client took it
     */
    public boolean hasStoredAuthCookies() {
        return restoreSession();
    }

    private boolean restoreSession() {
        Map<String, String> cookies = prefs.getAuthCookies();
        JSONObject coupleJSON = prefs.getSavedCouple();
        if (cookies == null || cookies.isEmpty() || coupleJSON == null) {
            return false;
        }
        AvocadoAPIClient client = getApiClient();
        AvocadoAPIClient.AuthStorageItem item = client.new AuthStorageItem(prefs.getAPIDomain(), coupleJSON,
                cookies, prefs.getLoginEmail(), prefs.getLoginPassword(), prefs.getHasPearsProfile());
        return client.setFromAuthStorageItem(item) && client.getLocalCouple() != null;
    }

    /** Saves what the API client got at its last login, so the next launch can sign in. */
    private void saveSession() {
        AvocadoAPIClient.AuthStorageItem item = getApiClient().getAuthStorageItem();
        if (item != null) {
            prefs.setLoginEmail(item.email);
            prefs.setLoginPassword(item.password);
            prefs.setAuthCookies(item.authCookies);
            if (item.coupleJSON != null) {
                prefs.setSavedCouple(item.coupleJSON);
            }
            prefs.setHasPearsProfile(item.hasPearsProfile);
        }
    }

    /**
     * Logs in in the background with the saved credentials, e.g. right after signing up.
     */
    public void autoLogin(boolean presentUI) {
        AuthenticationController.INSTANCE.loginFromApp(this, presentUI);
    }

    /** Called once a login made by the sign-up screens has succeeded. */
    public void onUserLoggedIn() {
        saveSession();
    }

    /**
     * Called when a verified user is signed in: saves the session and starts what a signed-in
     * app runs (real-time channel, push registration, quotas, analytics).
     */
    public void onUserIsAuthenticated() {
        Log.i(LOG_TAG, "User is authenticated.");
        saveSession();
        AvocadoAPIClient client = getApiClient();
        if (!client.isLoggedIn()) {
            return;
        }
        hadSubscription = hasSubscription();
        client.establishRealTimeChannel();
        cloudNotification.register(this);
        new AvocadoAnalyticsTask(this, client).execute();
        retrieveUsageQuotas();
        retrieveShouldShowNagBar();
        client.updateLatestSubscriptionAsync();
    }

    /**
     * Clears the sign-in state before a new sign in: the API client session and the saved
     * session, but not the email the user typed.
     */
    public void resetSignInState() {
        AvocadoAPIClient client = getApiClient();
        client.tearDownRealTimeChannel();
        client.logout();
        prefs.removeAuthCookies();
        prefs.removeCouple();
        prefs.removeLoginPassword();
    }

    public void addLogoutListener(Object owner, LogoutListener listener) {
        synchronized (logoutListeners) {
            logoutListeners.put(owner, listener);
        }
    }

    public void removeLogoutListener(Object owner) {
        synchronized (logoutListeners) {
            logoutListeners.remove(owner);
        }
    }

    /**
     * Signs out: tells the listeners, stops the real-time channel and push, forgets the session
     * and the saved credentials, and, when a screen of the app is showing, goes back to the start
     * screen.
     */
    public void logout() {
        Log.i(LOG_TAG, "Logging out.");
        List<LogoutListener> listeners;
        synchronized (logoutListeners) {
            listeners = new ArrayList<LogoutListener>(logoutListeners.values());
            logoutListeners.clear();
        }
        for (LogoutListener listener : listeners) {
            listener.onLogout();
        }

        boolean wasSignedIn = getApiClient().isLoggedIn();
        AvocadoAPIClient client = getApiClient();
        client.tearDownRealTimeChannel();
        if (wasSignedIn && !needCloudId()) {
            cloudNotification.unregister(this);
        }
        client.logout();
        pushNotificationsRegistered = false;

        prefs.removeAuthCookies();
        prefs.removeCouple();
        prefs.removeLoginEmail();
        prefs.removeLoginPassword();
        prefs.clearAppData();
        emoticons = null;
        quickNotes = null;
        hadSubscription = false;
        listCreationLimit = DEFAULT_LIST_CREATION_LIMIT;
        visibleMediaLimit = DEFAULT_VISIBLE_MEDIA_LIMIT;
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
            subscriptionInitialized = false;
        }
        notificationManager.cancelAll();

        if (wasSignedIn && visibleActivityCount > 0) {
            Intent start = new Intent(this, SplashActivity.class);
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(start);
        }
    }

    // ---- notifications between screens ----

    /** Registers receiver for the local notification with the given name (intent action). */
    public void addObserverForNotification(String name, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(name));
    }

    /** Unregisters receiver from every notification it was registered for. */
    public void removeObserverForNotification(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /** Delivers the notification to its observers later, on the main thread. */
    public void postNotification(Intent notification) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(notification);
    }

    /** Delivers the notification to its observers before returning. */
    public void postNotificationSync(Intent notification) {
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(notification);
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    // ---- foreground, background and the lock screen ----

    public void incrementVisibleActivityCount(Activity activity) {
        visibleActivityCount++;
        handler.removeCallbacks(goToBackground);
        if (inBackground) {
            inBackground = false;
            // With no pattern set there is nothing to draw until the app next goes to the
            // background, so a pattern set now does not lock the app at once.
            if (TextUtils.isEmpty(prefs.getUnlockPattern())) {
                locked = false;
            }
            AvocadoAPIClient client = getApiClient();
            if (client.isLoggedIn()) {
                client.establishRealTimeChannel();
            }
        }
    }

    public void decrementVisibleActivityCount() {
        if (visibleActivityCount > 0) {
            visibleActivityCount--;
        }
        if (visibleActivityCount == 0) {
            handler.postDelayed(goToBackground, BACKGROUND_DELAY_MS);
        }
    }

    private void onEnteredBackground() {
        Log.i(LOG_TAG, "App went to the background.");
        inBackground = true;
        locked = true;
        if (apiClient != null) {
            apiClient.tearDownRealTimeChannel();
        }
    }

    public boolean isInBackground() {
        return inBackground;
    }

    /** True when a lock pattern is set and has not been drawn since the app came to the front. */
    public boolean shouldShowLockScreen() {
        return locked && !TextUtils.isEmpty(prefs.getUnlockPattern());
    }

    public void showLockScreen(Activity activity) {
        Intent unlock = new Intent(activity, UnlockPatternActivity.class);
        activity.startActivityForResult(unlock, REQ_CODE_UNLOCK);
    }

    public void lockscreenUnlockSuccessful() {
        locked = false;
    }

    public void unlockscreenUnlockFailed() {
        locked = true;
    }

    // ---- quick notes and photocons ----

    /** The quick notes, as a list the caller may change and then save with saveQuickNotes(). */
    public List<String> getQuickNotes() {
        if (quickNotes == null) {
            quickNotes = new ArrayList<String>();
            JSONArray stored = prefs.getQuickNotes();
            if (stored != null) {
                for (int i = 0; i < stored.length(); i++) {
                    String note = stored.optString(i, null);
                    if (note != null) {
                        quickNotes.add(note);
                    }
                }
            }
        }
        return quickNotes;
    }

    public void saveQuickNotes() {
        prefs.setQuickNotes(new JSONArray(getQuickNotes()));
    }

    /** The photocons last fetched, or null before the first fetch. */
    public List<AvocadoEmoticon> getEmoticons() {
        return emoticons;
    }

    /**
     * Fetches the current user's photocons in the background, then tells listener.
     */
    public void fetchEmoticons(final EmoticonUploader.Listener listener)
            throws AvocadoNotLoggedInException, AvocadoAPIException {
        final AvocadoAPIClient client = getApiClient();
        if (!client.isLoggedIn()) {
            throw new AvocadoNotLoggedInException();
        }
        new AsyncTask<Void, Void, List<AvocadoEmoticon>>() {
            @Override
            protected List<AvocadoEmoticon> doInBackground(Void... params) {
                try {
                    return client.getEmoticons();
                } catch (AvocadoAPIException e) {
                    Log.e(LOG_TAG, "Could not fetch photocons.", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<AvocadoEmoticon> result) {
                if (result != null) {
                    emoticons = result;
                }
                if (listener != null) {
                    listener.onPhotoconsFetched();
                }
            }
        }.execute();
    }

    // ---- push notifications ----

    /** True when no cloud registration id is saved. */
    public boolean needCloudId() {
        return TextUtils.isEmpty(prefs.getCloudRegistrationId());
    }

    /** A new cloud registration id arrived: save it and register it with the service. */
    public void onCloudRegistered(String registrationId) {
        String oldRegistrationId = prefs.getCloudRegistrationId();
        prefs.setCloudRegistrationId(registrationId);
        cloudNotification.onCloudRegistered(this, registrationId,
                TextUtils.isEmpty(oldRegistrationId) || oldRegistrationId.equals(registrationId) ? null : oldRegistrationId);
    }

    /** The service accepted this device for push notifications. */
    public void pushNotificationsRegistered() {
        pushNotificationsRegistered = true;
        Log.i(LOG_TAG, "Push notifications registered.");
    }

    /**
     * A cloud message arrived: screens are told, and when the app is not in front a notification
     * is shown for the current user, with the chosen tone.
     */
    public void onC2DMReceived(String message, String userId, String type) {
        Intent received = new Intent("C2DM_RECEIVED");
        received.putExtra("message", message);
        received.putExtra("type", type);
        postNotification(received);

        AvocadoCouple couple = getCouple();
        boolean forMe = userId == null || couple == null || couple.isCurrentUserId(userId);
        if (inBackground && forMe && message != null) {
            String tone = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(getString(R.string.pref_notifications_tone_key), null);
            notificationManager.notify(type, message, !TextUtils.isEmpty(tone), tone);
        }
    }

    /** Tells the partner that this phone's battery is low. */
    public void sendLowBatteryNotification(String message) {
        prefs.setLowBatteryTime(System.currentTimeMillis());
        new BatteryLowReceiver.PublishLowBatteryTask(this, message).execute();
    }

    /**
     * Records an analytics event: the event is logged and the service's analytics endpoint is
     * sent this device's details.
     */
    public void trackEvent(String key, String category, String action, String label, int value) {
        Log.i(LOG_TAG, "Event " + key + ": " + category + "/" + action + "/" + label + " " + value);
        if (getApiClient().isLoggedIn()) {
            new AvocadoAnalyticsTask(this, getApiClient()).execute();
        }
    }

    // ---- subscription ----

    public boolean hasSubscription() {
        AvocadoCouple couple = getCouple();
        return couple != null && couple.hasSubscription();
    }

    public SubscriptionType getSubscriptionType() {
        AvocadoCouple couple = getCouple();
        AvocadoCoupleSubscriptionInfo info = couple != null ? couple.getSubscriptionInfo() : null;
        return info != null ? info.getType() : null;
    }

    public Date getSubscriptionExpirationTime() {
        AvocadoCouple couple = getCouple();
        AvocadoCoupleSubscriptionInfo info = couple != null ? couple.getSubscriptionInfo() : null;
        return info != null ? info.getExpirationTime() : null;
    }

    public int getNonSubscriberListCreationLimit() {
        return listCreationLimit;
    }

    public int getNonSubscriberVisibleMediaLimit() {
        return visibleMediaLimit;
    }

    public int getAllowedVideoLengthInSeconds() {
        return hasSubscription() ? SUBSCRIBER_VIDEO_LENGTH_SECONDS : VIDEO_LENGTH_SECONDS;
    }

    public long getAllowedVideoLengthInBytes() {
        return hasSubscription() ? SUBSCRIBER_VIDEO_LENGTH_BYTES : VIDEO_LENGTH_BYTES;
    }

    private void retrieveUsageQuotas() {
        new RetrieveUsageQuotasTask(getApiClient()) {
            @Override
            protected void onPostExecute(SubscriptionUsageQuotas usageQuotas) {
                if (usageQuotas != null) {
                    listCreationLimit = usageQuotas.getListCreationLimit();
                    visibleMediaLimit = usageQuotas.getVisibleMediaLimit();
                }
            }
        }.execute();
    }

    private void retrieveShouldShowNagBar() {
        new RetrieveShouldShowNagBarTask(getApiClient()) {
            @Override
            protected void onPostExecute(Boolean show) {
                Intent nag = new Intent("SHOULD_SHOW_NAG_BAR_UPDATED");
                nag.putExtra("shouldShowNagBar", show != null && show);
                postNotification(nag);
            }
        }.execute();
    }

    /** Tells the screens when the couple's subscription came or went. */
    private void postSubscriptionAvailabilityIfChanged() {
        boolean hasSub = hasSubscription();
        if (hasSub != hadSubscription) {
            Intent updated = new Intent("SUBSCRIPTION_AVAILABILITY_UPDATED");
            updated.putExtra("hadSubscription", hadSubscription);
            updated.putExtra("hasSubscription", hasSub);
            hadSubscription = hasSub;
            postNotification(updated);
        }
    }

    public boolean isSubscriptionInitialized() {
        return subscriptionInitialized;
    }

    /** Starts the billing helper; listener hears when it is ready. */
    public void setupPurchase(final PurchaseSetupListener listener) {
        if (iabHelper == null) {
            iabHelper = new IabHelper(this, null);
        }
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                subscriptionInitialized = result.isSuccess();
                Log.i(LOG_TAG, "Billing setup finished: " + result);
                if (result.isSuccess() && listener != null) {
                    listener.onPurchaseSetup();
                }
            }
        });
    }

    public void queryInventoryAsync(List<String> productIds, IabHelper.QueryInventoryFinishedListener listener) {
        iabHelper.queryInventoryAsync(true, productIds, listener);
    }

    /**
     * Starts the store's purchase of productId; a completed purchase is sent to the service, and
     * the couple is then fetched again to pick up the subscription.
     */
    public void purchaseSubscription(Activity activity, int requestCode, final String productId) {
        iabHelper.launchSubscriptionPurchaseFlow(activity, productId, requestCode,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        if (result.isFailure() || purchase == null) {
                            Log.i(LOG_TAG, "Purchase of " + productId + " did not complete: " + result);
                            return;
                        }
                        new ApplySubscriptionTask(getApiClient(), purchase.getSku(), purchase.getOrderId(),
                                purchase.getOriginalJson(), new Date(purchase.getPurchaseTime())) {
                            @Override
                            protected void onPostExecute(AvocadoSubscription subscription) {
                                Log.i(LOG_TAG, "Subscription applied: " + (subscription != null));
                                getApiClient().updateCoupleAsync();
                            }
                        }.execute();
                    }
                });
    }

    @Override
    public void onSubscriptionExpiringSoon(Date expirationDate) {
        Log.i(LOG_TAG, "Subscription expires soon, on " + expirationDate);
    }

    @Override
    public void onSubscriptionExpiredRecently(Date expirationDate) {
        Log.i(LOG_TAG, "Subscription expired recently, on " + expirationDate);
    }

    // ---- real-time channel ----

    @Override
    public void realTimeConnectionReceivedSubscriptionUpdate() {
        getApiClient().updateCoupleAsync();
        getApiClient().updateLatestSubscriptionAsync();
    }

    @Override
    public void realTimeConnectionDidConnect(int attempts) {
        Log.i(LOG_TAG, "Real-time channel connected after " + attempts + " attempts.");
        realTimeChannelDown = false;
        connectivityReceiver.onReceive(this, null);
    }

    @Override
    public void realTimeConnectionDidGiveUpReconnecting(int attempts) {
        Log.i(LOG_TAG, "Real-time channel gave up after " + attempts + " attempts.");
        realTimeChannelDown = true;
        connectivityReceiver.onReceive(this, null);
    }

    @Override
    public void realTimeConnectionReceivedListUpdate(AvocadoListUpdate listUpdate) {
        Log.i(LOG_TAG, "Real-time list update.");
    }

    @Override
    public void realTimeConnectionReceivedOtherUserLastReadTimeChange(Date lastReadTime, Date timeUpdated) {
        Intent updated = new Intent("LAST_READ_TIME_UPDATED");
        updated.putExtra("newLastReadTime", timeUpdated);
        postNotification(updated);
    }

    @Override
    public void realTimeCoupleUpdated(final JSONObject coupleJSON) {
        handler.post(new Runnable() {
            public void run() {
                if (coupleJSON != null && getApiClient().isLoggedIn()) {
                    prefs.setSavedCouple(coupleJSON);
                }
                postSubscriptionAvailabilityIfChanged();
            }
        });
    }

    @Override
    public void realTimeLatestSubscriptionUpdated(JSONObject latestSubscriptionJSON) {
        if (latestSubscriptionJSON != null) {
            prefs.setSavedLatestSubscription(latestSubscriptionJSON);
        }
    }

    @Override
    public void realTimePearsStateUpdated() {
        if (getApiClient().getLocalPearsAccount() != null) {
            prefs.setHasPearsProfile(getApiClient().getLocalPearsAccount().hasPearsProfile());
        }
    }

    @Override
    public void realTimeConnectionReceivedOtherUserTypingStateChange(AvocadoTypingState typingState) {
        Intent updated = new Intent("TYPING_STATE_UPDATED");
        updated.putExtra("typingState", typingState);
        postNotification(updated);
    }
}
