/*
 * Drives the strum screen's watch menu under Robolectric and checks what reaches an Android Wear
 * watch and a Samsung Gear, and what their messages do to the phone. Wear traffic is read from the
 * shared list `Wearable.MessageApi` appends each sent message to. Gear traffic is read from the
 * byte arrays the peer's socket records. Watch input is injected through
 * `WearDeviceService.onMessageReceived` and the Gear socket's `onReceive`. Strums are observed
 * through `FretboardTest.played` after `FretboardTest.listen` swaps in the recording player.
 * `tearDown` must reset the static bridges, the hub and `SAAgent.peer`, because each test would
 * otherwise start already connected.
 */
package com.brirobex.SoloAir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Companion watches from the strum screen: an Android Wear watch and a Samsung Gear. */
@RunWith(RobolectricTestRunner.class)
public class CompanionWatchTest {
	/**
	 * The same static list is shared by every test, so `setUp` clears it; entries are in send
	 * order, which `last` and `find` rely on.
	 */
	private final List<MessageApi.Sent> sent = Wearable.MessageApi.sent;
	private ActivityController<StrumActivity> controller;
	private StrumActivity strum;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// `app` is kept so `bindGear` can register the Gear binder on it.
		app = RuntimeEnvironment.getApplication();
		PremiumFeatures.instance.init(app);
		sent.clear();
		Wearable.NodeApi.connectedNodes.clear();
		// The local node id is the payload of the outgoing handshake, so tests expect
		// "/Do/Handshake -> watch-1 phone-1".
		Wearable.NodeApi.localNode = new Node("phone-1", "Phone");
		// Runs `AsyncTask` work inline on the calling thread, so messages sent from background
		// tasks are already in `sent` when the next assertion runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller = Robolectric.buildActivity(StrumActivity.class).setup();
		strum = controller.get();
		// Lets the activity's delayed start-up work run before the player is swapped in and
		// `played` is emptied.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		FretboardTest.listen();
		FretboardTest.played.clear();
	}

	@After
	public void tearDown() {
		// The bridges are static singletons; disconnecting them and clearing the node id keeps a
		// handshake from one test leaking into the next.
		WearBridge.instance.disconnect();
		WearBridge.instance.connectedNodeId = null;
		SoloAccessoryHub.instance.disconnect();
		SAAgent.peer = null;
		// `controller` is null when a test has already destroyed the activity itself, as the Wear
		// job test does.
		if (controller != null) controller.pause().stop().destroy();
	}

	/** The strum screen's menu: watch, then the kind of watch. */
	private void connect(int which) {
		// Item 0 of the dialog that follows picks Android Wear and item 1 the Gear, as the tests
		// use them.
		shadowOf(strum).clickMenuItem(R.id.menu_gear);
		ShadowLooper.idleMainLooper();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Presses the chord box whose text equals `name` exactly with a down and an up at (1,1),
	 * failing the test if there is none.
	 */
	private void tapChord(String name) {
		ArrayList<View> found = new ArrayList<>();
		// `findViewsWithText` matches any text containing `name` regardless of case, hence the
		// exact-equality and type check below.
		strum.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v instanceof ChordBoxBtn && ((TextView) v).getText().toString().equals(name)) {
				long now = SystemClock.uptimeMillis();
				v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
				v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
				return;
			}
		}
		throw new AssertionError("no box " + name);
	}

	/**
	 * Newest message sent; throws if none was sent.
	 */
	private MessageApi.Sent last() {
		return sent.get(sent.size() - 1);
	}

	/**
	 * Scans from the newest entry back, so it returns the latest message on `path`.
	 */
	private MessageApi.Sent find(String path) {
		for (int i = sent.size() - 1; i >= 0; i--) if (sent.get(i).path.equals(path)) return sent.get(i);
		throw new AssertionError("not sent: " + path);
	}

	private static String text(MessageApi.Sent s) {
		// With empty data this ends in a trailing space, e.g. "/Start/WearStrumActivity -> watch-1
		// ".
		return s.path + " -> " + s.nodeId + " " + new String(s.data);
	}

	private static MessageEvent fromWatch(String path, String data) {
		return new MessageEvent(path, data.getBytes());
	}

	// --- the jobs ---

	@Test
	public void androidWearWatchConnectsStrumsChangesChordsAndIsToldWhenThePhoneStops() {
		// A watch must be in reach before `connect(0)`, or no handshake goes out (see the rules
		// test).
		Wearable.NodeApi.connectedNodes.add(new Node("watch-1", "Watch"));
		WearDeviceService service = Robolectric.buildService(WearDeviceService.class).create().get();
		connect(0);
		assertEquals("/Do/Handshake -> watch-1 phone-1", text(sent.get(0)));
		// the watch answers with its node id: its strum screen is started and poked
		service.onMessageReceived(fromWatch("/Do/Handshake", "watch-1"));
		assertEquals("/Start/WearStrumActivity -> watch-1 ", text(sent.get(1)));
		assertEquals("/App/Poke", sent.get(2).path);
		// A first data byte of 1 is what an active phone sends; the rules test expects 0 from a
		// paused one.
		assertEquals(1, sent.get(2).data[0]);

		FretboardTest.played.clear();
		service.onMessageReceived(fromWatch("/Strum", ""));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(FretboardTest.played.isEmpty());
		service.onMessageReceived(fromWatch("/ChangeChord", ""));
		ShadowLooper.idleMainLooper();
		// A chord change from the watch is echoed back with the name of whatever box is now
		// selected.
		assertEquals("/App/ChordSelected -> watch-1 " + ChordBoxManager.instance.getSelectedChordBox(true).getChord().name, text(last()));
		tapChord("G");
		assertEquals("/App/ChordSelected -> watch-1 G", text(last()));
		service.onMessageReceived(fromWatch("/Set/PlaySpeed", "40"));
		// The watch's speed of 40 is stored as 65, and the strum below sounds the first string at
		// once and the second at 65 ms: one note after 64 ms, two after 65.
		assertEquals(40 + 25, SettingsActivity.AppSettings.instance.autoStrumSpeed);
		// a strum then sounds the strings of G 65 ms apart
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		FretboardTest.played.clear();
		service.onMessageReceived(fromWatch("/Strum", ""));
		ShadowLooper.idleMainLooper(64, TimeUnit.MILLISECONDS);
		assertEquals(1, FretboardTest.played.size());
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertEquals(2, FretboardTest.played.size());

		// the phone app stops (started from the splash screen, then left)
		SoloApp.markStarted();
		strum.finish();
		controller.pause().stop().destroy();
		controller = null;
		assertEquals("/App/Disconnected -> watch-1 ", text(last()));
	}

	private GearStrumService bindGear(boolean accepts) {
		// `accepts` decides whether the peer takes the phone's connection request; the retry test
		// flips it mid-way.
		SAAgent.peer = new SAPeerAgent();
		SAAgent.peer.accepts = accepts;
		GearStrumService gear = Robolectric.buildService(GearStrumService.class).create().get();
		// Makes the application's `bindService` for `GearStrumService` hand back this instance's
		// binder, so the menu choice reaches it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GearStrumService.class), gear.onBind(null));
		return gear;
	}

	/** Waits for the service's sending threads and returns the JSON sent to the Gear. */
	private List<String> gearSent(int count) throws Exception {
		// Polls up to 100 times with a 20 ms sleep (about 2 s) while the service's threads send;
		// the count is then asserted exactly, printing all messages on a mismatch.
		List<byte[]> out = SAAgent.peer.socket.sent;
		for (int i = 0; i < 100 && out.size() < count; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		List<String> json = new ArrayList<>();
		for (byte[] b : out) json.add(new String(b));
		assertEquals(json.toString(), count, json.size());
		return json;
	}

	@Test
	public void samsungGearConnectsGetsChordSettingsAndMotionAndItsTapsStrum() throws Exception {
		bindGear(true);
		connect(1);
		assertTrue(SoloAccessoryHub.instance.connected);
		assertEquals("Gear connected", ShadowToast.getTextOfLatestToast());
		// Three messages on connect; the test picks Settings and Motion out by `DataType` and does
		// not depend on their order.
		List<String> json = gearSent(3);
		String settings = null, motion = null;
		for (String s : json) {
			String type = new JSONObject(s).getString("DataType");
			if (type.equals("Settings")) settings = s;
			if (type.equals("Motion")) motion = s;
		}
		assertEquals(50, new JSONObject(settings).getInt("ShakeSensitivity"));
		assertEquals(10, new JSONObject(settings).getInt("PlaySpeed"));
		assertTrue(new JSONObject(motion).getBoolean("Active"));

		tapChord("G");
		// The chord tap adds a fourth message carrying the chord's name.
		assertEquals("G", new JSONObject(gearSent(4).get(3)).getString("Name"));

		// the Gear's shake strums the chord; data on another channel is dropped
		FretboardTest.played.clear();
		// Channel 1 is the one whose data the test expects to be ignored; channel 269 is the one
		// acted on.
		SAAgent.peer.socket.onReceive(1, "{\"DataType\":\"Strum\"}".getBytes());
		ShadowLooper.idleMainLooper();
		assertTrue(FretboardTest.played.isEmpty());
		SAAgent.peer.socket.onReceive(269, "{\"DataType\":\"Strum\"}".getBytes());
		ShadowLooper.idleMainLooper();
		assertFalse(FretboardTest.played.isEmpty());
		SAAgent.peer.socket.onReceive(269, "{\"DataType\":\"ChangeChord\"}".getBytes());
		ShadowLooper.idleMainLooper();
		// After ChangeChord the selection has moved off G.
		assertFalse("G".equals(ChordBoxManager.instance.getSelectedChordBox(true).getChord().name));
	}

	// --- the rules ---

	@Test
	public void watchMessagesOnlyActOnceTheHandshakeIsDone() {
		WearDeviceService service = Robolectric.buildService(WearDeviceService.class).create().get();
		connect(0);
		// no watch in reach: no handshake goes out; a strum before the handshake plays nothing
		assertTrue(sent.isEmpty());
		service.onMessageReceived(fromWatch("/Strum", ""));
		assertTrue(FretboardTest.played.isEmpty());
		// the watch asks again once it is in reach
		Wearable.NodeApi.connectedNodes.add(new Node("watch-1", "Watch"));
		service.onMessageReceived(fromWatch("/App/RequestConnection", ""));
		assertEquals("/Do/Handshake -> watch-1 phone-1", text(last()));
		service.onMessageReceived(fromWatch("/Do/Handshake", "watch-1"));
		// an inactive phone pokes without a chord
		controller.pause();
		sent.clear();
		service.onMessageReceived(fromWatch("/App/Poke", ""));
		assertEquals(1, sent.size());
		assertEquals("/App/Poke", sent.get(0).path);
		assertEquals(0, sent.get(0).data[0]);
		controller.resume();
		// Resuming tells the watch the phone is active again.
		assertEquals(1, find("/Set/Active").data[0]);
		service.onMessageReceived(fromWatch("/App/Connected", ""));
		// After "/App/Connected" the phone sends three messages; the test checks that Sync is the
		// first of them and ChordSelected the last.
		assertEquals("/App/Sync", sent.get(sent.size() - 3).path);
		assertEquals("/App/ChordSelected", last().path);
	}

	@Test
	public void gearConnectionRetriesFourTimesThreeSecondsApartThenReportsDisconnected() throws Exception {
		bindGear(false);
		connect(1);
		// At 11 s the latest toast still reads "Connecting to the watch…"; by 13 s it reports the
		// disconnect.
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		assertEquals("Connecting to the watch…", ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("Gear disconnected", ShadowToast.getTextOfLatestToast());
		int toasts = ShadowToast.shownToastCount();
		// Ten more seconds add no toast, so retrying has stopped.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(toasts, ShadowToast.shownToastCount());
		// a watch that accepts on a retry is connected
		connect(1);
		// The peer starts accepting only after the first attempt has failed, so the connection
		// within 3 s comes from a retry.
		SAAgent.peer.accepts = true;
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(SoloAccessoryHub.instance.connected);
		assertEquals("Gear connected", ShadowToast.getTextOfLatestToast());
	}
}
