// Stand-in for Play Games cloud save (app state): saved states are kept in memory per state key; a test supplies saved data or a failing status with its own calls.
package com.google.android.gms.a;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.g;

import java.util.HashMap;
import java.util.Map;

public final class c {
	public static final int STATUS_OK = 0;
	public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
	public static final int STATUS_STATE_KEY_NOT_FOUND = 2002;

	private static final Map<Integer, byte[]> saved = new HashMap<Integer, byte[]>();
	private static int failStatus = 0;

	/** Status of a call: f() is its code. */
	public static final class Status {
		private final int code;

		Status(int code) {
			this.code = code;
		}

		public int f() {
			return code;
		}
	}

	/** A loaded state: a() its status, g() its data (null when none). */
	public static final class b {
		private final Status status;
		private final byte[] data;

		b(Status status, byte[] data) {
			this.status = status;
			this.data = data;
		}

		public Status a() {
			return status;
		}

		public byte[] g() {
			return data;
		}
	}

	/** A conflict between local and server data: e() key, f() version, g() local, h() server data. */
	public interface a_2 {
		int e();

		String f();

		byte[] g();

		byte[] h();
	}

	/** The result of a load: b() the loaded state; c() the conflict, never one here, as one copy is kept. */
	public static final class c_2 {
		private final b loaded;

		c_2(b loaded) {
			this.loaded = loaded;
		}

		public a_2 c() {
			return null;
		}

		public b b() {
			return loaded;
		}
	}

	/** A finished load; a(callback) hands its result on. */
	public static final class Pending {
		private final c_2 result;

		Pending(c_2 result) {
			this.result = result;
		}

		public void a(g<c_2> callback) {
			// Calls back at once, unlike Play services, which delivers results later.
			callback.a(result);
		}
	}

	private c() {
	}

	/** Loads the state saved under key. */
	public static Pending a(GoogleApiClient client, int key) {
		int status;
		if (!client.isConnected()) {
			status = STATUS_CLIENT_RECONNECT_REQUIRED;
		} else if (failStatus != 0) {
			status = failStatus;
			failStatus = 0;
		} else {
			status = saved.containsKey(key) ? STATUS_OK : STATUS_STATE_KEY_NOT_FOUND;
		}
		return new Pending(new c_2(new b(new Status(status), saved.get(key))));
	}

	/** Saves data under key. */
	public static void a(GoogleApiClient client, int key, byte[] data) {
		if (client.isConnected()) {
			saved.put(key, data);
		}
	}

	/** Resolves a conflict under key with data. */
	public static Pending a(GoogleApiClient client, int key, String version, byte[] data) {
		// The version is ignored here, unlike Play services, which checks it.
		a(client, key, data);
		return a(client, key);
	}

	/** Test hook: sets the data saved under key (null removes it). */
	public static void putSavedData(int key, byte[] data) {
		if (data == null) {
			saved.remove(key);
		} else {
			saved.put(key, data);
		}
	}

	/** Test hook: the data saved under key. */
	public static byte[] getSavedData(int key) {
		return saved.get(key);
	}

	/** Test hook: makes the next load answer with this status code. */
	public static void setLoadStatus(int code) {
		failStatus = code;
	}
}
