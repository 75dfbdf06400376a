/*
 * Draws the home-screen widgets of layout widget_0401: a flat background bitmap and text colours
 * chosen per widget, plus a tap action that opens ActivityMain. onUpdate and onReceive both lead
 * to updateWidgets. onReceive redraws every placed widget on any broadcast it gets, including the
 * one WidgetAlarm schedules. Text values are not set here; WidgetUpdater fills them in with
 * partial updates.
 */
package com.mivonia.counterdata.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.mivonia.counterdata.R;
import com.mivonia.counterdata.ui.activity.ActivityMain;
import com.mivonia.library.general.graphics.BitmapUtils;

public class WidgetProvider0401 extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts, such as an update to onUpdate. Such a
        // broadcast therefore redraws the widgets twice, once there and once below.
        super.onReceive(context, intent);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, WidgetProvider0401.class);
        int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
        // The redraw is skipped when the manager gives back no ids, as when no widget of this
        // class is placed.
        if(appWidgetIds != null && appWidgetIds.length > 0) {
            updateWidgets(context, manager, appWidgetIds);
        }
    }

    private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final SharedPreferences prefsShared = PreferenceManager.getDefaultSharedPreferences(context);
        for (int appWidgetId : appWidgetIds) {

            //Get widget basic data.
            int widgetBackgroundColor = prefsShared.getInt("widgetColorBackground." + appWidgetId, 0);
            // Both colours are stored per widget under a key ending in its id. A missing entry
            // gives 0, which as an ARGB value is fully transparent.
            int widgetTextColor = prefsShared.getInt("widgetColorText." + appWidgetId, 0);

            //Create the RemoteViews to be populated .
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_0401);

            //Set the background colour.
            view.setImageViewBitmap(R.id.backgroundWidget, BitmapUtils.createGradientBitmap(widgetBackgroundColor,widgetBackgroundColor,400,80));

            //Set widget text colour.
            view.setTextColor(R.id.tvSpeedTitle, widgetTextColor);
            view.setTextColor(R.id.tvSpeedValue, widgetTextColor);
            view.setTextColor(R.id.tvSpeedUnit, widgetTextColor);
            view.setTextColor(R.id.tvTimeTitle, widgetTextColor);
            view.setTextColor(R.id.tvTimeValue, widgetTextColor);
            view.setTextColor(R.id.tvTimeUnit, widgetTextColor);
            view.setTextColor(R.id.tvMobileTitle, widgetTextColor);
            view.setTextColor(R.id.tvMobileValue, widgetTextColor);
            view.setTextColor(R.id.tvMobileUnit, widgetTextColor);
            view.setTextColor(R.id.tvWifiTitle, widgetTextColor);
            view.setTextColor(R.id.tvWifiValue, widgetTextColor);
            view.setTextColor(R.id.tvWifiUnit, widgetTextColor);
            view.setTextColor(R.id.tvQuotaTitle, widgetTextColor);
            view.setTextColor(R.id.tvQuotaValue, widgetTextColor);
            view.setTextColor(R.id.tvQuotaUnit, widgetTextColor);

            //Show the app when the user touches any widget.
            Intent launchMain = new Intent();
            launchMain.setClass(context, ActivityMain.class);
            launchMain.setAction(ActivityMain.class.getName());
            // Using the widget id as request code keeps a separate pending intent for each widget,
            // and FLAG_UPDATE_CURRENT refreshes it in place on each redraw; WidgetUpdater builds
            // the same one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    appWidgetId, launchMain, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.widget, pendingIntent);

            // A full update replaces the widget's views with this fresh layout, so values set
            // earlier by WidgetUpdater fall back to the layout's own text until WidgetUpdater runs
            // again.
            appWidgetManager.updateAppWidget(appWidgetId, view);
        }

    }

}
