/*
 * Background listener that takes messages and peer changes from the handheld app and routes them
 * to WearIO, WearPrefs and Sensors. onMessageReceived dispatches on the message path: chord and
 * connection status go to the activity, sync resends the play speed, active toggles the sensors,
 * and a start request either launches the app or re-announces it. A handshake stores the phone's
 * node id and replies with this watch's own id, and a disconnect clears notifications and closes
 * the activity. Peer events set or clear the node id that WearIO sends to.
 */
package com.brirobex.SoloAir;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.concurrent.TimeUnit;

public class WearWatchService extends WearableListenerService {

    private static final String TAG = "SoloWearService";
    /**
     * The service's own client, connected in onCreate and, if still unconnected, connected with a
     * blocking wait during a handshake.
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        mGoogleApiClient.connect();
        LOGD("SERVICE CREATED");
    }

    @Override
    public void onDestroy() {
        mGoogleApiClient.disconnect();
        LOGD("SERVICE DESTROYED");
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        LOGD("onMessageReceived: " + messageEvent);

        // Paths that leave this false (Poke, Disconnected and unknown paths) are also passed to
        // the base class handler.
        boolean handled = false;
        String msgPath = messageEvent.getPath();

        if (messageEvent.getPath().equals("/App/ChordSelected")) {
            WearIO.INSTANCE.setSelectedChord(new String(messageEvent.getData()));
            handled = true;

        } else if (msgPath.equals("/App/Poke")) {
            WearIO.INSTANCE.mReceivedPokeBack = true;
            // A first byte of 1 means connected and any other value means disconnected; an empty
            // payload throws ArrayIndexOutOfBoundsException here.
            boolean connected = messageEvent.getData()[0] == 1;
            WearIO.INSTANCE.updateAppConnectedIcon(connected);

        } else if (msgPath.equals("/App/Sync")) {
            WearIO.INSTANCE.sendMessage("/Set/PlaySpeed",
                    String.valueOf(WearPrefs.INSTANCE.getPlaySpeed()).getBytes());
            handled = true;

        } else if (msgPath.equals("/Set/Active")) {
            boolean active = messageEvent.getData()[0] == 1;
            Log.v("WearIO", "ACTIVE = " + active);
            // The stored flag and the sensor enable state both follow the same byte.
            Sensors.INSTANCE.mActive = active;
            Sensors.INSTANCE.setEnabled(active);
            handled = true;

        } else if (msgPath.equals("/Start/WearStrumActivity")) {
            // If the activity is already running, it is not relaunched; instead the handheld is
            // told the app is connected and is poked to refresh the status icon.
            if (!WearIO.INSTANCE.isActivityRunning()) {
                Intent launchIntent = new Intent(this, LauncherActivity.class);
                // A service context has no task of its own, so the activity must start in a new
                // task.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(launchIntent);
            } else {
                WearIO.INSTANCE.sendMessage("/App/Connected");
                WearIO.INSTANCE.sendPoke();
            }
            handled = true;

        } else if (msgPath.equals("/Do/Handshake")) {
            String nodeId = new String(messageEvent.getData());
            // The sender's id from the payload is stored before connecting, so WearIO targets it
            // even if the reply below fails.
            WearIO.INSTANCE.setConnectedNodeId(nodeId);
            // Waits up to 10 seconds for a connection; on failure it logs and returns without
            // replying, and the message is not passed to the base class.
            if (!mGoogleApiClient.isConnected()) {
                ConnectionResult connectionResult = mGoogleApiClient
                        .blockingConnect(10, TimeUnit.SECONDS);
                if (!connectionResult.isSuccess()) {
                    Log.e(TAG, "DataLayerListenerService failed to connect to GoogleApiClient.");
                    return;
                }
            }
            NodeApi.GetLocalNodeResult nodeResult = Wearable.NodeApi.getLocalNode(mGoogleApiClient).await();
            // The reply carries this watch's local node id so the handheld can address messages
            // back to it.
            byte[] myId = nodeResult.getNode().getId().getBytes();
            Wearable.MessageApi.sendMessage(mGoogleApiClient, nodeId, "/Do/Handshake", myId);
            handled = true;

        } else if (msgPath.equals("/App/Disconnected")) {
            ((WearApp) getApplication()).shutDown();
            WearIO.INSTANCE.closeFullscreenActivity();
        }

        if (!handled)
            super.onMessageReceived(messageEvent);
    }

    @Override
    public void onPeerConnected(Node peer) {
        LOGD("onPeerConnected: " + peer);
        // The new peer becomes the send target and is poked at once, without the timeout check
        // that sendPoke adds.
        WearIO.INSTANCE.setConnectedNodeId(peer.getId());
        WearIO.INSTANCE.sendMessage("/App/Poke");
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        LOGD("onPeerDisconnected: " + peer);
        // The icon is shown as disconnected before the node id is cleared, after which sends
        // return false.
        WearIO.INSTANCE.updateAppConnectedIcon(false);
        WearIO.INSTANCE.setConnectedNodeId(null);
    }

    public static void LOGD(String message) {
        Log.d(TAG, message);
    }

}
