/*
 * Starts only the data service on each broadcast it receives and leaves the apps service alone,
 * unlike the other service-starting receivers.
 */
package com.mivonia.counterdata.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivonia.counterdata.service.ServiceStarter;

public class MyReceiverWifiScan extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        final ServiceStarter serviceStarter = new ServiceStarter(context);
        serviceStarter.startDataService();

    }

}
