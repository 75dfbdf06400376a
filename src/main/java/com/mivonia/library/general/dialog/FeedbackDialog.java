package com.mivonia.library.general.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mivonia.library.R;

/**
 * Offers to write an e-mail about the app: the action opens the mail app with the feedback
 * address and appName as subject, later only closes.
 */
public class FeedbackDialog {

    /**
     * context must be an Activity, since the dialog needs its window token. cancelable lets back
     * and outside touches close the dialog. accepted shows the same thank-you line as RateDialog.
     */
    public static void showFeedbackDialog(Context context, boolean cancelable, boolean accepted, String appName) {
        Dialog dialog = GeneralDialog.show(context, R.layout.general_dialog_feedback, cancelable);
        GeneralDialog.setMessage(dialog, R.string.general_feedback_message, accepted, appName);
        // A mailto uri limits the choice to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + context.getString(R.string.general_feedback_address)));
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        GeneralDialog.onAction(dialog, context, intent);
    }
}
