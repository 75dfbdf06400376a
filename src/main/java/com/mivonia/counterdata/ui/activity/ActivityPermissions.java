/*
 * Checks two grants each time the activity starts: the phone-state runtime permission and the
 * usage-stats app operation. Once both are held, it forwards to ActivityMain. If either is
 * missing, it shows a non-cancelable dialog with the rows for granted items hidden. The dialog's
 * buttons open a help page, request the phone permission, or open the usage-access settings
 * screen. Returning from a browser or settings brings the activity back through onStart, which
 * checks again. A permission-request result calls checkPermissions directly. shownDialog holds the
 * last dialog so that a new check can replace it.
 */
package com.mivonia.counterdata.ui.activity;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivonia.counterdata.R;
import com.mivonia.counterdata.migration.PrefsMigrator;
import com.mivonia.counterdata.usage.DataUsagePermission;
import com.mivonia.library.general.font.GeneralFontTitilliumActivity;

public class ActivityPermissions extends GeneralFontTitilliumActivity {

    private Context context;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private final String permission = "android.permission.READ_PHONE_STATE";
    /**
     * Sent with the phone permission request. onRequestPermissionsResult matches the literal 100,
     * so the two values must stay equal.
     */
    private final int requestCode = 100;
    private Dialog shownDialog;


    private void initPreferences() {
        this.context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    /**
     * Reads both grants fresh on every call; nothing is cached between checks.
     */
    private void checkPermissions() {

        boolean readPhoneStatePermitted;
        boolean usageAccessPermitted;

        // 允许显示手机状态
        readPhoneStatePermitted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

        // 允许查看应用使用情况
        AppOpsManager usageStatsAppsOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow reports a mode instead of throwing. Only MODE_ALLOWED counts as granted
        // below, so any other mode leads to the dialog.
        int usageStatsMode = usageStatsAppsOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        usageAccessPermitted = usageStatsMode == AppOpsManager.MODE_ALLOWED;

        // Only when both grants are present does the flow leave this screen.
        if (readPhoneStatePermitted && usageAccessPermitted) {

            //跳转到主页面
            openMainAndFinish();

        } else {

            // A new dialog is built on every failed check, in place of one that an earlier check
            // left open (home, then back). Each button dismisses it, and the next check shows
            // another if something is still missing.
            if (shownDialog != null) {
                shownDialog.dismiss();
            }
            final Dialog dialog = new Dialog(this);
            shownDialog = dialog;
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_permissions);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Back dismisses the dialog and closes the activity. Returning true for every key
            // means the dialog swallows all other keys.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        finish();
                    }
                    return true;
                }
            });
            // Not cancelable, so touching outside cannot close it; back is handled by the key
            // listener above.
            dialog.setCancelable(false);

            dialog.show();

            // Only rows for missing grants stay visible. Example: phone state granted but usage
            // access not, so only the app-ops row is shown.
            if (readPhoneStatePermitted) {
                final LinearLayout permissionPhoneState = (LinearLayout) dialog.findViewById(R.id.permissionPhoneState);
                permissionPhoneState.setVisibility(View.GONE);
            }

            if (usageAccessPermitted) {
                final LinearLayout permissionAppOps = (LinearLayout) dialog.findViewById(R.id.permissionAppOps);
                permissionAppOps.setVisibility(View.GONE);
            }

            ((TextView) dialog.findViewById(R.id.tvPermissions1)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    openPermissionHelp();
                }
            });
            ((TextView) dialog.findViewById(R.id.tvPermissions2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    openPermissionHelp();
                }
            });
            ((TextView) dialog.findViewById(R.id.tvPermitPhone)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    requestPhonePermission();
                }
            });
            ((TextView) dialog.findViewById(R.id.tvPermitPackageUsageStats)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    openUsageAccessSettings();
                }
            });
        }

    }

    /**
     * Refreshes the stored usage-stats permission state first. Only when that reports granted does
     * it migrate source tags in preferences. Finishing afterwards removes this screen from the
     * back stack.
     */
    private void openMainAndFinish() {
        DataUsagePermission dataUsagePermission = new DataUsagePermission(context, editor);
        boolean usageStatsGranted = dataUsagePermission.updateStatsPermission();
        if (usageStatsGranted) {
            PrefsMigrator prefsMigrator = new PrefsMigrator(context, preferences, editor);
            prefsMigrator.migrateSourceTags();
        }

        startActivity(new Intent(this, ActivityMain.class));
        finish();
    }

    /**
     * Opens the permissions reference page in whatever app handles ACTION_VIEW for a web address.
     */
    public void openPermissionHelp() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://developer.android.com/reference/android/Manifest.permission.html"));
        startActivity(intent);
    }

    /**
     * The outcome arrives in onRequestPermissionsResult with requestCode.
     */
    public void requestPhonePermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_PHONE_STATE},
                requestCode);
    }

    /**
     * The user toggles usage access in system settings; on return, onStart runs checkPermissions
     * again.
     */
    public void openUsageAccessSettings() {
        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only loads the preferences here. The check runs in onStart so that it repeats each time
        // the screen comes back to the foreground.
        super.onCreate(savedInstanceState);

        initPreferences();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Both branches call checkPermissions. A grant moves on to main if usage access is also
        // held, and any other result rebuilds the dialog for whatever is still missing.
        switch (requestCode) {
            case 100:
                // If the request is cancelled, the result of the array is blank
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissions();
                } else {
                    checkPermissions();
                }
                break;
            default:
                break;
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, including returns from the help page or settings.
        checkPermissions();
    }
}
