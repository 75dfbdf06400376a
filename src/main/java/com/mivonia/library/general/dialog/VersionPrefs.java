package com.mivonia.library.general.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

public class VersionPrefs {

    private static final String versionFlagKey = "generalVersionFlag";

    /**
     * Removes the flag kept for the installed version, stored under versionFlagKey plus the
     * version code, e.g. "generalVersionFlag12". The caller's editor is applied here.
     */
    public static void clearVersionFlag(Context context, SharedPreferences.Editor editor) {
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            editor.remove(versionFlagKey + versionCode).apply();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("GeneralVersion", e.toString());
        }
    }
}
