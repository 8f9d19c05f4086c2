/*
 * Keeps a foreground notification for a media upload and updates it from upload events broadcast
 * through AvocadoApplication. onStartCommand builds the notification through createInForeground
 * and then registers ProgressReceiver for started, progress and finished events; onDestroy
 * unregisters that same receiver. Progress events update the shared mBuilder in place, while a
 * finished event may post a separate completion notification and then stops the service. mBuilder
 * and mNotifyManager are only set by createInForeground, so the receiver relies on it having run
 * first.
 */
package io.avocado.android.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.SplashActivity;
import io.avocado.android.messages.MessagesFragment;

public class UploadService extends Service {
    /**
     * These extra keys are read both from the start intent and from the upload broadcasts handled
     * by ProgressReceiver.
     */
    public static String UPLOAD_MEDIA_ID = "io.avocado.upload.media.id";
    public static String UPLOAD_MEDIA_TITLE_ID = "io.avocado.upload.title.id";
    public static String UPLOAD_MEDIA_CONTENT_ID = "io.avocado.upload.content.id";
    public static String UPLOAD_PROGRESS_PERCENT = "io.avocado.upload.progress.percent";

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    /**
     * Both startForeground and progress updates use this id, so each update replaces the
     * foreground notification. The completion notification uses a different id, so it never
     * overwrites the progress one.
     */
    private int PROGRESS_NOTIFICATION_ID = 12345;
    private int COMPLETE_NOTIFICATION_ID = 5678;

    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;

    private ProgressReceiver progressReceiver = new ProgressReceiver();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        // START_STICKY can bring a restart with a null intent. In that case nothing is built, no
        // observers are added and the service stops itself, so the receiver never runs against a null mBuilder.
        if (intent != null) {

            String notificationTitle = intent.getStringExtra(UPLOAD_MEDIA_TITLE_ID);
            String notificationContent = intent.getStringExtra(UPLOAD_MEDIA_CONTENT_ID);

            // This call must come before the observers are added, because the receiver uses the
            // builder and manager that it creates.
            createInForeground(notificationTitle, notificationContent);

            ((AvocadoApplication)getApplication()).addObserverForNotification("io.avocado.uploaded.started", progressReceiver);
            ((AvocadoApplication)getApplication()).addObserverForNotification("io.avocado.uploaded.progress", progressReceiver);
            ((AvocadoApplication)getApplication()).addObserverForNotification("io.avocado.uploaded.finished", progressReceiver);
        } else {
            stopSelf(startId);
        }

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        ((AvocadoApplication)getApplication()).removeObserverForNotification(progressReceiver);
    }

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        /**
         * This is package-private, so only clients in this package can reach the service instance
         * through the binder.
         */
        UploadService getService() {
            // Return this instance of UploadService so clients can call public methods
            return UploadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private class ProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A null or empty action is ignored.
            if (!TextUtils.isEmpty(action)) {

                if (action.equals("io.avocado.uploaded.progress")) {
                    // A missing percent reads as 0. The maximum is fixed at 100 and the bar is
                    // determinate, so a value of 40 shows the bar 40% full.
                    int progress = intent.getIntExtra(UPLOAD_PROGRESS_PERCENT, 0);
                    String title = intent.getStringExtra(UPLOAD_MEDIA_TITLE_ID);
                    String description = intent.getStringExtra(UPLOAD_MEDIA_CONTENT_ID);

                    mBuilder.setProgress(100, progress, false);

                    // A blank title or description keeps the text the notification already shows.
                    if (!TextUtils.isEmpty(title)) {
                        mBuilder.setContentTitle(title);
                    }

                    if (!TextUtils.isEmpty(description)) {
                        mBuilder.setContentText(description);
                    }

                    mNotifyManager.notify(PROGRESS_NOTIFICATION_ID, mBuilder.build());
                }
                else if (action.equals("io.avocado.uploaded.finished")) {
                    String title = intent.getStringExtra(UPLOAD_MEDIA_TITLE_ID);
                    String description = intent.getStringExtra(UPLOAD_MEDIA_CONTENT_ID);

                    // A completion notification is only considered when the event carries a title.
                    if (!TextUtils.isEmpty(title)) {
                        boolean isInBackground = true;

                        // If no application is returned, isInBackground stays true and the
                        // completion notification is shown.
                        AvocadoApplication application = (AvocadoApplication)getApplicationContext();

                        if (application != null) {
                            isInBackground = application.isInBackground();
                        }

                        // The completion notice is posted only while the app is in the background.
                        if (isInBackground) {

                            NotificationCompat.Builder builder =
                                    new NotificationCompat.Builder(UploadService.this);

                            builder.setContentTitle(title);
                            builder.setSmallIcon(R.drawable.ic_stat_notifications)
                                    .setContentIntent(getMessagesPendingIntent());
                            mNotifyManager.notify(COMPLETE_NOTIFICATION_ID, builder.build());
                        }
                    }

                    // The service stops on every finished event, whether or not a notification was
                    // posted, and this leads to onDestroy.
                    stopSelf();
                }
            }
        }
    }

    private void createInForeground(String notificationTitle, String notificationContent) {
        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);

        // An empty title or content falls back to these fixed strings.
        if (TextUtils.isEmpty(notificationTitle)) {
            notificationTitle =  "Avocado";
        }

        if (TextUtils.isEmpty(notificationContent)) {
            notificationContent = "Media upload in progress";
        }

        mBuilder.setContentTitle(notificationTitle)
                .setContentText(notificationContent)
                .setSmallIcon(R.drawable.ic_stat_notifications)
                .setContentIntent(getMessagesPendingIntent());

        startForeground(PROGRESS_NOTIFICATION_ID, mBuilder.build());
    }

    private PendingIntent getMessagesPendingIntent() {
        Intent intent = new Intent(this, SplashActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fragment_name", MessagesFragment.class.getName());
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent and
        // refresh its extras, so the progress and completion notifications open the same target.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }
}
