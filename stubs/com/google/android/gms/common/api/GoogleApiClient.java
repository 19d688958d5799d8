// Stand-in for Play services GoogleApiClient: no services behind it; it connects at once.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.util.concurrent.TimeUnit;

public class GoogleApiClient {
	private volatile boolean mConnected;

	private GoogleApiClient() {
	}

	public void connect() {
		// Connected at once, unlike Play services, which connects asynchronously.
		mConnected = true;
	}

	public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
		connect();
		return new ConnectionResult(ConnectionResult.SUCCESS);
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public static final class Builder {
		public Builder(Context context) {
		}

		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient();
		}
	}
}
