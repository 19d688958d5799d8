// Stand-in for the Samsung accessory SDK peer: a watch that the code running the app supplies to SAAgent.peer.
package com.samsung.android.sdk.accessory;

public class SAPeerAgent {
	/** Whether this watch accepts a connection request. */
	public boolean accepts = true;
	/** The socket of the last connection made with this watch. */
	public SASocket socket;
}
