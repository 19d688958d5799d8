// Stand-in for Play services PendingResult: the stand-in calls finish at once, so the result is already here.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
	private final R mResult;

	public PendingResult(R result) {
		mResult = result;
	}

	public R await() {
		return mResult;
	}
}
