package com.brirobex.SoloAir;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the app context from the start and the strum screen it is attached to on each resume;
 * reload drops that screen, so after the full version is bought the restarted screen attaches
 * afresh.
 */
public class SoloHelper {
	public static final SoloHelper instance = new SoloHelper();
	Context appContext;
	Activity activity;

	public void init(Context context) {
		appContext = context;
	}

	public void attach(Activity activity) {
		this.activity = activity;
	}

	public void reload() {
		// Only the screen is dropped. appContext stays for the life of the process.
		activity = null;
	}
}
