/*
 * Stand-in for the invitation library's intent builder: new IntentBuilder(title)
 * .setMessage(message).build() builds a plain share intent with the title as subject and the
 * message as text.
 */
package com.google.android.gms.appinvite;

import android.content.Intent;

public class AppInviteInvitation {

    public static class IntentBuilder {

        private final String title;
        private String message;

        public IntentBuilder(String title) {
            this.title = title;
        }

        public IntentBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Intent build() {
            return new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, title)
                    .putExtra(Intent.EXTRA_TEXT, message);
        }
    }
}
