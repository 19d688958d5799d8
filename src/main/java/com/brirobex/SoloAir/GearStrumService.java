/*
 * Connects the app to a paired wearable over the accessory framework. Bound clients send Messenger
 * messages to MessageHandler, which turns chord names, settings and motion state into JSON and
 * sends them on channel 269 from a background thread. Bytes arriving on that channel are forwarded
 * unparsed to SoloAccessoryHub's handler. MSG_CONNECT starts a peer search, and connection
 * success, loss, errors and final failure are reported to SoloAccessoryHub. A non-null
 * mGearServiceConnection means connected, and it decides which messages the handler accepts.
 */
package com.brirobex.SoloAir;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import org.json.JSONException;
import org.json.JSONObject;

public class GearStrumService extends SAAgent {
    private static final String TAG = "GearStrumService";
    private static final int CHANNEL_ID = 269;
    /**
     * Counts connection attempts starting from 1, as set by MSG_CONNECT. Each failed response
     * retries after 3 s until a failure happens at count 5, so five attempts are made in total
     * before a disconnect is reported.
     */
    int mConnectionAttempt;

    public static final int MSG_NEW_CHORD = 1;
    public static final int MSG_SYNC_SETTINGS = 2;
    public static final int MSG_MOTION = 3;
    public static final int MSG_CONNECT = 4;
    public static final int MSG_DISCONNECT = 5;

    private GearServiceConnection mGearServiceConnection = null;
    private final Messenger mMessenger = new Messenger(new MessageHandler());

    public GearStrumService() {
        // Passes the socket class so the framework creates GearServiceConnection sockets, which is
        // what lets the cast in onServiceConnectionResponse hold.
        super(TAG, GearServiceConnection.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate of GearStrumService");
        SA mAccessory = new SA();
        // If the accessory package cannot be initialised, the service stops itself and reports a
        // disconnect to the hub.
        try {
            mAccessory.initialize(this);
        } catch (Exception e) {
        	Log.e(TAG, "Cannot initialize Accessory package.");
            e.printStackTrace();
            stopSelf();
            
            SoloAccessoryHub.instance.onDisconnected();
        }
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        // Every incoming connection request from a peer is accepted.
        acceptServiceConnectionRequest(peerAgent);
    }

    @Override
    protected void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result) {
        // Only a found peer leads to a connection request; any other result ends this attempt with
        // no retry scheduled.
        if (result == SAAgent.PEER_AGENT_FOUND && peerAgent != null)
            requestServiceConnection(peerAgent);
    }

    @Override
    protected void onServiceConnectionResponse(SASocket socket, int result) {
        if (result == CONNECTION_SUCCESS) {
            if (socket != null) {
                mGearServiceConnection = (GearServiceConnection) socket;
                SoloAccessoryHub.instance.onConnected();
            } else {
            	Log.e(TAG, "SASocket object is null");
            }
        } else if (result == CONNECTION_ALREADY_EXIST) {
            // An existing connection is only logged, and mGearServiceConnection is left as it was.
            Log.e(TAG, "onServiceConnectionResponse, CONNECTION_ALREADY_EXIST");
        } else {
            Log.e(TAG, "onServiceConnectionResponse result error =" + result);
            if (mConnectionAttempt < 5) {
                Handler h = new Handler();
	        	h.postDelayed(new Runnable(){
	        		@Override
	        		public void run() {
	                    mConnectionAttempt++;
	                    Log.e(TAG, "Retry connection attempt " + mConnectionAttempt);
	                    findPeerAgents();
	        		}
	        	}, 3000);
            }
            else {
                Log.e(TAG, "Giving up connection attempts, failing");
                SoloAccessoryHub.instance.onDisconnected();
            }
        }
    }

    public class GearServiceConnection extends SASocket {
        public GearServiceConnection() {
            super(GearServiceConnection.class.getName());
        }

        @Override
        public void onError(int channelId, String errorString, int error) {
        	Log.e(TAG, "Connection is dead, ERROR: " + errorString + "  " + error);
            SoloAccessoryHub.instance.onDisconnected();
        }

        @Override
        public void onReceive(int channelId, byte[] data) {
            // Only channel 269 is forwarded, as a message with what 0 and the raw byte array as
            // obj.
            if (channelId == CHANNEL_ID) {
                Message msg = Message.obtain(null, 0, data);
                SoloAccessoryHub.instance.handler.sendMessage(msg);
            }
        }

        @Override
        protected void onServiceConnectionLost(int reason) {
        	Log.e(TAG, "onServiceConnection Lost - error code =" + reason);
            // Clearing the socket switches the handler back to accepting only MSG_CONNECT.
            mGearServiceConnection = null;
            SoloAccessoryHub.instance.onDisconnected();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    class MessageHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            boolean handled = true;
            // While connected, MSG_CONNECT is not handled and falls to the base Handler. While
            // disconnected, MSG_CONNECT is the only message handled.
            if (mGearServiceConnection != null)
            {
                try {
                    switch (msg.what) {
                        case MSG_NEW_CHORD:
                            JSONObject objChord = new JSONObject();
                            objChord.put("DataType", "Chord");
                            objChord.put("Name", msg.obj.toString());
                            sendBytes(objChord.toString().getBytes());
                            break;

                        case MSG_SYNC_SETTINGS:
                            // msg.obj must hold a JSON object's text. Its DataType field is then
                            // set to Settings, replacing any value already there, and a parse
                            // failure marks the message unhandled.
                            JSONObject objSettings = new JSONObject(msg.obj.toString());
                            objSettings.put("DataType", "Settings");
                            sendBytes(objSettings.toString().getBytes());
                            break;

                        case MSG_MOTION:
                            JSONObject objMotion = new JSONObject();
                            objMotion.put("DataType", "Motion");
                            objMotion.put("Active", ((Boolean)msg.obj).booleanValue());
                            sendBytes(objMotion.toString().getBytes());
                            break;

                        case MSG_DISCONNECT:
                            mGearServiceConnection.close();
                            break;

                        default:
                        	handled = false;
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handled = false;
                }
            }
            else {
                switch (msg.what) {
                    case MSG_CONNECT:
                        // Resets the counter so a new connect request gets a fresh round of five
                        // attempts.
                        mConnectionAttempt = 1;
                        findPeerAgents();
                        break;

                    default:
                        handled = false;
                        break;
                }
            }
            if (!handled) {
                super.handleMessage(msg);
            }
        }

        /**
         * Each send runs on a new thread, which keeps the socket write off the handler's thread.
         * The null check is repeated inside because the link can be lost between starting the
         * thread and running it.
         */
        private void sendBytes(final byte[] bytes) {
            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mGearServiceConnection != null)
                                mGearServiceConnection.send(CHANNEL_ID, bytes);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                t.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
