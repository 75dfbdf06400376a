/*
 * Stand-in for the support library's NotificationCompat (obfuscated android.support.v4.b.ah). Its
 * builder ah.d hands on to the framework Notification.Builder, under the names the app calls.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

    public static class Builder {

        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        /** setSmallIcon. */
        public Builder a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** setContentTitle. */
        public Builder a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setContentText. */
        public Builder b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** setOngoing. */
        public Builder a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** setAutoCancel. */
        public Builder b(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** setPriority. */
        public Builder b(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** setVisibility. */
        public Builder c(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        /** setColor. */
        public Builder d(int color) {
            builder.setColor(color);
            return this;
        }

        /** setColor, as the persistent-notification mode passes it a colour. */
        public Builder e(int color) {
            return d(color);
        }

        /** setCategory. */
        public Builder a(String category) {
            builder.setCategory(category);
            return this;
        }

        /** setVibrate. */
        public Builder a(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        /** setLights. */
        public Builder a(int argb, int onMs, int offMs) {
            builder.setLights(argb, onMs, offMs);
            return this;
        }

        /** setContentIntent. */
        public Builder a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** build. */
        public Notification a() {
            return builder.build();
        }
    }
}
