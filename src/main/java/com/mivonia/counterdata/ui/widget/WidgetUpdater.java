/*
 * Pushes new text values into every placed widget of the given component: speed and unit, mobile
 * and wifi use, quota percent, period and its unit. The mobile title says roaming when
 * isMobileRoaming is set. It sends partial updates, so only the listed views and the tap action
 * change.
 */
package com.mivonia.counterdata.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.mivonia.counterdata.R;
import com.mivonia.counterdata.ui.activity.ActivityMain;

public class WidgetUpdater {

    public static void updateWidgetViews(Context pContext, AppWidgetManager manager, ComponentName thisWidget, String speed, String speedUnit, String valueMobile, String valueWifi, int percent, String periodText, String periodUnit, boolean isMobileRoaming) {
        int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
        // With no placed widgets the id array is empty and nothing is updated.
        for (int appWidgetId : appWidgetIds) {

            //Create the RemoteViews to be populated .
            RemoteViews view = new RemoteViews(pContext.getApplicationContext().getPackageName(), R.layout.widget_0401);

            //Show the values in the widget.
            view.setTextViewText(R.id.tvSpeedValue, speed);
            view.setTextViewText(R.id.tvSpeedUnit, speedUnit);

            view.setTextViewText(R.id.tvMobileValue, valueMobile);
            view.setTextViewText(R.id.tvWifiValue, valueWifi);

            // The quota view gets the bare integer, so 42 shows as 42; tvQuotaUnit is left as the
            // layout or the last update set it.
            view.setTextViewText(R.id.tvQuotaValue, Integer.toString(percent));

            view.setTextViewText(R.id.tvTimeValue, periodText);
            view.setTextViewText(R.id.tvTimeUnit, periodUnit);

            if (isMobileRoaming) {
                view.setTextViewText(R.id.tvMobileTitle, pContext.getString(R.string.title_roaming));
            }
            else {
                view.setTextViewText(R.id.tvMobileTitle, pContext.getString(R.string.title_mobile));
            }

            //Show the app when the user touches any widget.
            Intent launchMain = new Intent();
            launchMain.setClass(pContext, ActivityMain.class);
            launchMain.setAction(ActivityMain.class.getName());
            // The request code and intent match WidgetProvider0401's, so this refreshes that
            // widget's existing pending intent instead of making a new one.
            PendingIntent pendingIntent = PendingIntent.getActivity(pContext,appWidgetId, launchMain, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.widget, pendingIntent);

            //Update the widget, keeping the background and colours that WidgetProvider0401 set.
            manager.partiallyUpdateAppWidget(appWidgetId, view);
        }

    }

}
