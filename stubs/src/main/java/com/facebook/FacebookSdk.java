/* Stand-in for the Facebook SDK's com.facebook.FacebookSdk (a sign-in service). */
package com.facebook;

import android.content.Context;

/**
 * Holds the application context. FacebookInitProvider sets it when the app process starts, so
 * receivers and tasks started by an alarm have it too.
 */
public final class FacebookSdk {

    private static volatile Context sApplicationContext;

    public static void sdkInitialize(Context context) {
        sApplicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }
}
