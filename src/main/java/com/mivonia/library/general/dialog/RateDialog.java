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
 * Asks for a rating: the action opens this app's store page, later only closes.
 */
public class RateDialog {

    /**
     * context must be an Activity, since the dialog needs its window token. cancelable lets back
     * and outside touches close the dialog. accepted, as PromptScheduler keeps it once the user
     * has supported the app, shows a thank-you line. appName goes into the texts.
     */
    public static void showRateDialog(final Context context, boolean cancelable, boolean accepted, String appName) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.general_dialog_rate);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(cancelable);
        dialog.show();

        TextView message = (TextView) dialog.findViewById(R.id.generalDialogMessage);
        message.setText(context.getString(R.string.general_rate_message, appName));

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

        TextView rate = (TextView) dialog.findViewById(R.id.generalDialogAction);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.getPackageName())));
                dialog.dismiss();
            }
        });
    }
}
