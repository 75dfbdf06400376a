/*
 * Shows a title-less modal dialog from the dialog_plan layout on a transparent window with two
 * choices: tv1 just closes it, while tv2 opens ActivityPlan through the given context and then
 * closes it. Back also closes it.
 */
package com.mivonia.counterdata.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mivonia.counterdata.R;
import com.mivonia.counterdata.ui.activity.ActivityPlan;

public class PlanDialog {

    public static void show(final Context context) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_plan);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The key listener swallows every key by returning true; only Back acts, dismissing the
        // dialog, since setCancelable(false) disables cancelling otherwise.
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
                // The activity is started before dismiss, using the caller's context, which is why
                // that parameter is final for capture by this listener.
                context.startActivity(new Intent(context, ActivityPlan.class));
                dialog.dismiss();
            }
        });
    }
}
