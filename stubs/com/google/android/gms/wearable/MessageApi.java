// Stand-in for Play services MessageApi: delivers nothing; each message sent through a connected client is recorded in sent.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageApi {
	/** Every message sent, oldest first. */
	public final List<Sent> sent = new CopyOnWriteArrayList<>();

	public void sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
		if (client.isConnected())
			sent.add(new Sent(nodeId, path, data));
	}

	/** A recorded message: the node it was sent to, its path and its data. */
	public static final class Sent {
		public final String nodeId;
		public final String path;
		public final byte[] data;

		Sent(String nodeId, String path, byte[] data) {
			this.nodeId = nodeId;
			this.path = path;
			this.data = data;
		}
	}
}
