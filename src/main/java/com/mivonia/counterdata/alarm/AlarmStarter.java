/*
 * Starts the repeating alarms for both background services by creating an AlarmScheduler and
 * calling scheduleApps, then scheduleData; both branches of the version check make these same
 * calls.
 */
package com.mivonia.counterdata.alarm;

import android.content.Context;
import android.os.Build;

public class AlarmStarter {

    private static Context appContext;

    public AlarmStarter(Context context) {
        appContext = context.getApplicationContext();
    }

    public void startAlarms() {

        // schedule alarms for both services
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmScheduler alarmScheduler = new AlarmScheduler(appContext);
            alarmScheduler.scheduleApps();
            alarmScheduler.scheduleData();
        }
        else {
            AlarmScheduler alarmScheduler = new AlarmScheduler(appContext);
            alarmScheduler.scheduleApps();
            alarmScheduler.scheduleData();
        }

    }

}
