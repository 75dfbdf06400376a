/*
 * Stand-in for the invitation library's intent builder (obfuscated
 * com.google.android.gms.appinvite.a.a): a_3(title).a(message).a() builds a plain share intent
 * with the title as subject and the message as text.
 */
package com.google.android.gms.appinvite.a_2;

import android.content.Intent;

public class a_3 {

    private final String title;
    private String message;

    public a_3(String title) {
        this.title = title;
    }

    /** setMessage. */
    public a_3 a(String message) {
        this.message = message;
        return this;
    }

    /** build. */
    public Intent a() {
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, message);
    }
}
