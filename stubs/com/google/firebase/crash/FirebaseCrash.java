/*
 * Stand-in for the crash-reporting library: no crash service is reached; the message is written to
 * the log.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    public static void log(String message) {
        Log.w("CrashLog", message);
    }
}
