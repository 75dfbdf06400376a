/*
 * Sends messages to local and remote logs. Errors go to logcat, to an Analytics event whose
 * category is prefixed "ERROR: ", and to the Firebase crash log. Info goes only to an Analytics
 * event prefixed "EVENT: ".
 */
package com.mivonia.counterdata.util.logging;

import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.firebase.crash.FirebaseCrash;

public class ErrorLogger {


    public static void logError(Context context, String title, String errorMessage) {
        Log.e(title, errorMessage);
        // The Analytics send is not wrapped in a try, so an exception from it skips the crash
        // report that follows; logcat has already been written by then.
        logErrorEvent(context, title, errorMessage);
        reportCrash(title, errorMessage);
    }

    private static void reportCrash(String title, String errorMessage) {
        try {
            FirebaseCrash.log("ERROR: " + title + " ; " + errorMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logInfo(Context context, String title, String description) {
        logEvent(context, title, description);
    }



    public static void logEvent(Context context, String title, String description) {
        EasyTracker.getInstance(context).send(MapBuilder.createEvent("EVENT: "+title, description, "", null).build());
    }

    private static void logErrorEvent(Context context, String title, String errorMessage) {
        EasyTracker.getInstance(context).send(MapBuilder.createEvent("ERROR: "+title, errorMessage, "", null).build());
    }
}
