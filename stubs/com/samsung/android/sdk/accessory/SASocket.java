// Stand-in for the Samsung accessory SDK socket: records what is sent; the watch side calls onReceive.
package com.samsung.android.sdk.accessory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class SASocket {
	/** Every payload sent, in order. */
	public final List<byte[]> sent = new ArrayList<byte[]>();
	private boolean open = true;

	protected SASocket(String name) {
	}

	public abstract void onError(int channelId, String errorString, int error);

	public abstract void onReceive(int channelId, byte[] data);

	protected abstract void onServiceConnectionLost(int reason);

	public synchronized void send(int channelId, byte[] data) throws IOException {
		if (!open) {
			throw new IOException("socket closed");
		}
		sent.add(data);
	}

	/** Ends the connection, which the agent's socket hears as a lost connection. */
	public void close() {
		if (open) {
			open = false;
			onServiceConnectionLost(0);
		}
	}
}
