package com.mivonia.library.general.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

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
    public static void showShareDialog(final Context context, boolean cancelable, final String appName) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.general_dialog_share);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(cancelable);
        dialog.show();

        TextView message = (TextView) dialog.findViewById(R.id.generalDialogMessage);
        message.setText(context.getString(R.string.general_share_message, appName));

        TextView later = (TextView) dialog.findViewById(R.id.generalDialogLater);
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView share = (TextView) dialog.findViewById(R.id.generalDialogAction);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The web link to the store page, so it opens for receivers without the store app.
                String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, appName);
                intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.general_share_text, appName, link));
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.general_share_chooser)));
                dialog.dismiss();
            }
        });
    }
}
