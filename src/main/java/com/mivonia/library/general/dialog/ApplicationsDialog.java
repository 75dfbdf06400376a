package com.mivonia.library.general.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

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
    public static void showApplicationsDialog(Context context, boolean cancelable) {
        Dialog dialog = GeneralDialog.show(context, R.layout.general_dialog_applications, cancelable);
        GeneralDialog.onAction(dialog, context, new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://search?q=pub:" + context.getString(R.string.general_applications_publisher))));
    }
}
