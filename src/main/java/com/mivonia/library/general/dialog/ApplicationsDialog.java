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
 * Points to the maker's other apps: the action opens a store search for the publisher named in
 * general_applications_publisher, later only closes.
 */
public class ApplicationsDialog {

    /**
     * context must be an Activity, since the dialog needs its window token. cancelable lets back
     * and outside touches close the dialog.
     */
    public static void showApplicationsDialog(final Context context, boolean cancelable) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.general_dialog_applications);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(cancelable);
        dialog.show();

        TextView later = (TextView) dialog.findViewById(R.id.generalDialogLater);
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView show = (TextView) dialog.findViewById(R.id.generalDialogAction);
        show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=pub:" + context.getString(R.string.general_applications_publisher))));
                dialog.dismiss();
            }
        });
    }
}
