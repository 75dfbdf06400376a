package com.mivonia.library.general.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.mivonia.library.R;

/**
 * Asks the user to share the app: the action opens the share chooser with a text naming the app
 * and linking its store page, later only closes.
 */
public class ShareDialog {

    /**
     * context must be an Activity, since the dialog needs its window token. cancelable lets back
     * and outside touches close the dialog.
     */
    public static void showShareDialog(Context context, boolean cancelable, String appName) {
        Dialog dialog = GeneralDialog.show(context, R.layout.general_dialog_share, cancelable);
        GeneralDialog.setMessage(dialog, R.string.general_share_message, false, appName);
        // The web link to the store page, so it opens for receivers without the store app.
        String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.general_share_text, appName, link));
        GeneralDialog.onAction(dialog, context, Intent.createChooser(intent, context.getString(R.string.general_share_chooser)));
    }
}
