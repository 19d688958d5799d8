/*
 * Exercises the watch app under Robolectric along the launch path: LauncherActivity posts a
 * notification, its display intent opens NotificationActivity, that binds WearWatchService and
 * starts FullscreenActivity. The tests play the phone by calling the service's peer and message
 * callbacks directly. They check results through the messages recorded in
 * Wearable.MessageApi.sent, the views, WearPrefs and the shadows of system services. setUp
 * replaces the static singletons and clears the recorded nodes and messages, so one test's state
 * never leaks into the next. The main looper is paused, so delayed work runs only when a test
 * idles it, often for a set number of milliseconds.
 */
package com.brirobex.SoloAir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.support.wearable.view.GridViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The watch program, started as Android starts it: WearApp, LauncherActivity, its notification. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WearApp.class)
public class WatchAppTest {
	/**
	 * The peer the service is told about; messages meant for the phone carry its id as nodeId.
	 */
	private static final Node PHONE = new Node("phone-1", "Phone");

	private WearApp app;
	private SensorManager sensorManager;
	private WearWatchService service;
	private NotificationActivity notification;

	@Before
	public void setUp() {
		// The cast holds because @Config names WearApp as the application.
		app = (WearApp) RuntimeEnvironment.getApplication();
		// the singletons outlive a test: start each test with fresh ones
		WearIO.INSTANCE = new WearIO();
		// Reset because it is static; notificationShownWithoutALaunchRequestStaysANotification
		// expects no FullscreenActivity when no launcher has run.
		WearApp.mUserLaunchRequest = false;
		// spinValuesStayWithinZeroAndTen reads the action column without choosing a row, so it
		// relies on Sensitivity being the selected setting here.
		FragmentSettingsList.mSelectedSetting = Consts.SETTING_SENSITIVITY;
		// Cleared so last() and sent() see only this test's messages; the handshake answer in
		// messagesFromThePhone carries this local node's id, "watch-1".
		Wearable.MessageApi.sent.clear();
		Wearable.NodeApi.connectedNodes.clear();
		Wearable.NodeApi.localNode = new Node("watch-1", "Watch");
		// a watch has an accelerometer
		sensorManager = app.getSystemService(SensorManager.class);
		// Added before Sensors.init so the accelerometer is already registered when init runs.
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Sensors.INSTANCE = new Sensors();
		Sensors.INSTANCE.init(app);
		// Built through Robolectric so the service's onCreate runs; the tests then call its
		// callbacks as the phone's messages would.
		service = Robolectric.buildService(WearWatchService.class).create().get();
	}

	// --- the jobs ---

	@Test
	public void launchPostsNotificationWhoseActivityConnectsAndOpensFullscreen() {
		service.onPeerConnected(PHONE);
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
		assertEquals("Running in the background", n.extras.getString(Notification.EXTRA_TEXT));
		// The display intent is a PendingIntent; its saved Intent is what the test uses to start
		// NotificationActivity.
		Intent display = shadowOf(new Notification.WearableExtender(n).getDisplayIntent()).getSavedIntent();
		assertEquals(NotificationActivity.class.getName(), display.getComponent().getClassName());
		// The launcher finishes only once 250 ms of delayed work on the main looper has run.
		idleFor(250);
		assertTrue(launcher.isFinishing());

		notification = Robolectric.buildActivity(NotificationActivity.class, display).setup().get();
		// One bound connection shows that NotificationActivity has bound the service.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		// After 300 ms the activity has sent /App/Connected to the phone and started
		// FullscreenActivity, because a launch request was made.
		idleFor(300);
		assertEquals("/App/Connected", last().path);
		assertEquals(PHONE.getId(), last().nodeId);
		assertEquals(FullscreenActivity.class.getName(),
				shadowOf(notification).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mainPageShowsChordClockAndDisconnectionAndActsOnTaps() {
		FullscreenActivity full = openFullscreen();
		// The payload bytes are the chord name as text.
		service.onMessageReceived(new MessageEvent("/App/ChordSelected", "Am".getBytes()));
		assertEquals("Am", ((TextView) full.findViewById(R.id.chord_name)).getText().toString());
		// The clock is hidden until DisplayTime is set; the change shows at once, with no idling
		// of the looper.
		assertEquals(View.INVISIBLE, full.findViewById(R.id.time).getVisibility());
		WearPrefs.INSTANCE.setDisplayTime(true);
		assertEquals(View.VISIBLE, full.findViewById(R.id.time).getVisibility());

		View rosette = full.findViewById(R.id.rosette);
		WearPrefs.INSTANCE.setTapAction(Consts.TAP_CHANGE_CHORD);
		rosette.performClick();
		assertEquals("/ChangeChord", last().path);
		WearPrefs.INSTANCE.setTapAction(Consts.TAP_STRUM);
		rosette.performClick();
		assertEquals("/Strum", last().path);
		// A strum vibrates for 50 ms while vibration is on, which is its default.
		assertEquals(50, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());

		service.onPeerDisconnected(PHONE);
		assertEquals(View.VISIBLE, full.findViewById(R.id.disconnected).getVisibility());

		// The long click shows the dismiss overlay; the loop picks its Button child, the Exit
		// button.
		rosette.performLongClick();
		View exit = null;
		for (int i = 0; i < full.mDismissOverlayView.getChildCount(); i++)
			if (full.mDismissOverlayView.getChildAt(i) instanceof Button)
				exit = full.mDismissOverlayView.getChildAt(i);
		assertTrue(exit.isShown());
		exit.performClick();
		assertTrue(full.isFinishing());
	}

	@Test
	public void settingsListChoosesThePageAndEachSettingIsSaved() {
		FullscreenActivity full = openFullscreen();
		GridViewPager pager = full.mGridViewPager;
		pager.setCurrentItem(0, PagerAdapterMain.COL_SETTINGS);
		assertDot(full, PagerAdapterMain.COL_SETTINGS);

		ViewGroup page = choose(full, Consts.SETTING_PLAY_SPEED);
		// Choosing a row switches to the action column, and the help column shows the same title.
		assertEquals(PagerAdapterMain.COL_ACTION, pager.getCurrentItem().x);
		assertEquals("Play speed", text(page, R.id.title));
		assertEquals("Play speed", text(column(full, PagerAdapterMain.COL_HELP), R.id.title));
		// One left press lowers the play speed from 9, the default that /App/Sync reports, to 8;
		// the new value goes to the phone as decimal text.
		page.findViewById(R.id.btn_spin_left).performClick();
		assertEquals("8", text(page, R.id.value));
		assertEquals(8, WearPrefs.INSTANCE.getPlaySpeed());
		assertEquals("/Set/PlaySpeed", last().path);
		assertEquals("8", new String(last().data));

		page = choose(full, Consts.SETTING_TAP_ACTION);
		// Rows are indexed by the Consts value, so the row at TAP_CHANGE_CHORD is that choice.
		radioRow(page, Consts.TAP_CHANGE_CHORD).performClick();
		assertEquals(Consts.TAP_CHANGE_CHORD, WearPrefs.INSTANCE.getTapAction());
		assertTrue(radioRow(page, Consts.TAP_CHANGE_CHORD).isChecked());
		assertFalse(radioRow(page, Consts.TAP_DO_NOTHING).isChecked());

		page = choose(full, Consts.SETTING_DISPLAY_OPT);
		// Tapping the chord row turns the chord display off from its default of on.
		listRow(page, Consts.DISPLAY_CHORD).performClick();
		assertFalse(WearPrefs.INSTANCE.getDisplayChord());

		page = choose(full, Consts.SETTING_VIBRATION);
		// Tapping anywhere on the touch area toggles vibration, and the checkbox follows the
		// preference.
		page.findViewById(R.id.touchArea).performClick();
		assertFalse(WearPrefs.INSTANCE.getVibration());
		assertFalse(((CheckBox) page.findViewById(R.id.value)).isChecked());
	}

	@Test
	public void shakeStrumsOnlyWhileThePhoneHasSetTheWatchActive() {
		openFullscreen();
		// The sensor listener is registered only while the phone's last /Set/Active payload was 1;
		// 0 removes it.
		assertFalse(shadowOf(sensorManager).hasListener(Sensors.INSTANCE));
		receive("/Set/Active", 1);
		assertTrue(shadowOf(sensorManager).hasListener(Sensors.INSTANCE));
		// 3 g is enough to strum at the default sensitivity.
		shake(3f);
		assertEquals("/Strum", last().path);
		receive("/Set/Active", 0);
		assertFalse(shadowOf(sensorManager).hasListener(Sensors.INSTANCE));
	}

	@Test
	public void messagesFromThePhone() {
		FullscreenActivity full = openFullscreen();
		// The handshake payload is the phone's node id; the answer goes to that node and carries
		// the local node id.
		service.onMessageReceived(new MessageEvent("/Do/Handshake", PHONE.getId().getBytes()));
		assertEquals("/Do/Handshake", last().path);
		assertEquals(PHONE.getId(), last().nodeId);
		assertEquals("watch-1", new String(last().data));

		// Sync makes the watch send its settings; the play speed, 9, is the last of them.
		receive("/App/Sync");
		assertEquals("/Set/PlaySpeed", last().path);
		assertEquals("9", new String(last().data));

		// A poke back with 0 shows the disconnected warning; one with 1 hides it.
		receive("/App/Poke", 0);
		assertTrue(WearIO.INSTANCE.mReceivedPokeBack);
		assertEquals(View.VISIBLE, full.findViewById(R.id.disconnected).getVisibility());
		receive("/App/Poke", 1);
		assertEquals(View.INVISIBLE, full.findViewById(R.id.disconnected).getVisibility());

		// While the app is open, the start message makes the watch send /App/Connected and then
		// /App/Poke, in that order.
		receive("/Start/WearStrumActivity");
		assertEquals("/App/Connected", sent(-2).path);
		assertEquals("/App/Poke", last().path);

		// After /App/Disconnected the notification is cancelled, the activity finishes and
		// sendMessage returns false.
		receive("/App/Disconnected");
		assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
		assertTrue(full.isFinishing());
		assertFalse(WearIO.INSTANCE.sendMessage("/Strum"));
	}

	// --- the rules they rest on ---

	@Test
	public void notificationShownWithoutALaunchRequestStaysANotification() {
		service.onPeerConnected(PHONE);
		// Built without the display intent and after no launcher, so it connects but starts no
		// activity.
		notification = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		idleFor(300);
		assertEquals("/App/Connected", last().path);
		assertNull(shadowOf(notification).getNextStartedActivity());
	}

	@Test
	public void pokeUnansweredForASecondRequestsAConnectionFromEachConnectedNode() {
		// AsyncTasks then run inline on the calling thread, so messages sent from them are
		// recorded before the checks below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Wearable.NodeApi.connectedNodes.add(PHONE);
		openFullscreen();
		idleFor(500); // the main page pokes the phone
		assertEquals("/App/Poke", last().path);
		// No poke back arrived within a second, so the watch asks each connected node, here only
		// PHONE, for a connection.
		idleFor(1000);
		assertEquals("/App/RequestConnection", last().path);
		assertEquals(PHONE.getId(), last().nodeId);

		// Answered this time with 1, so a second later the watch pokes again instead of requesting
		// a connection.
		WearIO.INSTANCE.sendPoke();
		receive("/App/Poke", 1);
		idleFor(1000);
		assertEquals("/App/Poke", last().path);
	}

	@Test
	public void startMessageWhileClosedLaunchesTheLauncher() {
		receive("/Start/WearStrumActivity");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
		// The launcher is started from outside an activity, so the intent needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void spinValuesStayWithinZeroAndTen() {
		FullscreenActivity full = openFullscreen();
		ViewGroup page = column(full, PagerAdapterMain.COL_ACTION);
		assertEquals("Sensitivity", text(page, R.id.title));
		// Eight left presses reach 0 from the default and further presses leave it there; eleven
		// right presses then stop at 10.
		for (int i = 0; i < 8; i++)
			page.findViewById(R.id.btn_spin_left).performClick();
		assertEquals("0", text(page, R.id.value));
		assertEquals(0, WearPrefs.INSTANCE.getSensitivity());
		for (int i = 0; i < 11; i++)
			page.findViewById(R.id.btn_spin_right).performClick();
		assertEquals("10", text(page, R.id.value));
		assertEquals(10, WearPrefs.INSTANCE.getSensitivity());
	}

	@Test
	public void sensitivitySetsTheShakeNeededToStrum() {
		openFullscreen();
		receive("/Set/Active", 1);
		WearPrefs.INSTANCE.setSensitivity(0); // needs more than 2.3 g
		// At sensitivity 0 a 2 g shake strums nothing, so the last message is still /App/Connected
		// from opening the app.
		shake(2f);
		assertEquals("/App/Connected", last().path);
		WearPrefs.INSTANCE.setSensitivity(10); // needs more than 1.3 g
		shake(2f);
		assertEquals("/Strum", last().path);
	}

	@Test
	public void tapDoesNothingByDefaultAndTapToStrumTurnsShakingOff() {
		FullscreenActivity full = openFullscreen();
		receive("/Set/Active", 1);
		// With the default tap action a tap sends nothing and the tap icon stays hidden.
		int before = Wearable.MessageApi.sent.size();
		full.findViewById(R.id.rosette).performClick();
		assertEquals(before, Wearable.MessageApi.sent.size());
		assertEquals(View.INVISIBLE, full.findViewById(R.id.tap).getVisibility());

		// Vibration is turned off so the strum below can be checked to give no vibration.
		WearPrefs.INSTANCE.setVibration(false);
		WearPrefs.INSTANCE.setTapAction(Consts.TAP_STRUM);
		assertEquals("Tap to strum: shaking no longer strums", ShadowToast.getTextOfLatestToast());
		// Choosing tap to strum shows a toast and removes the sensor listener.
		assertFalse(shadowOf(sensorManager).hasListener(Sensors.INSTANCE));
		assertEquals(View.VISIBLE, full.findViewById(R.id.tap).getVisibility());
		full.findViewById(R.id.rosette).performClick();
		assertEquals("/Strum", last().path);
		assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
	}

	// --- helpers ---

	/** The phone is a connected peer; the user launches the watch app. */
	private FullscreenActivity openFullscreen() {
		// Replays the launch path as
		// launchPostsNotificationWhoseActivityConnectsAndOpensFullscreen does, then idles once
		// more so work posted by FullscreenActivity's setup has run.
		service.onPeerConnected(PHONE);
		Robolectric.buildActivity(LauncherActivity.class).setup();
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
		Intent display = shadowOf(new Notification.WearableExtender(n).getDisplayIntent()).getSavedIntent();
		notification = Robolectric.buildActivity(NotificationActivity.class, display).setup().get();
		idleFor(300);
		Intent next = shadowOf(notification).getNextStartedActivity();
		FullscreenActivity full = Robolectric.buildActivity(FullscreenActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return full;
	}

	/** Taps a row of the settings list, as the user does; returns the setting page. */
	private ViewGroup choose(FullscreenActivity full, int setting) {
		// Goes back to the settings column first, because choosing a row moves the pager to the
		// action column.
		full.mGridViewPager.setCurrentItem(0, PagerAdapterMain.COL_SETTINGS);
		listRow(column(full, PagerAdapterMain.COL_SETTINGS), setting).performClick();
		// Idling runs the posted list scroll and whatever the click posts, so the action page
		// shows the new setting.
		shadowOf(Looper.getMainLooper()).idle();
		return column(full, PagerAdapterMain.COL_ACTION);
	}

	private static ViewGroup column(FullscreenActivity full, int col) {
		// The pager's children are the column frames in column order, one per page.
		return (ViewGroup) full.mGridViewPager.getChildAt(col);
	}

	private static View listRow(ViewGroup page, int position) {
		// The list's children are its rows in adapter order, so position is the Consts value of
		// the row.
		return ((ViewGroup) page.findViewById(R.id.list)).getChildAt(position);
	}

	private static RadioButton radioRow(ViewGroup page, int position) {
		return (RadioButton) listRow(page, position).findViewById(R.id.radio);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void assertDot(FullscreenActivity full, int col) {
		GridLayout dots = (GridLayout) full.findViewById(R.id.page_index);
		// Exactly the dot at col must have the selected colour; every other dot must not.
		int selected = full.getColor(R.color.wl_selected);
		for (int i = 0; i < dots.getChildCount(); i++) {
			GradientDrawable dot = (GradientDrawable) ((ImageView) dots.getChildAt(i)).getDrawable();
			assertEquals(i == col, dot.getColor().getDefaultColor() == selected);
		}
	}

	private void receive(String path, int... data) {
		// Each int keeps only its low 8 bits, so 0 and 1 become one-byte payloads.
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			bytes[i] = (byte) data[i];
		service.onMessageReceived(new MessageEvent(path, bytes));
		// Idling runs the UI work the message posts, so the checks after receive see it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An accelerometer reading of g times gravity. */
	private void shake(float g) {
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Only the z axis is set, so the magnitude is g times gravity; 3 gives about 29.4 m/s².
		float[] values = { 0f, 0f, g * SensorManager.GRAVITY_EARTH };
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
	}

	private static MessageApi.Sent last() {
		return sent(-1);
	}

	private static MessageApi.Sent sent(int fromEnd) {
		List<MessageApi.Sent> sent = Wearable.MessageApi.sent;
		// fromEnd counts back from the end: -1 is the last message, -2 the one before; fewer
		// recorded messages throw IndexOutOfBoundsException.
		return sent.get(sent.size() + fromEnd);
	}

	private static void idleFor(long ms) {
		// Advances the paused main looper's clock by ms and runs every task due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
