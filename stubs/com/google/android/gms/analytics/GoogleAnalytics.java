/*
 * Stand-in for Google Analytics (not served, and nothing may be sent from here): hands out trackers that
 * only record their hits in memory.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        // Hits are never sent here, dry run or not.
    }

    /** The tracker configuration resource is not read: it only names where hits would go. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
