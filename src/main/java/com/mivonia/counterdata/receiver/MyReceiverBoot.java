/*
 * On each broadcast it gets, migrates stored preference limits, starts the apps and data services,
 * registers their repeating alarms and schedules the widget update. AlarmManager alarms are
 * cleared on restart, and calling startAlarms again reuses the same PendingIntents, so each run
 * replaces the earlier pair rather than adding another.
 */
package com.mivonia.counterdata.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mivonia.counterdata.migration.PrefsMigrator;
import com.mivonia.counterdata.alarm.AlarmStarter;
import com.mivonia.counterdata.service.ServiceStarter;
import com.mivonia.counterdata.ui.widget.WidgetAlarm;

public class MyReceiverBoot extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // migrate preferences, if necessary
        SharedPreferences prefsUser = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editorUser = PreferenceManager.getDefaultSharedPreferences(context).edit();
        PrefsMigrator migrator = new PrefsMigrator(context, prefsUser, editorUser);
        migrator.migrateLimits();

        // The services are started directly so that recording begins now instead of at the first
        // alarm firing.
        ServiceStarter serviceStarter = new ServiceStarter(context);
        serviceStarter.startAppsService();
        serviceStarter.startDataService();
        // start alarms for services
        AlarmStarter alarmStarter = new AlarmStarter(context);
        alarmStarter.startAlarms();
        WidgetAlarm.scheduleWidgetUpdate(context);

    }

}
