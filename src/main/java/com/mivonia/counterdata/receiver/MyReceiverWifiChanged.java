/*
 * Starts the apps service and then the data service on each broadcast it receives; for ServiceApps
 * each start reaches onStartCommand, which requests another recording pass.
 */
package com.mivonia.counterdata.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivonia.counterdata.service.ServiceStarter;

public class MyReceiverWifiChanged extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        final ServiceStarter serviceStarter = new ServiceStarter(context);
        serviceStarter.startAppsService();
        serviceStarter.startDataService();

    }

}
