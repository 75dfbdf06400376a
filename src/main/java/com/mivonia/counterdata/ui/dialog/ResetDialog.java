/*
 * Asks for confirmation in a title-less modal dialog built from the dialog_reset layout: tv1
 * closes it without changes, while tv2 calls TrafficStatsUpdater.resetStatistics with the caller's
 * editor and then closes it. Back closes it too, and touches outside do nothing.
 */
package com.mivonia.counterdata.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mivonia.counterdata.R;
import com.mivonia.counterdata.traffic.TrafficStatsUpdater;

public class ResetDialog {

    public static void show(final Context context, final SharedPreferences prefs, final SharedPreferences.Editor prefsEditor) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_reset);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Every key is consumed; Back dismisses without resetting, so only the tv2 tap changes any
        // statistics.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return true;
            }
        });

        dialog.setCancelable(false);
        dialog.show();

        TextView tv1 = (TextView) dialog.findViewById(R.id.tv1);
        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView tv2 = (TextView) dialog.findViewById(R.id.tv2);
        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reset runs before dismiss and writes through the editor passed in, so its
                // changes go to whichever preferences the caller opened that editor on.
                TrafficStatsUpdater.resetStatistics(context, prefsEditor);
                dialog.dismiss();
            }
        });
    }
}
