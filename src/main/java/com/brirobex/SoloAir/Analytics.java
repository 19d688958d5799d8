package com.brirobex.SoloAir;

import android.util.Log;

/**
 * Writes each event and its parameters (name, value pairs) to the log.
 */
public class Analytics {
	public static void logEvent(String event, Object... params) {
		StringBuilder sb = new StringBuilder(event);
		// Parameters go in name, value pairs; an odd last name without a value is dropped.
		for (int i = 0; i + 1 < params.length; i += 2) {
			sb.append(' ').append(params[i]).append('=').append(params[i + 1]);
		}
		Log.i("Analytics", sb.toString());
	}
}
