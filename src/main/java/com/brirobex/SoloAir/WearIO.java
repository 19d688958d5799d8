/*
 * Process-wide link from the watch to the handheld app over the Wearable message API, with a weak
 * handle to the fullscreen activity for UI updates. onCreate must run first to build the client
 * and the vibrator. Messages go only to the node id set by the service's handshake or peer events,
 * and sendMessage returns false until one is set. A poke checks the link: if no reply sets
 * mReceivedPokeBack within a second, a connection request goes to every connected node.
 */
package com.brirobex.SoloAir;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.lang.ref.WeakReference;
import java.util.List;

public class WearIO {

    public static WearIO INSTANCE = new WearIO();

    private String mConnectedNodeId;
    private GoogleApiClient mGoogleApiClient;
    private Vibrator mVibrator;
    /**
     * A weak reference lets a closed activity be collected; callers check isActivityRunning before
     * calling get().
     */
    private WeakReference<FullscreenActivity> mWeakActivity;

    /**
     * volatile because the listener service writes it and the delayed check in sendPoke reads it,
     * possibly on another thread.
     */
    public volatile boolean mReceivedPokeBack = false;

    private final byte[] mNoData = new byte[0];

    public void onCreate(Context context) {
        mGoogleApiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
        mGoogleApiClient.connect();
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // A vibrator service without hardware is treated as absent, so sendStrumEvent only has to
        // test for null.
        if (mVibrator != null && !mVibrator.hasVibrator()) {
            mVibrator = null;
        }
    }

    public void onDestroy() {
        mGoogleApiClient.disconnect();
    }

    public void setConnectedNodeId(String nodeId) {
        mConnectedNodeId = nodeId;
    }

    public void setActivity(FullscreenActivity activity) {
        mWeakActivity = new WeakReference<>(activity);
    }

    public void closeFullscreenActivity() {
        // The node id is cleared even when no activity is open, so later sends return false until
        // a new id is set.
        mConnectedNodeId = null;
        if (isActivityRunning())
            mWeakActivity.get().finish();
    }

    public boolean isActivityRunning() {
        FullscreenActivity activity = mWeakActivity == null ? null : mWeakActivity.get();
        // Counts as running only while the activity is still referenced and is neither finishing
        // nor destroyed.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public boolean sendMessage(String path, byte[] bytes) {
        boolean sent = false;
        if (mConnectedNodeId != null && mGoogleApiClient != null) {
            // The result is not awaited, so true means only that a send was issued, not that it
            // was delivered.
            Wearable.MessageApi.sendMessage(mGoogleApiClient, mConnectedNodeId, path, bytes);
            sent = true;
        }
        return sent;
    }

    public boolean sendMessage(String path) {
        return sendMessage(path, mNoData);
    }

    public void requestConnection() {
        // getConnectedNodes().await() blocks, so the lookup runs in an AsyncTask; the request goes
        // to every connected node, not only the current one.
        class HandshakeTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                byte[] noData = new byte[0];
                NodeApi.GetConnectedNodesResult result =
                        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                List<Node> nodes = result.getNodes();
                for (Node node : nodes) {
                    Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(),
                            "/App/RequestConnection", noData);
                }
                return null;
            }
        }
        new HandshakeTask().execute();
    }

    public void sendPoke() {
        // Reset before sending so a reply to an earlier poke cannot satisfy this check.
        mReceivedPokeBack = false;
        sendMessage("/App/Poke");
        // new Handler() binds to the calling thread's looper, so sendPoke must run on a thread
        // with a looper; the check fires 1000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mReceivedPokeBack)
                    requestConnection();
            }
        }, 1000);
    }

    public void setSelectedChord(final String chord) {
        if (isActivityRunning()) {
            final FullscreenActivity activity = mWeakActivity.get();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.setSelectedChord(chord);
                }
            });
        }
    }

    public void updateAppConnectedIcon(final boolean connected) {
        Log.v("WearIO", "APP CONNECTED STATUS = " + connected);
        if (isActivityRunning()) {
            final FullscreenActivity activity = mWeakActivity.get();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showDisconnectedIcon(!connected);
                }
            });
        }
    }

    public void sendStrumEvent() {
        // Vibrates for 50 ms only if the strum message was issued, vibration is enabled in the
        // preferences, and the hardware exists.
        if (sendMessage("/Strum") && WearPrefs.INSTANCE.getVibration() && mVibrator != null) {
            mVibrator.vibrate(50);
        }
    }

}
