/*
 * Stand-in for the analytics library's EasyTracker under its real name: no analytics service is
 * reached; the start and stop of an activity are written to the log.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

    private static EasyTracker instance;

    public static EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        com.google.a.a.a.l.a((Context) activity).a(activity);
    }

    public void activityStop(Activity activity) {
        com.google.a.a.a.l.a((Context) activity).b(activity);
    }
}
