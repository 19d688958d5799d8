/*
 * Runs the phone app from SplashActivity through up to four screens, printing each screen's shown
 * texts and any dialog it owns, and pressing Start or No thanks wherever one shows. Each next
 * screen is built from the intent the current one started. When a screen finishes, its result code
 * and intent go back to the screen that started it, and the walk goes on from there. The walk
 * stops when no further activity is started.
 */
package com.brirobex.SoloAir;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the phone program as Android does (SoloApp, then the launcher SplashActivity), prints what
 * each screen shows, and goes on as a new user would: Start, then "No thanks" on the free-trial
 * prompt, to the strum screen. Not a test (no *Test suffix):  mvn -q test -Dtest=StartPhone
 */
@RunWith(RobolectricTestRunner.class)
public class StartPhone {

	@Test
	public void start() throws Exception {
		Activity parent = null;
		Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Four steps bound the walk, so screens that keep starting one another cannot loop
		// forever.
		for (int step = 0; step < 4 && activity != null; step++) {
			// Six seconds of main-looper time lets delayed work posted by the screen run before
			// the screen is read.
			ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
			System.out.println("=== " + activity.getClass().getSimpleName() + " in "
					+ RuntimeEnvironment.getApplication().getClass().getSimpleName() + " ===");
			dump(activity.getWindow().getDecorView());
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Only a showing dialog owned by this activity counts, because the latest dialog may
			// belong to an earlier screen.
			if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
				System.out.println("--- dialog ---");
				dump(dialog.getWindow().getDecorView());
			}
			for (int id : new int[] {R.id.start_button, R.id.btn_no_thanks}) {
				// When this screen owns a showing dialog, the buttons are looked up in the dialog,
				// otherwise in the activity; both ids are tried in turn.
				View b = dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity ? dialog.findViewById(id) : activity.findViewById(id);
				if (b != null && b.isShown()) {
					System.out.println("--- click \"" + ((TextView) b).getText() + "\" ---");
					b.performClick();
					ShadowLooper.idleMainLooper();
				}
			}
			// A finished screen hands its result back through receiveResult, and its starter
			// becomes current, so the activity the starter opens next is read from the starter.
			if (activity.isFinishing() && parent != null) {
				shadowOf(parent).receiveResult(new Intent(parent, activity.getClass()),
						shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
				activity = parent;
			}
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null || next.getComponent() == null) break;
			System.out.println("--> " + next.getComponent().getShortClassName());
			parent = activity;
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	/**
	 * Prints each shown TextView that has text, and each other leaf view that has an id by its
	 * resource name, then recurses into children; a hidden view is skipped with its whole subtree.
	 */
	static void dump(View v) {
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) System.out.printf("  %-12s \"%s\"%n", v.getClass().getSimpleName(), t);
		} else if (!(v instanceof ViewGroup) && v.getId() > 0) {
			System.out.printf("  %-12s [%s]%n", v.getClass().getSimpleName(), v.getResources().getResourceEntryName(v.getId()));
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i));
		}
	}
}
