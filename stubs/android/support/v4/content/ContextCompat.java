/*
 * Stand-in for the support library's ContextCompat (obfuscated android.support.v4.c.a):
 * a(context, permission) is checkSelfPermission.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
