package com.brirobex.SoloAir;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

/**
 * Phone side of the Android Wear link. WearDeviceService hands it the watch's messages; the sends
 * go through WearDeviceService's helpers with the data-layer client owned here.
 */
public class WearBridge {
	public static final WearBridge instance = new WearBridge();

	/** Node id of the watch, set by the handshake or when the watch connects. */
	public String connectedNodeId;
	/** True once the watch has answered the handshake and until it disconnects. */
	public boolean ready;

	private final WearDeviceService device = WearDeviceService.instance;
	private GoogleApiClient client;
	private boolean active;
	private String chordName = "";

	/** Starts the link: connects the data layer and offers the handshake to every connected node. */
	public void connect(Context context) {
		// There is one client per process. A second connect reuses it and only offers the
		// handshake again.
		if (client == null) {
			client = new GoogleApiClient.Builder(context.getApplicationContext()).addApi(Wearable.API).build();
			client.connect();
		}
		device.startHandshake(client);
	}

	/** Tells the watch the phone app has stopped and closes the link. */
	public void disconnect() {
		if (client != null) {
			// The disconnect message goes out through the client, so it must be sent before the
			// client is dropped. connectedNodeId is kept after this.
			device.sendDisconnected(client, connectedNodeId);
			client.disconnect();
			client = null;
		}
		ready = false;
	}

	/** The watch asks for a connection: answer with the handshake. */
	public void onRequestConnection() {
		if (client != null) {
			device.startHandshake(client);
		}
	}

	/** The watch answered the handshake with its node id: start its strum screen and poke it. */
	public void handshake(String wearNodeId) {
		connectedNodeId = wearNodeId;
		ready = true;
		device.startWearActivity(client, wearNodeId);
		onPoke();
	}

	public void onPoke() {
		if (client != null) {
			device.poke(client, connectedNodeId, active, chordName);
		}
	}

	/** The watch's strum screen is up: ask for its settings and send the current state. */
	public void onAppConnected() {
		// The link is ready only if a node id is known, from the handshake or from the watch
		// connecting.
		ready = connectedNodeId != null;
		if (client != null) {
			device.sendSync(client, connectedNodeId);
			onPoke();
		}
	}

	public void onAppDisconnected() {
		ready = false;
	}

	/** The watch's play speed becomes the phone's auto strum speed. */
	public void setPlaySpeed(int speed) {
		// The speed goes straight to the preferences, and apply writes them in the background.
		SettingsActivity.AppSettings.instance.prefs.edit().putInt("AutoStrumSpeed", speed).apply();
	}

	public void setActive(boolean active) {
		this.active = active;
		// The value is sent only while ready. Otherwise the stored value reaches the watch with
		// the next poke, and setChord works the same way.
		if (ready) {
			device.setActive(client, connectedNodeId, active);
		}
	}

	public void setChord(String name) {
		chordName = name;
		if (ready) {
			device.sendChordSelected(client, connectedNodeId, name);
		}
	}
}
