/*
 * Schedules a repeating wake-up alarm that broadcasts back to this same receiver, and turns each
 * broadcast it receives into a wakeful start of NotificationIntentService. setupAlarm and
 * stopAlarm both build the start PendingIntent through one helper, so the cancel matches the alarm
 * that was registered. getDeleteIntent exposes a second PendingIntent for the delete action. Both
 * PendingIntents use request code 0 and are told apart only by their action string.
 */
package fr.melbera.lescartons.Activities.Alert;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class NotificationEventReceiver extends WakefulBroadcastReceiver{
    /**
     * Intent equality includes the action, so these two strings keep the start and delete
     * PendingIntents distinct even though both use request code 0.
     */
    private static final String ACTION_START_NOTIFICATION_SERVICE = "ACTION_START_NOTIFICATION_SERVICE";
    private static final String ACTION_DELETE_NOTIFICATION = "ACTION_DELETE_NOTIFICATION";

    // repeat the notification every three hours
    public static void setupAlarm(Context context){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getStartPendingIntent(context);
        // RTC_WAKEUP wakes the device. The first trigger is the current time, and the interval is
        // 3 × 3,600,000 = 10,800,000 ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                getTriggerAt(new Date()),
                AlarmManager.INTERVAL_HOUR * 3,
                alarmIntent);
    }

    public static void stopAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        // The cancel works because getStartPendingIntent rebuilds an intent with the same
        // component and action as the one registered in setupAlarm.
        alarmManager.cancel(getStartPendingIntent(context));
    }


    // choose the correct intent to start
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null or unknown action matches neither branch, so serviceIntent stays null and nothing
        // is started.
        String action = intent.getAction();
        Intent serviceIntent = null;
        if (ACTION_START_NOTIFICATION_SERVICE.equals(action)) {
            Log.i(getClass().getSimpleName(), "onReceive from alarm,"+
                    "starting notification service");
            serviceIntent = NotificationIntentService
                    .createIntentStartNotificationService(context);
        } else if (ACTION_DELETE_NOTIFICATION.equals(action)) {
            Log.i(getClass().getSimpleName(), "onReceive delete notification action,"+
                    "starting notification service to handle delete");
            serviceIntent = NotificationIntentService
                    .createIntentDeleteNotification(context);
            context.stopService(intent);
        }
        if (serviceIntent != null) {
            // startWakefulService holds a wake lock until completeWakefulIntent is called with
            // this intent.
            startWakefulService(context, serviceIntent);
        }
    }

    private static long getTriggerAt(Date now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        // Returns the same milliseconds as now.getTime(), so the first alarm fires immediately.
        return calendar.getTimeInMillis();
    }

    // return intent for starter
    private static PendingIntent getStartPendingIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_START_NOTIFICATION_SERVICE);
        // FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces its extras rather
        // than creating a new one.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // return intent delete
    public static PendingIntent getDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction(ACTION_DELETE_NOTIFICATION);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
