// Stand-in for Play services' result callback (ResultCallback): a(result) receives a finished call's result.
package com.google.android.gms.common.api;

public interface g<R> {
	void a(R result);
}
