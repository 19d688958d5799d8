// Stand-in for Play services Node: a device on the wearable network.
package com.google.android.gms.wearable;

public class Node {
	private final String mId;
	private final String mDisplayName;

	public Node(String id, String displayName) {
		mId = id;
		mDisplayName = displayName;
	}

	public String getId() {
		return mId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
}
