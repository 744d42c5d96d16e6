/*
 * A final broadcast receiver whose onReceive has an empty body, so a received broadcast triggers
 * no work.
 */
package fr.melbera.lescartons.Activities.Alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NotificationServiceStarterReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
