package com.mivonia.counterdata.util.logging;

import android.content.Context;
import android.util.Log;

import com.google.a.a.a.l;
import com.google.a.a.a.z;
import com.google.firebase.crash.FirebaseCrash;

public class ErrorLogger {


    /**
     * Sends the same error to logcat, then logErrorEvent, then reportCrash, in that order.
     */
    public static void logError(Context context, String title, String errorMessage) {
        Log.e(title, errorMessage);
        logErrorEvent(context, title, errorMessage);
        reportCrash(title, errorMessage);
    }

    private static void reportCrash(String title, String errorMessage) {
        // A failure inside FirebaseCrash.log is printed and not rethrown to the caller.
        try {
            FirebaseCrash.log("ERROR: " + title + " ; " + errorMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Info only goes out as an event and never reaches logcat or the crash log.
     */
    public static void logInfo(Context context, String title, String description) {
        logEvent(context, title, description);
    }



    public static void logEvent(Context context, String title, String description) {
        l.a(context).a(z.a("EVENT: "+title, description, "", null).a());
    }

    private static void logErrorEvent(Context context, String title, String errorMessage) {
        l.a(context).a(z.a("ERROR: "+title, errorMessage, "", null).a());
    }
}
