/*
 * Sets up the shared preference and sensor singletons when the process starts, so other code can
 * use them, and offers shutDown to cancel every notification this app has shown.
 */
package com.brirobex.SoloAir;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

public class WearApp extends Application {

    public static boolean mUserLaunchRequest = false;

    @Override
    public void onCreate() {
        super.onCreate();
        WearPrefs.INSTANCE.init(this);
        Sensors.INSTANCE.init(this);
    }

    public void shutDown() {
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancelAll();
    }

}
