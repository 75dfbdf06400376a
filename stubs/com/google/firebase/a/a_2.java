/*
 * Stand-in for the app-analytics library's entry point (obfuscated com.google.firebase.a.a,
 * getInstance): no analytics service is reached; the call is written to the log.
 */
package com.google.firebase.a;

import android.content.Context;
import android.util.Log;

public class a_2 {

    public static a_2 a(Context context) {
        Log.i("Analytics", "instance for " + context.getClass().getSimpleName());
        return new a_2();
    }
}
