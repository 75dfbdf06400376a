/*
 * Registers and removes two repeating wake-up alarms that start ServiceApps and ServiceData
 * through the system AlarmManager. Each schedule method builds a PendingIntent for one service
 * with its own request code, 8000 or 8001. cancelAlarms rebuilds the same two PendingIntents so
 * the system can match them and drop both alarms. The constructor stores the application context
 * in a static field, so every instance uses whichever context was set last.
 */
package com.mivonia.counterdata.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.mivonia.counterdata.service.ServiceApps;
import com.mivonia.counterdata.service.ServiceData;

import java.util.Calendar;

public class AlarmScheduler {

    private static Context appContext;

    public AlarmScheduler(Context context) {
        appContext = context.getApplicationContext();
    }

    // this method will schedule the Apps service
    public void scheduleApps() {

        AlarmManager alarmManagerApps = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // set alarm
        Calendar calAlarm = Calendar.getInstance();
        // The start time is midnight of the current day. The millisecond field is left as it was,
        // so the start is 00:00:00 plus the current millisecond count.
        calAlarm.set(Calendar.HOUR_OF_DAY, 0);
        calAlarm.set(Calendar.MINUTE, 0);
        calAlarm.set(Calendar.SECOND, 0);
        Intent intentApps = new Intent(appContext, ServiceApps.class);
        // Request code 8000 must match the one in cancelAlarms; with a different code, cancel
        // builds a different PendingIntent and this alarm keeps firing.
        PendingIntent pendingService = PendingIntent.getService(appContext, 8000,
                intentApps, 0);
        // Period is 15 minutes. Scheduling again with the same PendingIntent replaces the
        // earlier alarm.
        alarmManagerApps.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                calAlarm.getTimeInMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingService);

    }

    // this method will schedule the Data service
    public void scheduleData() {

        AlarmManager alarmManagerData = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // set alarm
        Calendar calAlarm = Calendar.getInstance();
        calAlarm.set(Calendar.HOUR_OF_DAY, 0);
        calAlarm.set(Calendar.MINUTE, 0);
        calAlarm.set(Calendar.SECOND, 0);
        Intent intentData = new Intent(appContext, ServiceData.class);
        PendingIntent pendingService = PendingIntent.getService(appContext, 8001,
                intentData, 0);
        alarmManagerData.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                calAlarm.getTimeInMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingService);

    }

    // this method will cancel the Apps and Data alarms
    public void cancelAlarms() {

        Intent appsIntent = new Intent(appContext, ServiceApps.class);
        PendingIntent appsPendingIntent = PendingIntent.getService(appContext, 8000, appsIntent, 0);

        Intent dataIntent = new Intent(appContext, ServiceData.class);
        PendingIntent dataPendingIntent = PendingIntent.getService(appContext, 8001, dataIntent, 0);

        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(appsPendingIntent);
        alarmManager.cancel(dataPendingIntent);

    }
}
