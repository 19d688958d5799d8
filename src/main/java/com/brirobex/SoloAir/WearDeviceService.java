/*
 * Exchanges path-addressed messages with paired wearable nodes. The send helpers post a path, with
 * an optional byte payload, to one node id, and do nothing when the id is null. startHandshake
 * sends this device's node id to every connected node. onMessageReceived dispatches incoming paths
 * to AppState, WearBridge and ChordBoxManager, and onPeerConnected records the node id in
 * WearBridge.
 */
package com.brirobex.SoloAir;

import android.os.AsyncTask;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

public class WearDeviceService extends WearableListenerService {
	public static WearDeviceService instance = new WearDeviceService();

	private byte[] emptyPayload = new byte[0];
	/**
	 * The handler is bound to the looper of the thread that creates this object, and chord changes
	 * run there.
	 */
	private Handler handler = new Handler();
	private ChordChangeTask chordChangeTask = new ChordChangeTask();

	@Override
	public void onCreate() {
		super.onCreate();
		AndroidVersion.log("SERVICE CREATED");
	}

	@Override
	public void onDestroy() {
		AndroidVersion.log("SERVICE DESTROYED");
		super.onDestroy();
	}

	@Override
	public void onPeerConnected(final Node connectedNode) {
		AndroidVersion.log("Device Connected: " + connectedNode.getDisplayName());
		WearBridge.instance.connectedNodeId = connectedNode.getId();
	}

	@Override
	public void onPeerDisconnected(Node disconnectedNode) {
		AndroidVersion.log("Device Disconnected: " + disconnectedNode.getDisplayName());
	}

	boolean send(GoogleApiClient googleApiClient, String id, String path, byte[] data) {
		// A true result means the message was handed to MessageApi, not that it arrived; the
		// pending result is not awaited.
		if (id != null) {
			Wearable.MessageApi.sendMessage(googleApiClient, id, path, data);
			return true;
		}
		return false;
	}

	boolean send(GoogleApiClient googleApiClient, String id, String path) {
		return send(googleApiClient, id, path, emptyPayload);
	}

	void startHandshake(final GoogleApiClient googleApiClient) {
		class HandshakeTask extends AsyncTask<Void, Void, Void> {
			@Override
			protected Void doInBackground(Void... params) {
				// Both await calls block until answered, so they run in doInBackground, off the
				// calling thread.
				NodeApi.GetLocalNodeResult currentNodeResult = Wearable.NodeApi.getLocalNode(googleApiClient).await();
				NodeApi.GetConnectedNodesResult connectedNodesResult = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();

				for (Node connectedNode : connectedNodesResult.getNodes()) {
					// The payload is this device's own node id. An incoming "/Do/Handshake" passes
					// such an id to WearBridge.handshake.
					send(googleApiClient, connectedNode.getId(), "/Do/Handshake", currentNodeResult.getNode().getId().getBytes());
				}
				return null;
			}
		}
		new HandshakeTask().execute();
	}

	public void startWearActivity(GoogleApiClient googleApiClient, String wearNodeId) {
		send(googleApiClient, wearNodeId, "/Start/WearStrumActivity");
	}

	public void sendDisconnected(GoogleApiClient googleApiClient, String wearNodeId) {
		send(googleApiClient, wearNodeId, "/App/Disconnected");
	}

	public void sendChordSelected(GoogleApiClient googleApiClient, String wearNodeId, String selectedChord) {
		send(googleApiClient, wearNodeId, "/App/ChordSelected", selectedChord.getBytes());
	}

	public void sendSync(GoogleApiClient googleApiClient, String wearNodeId) {
		send(googleApiClient, wearNodeId, "/App/Sync");
	}

	public void setActive(GoogleApiClient googleApiClient, String wearNodeId, boolean active) {
		send(googleApiClient, wearNodeId, "/Set/Active", new byte[] { (byte) (active ? 1 : 0) });
	}

	public void poke(GoogleApiClient googleApiClient, String wearNodeId, boolean active, String selectedChord) {
		// The payload is one byte, 1 for active and 0 for inactive. The chord follows only when
		// the poke was sent and active is true; a null wearNodeId sends neither.
		if (send(googleApiClient, wearNodeId, "/App/Poke", new byte[] { (byte) (active ? 1 : 0) }) && active) {
			Wearable.MessageApi.sendMessage(googleApiClient, wearNodeId, "/App/ChordSelected", selectedChord.getBytes());
		}
	}

	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		String path = messageEvent.getPath();
		// The ready check applies only to "/Strum". When not ready, the path matches none of the
		// later tests and falls to the last branch, which calls super.onMessageReceived.
		if (WearBridge.instance.ready && path.equals("/Strum")) {
			AppState.instance.strum();
		} else if (path.equals("/ChangeChord")) {
			// The task is posted rather than run directly, so changeChord runs on the handler's
			// thread instead of the listener's callback thread.
			handler.post(chordChangeTask);
		} else if (path.equals("/App/Poke")) {
			WearBridge.instance.onPoke();
		} else if (path.equals("/Set/PlaySpeed")) {
			// The payload is expected as decimal text; for example, "3" gives 3. Other text throws
			// NumberFormatException.
			WearBridge.instance.setPlaySpeed(Integer.parseInt(new String(messageEvent.getData())));
		} else if (path.equals("/Do/Handshake")) {
			String wearNodeId = new String(messageEvent.getData());
			WearBridge.instance.handshake(wearNodeId);
		} else if (path.equals("/App/Connected")) {
			WearBridge.instance.onAppConnected();
		} else if (path.equals("/App/Disconnected")) {
			WearBridge.instance.onAppDisconnected();
		} else {
			if (path.equals("/App/RequestConnection")) {
				WearBridge.instance.onRequestConnection();
			}
			// Every path not handled above, including "/App/RequestConnection", also reaches the
			// superclass.
			super.onMessageReceived(messageEvent);
		}
	}

	class ChordChangeTask implements Runnable {
		@Override
		public void run() {
			ChordBoxManager.instance.changeChord(true);
		}
	}
}
