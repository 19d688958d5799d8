// Stand-in for the dalretro SDK core: its server can't be reached here, so it refuses every code, sign-in fails and no feature is ever unlocked.
package com.dalretro.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dalretro.internal.b;
import com.dalretro.internal.j;
import com.dalretro.internal.n;

import java.util.HashMap;
import java.util.UUID;

public class a_2 {
	private static a_2 instance;

	/** Starts the SDK: gives this device a lasting id. */
	public static void a(Context context, String apiKey, String apiSecret) {
		SharedPreferences prefs = context.getSharedPreferences("dalretro", Context.MODE_PRIVATE);
		String guid = prefs.getString("device_guid", null);
		if (guid == null) {
			guid = UUID.randomUUID().toString();
			prefs.edit().putString("device_guid", guid).apply();
		}
		Session.getInstance().deviceGuid = guid;
		instance = new a_2();
	}

	public static a_2 a() {
		return instance;
	}

	/** Whether the feature is unlocked: no code is ever accepted, so none is. */
	public boolean a(String featureId) {
		return false;
	}

	/** The promotions page; the server sends none. */
	public String c() {
		return null;
	}

	/** Whether a user is signed in. */
	public boolean f() {
		return Session.getInstance().getUsername() != null;
	}

	/** The signed-in user's name. */
	public String g() {
		return Session.getInstance().getUsername();
	}

	/** Signs out. */
	public void e() {
		Session.getInstance().username = null;
	}

	/** Redeems a code: the server refuses every code. */
	public void a(String code, j callback) {
		if (!f()) {
			callback.a();
		} else {
			callback.a("The code " + code + " was not accepted");
		}
	}

	/** Signs in with a provider: no provider can be reached here. */
	public void a(String provider, Activity activity, n callback) {
		callback.a("Could not sign in with " + provider);
	}

	/** Syncs the unlocked features of this device or user: there are none. */
	public void a(b callback) {
		callback.a(new HashMap<String, Feature>());
	}
}
