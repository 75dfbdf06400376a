/*
 * Stand-in for the analytics library's tracker (obfuscated com.google.a.a.a.l, EasyTracker): no
 * analytics service is reached; what it is given is written to the log.
 */
package com.google.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class l {

    private static final String TAG = "Analytics";
    private static l instance;

    /** getInstance. */
    public static l a(Context context) {
        if (instance == null) {
            instance = new l();
        }
        return instance;
    }

    /** activityStart. */
    public void a(Activity activity) {
        Log.i(TAG, "start " + activity.getClass().getSimpleName());
    }

    /** activityStop. */
    public void b(Activity activity) {
        Log.i(TAG, "stop " + activity.getClass().getSimpleName());
    }

    /** send. */
    public void a(Map<String, String> event) {
        Log.i(TAG, event.toString());
    }
}
