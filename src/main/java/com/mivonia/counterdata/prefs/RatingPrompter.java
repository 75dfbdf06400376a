/*
 * Counts app launches in shared preferences and opens the translation dialog once, when the
 * counter reaches a fixed value.
 */
package com.mivonia.counterdata.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivonia.library.general.dialog.TranslationDialog;

public class RatingPrompter {
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;
    private final Context context;

    /**
     * prefs reads the counter and editor writes it, so both must belong to the same preferences
     * file for the count to advance.
     */
    public RatingPrompter(final Context context, final SharedPreferences prefs, final SharedPreferences.Editor editor) {
        this.context = context;
        this.prefs = prefs;
        this.editor = editor;
    }

    // Counts launches and shows the translation dialog once, on the launch after the 25th.
    public void recordLaunch() {
        final int appLaunchCount = prefs.getInt("trumaSW4TREdRek8Theyac", 0);
        // Once the stored count passes 25, neither branch runs, so nothing is written again, e.g.
        // 24 becomes 25 silently and 25 becomes 26 together with the dialog.
        if (appLaunchCount < 25) {
            editor.putInt("trumaSW4TREdRek8Theyac", appLaunchCount + 1).apply();
        } else if (appLaunchCount == 25) {
            editor.putInt("trumaSW4TREdRek8Theyac", appLaunchCount + 1).apply();
            TranslationDialog.showTranslationDialog(context, true, "http://translations.example/collaboration/project?id=PROJECT_ID");
        }
    }
}
