/*
 * Stand-in for the support library's TaskStackBuilder (obfuscated android.support.v4.b.ay): the
 * framework TaskStackBuilder under the names the app calls.
 */
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class TaskStackBuilder {

    private final android.app.TaskStackBuilder builder;

    private TaskStackBuilder(android.app.TaskStackBuilder builder) {
        this.builder = builder;
    }

    /** create. */
    public static TaskStackBuilder a(Context context) {
        return new TaskStackBuilder(android.app.TaskStackBuilder.create(context));
    }

    /** addParentStack. */
    public TaskStackBuilder a(Class<?> activity) {
        builder.addParentStack(activity);
        return this;
    }

    /** addNextIntent. */
    public TaskStackBuilder a(Intent intent) {
        builder.addNextIntent(intent);
        return this;
    }

    /** getPendingIntent. */
    public PendingIntent a(int requestCode, int flags) {
        return builder.getPendingIntent(requestCode, flags);
    }
}
