package com.mivonia.library.general.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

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
    public static void showFeedbackDialog(final Context context, boolean cancelable, boolean accepted, final String appName) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.general_dialog_feedback);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(cancelable);
        dialog.show();

        TextView message = (TextView) dialog.findViewById(R.id.generalDialogMessage);
        message.setText(context.getString(R.string.general_feedback_message, appName));

        if (accepted) {
            TextView thanks = (TextView) dialog.findViewById(R.id.generalDialogThanks);
            thanks.setText(context.getString(R.string.general_supporter_thanks, appName));
            thanks.setVisibility(View.VISIBLE);
        }

        TextView later = (TextView) dialog.findViewById(R.id.generalDialogLater);
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView write = (TextView) dialog.findViewById(R.id.generalDialogAction);
        write.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A mailto uri limits the choice to mail apps.
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("mailto:" + context.getString(R.string.general_feedback_address)));
                intent.putExtra(Intent.EXTRA_SUBJECT, appName);
                context.startActivity(intent);
                dialog.dismiss();
            }
        });
    }
}
