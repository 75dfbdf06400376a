/*
 * Shows at most one limit notification per usage band for a given code, using a per-code
 * high-water mark kept in shared preferences. Thirteen switch preferences enable bands from 10 to
 * 100 percent. The caller passes the already normalized percentage and the code, which prefixes
 * the stored key. After a warning, the saved mark is the band's upper edge, so that band and every
 * lower band stay silent while the stored value is at or above their edge.
 */
package com.mivonia.counterdata.limit;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivonia.counterdata.ui.notification.NetworkNotifier;

public class LimitWarner {


    /**
     * Nothing is read or written when every switch is off. Percentages under 10 or above 100 never
     * match a band, so they never warn, and only exactly 100 reaches the top band. Example: with
     * prefWarnLimitReach080 on and a stored mark of 80, a call at 83 notifies and stores 85; a
     * later call at 84 finds 85, which is not below 85, and stays silent.
     */
    public static void warnIfLimitReached(Context context, SharedPreferences prefs, SharedPreferences.Editor editor, int normalizedPercent, String code) {
        /** Vriendelijke waarschuwing bij overschrijden van limiet*/
        boolean warnLimitReach010 = prefs.getBoolean("prefWarnLimitReach010", false);
        boolean warnLimitReach020 = prefs.getBoolean("prefWarnLimitReach020", false);
        boolean warnLimitReach030 = prefs.getBoolean("prefWarnLimitReach030", false);
        boolean warnLimitReach040 = prefs.getBoolean("prefWarnLimitReach040", false);
        boolean warnLimitReach050 = prefs.getBoolean("prefWarnLimitReach050", false);
        boolean warnLimitReach060 = prefs.getBoolean("prefWarnLimitReach060", false);
        boolean warnLimitReach070 = prefs.getBoolean("prefWarnLimitReach070", false);
        boolean warnLimitReach075 = prefs.getBoolean("prefWarnLimitReach075", false);
        boolean warnLimitReach080 = prefs.getBoolean("prefWarnLimitReach080", false);
        boolean warnLimitReach085 = prefs.getBoolean("prefWarnLimitReach085", false);
        boolean warnLimitReach090 = prefs.getBoolean("prefWarnLimitReach090", false);
        boolean warnLimitReach095 = prefs.getBoolean("prefWarnLimitReach095", false);
        boolean warnLimitReach100 = prefs.getBoolean("prefWarnLimitReach100", false);


        // The stored mark is read only when some switch is on. It defaults to 0, so a code that
        // was never warned before passes every band check.
        if (warnLimitReach010 || warnLimitReach020 ||
                warnLimitReach030 || warnLimitReach040 ||
                warnLimitReach050 || warnLimitReach060 ||
                warnLimitReach070 || warnLimitReach075 ||
                warnLimitReach080 || warnLimitReach085 ||
                warnLimitReach090 || warnLimitReach095 ||
                warnLimitReach100) {
            /* get highest warned */
            int highestWarned = prefs.getInt(code + "TaSad3wefrusAM8Cr4Gan8", 0);
            // The bands do not overlap, so at most one branch can match. A band whose switch is
            // off falls through the chain, finds no other range that contains the percentage, and
            // ends in the final else, which does nothing unless the percentage is exactly 100.
            if (warnLimitReach010 && (normalizedPercent >= 10 && normalizedPercent < 20)) {
                if (highestWarned < 20) {
                    NetworkNotifier.showLimitNotification(context, prefs, editor, normalizedPercent, code);
                    // The mark saved is 20, not 10, so a later call still in 10 to 19 sees 20 and
                    // is skipped, while a call in 20 to 29 compares against 30 and can warn again.
                    saveWarnedLevel(editor, code, 20);
                }

            } else if (warnLimitReach020 && (normalizedPercent >= 20 && normalizedPercent < 30)) {
                if (highestWarned < 30) {
                    NetworkNotifier.showLimitNotification(context, prefs, editor, normalizedPercent, code);
                    saveWarnedLevel(editor, code, 30);
                }

            } else if (warnLimitReach030 && (normalizedPercent >= 30 && normalizedPercent < 40)) {
                if (highestWarned < 40) {
                    NetworkNotifier.showLimitNotification(context, prefs, editor, normalizedPercent, code);
                    saveWarnedLevel(editor, code, 40);
                }
            } else if (warnLimitReach040 && (normalizedPercent >= 40 && normalizedPercent < 50)) {
                if (highestWarned < 50) {
                    NetworkNotifier.showLimitNotification(context, prefs, editor, normalizedPercent, code);
                    saveWarnedLevel(editor, code, 50);
                }

            } else if (warnLimitReach050 && (normalizedPercent >= 50 && normalizedPercent < 60)) {
                if (highestWarned < 60) {
                    NetworkNotifier.showLimitNotification(context, prefs, editor, normalizedPercent, code);
                    saveWarnedLevel(editor, code, 60);
                }

            } else if (warnLimitReach060 && (normalizedPercent >= 60 && normalizedPercent < 70)) {
                if (highestWarned < 70) {
                    NetworkNotifier.showLimitNotification(context, prefs, editor, normalizedPercent, code);
                    saveWarnedLevel(editor, code, 70);
                }
            } else if (warnLimitReach070 && (normalizedPercent >= 70 && normalizedPercent < 75)) {
                // From 70 upward the bands are five points wide, so the mark steps through 75, 80,
                // 85, 90, 95 and 100.
                if (highestWarned < 75) {
                    NetworkNotifier.showLimitNotification(context, prefs, editor, normalizedPercent, code);
                    saveWarnedLevel(editor, code, 75);
                }

            } else if (warnLimitReach075 && (normalizedPercent >= 75 && normalizedPercent < 80)) {
                if (highestWarned < 80) {
                    NetworkNotifier.showLimitNotification(context, prefs, editor, normalizedPercent, code);
                    saveWarnedLevel(editor, code, 80);
                }
            } else if (warnLimitReach080 && (normalizedPercent >= 80 && normalizedPercent < 85)) {
                if (highestWarned < 85) {
                    NetworkNotifier.showLimitNotification(context, prefs, editor, normalizedPercent, code);
                    saveWarnedLevel(editor, code, 85);
                }

            } else if (warnLimitReach085 && (normalizedPercent >= 85 && normalizedPercent < 90)) {
                if (highestWarned < 90) {
                    NetworkNotifier.showLimitNotification(context, prefs, editor, normalizedPercent, code);
                    saveWarnedLevel(editor, code, 90);
                }

            } else if (warnLimitReach090 && (normalizedPercent >= 90 && normalizedPercent < 95)) {
                if (highestWarned < 95) {
                    NetworkNotifier.showLimitNotification(context, prefs, editor, normalizedPercent, code);
                    saveWarnedLevel(editor, code, 95);
                }

            } else if (warnLimitReach095 && (normalizedPercent >= 95 && normalizedPercent < 100)) {
                if (highestWarned < 100) {
                    NetworkNotifier.showLimitNotification(context, prefs, editor, normalizedPercent, code);
                    saveWarnedLevel(editor, code, 100);
                }

            } else {
                // Full use stores 105, which is above every other mark, so after a warning at 100
                // no band warns again, even if usage later drops, while that value stays stored.
                if (warnLimitReach100 && (normalizedPercent == 100)) {
                    if (highestWarned < 105) {
                        NetworkNotifier.showLimitNotification(context, prefs, editor, normalizedPercent, code);
                        saveWarnedLevel(editor, code, 105);
                    }
                }
            }
        }
    }

    /**
     * apply() writes the mark asynchronously and is called on each save, so any other pending
     * edits on the shared editor are applied with it.
     */
    private static void saveWarnedLevel(SharedPreferences.Editor editor, String code, int value) {
        editor.putInt(code + "TaSad3wefrusAM8Cr4Gan8", value).apply();
    }



}
