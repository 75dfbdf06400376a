/*
 * Stand-in for the support library's TaskStackBuilder (obfuscated android.support.v4.b.ay): the
 * framework TaskStackBuilder under the names the app calls.
 */
package android.support.v4.b;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

public class ay {

    private final TaskStackBuilder builder;

    private ay(TaskStackBuilder builder) {
        this.builder = builder;
    }

    /** create. */
    public static ay a(Context context) {
        return new ay(TaskStackBuilder.create(context));
    }

    /** addParentStack. */
    public ay a(Class<?> activity) {
        builder.addParentStack(activity);
        return this;
    }

    /** addNextIntent. */
    public ay a(Intent intent) {
        builder.addNextIntent(intent);
        return this;
    }

    /** getPendingIntent. */
    public PendingIntent a(int requestCode, int flags) {
        return builder.getPendingIntent(requestCode, flags);
    }
}
