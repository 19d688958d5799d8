// Stand-in for Play services WearableListenerService: a plain service; messages and peer changes reach it only when the running code calls these methods.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
	private final IBinder mBinder = new Binder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void onMessageReceived(MessageEvent messageEvent) {
	}

	public void onPeerConnected(Node peer) {
	}

	public void onPeerDisconnected(Node peer) {
	}
}
