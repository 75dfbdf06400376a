/*
 * Decides when to show the rate, share and applications dialogs and one further prompt, based on
 * time since the first recorded launch. All timestamps are kept in SharedPreferences. The
 * constructor snapshots the current time and the accepted flag. checkPrompts records the first
 * launch and, only on Wi-Fi, runs each dialog check. shouldShowPrompt answers for the fourth
 * prompt and records its answer. Every check is measured in 30-day intervals.
 */
package com.mivonia.library.general.prompt;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.mivonia.library.general.dialog.ApplicationsDialog;
import com.mivonia.library.general.dialog.RateDialog;
import com.mivonia.library.general.dialog.ShareDialog;
import com.mivonia.library.general.dateformat.DateFormatter;

public class PromptScheduler {
    private Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private long currentTime;
    private String appName;
    private boolean accepted;
    private boolean cancelable;

    public PromptScheduler(Context context, SharedPreferences prefs, SharedPreferences.Editor editor, String appName, boolean cancelable){
        this.context = context;
        this.prefs = prefs;
        this.editor = editor;
        this.appName = appName;
        this.cancelable = cancelable;
        // Read once here; markAccepted later writes the preference but does not change this field.
        accepted = prefs.getBoolean(acceptedKey, false);
        this.currentTime = System.currentTimeMillis();
    }

    private long firstLaunch;
    /**
     * 30 * 24 * 60 * 60 stays an int, and the final 1000L widens the product to long. The
     * 2,592,000,000 ms result exceeds int range.
     */
    private long interval = (30 * 24 * 60 * 60 * 1000L);


    private final String launchKey = "deqeququnAye";
    private final String firstLaunchKey = "deqeququnAyespaphuDrafre";
    private final String rateShownKey = "deqeququnAyeWayegEchemew";
    private final String shareShownKey = "deqeququnAyewrawRafrUspu";
    private final String thirdPromptKey = "deqeququnAyephUprAzaVuCu";
    private final String applicationsShownKey = "deqeququnAyeTHudaZastaph";

    public final String acceptedKey = "deqeququnAyepehetravAswu";


    /**
     * Stores the current check's time only when none is saved yet. The prompt checks compare
     * against firstLaunch, which stays 0 on this instance until this runs.
     */
    private void initFirstLaunch(){
        firstLaunch = prefs.getLong(firstLaunchKey, 0);
        if(firstLaunch == 0){
            firstLaunch = currentTime;
            editor.putLong(firstLaunchKey, firstLaunch).apply();
        }
    }

    private void showRatePrompt(){
        long shownAt = prefs.getLong(rateShownKey, 0);
        Log.d("1", DateFormatter.formatDateTime(shownAt));
        Log.d("2", DateFormatter.formatDateTime(firstLaunch));
        Log.d("3", DateFormatter.formatDateTime(firstLaunch + interval));
        Log.d("4", DateFormatter.formatDateTime(currentTime));

        if(shownAt == 0 && currentTime > firstLaunch + interval){ // kad niekad nebuvo rodytas tai rodyti jei buvo paleistas praejus bent 1menesiui nuo pirmos paleistys
            RateDialog.showRateDialog(context, cancelable, accepted, appName);
            editor.putLong(rateShownKey, currentTime).apply();
        }
    }

    private void showSharePrompt(){
        long shownAt = prefs.getLong(shareShownKey, 0);
        // Shows the share dialog once, after 60 days.
        if(shownAt == 0 && currentTime > firstLaunch + (interval * 2)){
            ShareDialog.showShareDialog(context, cancelable, appName);
            editor.putLong(shareShownKey, currentTime).apply();
        }
    }

    private void showApplicationsPrompt(){
        long lastShown = prefs.getLong(applicationsShownKey, 0);
        if(lastShown == 0 && currentTime > firstLaunch + (interval * 4) ) {
            ApplicationsDialog.showApplicationsDialog(context, cancelable);
            // The first showing is recorded as firstLaunch + interval, not as now, so the next one
            // falls due 30 + 180 = 210 days after first launch. Later showings repeat 180 days
            // after each one.
            editor.putLong(applicationsShownKey, (firstLaunch + interval)).apply();
        } else if(lastShown != 0 && currentTime > (lastShown + (interval * 6))) {
            ApplicationsDialog.showApplicationsDialog(context, cancelable);
            editor.putLong(applicationsShownKey, currentTime).apply();
        }
    }


    public void markAccepted(){
        editor.putBoolean(acceptedKey, true).apply();
    }

    public void checkPrompts(){
        initFirstLaunch();

        // Only Wi-Fi counts as connected here; with mobile data alone, all three checks are
        // skipped.
        if(isNetworkConnected()) {
            showRatePrompt();
            showSharePrompt();
            showApplicationsPrompt();
        }

    }


    /**
     * A true result also records the showing, so a second call in the same window returns false.
     * The first true comes after 90 days and is stored as firstLaunch, so the next is due 180 days
     * after first launch. This relies on firstLaunch, which only checkPrompts sets.
     */
    public boolean shouldShowPrompt() {
            boolean dont = false;
            if (!accepted) {
                long lastShown = prefs.getLong(thirdPromptKey, 0);
                if (lastShown == 0 && currentTime > firstLaunch + (interval * 3) ) {
                    editor.putLong(thirdPromptKey, (firstLaunch)).apply();
                } else if (
                                         lastShown != 0 && currentTime > (lastShown + (interval * 6))
                ) {
                    editor.putLong(thirdPromptKey, currentTime).apply();
                } else {
                    dont = true;
                }

            } else {
                dont = true;
            }
            return !dont;
        }

        private boolean isNetworkConnected() {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return mWifi.isConnected();
        }

}
