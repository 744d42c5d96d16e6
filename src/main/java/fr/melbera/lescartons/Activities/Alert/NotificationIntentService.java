/*
 * Builds the intents that start this service and, on the start action, launches the announce
 * check; processStartNotification then posts the alert. The two static factories give intents that
 * differ only by action, and onHandleIntent dispatches on that action. The notification opens
 * SplashActivity with the "ad" fragment extra when tapped. Dismissing it sends the delete intent
 * through NotificationEventReceiver, which brings control back to this service's delete branch.
 * The pending intent and the notification both use NOTIFICATION_ID, so each new alert replaces the
 * one already shown instead of adding another.
 */
package fr.melbera.lescartons.Activities.Alert;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import fr.melbera.lescartons.Activities.SplashActivity;
import fr.melbera.lescartons.R;

/**
 * Started by NotificationEventReceiver: the start action looks for new announces with
 * LoadAnnounceTask, which then calls processStartNotification; the delete action only logs.
 */
public class NotificationIntentService extends IntentService {

    /**
     * Used both as the PendingIntent request code and as the notify id, so a later alert reuses
     * the same slot and the same pending intent.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String ACTION_START = "ACTION_START";
    private static final String ACTION_DELETE = "ACTION_DELETE";

    public NotificationIntentService() {
        // IntentService uses this name for its worker thread, here the class's simple name.
        super(NotificationIntentService.class.getSimpleName());
    }

    public static Intent createIntentStartNotificationService(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_START);
        return intent;
    }

    public static Intent createIntentDeleteNotification(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_DELETE);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Constant-first equals also handles a null action, which matches neither branch and only
        // reaches the wake-lock release below.
        if (ACTION_START.equals(action)) {
            new LoadAnnounceTask().execute();
        } else if (ACTION_DELETE.equals(action)) {
            Log.i(getClass().getSimpleName(), "notification deleted");
        }
        // Releases the wake lock taken by NotificationEventReceiver.startWakefulService
        NotificationEventReceiver.completeWakefulIntent(intent);
    }

    // Posts the alert notification for the city; a tap opens the stored announce through SplashActivity
    public void processStartNotification(Context context, String city) {
        Intent splashIntent = new Intent(context, SplashActivity.class);
        splashIntent.putExtra("intentFragment", "ad");
        // FLAG_UPDATE_CURRENT keeps the existing PendingIntent for this request code but replaces
        // its extras with those of splashIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, splashIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Auto-cancel removes the notification when tapped; the delete intent fires only when the
        // user dismisses it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.marqueur)
                .setContentTitle(context.getString(R.string.alert_notification_title))
                .setContentText(context.getString(R.string.alert_notification_text, city))
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setDeleteIntent(NotificationEventReceiver.getDeleteIntent(context));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notify with an id already on screen updates that notification in place.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
