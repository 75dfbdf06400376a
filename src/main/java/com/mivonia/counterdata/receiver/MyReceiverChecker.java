/*
 * Starts the apps service and then the data service each time a broadcast reaches it; it sets no
 * alarms and touches no preferences.
 */
package com.mivonia.counterdata.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivonia.counterdata.service.ServiceStarter;

public class MyReceiverChecker extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        ServiceStarter serviceStarter = new ServiceStarter(context);
        serviceStarter.startAppsService();
        serviceStarter.startDataService();

    }

}
