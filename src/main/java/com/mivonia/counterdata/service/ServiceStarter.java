/*
 * Starts the two background services from the stored Context by sending an explicit Intent that
 * names each service class. The two methods are independent and may be called in any order.
 */
package com.mivonia.counterdata.service;

import android.content.Context;
import android.content.Intent;

/**
 * ServiceStarter
 * Verantwoordelijk voor het starten van services
 */
public class ServiceStarter {
    private final Context context;

    public ServiceStarter(Context context) {
        this.context = context;
    }

    public void startAppsService(){
        Intent i = new Intent(context, ServiceApps.class);
        context.startService(i);
    }

    public void startDataService(){
        Intent i = new Intent(context, ServiceData.class);
        context.startService(i);
    }

}
