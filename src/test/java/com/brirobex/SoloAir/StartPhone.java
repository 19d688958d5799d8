package com.brirobex.SoloAir;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the phone program as Android does (SoloApp, then the launcher SplashActivity) and prints
 * what the screen shows, then follows the activities it starts. Not a test (no *Test suffix):
 *   mvn -q test -Dtest=StartPhone
 */
@RunWith(RobolectricTestRunner.class)
public class StartPhone {

	@Test
	public void start() {
		Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		for (int step = 0; step < 3 && activity != null; step++) {
			ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
			System.out.println("=== " + activity.getClass().getSimpleName() + " in "
					+ RuntimeEnvironment.getApplication().getClass().getSimpleName() + " ===");
			dump(activity.getWindow().getDecorView());
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null || next.getComponent() == null) break;
			System.out.println("--> starts " + next.getComponent().getShortClassName());
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				activity = Robolectric.buildActivity(cls, next).setup().get();
			} catch (Exception e) {
				System.out.println("    (" + e + ")");
				break;
			}
		}
	}

	static void dump(View v) {
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) System.out.printf("  %-12s \"%s\"%n", v.getClass().getSimpleName(), t);
		} else if (!(v instanceof ViewGroup) && v.getId() != View.NO_ID) {
			System.out.printf("  %-12s [%s]%n", v.getClass().getSimpleName(), v.getResources().getResourceEntryName(v.getId()));
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i));
		}
	}
}
