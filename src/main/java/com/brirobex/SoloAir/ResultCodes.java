package com.brirobex.SoloAir;

import android.app.Activity;

public class ResultCodes {
	/** Int extra of the splash intent; LAUNCH_NORMAL skips the notice. */
	public static final String EXTRA_LAUNCH = "com.brirobex.SoloAir.Launch";
	public static final int LAUNCH_NORMAL = 1;
	/** The trial screen's result, which opens strumming. */
	public static final int RESULT_START = Activity.RESULT_FIRST_USER;
	/**
	 * TRIAL_CHANGED and RESULT_START are the same code, so a receiver can't tell them apart.
	 */
	public static final int TRIAL_CHANGED = RESULT_START;
}
