/*
 * Stand-in for the support library's NotificationCompat (obfuscated android.support.v4.b.ah). Its
 * builder ah.d hands on to the framework Notification.Builder, under the names the app calls.
 */
package android.support.v4.b;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class ah {

    public static class d {

        private final Notification.Builder builder;

        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        /** setSmallIcon. */
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** setContentTitle. */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setContentText. */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** setOngoing. */
        public d a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** setAutoCancel. */
        public d b(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** setPriority. */
        public d b(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** setVisibility. */
        public d c(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        /** setColor. */
        public d d(int color) {
            builder.setColor(color);
            return this;
        }

        /** setColor, as the persistent-notification mode passes it a colour. */
        public d e(int color) {
            return d(color);
        }

        /** setCategory. */
        public d a(String category) {
            builder.setCategory(category);
            return this;
        }

        /** setVibrate. */
        public d a(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        /** setLights. */
        public d a(int argb, int onMs, int offMs) {
            builder.setLights(argb, onMs, offMs);
            return this;
        }

        /** setContentIntent. */
        public d a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** build. */
        public Notification a() {
            return builder.build();
        }
    }
}
