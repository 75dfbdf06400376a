/*
 * Holds thirteen fixed system package names in one public static array that any class can read by
 * index or iterate; the field is final, so the array reference itself never changes.
 */
package com.mivonia.counterdata.constants;

public class SystemPackages {

    public static final String[] protectedPackages = new String[]{"com.google.android.gsf",
            "com.google.android.gsf.login", "com.google.android.backuptransport",
            "com.android.providers.settings", "com.android.inputdevices",
            "com.android.server.telecom", "com.android.keychain", "com.android.settings",
            "com.android.location.fused", "com.qualcomm.timeservice", "com.qualcomm.atfwd",
            "com.quicinc.cne.CNEService", "com.lge.HiddenMenu"};

}
