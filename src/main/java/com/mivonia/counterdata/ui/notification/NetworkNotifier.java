/*
 * Builds and posts the app's notifications for data use: a high-priority alert when a plan limit
 * is reached, and an ongoing two-line speed notification whose small icon is picked by name from
 * the drawable resources. The limit alerts take their IDs from a counter saved in prefsSaved, so
 * they pile up. The speed notification always reuses ID 1111, so each call replaces the last one,
 * and cancelNotification removes it. Both icon helpers build a resource name and resolve it with
 * getIdentifier, which gives 0 when no drawable has that name.
 */
package com.mivonia.counterdata.ui.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.mivonia.counterdata.R;
import com.mivonia.counterdata.util.logging.ErrorLogger;
import com.mivonia.counterdata.ui.activity.ActivityMain;
import com.mivonia.library.general.rounding.FloatRounder;

public class NetworkNotifier {

    //Get the drawable icon ID corresponding to the specified icon catalogue name.
    private static int getProgressIconId(Context context, long percentMobile) {
        // Pads the percent to three digits so every name has the same width: 5 gives
        // ic_progress_circle_005, 42 gives ic_progress_circle_042 and 100 gives
        // ic_progress_circle_100.
        String iconName = "ic_progress_circle_";
        if(percentMobile<10) { iconName = iconName + "00"; }
        else if((percentMobile>=10)&&(percentMobile<100)) { iconName = iconName + "0"; }
        iconName = iconName + percentMobile;
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }

    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // ID 1111 is the one showSpeedNotification posts with, so this removes the ongoing speed
        // notification.
        notificationManager.cancel(1111);
    }

    public static void showLimitNotification(Context context, SharedPreferences prefsSaved, SharedPreferences.Editor prefsEditSaved, int percent, String networkId) {

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        notificationBuilder.setColor(context.getResources().getColor(R.color.materialPrimaryColorRed700));
        // Android reads the pattern as alternating wait and buzz times, so this gives three 500 ms
        // buzzes, each after a 500 ms pause.
        notificationBuilder.setVibrate(new long[]{500, 500, 500, 500, 500, 500});
        notificationBuilder.setLights(Color.YELLOW, 500, 500);
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher_white);
        notificationBuilder.setContentTitle(context.getString(R.string.limit_reached));

        //Check which network type to display the notification message.
        switch(networkId) {
            // Each of the three fixed ids builds the same sentence with a different lowercased
            // network title: fragment_used, the percent with a % sign, of, the title, menu_plan
            // and a full stop. Any other id sets no content text, so the alert shows only its
            // title.
            case "sWECatHAwruCrU3Eta8eth": {
                notificationBuilder.setContentText(context.getString(R.string.fragment_used) + " " + Integer.toString(percent) + "% " + context.getString(R.string.of) + " " + context.getString(R.string.title_mobile).toLowerCase()+ " " + context.getString(R.string.menu_plan).toLowerCase() + ".");
                break;
            }
            case "raP5preprU3H2NUbruCHEp": {
                notificationBuilder.setContentText(context.getString(R.string.fragment_used) + " " + Integer.toString(percent) + "% " + context.getString(R.string.of) + " " + context.getString(R.string.title_wifi).toLowerCase() + " " + context.getString(R.string.menu_plan).toLowerCase() + ".");
                break;
            }
            case "zAVun5dekePH84uDrEg4pU": {
                notificationBuilder.setContentText(context.getString(R.string.fragment_used) + " " + Integer.toString(percent) + "% " + context.getString(R.string.of) + " " + context.getString(R.string.title_roaming).toLowerCase() + " " + context.getString(R.string.menu_plan).toLowerCase() + ".");
                break;
            }
        }

        Intent resultIntent = new Intent(context, ActivityMain.class);
        PendingIntent resultPendingIntent;
        resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);

        // The counter starts from 2000 when nothing is saved and is increased before use, then
        // wraps from 3000 back to 2000. IDs therefore stay within 2000 to 2999 and never clash
        // with 1111 or 1113. A fresh install gives 2001 first, and a saved 2999 gives 2000.
        int notificationNumber = prefsSaved.getInt("chuBap5kespEChAzAhaCr7", 2000);
        notificationNumber++;
        if(notificationNumber>2999) { notificationNumber = 2000; }
        prefsEditSaved.putInt("chuBap5kespEChAzAhaCr7", notificationNumber).apply();

        //Show the notification associated to the notification builder
        //using a notification ID.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A new ID for each alert means earlier limit alerts stay on screen instead of being
        // replaced.
        notificationManager.notify(notificationNumber, notificationBuilder.build());
    }

    //Show the speed notification.
    public static void showSpeedNotification(Context context, boolean isPercentVisible, long speedBytes, String usedMobile, String usedWifi, int percentMobile, int percentWifi, long leftTodayMobile, long leftTodayWifi, String periodText, String periodUnit){

        // Any exception while building or posting, such as substring failing on an empty title
        // string, is caught and logged with the icon inputs instead of propagating.
        try {
            //Get the first letter of the network strings
            final String mobileString = context.getString(R.string.title_mobile).substring(0, 1);
            final String wifiString = context.getString(R.string.title_wifi).substring(0, 1);

            //Set the notification first line text value
            final String line1 = mobileString + ": " + leftTodayMobile + " | " + usedMobile + " | " + percentMobile + "%";

            //Set the notification second line text value
            final String line2 = wifiString + ": " + leftTodayWifi + " | " + usedWifi + " | " + percentWifi + "%";

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setColor(context.getResources().getColor(R.color.materialPrimaryColorRed700));
            builder.setContentTitle(line1);
            builder.setContentText(line2);
            // Ongoing means the user cannot swipe it away; it goes when ID 1111 is cancelled, as
            // cancelNotification does.
            builder.setOngoing(true);

            //Select the icon that is displayed in the notification
            if (isPercentVisible) {
                // With isPercentVisible the icon shows the mobile percent, otherwise the current
                // speed given in bytes per second.
                builder.setSmallIcon(getProgressIconId(context, percentMobile));
            }
            else {
                builder.setSmallIcon(getSpeedIconId(context, speedBytes));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setCategory(Notification.CATEGORY_PROGRESS);
                SharedPreferences prefSettings = PreferenceManager.getDefaultSharedPreferences(context);
                //Only applied when the persistent notification setting is 2.
                if(prefSettings.getInt("prefNotificPersistV2", 1)==2) {
                    // Setting 2 of prefNotificPersistV2 (default 1) replaces the red accent set
                    // above with white; the check sits inside the Lollipop branch, so older
                    // versions keep red.
                    builder.setColor(Color.WHITE);
                }
            }

            //Create the intent needed to show the app when the user clicks on the notification.
            Intent targetIntent = new Intent(context, ActivityMain.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

            //Build the back stack for the target intent.
            stackBuilder.addParentStack(ActivityMain.class);
            stackBuilder.addNextIntent(targetIntent);

            PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = builder.build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                //Show the notification at the top always.
                notification.priority =  Notification.PRIORITY_MAX;
            }
            else {
                notification.when = 0L;
            }
            notificationManager.notify(1111, notification);
        }
        catch (Exception e) {
            String params = "iconPercent=" + Boolean.toString(isPercentVisible) + ";percentMobile=" + Long.toString(percentMobile) + ";speedValue=" + Long.toString(speedBytes);
            ErrorLogger.logError(context,"MND.U",e.toString() + params);
        }
    }

    //get the drawable icon ID corresponding to the specified icon catalogue name.
    private static int getSpeedIconId(Context pContext, long inputSpeed) {
        String iconName = "counterdata_speed_";
        // The float keeps the exact byte count, because the long is cut by integer division next
        // and the MB branch below needs the fraction.
        float inputSpeedFloat = inputSpeed;
        inputSpeed = inputSpeed/1024;

        // Whole KB below 1024 are padded to three digits: 5,000 bytes is 4 KB and gives
        // counterdata_speed_kb_004, and 51,200 bytes gives counterdata_speed_kb_050.
        if(inputSpeed<1024) { //KB/s
            iconName = iconName + "kb_";
            if(inputSpeed<10) { iconName = iconName + "00"; }
            else if((inputSpeed>=10)&&(inputSpeed<100)) { iconName = iconName + "0"; }
            iconName = iconName + inputSpeed;
        }

        else { //MB/s
            iconName = iconName + "mb_";
            inputSpeed = inputSpeed/1024;
            // Under 10 MB the name keeps one decimal, with the dot turned into an underscore:
            // 2,621,440 bytes is 2.5 MB and gives counterdata_speed_mb_002_5, which is 26
            // characters. A four-character rounded text such as 10_0 would make 27, so the name is
            // rebuilt with a single zero as counterdata_speed_mb_010_0, the same form the 10 to 99
            // branch makes.
            if(inputSpeed<10) {
                String inputSpeedString = Float.toString(FloatRounder.roundFloat(((inputSpeedFloat/1024)/1024), 1));
                inputSpeedString = inputSpeedString.replace(".","_");
                iconName = iconName + "00" + inputSpeedString;
                if(iconName.length()>26) { iconName = "counterdata_speed_mb_0" + inputSpeedString; }
            }
            else if((inputSpeed>=10)&&(inputSpeed<100)) { iconName = iconName + "0" + inputSpeed + "_0"; }
            else iconName = iconName + inputSpeed + "_0";
            // Whole MB from 10 up get a fixed _0 decimal, so 25 MB gives
            // counterdata_speed_mb_025_0; anything above 500 MB is capped to the 500 icon.
            if(inputSpeed>500) {iconName = "counterdata_speed_mb_500_0";}
        }

        return pContext.getResources().getIdentifier(iconName, "drawable", pContext.getPackageName());

    }

}
