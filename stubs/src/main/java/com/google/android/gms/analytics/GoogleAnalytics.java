/* Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics. */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static final GoogleAnalytics sInstance = new GoogleAnalytics();

    private GoogleAnalytics() {
    }

    /**
     * The context is ignored here, while the real class keeps it.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
