/*
 * Stand-in for the app-analytics library's entry point: no analytics service is reached; the call
 * is written to the log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public class FirebaseAnalytics {

    public static FirebaseAnalytics getInstance(Context context) {
        Log.i("Analytics", "instance for " + context.getClass().getSimpleName());
        return new FirebaseAnalytics();
    }
}
