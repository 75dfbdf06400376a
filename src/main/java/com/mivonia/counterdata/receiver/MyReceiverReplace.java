package com.mivonia.counterdata.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.mivonia.counterdata.migration.PrefsMigrator;
import com.mivonia.counterdata.alarm.AlarmStarter;
import com.mivonia.counterdata.service.ServiceStarter;
import com.mivonia.counterdata.ui.widget.WidgetAlarm;

public class MyReceiverReplace extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The broadcast must carry a data URI, because data.getSchemeSpecificPart() is called on it
        // without a check.
        Uri data = intent.getData();
        String myPackage = context.getPackageName();
        String replacedPackage = data.getSchemeSpecificPart();
        // Only this package: another whose name contains this one does not pass.
        if (replacedPackage.equals(myPackage)) {

            // migrate preferences, if necessary
            SharedPreferences prefsUser = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editorUser = PreferenceManager.getDefaultSharedPreferences(context).edit();
            PrefsMigrator migrator = new PrefsMigrator(context, prefsUser, editorUser);
            // Migration runs before the services start, so they begin with the migrated
            // preferences.
            migrator.migrateLimits();

            ServiceStarter serviceStarter = new ServiceStarter(context);
            serviceStarter.startAppsService();
            serviceStarter.startDataService();
            // start alarms for services
            AlarmStarter alarmStarter = new AlarmStarter(context);
            alarmStarter.startAlarms();
            WidgetAlarm.scheduleWidgetUpdate(context);

        }

    }

}
