package com.mivonia.library.general.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;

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

        final Dialog dialog = GeneralDialog.show(context, R.layout.general_dialog_donate, cancelable);

        // The three buttons in the order of their levels, levelOne to levelThree.
        int[] buttons = {R.id.generalDialogLevelOne, R.id.generalDialogLevelTwo, R.id.generalDialogLevelThree};
        for (int i = 0; i < buttons.length; i++) {
            final int level = levelOne + i;
            dialog.findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handler.sendEmptyMessage(level);
                    dialog.dismiss();
                }
            });
        }
    }
}
