/*
 * Acts as a short-lived launch trampoline. On each resume it sets WearApp.mUserLaunchRequest,
 * posts a notification whose wearable display intent opens NotificationActivity, turns the screen
 * on, and finishes itself 250 ms later. NotificationActivity later clears the flag and opens
 * FullscreenActivity when it finds the flag set.
 */
package com.brirobex.SoloAir;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

public class LauncherActivity
    extends
        Activity
{
    @Override public void onResume()
    {
        super.onResume();

        WearApp app = (WearApp) getApplication();
        // Static flag read by NotificationActivity's delayed connect step, which clears it and
        // opens FullscreenActivity.
        WearApp.mUserLaunchRequest = true;

        // Create an intent that will show our notification
        Intent notificationIntent = new Intent( this, NotificationActivity.class);
        // FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces its extras instead of
        // creating a second one.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(
                this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build a notification using Notification.Builder
        Notification notification = new Notification.Builder(
                this)
                .setSmallIcon( R.drawable.ic_launcher)
                .setContentTitle( getString(R.string.app_name))
                .setContentText( getString(R.string.background_running))
                .extend( new Notification.WearableExtender()
                        .setDisplayIntent( pendingNotificationIntent)
                        .setBackground( BitmapFactory.decodeResource(getResources(), R.drawable.wear_settings)))
                .build();

        // Get an instance of the NotificationManager service
        NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE);
        // The fixed id 0 means each launch replaces the same notification instead of adding
        // another.
        notificationManager.notify( 0, notification );

        Window window = getWindow();
        int flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        window.addFlags( flags);

        Handler handler = new Handler();
        // The short delay lets the notification post and the screen wake before this activity
        // closes.
        handler.postDelayed( new Runnable()
        {
            @Override public void run()
            {
                finish();
            }
        }, 250);
    }
}
