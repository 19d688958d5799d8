// Stand-in for the Samsung accessory SDK agent: finds the watch set in SAAgent.peer (none by default) and connects to it.
package com.samsung.android.sdk.accessory;

import android.app.Service;

import java.lang.reflect.Constructor;

public abstract class SAAgent extends Service {
	public static final int PEER_AGENT_FOUND = 0;
	public static final int CONNECTION_SUCCESS = 0;
	public static final int CONNECTION_ALREADY_EXIST = 1029;
	public static final int CONNECTION_FAILURE_PEERAGENT_REJECTED = 1031;
	public static final int FINDPEER_DEVICE_NOT_CONNECTED = 1793;
	public static final int ERROR_FATAL = 2048;

	/** The watch in reach; null means no watch is found. */
	public static SAPeerAgent peer;

	private final Class<? extends SASocket> socketClass;

	protected SAAgent(String name, Class<? extends SASocket> socketClass) {
		this.socketClass = socketClass;
	}

	protected abstract void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result);

	protected abstract void onServiceConnectionResponse(SASocket socket, int result);

	protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
	}

	protected void findPeerAgents() {
		onFindPeerAgentResponse(peer, peer != null ? PEER_AGENT_FOUND : FINDPEER_DEVICE_NOT_CONNECTED);
	}

	protected void requestServiceConnection(SAPeerAgent peerAgent) {
		if (peerAgent.accepts) {
			connect(peerAgent);
		} else {
			onServiceConnectionResponse(null, CONNECTION_FAILURE_PEERAGENT_REJECTED);
		}
	}

	protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
		connect(peerAgent);
	}

	private void connect(SAPeerAgent peerAgent) {
		try {
			// The socket class may be an inner class of the agent, whose constructor takes the agent.
			Constructor<?> ctor = socketClass.getConstructors()[0];
			peerAgent.socket = (SASocket) (ctor.getParameterTypes().length == 0 ? ctor.newInstance() : ctor.newInstance(this));
		} catch (Exception e) {
			onServiceConnectionResponse(null, ERROR_FATAL);
			return;
		}
		onServiceConnectionResponse(peerAgent.socket, CONNECTION_SUCCESS);
	}
}
