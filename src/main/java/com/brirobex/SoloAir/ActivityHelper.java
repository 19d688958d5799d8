package com.brirobex.SoloAir;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * String animation over the guitar of the current screen.
 */
public class ActivityHelper {
	// Horizontal position of each string as a fraction of the width, left to right
	public static final float[] stringScales = { 1 / 12f, 3 / 12f, 5 / 12f, 7 / 12f, 9 / 12f, 11 / 12f };

	/**
	 * Held weakly so a closed screen is not kept alive by the animation helper; pulse does nothing
	 * once the activity is gone.
	 */
	private static WeakReference<Activity> current = new WeakReference<Activity>(null);

	/** Makes the activity the screen that string animations are shown on. */
	public static void apply(Activity activity) {
		current = new WeakReference<Activity>(activity);
	}

	/** Lights string 0..5 (from the left) briefly. */
	public static void pulse(int string) {
		Activity activity = current.get();
		if (activity == null) {
			return;
		}
		final FrameLayout root = (FrameLayout) activity.findViewById(android.R.id.content);
		final View line = new View(activity);
		line.setBackgroundColor(Color.argb(160, 255, 255, 200));
		int lineWidth = AndroidVersion.dpToPx(4);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(lineWidth, ViewGroup.LayoutParams.MATCH_PARENT);
		// Centres the line on the string, e.g. a 1200 px wide content view puts string 0 at 100
		// px, less half the line width.
		params.leftMargin = (int) (stringScales[string] * root.getWidth()) - lineWidth / 2;
		root.addView(line, params);

		// The line fades over 300 ms and is then removed, so repeated pulses do not pile up views.
		line.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
			@Override
			public void run() {
				root.removeView(line);
			}
		});
	}
}
