package com.brirobex.SoloAir;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

/**
 * Display activity for the wearable notification; while it lives the watch service is bound and
 * sensors run.
 */
public class NotificationActivity
    extends
        Activity
{
    private final WearIO mWearIO = WearIO.INSTANCE;
    private boolean mBound;
    private final Handler mHandler = new Handler();
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override public void onServiceDisconnected( ComponentName componentName )
        {
            mBound = false;
        }

        @Override public void onServiceConnected( ComponentName componentName, IBinder iBinder )
        {
            mBound = true;
        }
    };

    @Override protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        Log.e( "NOTIF", "onCreate");
        setContentView( R.layout.notification_layout );
        mWearIO.onCreate( getApplicationContext());

        View text = findViewById( R.id.notification_text);
        text.setOnClickListener( new View.OnClickListener()
        {
            @Override public void onClick( View view )
            {
                Intent intent = new Intent( NotificationActivity.this, FullscreenActivity.class);
                startActivity( intent);
            }
        });

        Intent intent = new Intent( this, WearWatchService.class);
        // Binding with BIND_AUTO_CREATE keeps WearWatchService running until unbindService in
        // onDestroy.
        bindService( intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // Finish connecting after a short delay
        // Runs 300 ms after onCreate to give the service binding and WearIO time to start before
        // sending messages.
        class NotifyConnected implements Runnable
        {
            public void run()
            {
                // Enable the sensors
                Sensors sensors = Sensors.INSTANCE;
                sensors.setEnabled( true);

                // Notify that we are connected now
                mWearIO.sendMessage( "/App/Connected");

                // See if user has been waiting for this app to finally load
                WearApp app = (WearApp) getApplication();
                if( WearApp.mUserLaunchRequest)
                {
                    // Cleared before starting the activity so a later notification recreation does
                    // not open fullscreen again.
                    WearApp.mUserLaunchRequest = false; // Clear launch request

                    Log.e( "NOTIF", "Going fullscreen from notification onCreate");
                    Intent intent = new Intent( NotificationActivity.this, FullscreenActivity.class);
                    startActivity( intent);
                }
            }
        }
        mHandler.postDelayed( new NotifyConnected(), 300);
    }

    @Override public void onDestroy()
    {
        Log.e( "NOTIF", "onDestroy");
        // A connect step still waiting must not run after the teardown below
        mHandler.removeCallbacksAndMessages( null);

        // Disable the sensors until we are back up and running again
        Sensors sensors = Sensors.INSTANCE;
        // Sensors are turned off and disconnect is sent before WearIO is torn down, since sending
        // needs it still alive.
        sensors.setEnabled( false);

        // Notify that we are disconnecting
        mWearIO.sendMessage( "/App/Disconnected");
        mWearIO.onDestroy();
        unbindService( mServiceConnection);
        super.onDestroy();
    }
}
