/*
 * Stand-in for the support library's ActivityCompat (obfuscated android.support.v4.b.a):
 * a(activity, permissions, requestCode) is requestPermissions.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
