/*
 * Shows a title-less modal dialog from the dialog_important layout on a transparent window, so
 * only the layout's own shapes are visible; it closes either on Back or when the tv2 view is
 * tapped.
 */
package com.mivonia.counterdata.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mivonia.counterdata.R;

public class ImportantDialog {

    public static void show(Context context) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_important);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Returning true consumes every key event, so Back is handled here as a dismiss, while
        // setCancelable(false) keeps a touch outside from closing it.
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

        TextView tv2 = (TextView) dialog.findViewById(R.id.tv2);
        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
}
