/*
 * Shows an ongoing notification under ID 1113 that names the given telephony network type and the
 * highest speed saved for it, with one icon for each type. cancelNotification removes that same
 * ID. The speed is read from prefsSaved under a key ending in the network type number and is
 * formatted in kB/s or MB/s. The icon comes from a switch over TelephonyManager's type constants.
 * Because the ID is fixed, each call replaces the previous notification, and tapping it opens
 * ActivityMain.
 */
package com.mivonia.counterdata.ui.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.mivonia.counterdata.R;
import com.mivonia.counterdata.radio.NetworkTypeNames;
import com.mivonia.counterdata.ui.activity.ActivityMain;
import com.mivonia.library.general.rounding.FloatRounder;

public class NetworkTypeNotifier {

    public static void cancelNotification(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1113);
    }

    public static void showMaxSpeedNotification(Context context, SharedPreferences prefsSaved, int networkType) {

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        notificationBuilder.setColor(context.getResources().getColor(R.color.materialPrimaryColorRed700));
        // This placeholder text is always overwritten by the speed text set below.
        notificationBuilder.setContentText(context.getString(R.string.fragment_used));
        notificationBuilder.setAutoCancel(false);
        // It is neither auto-cancelled nor dismissable, so tapping or swiping leaves it in place
        // until ID 1113 is cancelled.
        notificationBuilder.setOngoing(true);

        notificationBuilder.setCategory(Notification.CATEGORY_STATUS);
        // Secret visibility keeps it off the lock screen.
        notificationBuilder.setVisibility(Notification.VISIBILITY_SECRET);

        //Calculate the maximum network type maximum speed.
        float maxSpeed = prefsSaved.getLong("savedNetworkDUMa." + networkType, 0L);
        // The saved value is taken as bytes per second and defaults to 0 when nothing is stored.
        // Below 1024 × 1024 it is shown in kB/s, so 512,000 gives 500.0 kB/s. From there on it is
        // shown in MB/s, so 2,097,152 gives 2.0 MB/s.
        if(maxSpeed < (1024f * 1024f)) {
            notificationBuilder.setContentText(context.getString(R.string.maximum_speed) + " " + FloatRounder.toFixedString((maxSpeed/(1024f)),1) + " kB/s.");
        }
        else {
            notificationBuilder.setContentText(context.getString(R.string.maximum_speed) + " " + FloatRounder.toFixedString(((maxSpeed/(1024f))/(1024f)),1) + " MB/s.");
        }

        // The title is whatever name NetworkTypeNames gives for the type number.
        notificationBuilder.setContentTitle(NetworkTypeNames.getNetworkTypeName(networkType));

        // A type not listed gets the icon of an unknown type, as its name is UNKNOWN.
        // NETWORK_TYPE_UNKNOWN (0) passes a fixed 0 MB/s text after the computed one, so this
        // switch has to stay after the speed text.
        switch (networkType){
            case TelephonyManager.NETWORK_TYPE_UNKNOWN: {
                notificationBuilder.setContentText(context.getString(R.string.maximum_speed) + " 0 MB/s.");
                notificationBuilder.setSmallIcon(R.drawable.ic_network_xg);
                break;
            }
            case TelephonyManager.NETWORK_TYPE_GPRS: {
                notificationBuilder.setSmallIcon(R.drawable.ic_network_2g_gprs);
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EDGE: {
                notificationBuilder.setSmallIcon(R.drawable.ic_network_2g_edge);
                break;
            }
            case TelephonyManager.NETWORK_TYPE_CDMA: {
                notificationBuilder.setSmallIcon(R.drawable.ic_network_3g_cdma);
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EVDO_0: {
                notificationBuilder.setSmallIcon(R.drawable.ic_network_3g_evdo0);
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EVDO_A: {
                notificationBuilder.setSmallIcon(R.drawable.ic_network_3g_evdoa);
                break;
            }
            case TelephonyManager.NETWORK_TYPE_1xRTT: {
                notificationBuilder.setSmallIcon(R.drawable.ic_network_2g_1xrtt);
                break;
            }
            case TelephonyManager.NETWORK_TYPE_HSDPA: {
                notificationBuilder.setSmallIcon(R.drawable.ic_network_3g_hsdpa);
                break;
            }
            case TelephonyManager.NETWORK_TYPE_HSUPA: {
                notificationBuilder.setSmallIcon(R.drawable.ic_network_3g_hsupa);
                break;
            }
            case TelephonyManager.NETWORK_TYPE_HSPA: {
                notificationBuilder.setSmallIcon(R.drawable.ic_network_3g_hspa);
                break;
            }
            case TelephonyManager.NETWORK_TYPE_IDEN: {
                notificationBuilder.setSmallIcon(R.drawable.ic_network_2g_iden);
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EVDO_B: {
                notificationBuilder.setSmallIcon(R.drawable.ic_network_3g_evdob);
                break;
            }
            case TelephonyManager.NETWORK_TYPE_LTE: {
                notificationBuilder.setSmallIcon(R.drawable.ic_network_4g_lte);
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EHRPD: {
                notificationBuilder.setSmallIcon(R.drawable.ic_network_3g_ehrpd);
                break;
            }
            case TelephonyManager.NETWORK_TYPE_HSPAP: {
                notificationBuilder.setSmallIcon(R.drawable.ic_network_3g_hspap);
                break;
            }
            case TelephonyManager.NETWORK_TYPE_UMTS: {
                notificationBuilder.setSmallIcon(R.drawable.ic_network_3g_umts);
                break;
            }
            default: {
                notificationBuilder.setSmallIcon(R.drawable.ic_network_xg);
                break;
            }
        }

        Intent resultIntent = new Intent(context, ActivityMain.class);
        PendingIntent resultPendingIntent;
        // Request code 0 with an intent equal to the one in NetworkNotifier's limit alert means
        // both share one pending intent, which FLAG_UPDATE_CURRENT refreshes in place.
        resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = notificationBuilder.build();
        // Priority is written on the built object, so it overrides the builder's default; HIGH is
        // one step below the MAX the speed notification uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.priority =  Notification.PRIORITY_HIGH;
        }
        else {
            // Where priority is not available, a fixed when of 1 is set instead, while the speed
            // notification sets 0.
            notification.when = 1L;
        }

        notificationManager.notify(1113, notification);

    }

}
