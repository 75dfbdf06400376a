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
 * The frame the general dialogs share, in the style of the app's own dialogs: no title, a
 * transparent window around the layout, and a later button that only closes.
 */
class GeneralDialog {

    /**
     * context must be an Activity, since the dialog needs its window token. cancelable lets back
     * and outside touches close the dialog.
     */
    static Dialog show(Context context, int layout, boolean cancelable) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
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
        return dialog;
    }

    /**
     * The message names the app; accepted, as PromptScheduler keeps it once the user has
     * supported the app, adds a thank-you line.
     */
    static void setMessage(Dialog dialog, int message, boolean accepted, String appName) {
        Context context = dialog.getContext();
        ((TextView) dialog.findViewById(R.id.generalDialogMessage)).setText(context.getString(message, appName));
        if (accepted) {
            TextView thanks = (TextView) dialog.findViewById(R.id.generalDialogThanks);
            thanks.setText(context.getString(R.string.general_supporter_thanks, appName));
            thanks.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The action button starts intent from context and closes the dialog.
     */
    static void onAction(final Dialog dialog, final Context context, final Intent intent) {
        dialog.findViewById(R.id.generalDialogAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(intent);
                dialog.dismiss();
            }
        });
    }
}
