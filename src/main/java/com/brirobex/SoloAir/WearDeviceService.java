package com.brirobex.SoloAir;

import android.os.AsyncTask;
import android.os.Handler;

public class WearDeviceService extends com.google.android.gms.wearable.l {
	public static WearDeviceService instance = new WearDeviceService();

	private byte[] emptyPayload = new byte[0];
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
	public void a(final com.google.android.gms.wearable.i connectedNode) {
		AndroidVersion.log("Device Connected: " + connectedNode.b());
		WearBridge.instance.connectedNodeId = connectedNode.a();
	}

	@Override
	public void b(com.google.android.gms.wearable.i disconnectedNode) {
		AndroidVersion.log("Device Disconnected: " + disconnectedNode.b());
	}

	boolean send(com.google.android.gms.common.api.c googleApiClient, String id, String path, byte[] data) {
		if (id != null) {
			com.google.android.gms.wearable.k.b.a(googleApiClient, id, path, data);
			return true;
		}
		return false;
	}

	boolean send(com.google.android.gms.common.api.c googleApiClient, String id, String path) {
		return send(googleApiClient, id, path, emptyPayload);
	}

	void startHandshake(final com.google.android.gms.common.api.c googleApiClient) {
		class HandshakeTask extends AsyncTask<Void, Void, Void> {
			@Override
			protected Void doInBackground(Void... params) {
				com.google.android.gms.wearable.j.b currentNodeResult = (com.google.android.gms.wearable.j.b) com.google.android.gms.wearable.k.c.a(googleApiClient).a();
				com.google.android.gms.wearable.j.a_2 connectedNodesResult = (com.google.android.gms.wearable.j.a_2) com.google.android.gms.wearable.k.c.b(googleApiClient).a();

				for (com.google.android.gms.wearable.i connectedNode : connectedNodesResult.b()) {
					send(googleApiClient, connectedNode.a(), "/Do/Handshake", currentNodeResult.b().a().getBytes());
				}
				return null;
			}
		}
		new HandshakeTask().execute();
	}

	public void startWearActivity(com.google.android.gms.common.api.c googleApiClient, String wearNodeId) {
		send(googleApiClient, wearNodeId, "/Start/WearStrumActivity");
	}

	public void sendDisconnected(com.google.android.gms.common.api.c googleApiClient, String wearNodeId) {
		send(googleApiClient, wearNodeId, "/App/Disconnected");
	}

	public void sendChordSelected(com.google.android.gms.common.api.c googleApiClient, String wearNodeId, String selectedChord) {
		send(googleApiClient, wearNodeId, "/App/ChordSelected", selectedChord.getBytes());
	}

	public void sendSync(com.google.android.gms.common.api.c googleApiClient, String wearNodeId) {
		send(googleApiClient, wearNodeId, "/App/Sync");
	}

	public void setActive(com.google.android.gms.common.api.c googleApiClient, String wearNodeId, boolean active) {
		send(googleApiClient, wearNodeId, "/Set/Active", new byte[] { (byte) (active ? 1 : 0) });
	}

	public void poke(com.google.android.gms.common.api.c googleApiClient, String wearNodeId, boolean active, String selectedChord) {
		if (send(googleApiClient, wearNodeId, "/App/Poke", new byte[] { (byte) (active ? 1 : 0) }) && active) {
			com.google.android.gms.wearable.k.b.a(googleApiClient, wearNodeId, "/App/ChordSelected", selectedChord.getBytes());
		}
	}

	@Override
	public void a(com.google.android.gms.wearable.h messageEvent) {
		String path = messageEvent.a();
		if (WearBridge.instance.ready && path.equals("/Strum")) {
			AppState.instance.strum();
		} else if (path.equals("/ChangeChord")) {
			handler.post(chordChangeTask);
		} else if (path.equals("/App/Poke")) {
			WearBridge.instance.onPoke();
		} else if (path.equals("/Set/PlaySpeed")) {
			WearBridge.instance.setPlaySpeed(Integer.parseInt(new String(messageEvent.b())));
		} else if (path.equals("/Do/Handshake")) {
			String wearNodeId = new String(messageEvent.b());
			WearBridge.instance.handshake(wearNodeId);
		} else if (path.equals("/App/Connected")) {
			WearBridge.instance.onAppConnected();
		} else if (path.equals("/App/Disconnected")) {
			WearBridge.instance.onAppDisconnected();
		} else {
			if (path.equals("/App/RequestConnection")) {
				WearBridge.instance.onRequestConnection();
			}
			super.a(messageEvent);
		}
	}

	class ChordChangeTask implements Runnable {
		@Override
		public void run() {
			ChordBoxManager.instance.setEnabled(true);
		}
	}
}
