package com.mivonia.library.general.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mivonia.library.R;

/**
 * Offers three donation levels. A picked level is sent to the handler as Message.what, and the
 * handler starts the purchase; later only closes.
 */
public class DonateDialog {

    public static final int levelOne = 1;
    public static final int levelTwo = 2;
    public static final int levelThree = 3;

    /**
     * context must be an Activity, since the dialog needs its window token. cancelable lets back
     * and outside touches close the dialog.
     */
    public static void showDonateDialog(final Handler handler, Context context, boolean cancelable) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.general_dialog_donate);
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

        TextView one = (TextView) dialog.findViewById(R.id.generalDialogLevelOne);
        one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.sendEmptyMessage(levelOne);
                dialog.dismiss();
            }
        });

        TextView two = (TextView) dialog.findViewById(R.id.generalDialogLevelTwo);
        two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.sendEmptyMessage(levelTwo);
                dialog.dismiss();
            }
        });

        TextView three = (TextView) dialog.findViewById(R.id.generalDialogLevelThree);
        three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.sendEmptyMessage(levelThree);
                dialog.dismiss();
            }
        });
    }
}
