// Stand-in for Play services Status: the status code of a finished call (0 = success).
package com.google.android.gms.common.api;

public final class Status implements Result {
	private final int mStatusCode;

	public Status(int statusCode) {
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	@Override
	public Status getStatus() {
		return this;
	}
}
