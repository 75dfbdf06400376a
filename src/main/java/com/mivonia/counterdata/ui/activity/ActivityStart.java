/*
 * Entry screen that decides where the app goes on launch. It first loads the preferences and, only
 * on the first launch, runs the period-settings update, tracked by a boolean flag. It then checks
 * whether the device reports traffic totals. If not, a dialog is shown whose buttons and back key
 * only close the app. If so, it forwards to the permissions screen on Marshmallow and later, or
 * straight to main on older versions, and finishes in either case.
 */
package com.mivonia.counterdata.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mivonia.counterdata.R;
import com.mivonia.counterdata.traffic.TrafficStatsUpdater;

public class ActivityStart extends Activity {

    private Context context;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;


    /**
     * The editor is created here but applied later in runFirstLaunchSetup.
     */
    @SuppressLint("CommitPrefEdits")
    private void initPreferences() {
        this.context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    /**
     * The flag defaults to true, so a fresh install runs the setup once. The flag is written as
     * false only after the update returns, so if the update throws, the next launch tries again.
     */
    private void runFirstLaunchSetup() {
        //检测第一次加载应用的依据
        if (preferences.getBoolean("Wetepren5fag8ca32hepra", true)) {

            TrafficStatsUpdater.updatePeriodSettings(context, preferences, editor);

            //取消标识
            editor.putBoolean("Wetepren5fag8ca32hepra", false).apply();
        }
    }

    private void checkDeviceSupport() {
        //检测流量统计的判断依据
        if (TrafficStats.getTotalRxBytes() == TrafficStats.UNSUPPORTED) {
            final Dialog dialog = new Dialog(this.context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_unsupported);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Back closes both the dialog and the activity. Returning true swallows every other
            // key.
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
            // Not cancelable, so the only ways out are the back key or the button below, and both
            // finish the activity.
            dialog.setCancelable(false);

            dialog.show();

            ((TextView) dialog.findViewById(R.id.tv2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
        } else {
            // Runtime permission requests exist only from Marshmallow, so older versions skip the
            // permissions screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //检测跳转权限
                startActivity(new Intent(this, ActivityPermissions.class));
                finish();
            } else {
                startActivity(new Intent(this, ActivityMain.class));
                finish();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initPreferences();
        runFirstLaunchSetup();
        checkDeviceSupport();
    }
}
