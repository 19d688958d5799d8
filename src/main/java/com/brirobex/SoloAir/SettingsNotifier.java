package com.brirobex.SoloAir;

import android.util.Log;
import android.widget.Toast;

/**
 * Tells what must follow a changed setting. The screens read AppSettings at each touch or when
 * they resume (chord sizes, carousel, orientation, accelerometer), so those changes follow by
 * themselves. The audio engine is built when the strum screen is created, so a new engine needs
 * a restart, which the user is told.
 */
public class SettingsNotifier {
	public static void notifyChanged(String key, int value) {
		Log.v("SOLO", "Setting " + key + " = " + value);
		// Only the engine choice gets a toast. appContext can still be null early on, and then the
		// change is only logged.
		if (key.equals("AudioEngineV4") && AndroidVersion.appContext != null) {
			Toast.makeText(AndroidVersion.appContext, R.string.shell_engine_restart, Toast.LENGTH_LONG).show();
		}
	}

	public static void notifyChanged(String key, boolean value) {
		Log.v("SOLO", "Setting " + key + " = " + value);
	}
}
