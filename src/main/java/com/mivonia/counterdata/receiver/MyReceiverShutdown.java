/*
 * Starts the data service, then the apps service, on every broadcast it receives; unlike the boot
 * receiver it runs no migration and sets no alarms.
 */
package com.mivonia.counterdata.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivonia.counterdata.service.ServiceStarter;

public class MyReceiverShutdown extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        ServiceStarter serviceStarter = new ServiceStarter(context);
        serviceStarter.startDataService();
        serviceStarter.startAppsService();

    }

}
