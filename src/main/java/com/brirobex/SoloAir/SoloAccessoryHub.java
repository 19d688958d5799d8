/*
 * Keeps the phone's side of the accessory link as a singleton. connect binds GearStrumService, and
 * the binding hands back a Messenger that every send goes through. onConnected marks the link up
 * and pushes settings, motion state and chord. setActive and setChord always remember their value
 * but only send while connected, so onConnected can replay the latest state. The handler runs on
 * the main looper and turns incoming JSON into a strum or a chord change.
 */
package com.brirobex.SoloAir;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Phone side of the Samsung Gear link: binds GearStrumService through its Messenger, sends it the
 * chord name, settings and motion state, and acts on what the Gear sends.
 */
public class SoloAccessoryHub {
	public static final SoloAccessoryHub instance = new SoloAccessoryHub();

	public boolean connected;
	private Context context;
	private Messenger service;
	private boolean active;
	private String chordName = "";

	/** Receives the Gear's JSON payloads (what 0, obj byte[]) from GearStrumService. */
	public final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Payload bytes are decoded with the platform charset into JSON whose DataType
				// picks the action. Other types are ignored, and parse failures are only printed.
				String type = new JSONObject(new String((byte[]) msg.obj)).getString("DataType");
				if (type.equals("Strum")) {
					AppState.instance.strum();
				} else if (type.equals("ChangeChord")) {
					ChordBoxManager.instance.changeChord(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = new Messenger(binder);
			// On the first bind, the connect request waits until the Messenger exists.
			send(GearStrumService.MSG_CONNECT, null);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
			connected = false;
		}
	};

	/** Binds the accessory service, which then looks for the Gear and connects to it. */
	public void connect(Context ctx) {
		context = ctx.getApplicationContext();
		// When already bound, it asks the service to connect again instead of binding a second
		// time.
		if (service == null) {
			context.bindService(new Intent(context, GearStrumService.class), connection, Context.BIND_AUTO_CREATE);
		} else {
			send(GearStrumService.MSG_CONNECT, null);
		}
	}

	public void disconnect() {
		if (service != null) {
			send(GearStrumService.MSG_DISCONNECT, null);
			context.unbindService(connection);
			service = null;
		}
		connected = false;
	}

	public void onConnected() {
		connected = true;
		JSONObject settings = new JSONObject();
		try {
			settings.put("ShakeSensitivity", SettingsActivity.AppSettings.instance.shakeSensitivity);
			// Sent as the auto strum speed less 25, so 40 goes out as 15.
			settings.put("PlaySpeed", SettingsActivity.AppSettings.instance.autoStrumSpeed - 25);
		} catch (Exception e) {
			e.printStackTrace();
		}
		send(GearStrumService.MSG_SYNC_SETTINGS, settings.toString());
		send(GearStrumService.MSG_MOTION, active);
		send(GearStrumService.MSG_NEW_CHORD, chordName);
		report(R.string.watch_link_gear_connected);
	}

	public void onDisconnected() {
		connected = false;
		report(R.string.watch_link_gear_disconnected);
	}

	public void setActive(boolean active) {
		this.active = active;
		if (connected) {
			send(GearStrumService.MSG_MOTION, active);
		}
	}

	public void setChord(String name) {
		chordName = name;
		if (connected) {
			send(GearStrumService.MSG_NEW_CHORD, name);
		}
	}

	private void send(int what, Object obj) {
		try {
			// Any failure here, including a send before the service is bound, ends in the catch
			// and is only printed.
			service.send(Message.obtain(null, what, obj));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void report(int message) {
		if (context != null) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}
}
