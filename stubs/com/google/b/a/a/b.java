// Stand-in for the Play Games sign-in helper: there is no Play Games service here, so sign-in never succeeds unless a test calls allowSignIn(true).
package com.google.b.a.a;

import android.app.AlertDialog;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class b {
	private static boolean signInAllowed = false;

	/** True while a sign-in is under way; onStop clears it. */
	public boolean a;
	private final a_2 activity;
	private final int clients;
	GoogleApiClient client;
	private boolean debugLog;
	private boolean connectOnStart = true;
	boolean signInError;

	b(a_2 activity, int clients) {
		this.activity = activity;
		this.clients = clients;
	}

	/** Logs each sign-in step when on. */
	public void a(boolean debugLog) {
		this.debugLog = debugLog;
	}

	/** Whether onStart signs in by itself. */
	public void c(boolean connectOnStart) {
		this.connectOnStart = connectOnStart;
	}

	/** Shows why the last sign-in failed. */
	public void n() {
		new AlertDialog.Builder(activity).setMessage("Sign-in failed: Play Games is not available.")
				.setPositiveButton(android.R.string.ok, null).show();
	}

	void setup() {
		client = new GoogleApiClient.Builder(activity).build();
	}

	void onStart() {
		if (connectOnStart) {
			connect(false);
		} else {
			activity.g();
		}
	}

	void onStop() {
		a = false;
		if (client.isConnected()) {
			client.disconnect();
		}
	}

	void reconnect() {
		client.disconnect();
		connect(false);
	}

	void connect(boolean userInitiated) {
		a = true;
		if (debugLog) {
			Log.d("GameHelper", "connecting, clients " + clients + ", signInAllowed " + signInAllowed);
		}
		// Connects and reports within this call, unlike the Play Games helper, which waits for
		// asynchronous callbacks.
		if (signInAllowed) {
			client.connect();
		}
		a = false;
		if (client.isConnected()) {
			signInError = false;
			activity.h();
		} else {
			// An automatic attempt that fails only asks for sign-in; one the user asked for is an error.
			signInError = userInitiated;
			activity.g();
		}
	}

	/** Test hook: lets sign-in succeed (true) or fail (false, the default). */
	public static void allowSignIn(boolean allowed) {
		signInAllowed = allowed;
	}
}
