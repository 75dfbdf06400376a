package com.mivonia.library.general.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mivonia.library.R;

/**
 * Asks for a rating: the action opens this app's store page, later only closes.
 */
public class RateDialog {

    /**
     * context must be an Activity, since the dialog needs its window token. cancelable lets back
     * and outside touches close the dialog. accepted, as PromptScheduler keeps it once the user
     * has supported the app, shows a thank-you line. appName goes into the texts.
     */
    public static void showRateDialog(Context context, boolean cancelable, boolean accepted, String appName) {
        Dialog dialog = GeneralDialog.show(context, R.layout.general_dialog_rate, cancelable);
        GeneralDialog.setMessage(dialog, R.string.general_rate_message, accepted, appName);
        GeneralDialog.onAction(dialog, context, new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName())));
    }
}
