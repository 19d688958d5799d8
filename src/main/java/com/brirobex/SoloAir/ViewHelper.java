package com.brirobex.SoloAir;

import android.app.Activity;
import android.view.WindowManager;

public class ViewHelper {
	/** Shows the screen over the whole display, without the status bar. */
	public static void setup(Activity activity) {
		// Flag and mask are both FLAG_FULLSCREEN, so the other window flags stay as they are.
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
