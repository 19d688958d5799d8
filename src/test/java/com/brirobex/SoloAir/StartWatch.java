/*
 * Runs the watch app under WearApp, as set by the Config annotation, and prints what a person
 * would see at each step. It covers the launcher activity, the title and text of the notification
 * it posts, the activity built from that notification's display intent, and the full-screen
 * activity started from there, page by page. Timed waits on the main looper let each screen's
 * delayed work happen before the next screen is read.
 */
package com.brirobex.SoloAir;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the watch program under Robolectric for a person and prints what each screen shows:
 * LauncherActivity, the notification it posts, the notification's display activity and the
 * full-screen activity that opens from it, with each of its pages. Not a *Test, so plain `mvn test` skips it:
 *   mvn -q test -Dtest=StartWatch
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WearApp.class)
public class StartWatch {

	@Test
	public void start() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		System.out.println("=== LauncherActivity in " + RuntimeEnvironment.getApplication().getClass().getSimpleName() + " ===");
		NotificationManager nm = launcher.getSystemService(NotificationManager.class);
		// The launcher's notification is read by id 0.
		Notification n = shadowOf(nm).getNotification(0);
		System.out.println("notification: \"" + n.extras.getString(Notification.EXTRA_TITLE) + "\" / \""
				+ n.extras.getString(Notification.EXTRA_TEXT) + "\"");
		// A quarter second of looper time, after which the print shows whether the launcher has
		// finished itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		System.out.println("launcher finished: " + launcher.isFinishing());

		// The display intent is a PendingIntent; its shadow returns the Intent inside, which is
		// then used to build NotificationActivity directly.
		Intent display = shadowOf(new Notification.WearableExtender(n).getDisplayIntent()).getSavedIntent();
		Activity notification = Robolectric.buildActivity(NotificationActivity.class, display).setup().get();
		System.out.println("=== NotificationActivity (the notification's display) ===");
		dump(notification.getWindow().getDecorView());
		// 300 ms lets NotificationActivity start the full-screen activity, whose intent is taken
		// next.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

		Intent next = shadowOf(notification).getNextStartedActivity();
		FullscreenActivity full = Robolectric.buildActivity(FullscreenActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("=== FullscreenActivity: main page ===");
		dump(full.getWindow().getDecorView());
		// Column 0 is the main page, already printed, so the loop starts at 1 and visits the
		// remaining columns of row 0.
		for (int col = 1; col < PagerAdapterMain.COL_MAX; col++) {
			full.mGridViewPager.setCurrentItem(0, col); // a swipe to the left
			System.out.println("=== page " + (col + 1) + " of " + PagerAdapterMain.COL_MAX + " ===");
			dump(full.mGridViewPager);
		}
	}

	/**
	 * Prints only shown TextViews that have text, with the id's resource name or "-" when there is
	 * none, and recurses through every view group.
	 */
	private static void dump(View v) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			String id = v.getId() == View.NO_ID ? "-" : v.getResources().getResourceEntryName(v.getId());
			System.out.printf("  %-9s %-18s \"%s\"%n", v.getClass().getSimpleName(), id, ((TextView) v).getText());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i));
	}
}
