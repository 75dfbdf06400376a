/*
 * Asks AlarmManager to send a broadcast to WidgetProvider0401 at the current time, waking the
 * device, so that its onReceive redraws every placed widget. Request code 9000 with
 * FLAG_UPDATE_CURRENT reuses one pending intent, so a new call replaces any pending alarm instead
 * of adding another.
 */
package com.mivonia.counterdata.ui.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class WidgetAlarm {

    public static void scheduleWidgetUpdate(Context context) {
        setUpdateAlarm(context);
    }

    private static void setUpdateAlarm(Context context) {
        Intent updateIntent = new Intent(context, WidgetProvider0401.class);
        PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(context, 9000,
                updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(
                AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pendingUpdateIntent);
    }

}
