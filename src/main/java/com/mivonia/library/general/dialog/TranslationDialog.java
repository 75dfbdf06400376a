package com.mivonia.library.general.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mivonia.library.R;

/**
 * Invites the user to help translate the app: the action opens url, later only closes.
 */
public class TranslationDialog {

    /**
     * context must be an Activity, since the dialog needs its window token. cancelable lets back
     * and outside touches close the dialog. url is the translation project page.
     */
    public static void showTranslationDialog(Context context, boolean cancelable, String url) {
        Dialog dialog = GeneralDialog.show(context, R.layout.general_dialog_translation, cancelable);
        GeneralDialog.onAction(dialog, context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
