/*
 * Posts the app's system notifications for messages from the other member of the couple, choosing
 * layout, tap target and notification id by the message type. notify takes either the
 * Notification.Builder path or the older Notification path, depending on the platform level. Text
 * for the message and calendar ids builds up in two lists until cancelAll clears them, and each
 * re-post shows the whole backlog. The other user's avatar is loaded asynchronously through
 * Picasso, with this object as the Target, and later notifications use it as their large icon.
 * lastNotificationTime is shared between notify and isBurstNotification to silence closely spaced
 * alerts.
 */
package io.avocado.android;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.avocado.android.events.EventsFragment;
import io.avocado.android.hug.HugActivity;
import io.avocado.android.kiss.KissActivity;
import io.avocado.android.messages.MessagesFragment;
import io.avocado.android.picassotransformations.CropCircleTransformation;
import io.avocado.android.settings.PreferencesLeaf;
import io.avocado.apiclient.AvocadoCouple;
import io.avocado.apiclient.AvocadoUser;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Also serves as the Picasso Target for the avatar load, so the loaded bitmap is stored on this
 * instance rather than shown in a view.
 */
public class NotificationManager implements Target {
    private final AvocadoApplication app;
    private final Context context;
    private final String SERVICE_NAME = Context.NOTIFICATION_SERVICE;
    android.app.NotificationManager manager;

    /**
     * Texts shown together in the id 0 notification, in arrival order. Only cancelAll empties this
     * list.
     */
    private List<String> unreadNotifications = new ArrayList<String>();
    /**
     * Texts shown together in the id 4 calendar notification. It is emptied only by cancelAll.
     */
    private List<String> unreadEventNotifications = new ArrayList<String>();

    /**
     * Stays null until onBitmapLoaded runs, so notifications posted before then have no large
     * icon.
     */
    private Bitmap otherUserAvatarBitmap;
    private String otherUserAvatarUrl;

    /**
     * Window in milliseconds. A notification within this long of the previous one is posted
     * without sound or vibration.
     */
    private static final long TOO_MANY_NOTIFICATIONS_TIME_THRESHOLD = 1500;
    private long lastNotificationTime = 0;

    private static final String LOG_TAG = "AvocadoApp";

    public NotificationManager(AvocadoApplication app) {
        manager = (android.app.NotificationManager) app.getSystemService(SERVICE_NAME);
        this.app = app;
        context = app.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    public boolean notify(String type, String text, boolean soundOn, String soundUrl) {
        int id = -1;

        AvocadoCouple couple = app.getCouple();
        if (couple == null) {
            return true;
        }

        AvocadoUser otherUser = couple.getOtherUser();
        String otherName = otherUser != null ? otherUser.getFirstName() : null;
        // With a null name this formats to "null: ", but the strip below is guarded by the null
        // check.
        String stripOut = String.format("%s: ", otherName);

        // Starts or refreshes the avatar download for later notifications. The current build still
        // uses whatever bitmap is already stored.
        if (otherUser != null && otherUser.getAvatarUrl() != null) {
            String url = couple.getOtherUser().getAvatarUrl().toString();
            setOtherUserAvatarUrl(url);
        }

        if (AvocadoApplication.isJellyBeanAndUp()) {
            // Drops the sender prefix because the name is already the title. For example, with
            // name "Sam", "Sam: hi" becomes "hi".
            if (otherName != null && text.startsWith(stripOut)) {
                text = text.substring(stripOut.length());
            }

            Notification.Builder builder = new Notification.Builder(app)
                    .setContentTitle(otherName)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_stat_notifications)
                    .setSubText("Avocado")
                    .setLargeIcon(otherUserAvatarBitmap);

            if (type != null && type.equalsIgnoreCase("hug")) {
                builder.setContentIntent(getMessagesPendingIntent());
                builder.addAction(R.drawable.ic_stat_notifications, "Hug " + otherName + " back", getHugPendingIntent());
                id = 1;
            }
            else if (type != null && type.equalsIgnoreCase("kiss")) {
                builder.setContentIntent(getMessagesPendingIntent());
                builder.addAction(R.drawable.ic_stat_notifications, "Kiss " + otherName + " back", getKissPendingIntent());
                id = 2;
            }

            else if (type != null && type.equalsIgnoreCase("photo")) {
                Calendar messageArriveTime = Calendar.getInstance();
                DateFormat stf = android.text.format.DateFormat.getTimeFormat(app);
                String arrivalTime = stf.format(messageArriveTime.getTime());
                text = String.format("%s added a photo at %s", otherName, arrivalTime);
            }

            else if (type != null && type.equalsIgnoreCase("calendar")) {
                // Adds the new event and then joins all unread events, one per line, into the
                // expanded text.
                unreadEventNotifications.add(text);
                StringBuilder buf = new StringBuilder();
                for (String notificationText : unreadEventNotifications) {
                    buf.append(notificationText);
                    buf.append("\n");
                }
                Notification.BigTextStyle notification = new Notification.BigTextStyle();
                notification.bigText(buf.toString());
                builder.setStyle(notification);
                builder.setContentIntent(getEventPendingIntent());
                id = 4;
            }

            // Catches every type that did not pick an id, including null, unknown types and photo,
            // and treats it as a message.
            if (id == -1) {
                unreadNotifications.add(text);
                StringBuilder buf = new StringBuilder();
                for (String notificationText : unreadNotifications) {
                    buf.append(notificationText);
                    buf.append("\n");
                }
                Notification.BigTextStyle notification = new Notification.BigTextStyle();
                notification.bigText(buf.toString());
                builder.setStyle(notification);
                builder.setContentIntent(getMessagesPendingIntent());
                id = 0;
            }

            if (soundOn && soundUrl != null) {
                // soundUrl is used as a key into the preference sound map. An unknown key leaves
                // the notification without a custom sound.
                Integer resourceID = PreferencesLeaf.nameToNotification.get(soundUrl);
                if (resourceID != null) {
                    builder.setSound(Uri.parse(
                            "android.resource://" + context.getPackageName() + "/" + resourceID
                    ), AudioManager.STREAM_RING);
                }
            }
            // Green LED, on for 3 s and off for 1 s.
            builder.setLights(0xFF00FF00, 3000, 1000);
            // Vibrates for 100 ms with no delay before it.
            builder.setVibrate(new long[] { 0, 100, 0, 0 });

            // Checked before lastNotificationTime is updated, so the gap is measured from the
            // previous post. For example, a post at 10000 ms followed by one at 11000 ms gives a
            // 1000 ms gap, which is under 1500, so the second post is silent.
            if (isBurstNotification()){
                builder.setSound(null);
                builder.setVibrate(null);
            }

            lastNotificationTime = System.currentTimeMillis();
            manager.notify(id, builder.build());
        }
        else {
            // Older platforms use the deprecated constructor. The photo text rewrite, the name
            // strip and the accumulated lists do not apply on this path.
            Notification notification = new Notification(R.drawable.ic_stat_notifications, text, System.currentTimeMillis());
            if (type != null && type.equalsIgnoreCase("hug")) {
                id = 1;
                notification.setLatestEventInfo(context, app.getString(R.string.app_name), text, getHugPendingIntent());
            }
            else if (type != null && type.equalsIgnoreCase("kiss")) {
                id = 2;
                notification.setLatestEventInfo(context, app.getString(R.string.app_name), text, getKissPendingIntent());
            }
            else if (type != null && type.equalsIgnoreCase("calendar")) {
                id = 4;
                notification.setLatestEventInfo(context, app.getString(R.string.app_name), text, getEventPendingIntent());
            }
            else {
                id = 0;
                notification.setLatestEventInfo(context, app.getString(R.string.app_name), text, getMessagesPendingIntent());
            }


            // Green LED, 3s on / 1s off
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = 0xFF00FF00;
            notification.ledOnMS = 3000;
            notification.ledOffMS = 1000;

            if (soundOn && soundUrl != null) {
                Integer resourceID = PreferencesLeaf.nameToNotification.get(soundUrl);
                if (resourceID != null) {
                    notification.sound = Uri.parse(
                            "android.resource://" + context.getPackageName() + "/" + resourceID);
                    notification.audioStreamType = AudioManager.STREAM_RING;
                }
            }
            notification.vibrate = new long[] { 0, 100, 0, 0 };

            long current = System.currentTimeMillis();
            if (isBurstNotification()){
                // Replacing the flags keeps only the LED flag while removing sound and vibration.
                notification.flags = Notification.FLAG_SHOW_LIGHTS;
                notification.sound = null;
                notification.vibrate = null;
            }

            // Every post, silent or not, restarts the burst window.
            lastNotificationTime = System.currentTimeMillis();
            manager.notify(id, notification);
        }

        return true;
    }

    /**
     * Whether this notification follows the previous one too closely to sound or vibrate again.
     */
    private boolean isBurstNotification(){
        // Compares the current time against the previous post. With no earlier post, the gap from
        // 0 is far above the threshold.
        long currentTimeMillis = System.currentTimeMillis();
        return (currentTimeMillis - lastNotificationTime < TOO_MANY_NOTIFICATIONS_TIME_THRESHOLD);
    }

    /**
     * Opens SplashActivity with the messages fragment name as an extra. NEW_TASK is needed to
     * start an activity from a non-activity context.
     */
    private PendingIntent getMessagesPendingIntent() {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fragment_name", MessagesFragment.class.getName());
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The hug, kiss and messages intents share request code 0 but target different activities, so
     * they remain separate PendingIntents.
     */
    private PendingIntent getHugPendingIntent() {
        Intent intent = new Intent(context, HugActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getKissPendingIntent() {
        Intent intent = new Intent(context, KissActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getEventPendingIntent() {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("fragment_name", EventsFragment.class.getName());
        // Own request code so it does not overwrite the messages intent's extras
        return PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Removes every posted notification and resets both backlogs, so the next notification starts
     * with a single line.
     */
    public void cancelAll() {
        manager.cancelAll();
        unreadNotifications.clear();
        unreadEventNotifications.clear();
    }

    public void setOtherUserAvatarUrl(String url) {
        // Skips null and unchanged URLs so the same avatar is not downloaded on every
        // notification.
        if (url != null && !url.equals(otherUserAvatarUrl)) {
            otherUserAvatarUrl = url;
            // The image is cropped to a circle, and the result arrives in onBitmapLoaded.
            Picasso.with(app).load(otherUserAvatarUrl).transform(new CropCircleTransformation()).into(this);
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        // Stored for the next notification. Any notification already posted keeps its old icon.
        otherUserAvatarBitmap = bitmap;
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {

    }

    @Override
    public void onPrepareLoad(Drawable drawable) {

    }

}
