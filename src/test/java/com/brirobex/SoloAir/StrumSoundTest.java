package com.brirobex.SoloAir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brirobex.SoloAir.SettingsActivity.AppSettings;

import billing.iab.helper.util.IabHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSoundPool;

/** Strumming and sound: chord player, guitar choice, shake, capo, touch zones. */
@RunWith(RobolectricTestRunner.class)
public class StrumSoundTest {
	private final AppSettings settings = AppSettings.instance;
	private final ArrayList<String> samples = new ArrayList<String>();
	/**
	 * Set by loadSamples and null until then.
	 */
	private ShadowSoundPool pool;

	@Before
	public void billing() {
		// as SplashActivity does before the strum screen opens
		PremiumFeatures.instance.init(RuntimeEnvironment.getApplication());
		// With no trial running, a paid guitar has to be bought inside the test.
		PremiumFeatures.instance.setActive(false);
	}

	@After
	public void reset() {
		IabHelper.clearPurchases();
		// Static state the tests change is put back; signatureNotesAndSampleNames leaves capoFret
		// at 9.
		AppState.capoFret = 0;
		AppState.instrument = 't';
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("StrumOnAccelerometer")
				.remove("StringDeadZoneFactor").remove("StringDeadZoneDoublePress").remove("LastLoadedInstrument").commit();
		// Run again after the removals, so the shared settings start the next test from the stored
		// values rather than what a test set in memory.
		settings.init(RuntimeEnvironment.getApplication());
	}

	private static void idle(int ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** The strum screen as the app opens it, with its chord buttons laid out (250 ms later). */
	private StrumActivity strumScreen() throws Exception {
		StrumActivity activity = Robolectric.buildActivity(StrumActivity.class).setup().get();
		// 300 ms is past the 250 ms after which the chord buttons are laid out.
		idle(300);
		loadSamples();
		return activity;
	}

	/**
	 * Robolectric cannot load an asset into a SoundPool (load(AssetFileDescriptor) gives id 0), so
	 * every sample is loaded by its path here, as the device does, and its playbacks read back.
	 */
	private void loadSamples() throws Exception {
		// The engine is private, so reflection reaches it to load the samples by path.
		Field field = AppState.class.getDeclaredField("engine");
		field.setAccessible(true);
		GuitarAudio.SoundPoolEngine engine = (GuitarAudio.SoundPoolEngine) field.get(AppState.instance);
		samples.clear();
		Context context = RuntimeEnvironment.getApplication();
		synchronized (AppState.instance) {
			// Robolectric lists the files below the folder: "t/40.ogg"...
			for (String file : context.getAssets().list("samples")) {
				// The key drops the extension: "t/40.ogg" becomes "samples/t/40".
				String path = "samples/" + file.replace(".ogg", "");
				samples.add(path);
				engine.soundIds.put(path, engine.load(path, 1));
			}
		}
		// The shadow records playbacks by path, which is how played() reads them.
		pool = shadowOf(engine);
	}

	/** The samples played since the last call, e.g. "t/48 t/52". */
	private String played() {
		StringBuilder s = new StringBuilder();
		for (String path : samples) {
			// One entry per playback, so a string struck twice shows twice.
			for (int i = pool.getPathPlaybacks(path).size(); i > 0; i--) {
				// substring(8) drops "samples/", leaving for example "t/48".
				s.append(' ').append(path.substring(8));
			}
		}
		// Cleared so that the next call sees only new playbacks.
		pool.clearPlayed();
		return s.toString().trim();
	}

	private float volume(String sample) {
		// The volume of the first playback since the last clear, so the sample must have been
		// played.
		return pool.getPathPlaybacks("samples/" + sample).get(0).leftVolume;
	}

	/** The guitar, drawn once as on screen: it places its strings on the first draw. */
	private static StrumArea strumArea(Activity activity) {
		StrumArea area = (StrumArea) activity.findViewById(R.id.strumArea);
		// A bitmap the size of the view, since the strings are placed on the first draw.
		area.draw(new Canvas(Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888)));
		return area;
	}

	/** One finger: down at xs[0], moves through the rest, up. */
	private static void touch(View view, float y, float... xs) {
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs[i], y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
	}

	/** A finger across the whole width, left to right, in 2 px steps. */
	private static void strumAcross(StrumArea area) {
		// Width/2 points: for example, 480 px wide gives 240 points at x = 0, 2, ..., 478.
		float[] xs = new float[area.getWidth() / 2];
		for (int i = 0; i < xs.length; i++) xs[i] = i * 2;
		touch(area, area.getHeight() / 2f, xs);
	}

	/** One event of fingers 0, 1, ... at (xs[i], ys[i]). */
	static MotionEvent fingers(int action, float[] xs, float[] ys) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids equal their indexes, so index 1 in POINTER_DOWN is finger 1.
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = ys[i];
		}
		// Event time 0, xs.length pointers, no meta or button state, precision 1, device 0, and no
		// edge flags, source or flags.
		return MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static void pressChord(Activity activity, String name) {
		View box = find(activity.getWindow().getDecorView(), name);
		// (1, 1) lies inside the chord button.
		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static View find(View view, String text) {
		// Depth first: the first chord button whose text matches exactly wins.
		if (view instanceof ChordBoxBtn && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	// A finger across the strings plays each played string of the chosen chord once
	@Test
	public void strumPlaysEachStringOfTheChordOnceMutedStringSilent() throws Exception {
		StrumActivity activity = strumScreen();
		pressChord(activity, "C");
		// Choosing a chord plays nothing until a strum.
		assertEquals("", played());
		strumAcross(strumArea(activity));
		assertEquals(settings.guitarVolume, volume("t/48"), 0.001f);
		// C is x32010: the low E string is muted
		assertEquals("t/48 t/52 t/55 t/60 t/64", played());
		assertTrue("haptic effect device open", SoundEffectPlayer.enabled);
		// a second finger across while the first rests at the left edge
		StrumArea area = strumArea(activity);
		float y = area.getHeight() / 2f;
		// The first finger rests at x = 0, inside the 10 dp edge.
		area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y, 0));
		// The second finger goes down as pointer index 1 and is the one that crosses the strings.
		area.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, new float[] {0, 0}, new float[] {y, y}));
		for (int x = 2; x < area.getWidth(); x += 2) {
			area.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, new float[] {0, x}, new float[] {y, y}));
		}
		assertEquals("t/48 t/52 t/55 t/60 t/64", played());
		idle(100);
	}

	// Strum rules: dead zones beside each string, volume by height, lefty mode, plain vibration
	@Test
	public void deadZonesVariableVolumeLeftyModeAndVibration() throws Exception {
		StrumActivity activity = strumScreen();
		pressChord(activity, "C");
		StrumArea area = strumArea(activity);
		// gap is a sixth of the width left inside the two 10 dp edges.
		float edge = AndroidVersion.dpToPx(10f), gap = (area.getWidth() - 2 * edge) / 6;
		float line1 = edge + 2 * gap, dead = gap * settings.stringDeadZoneFactor;
		// One px short of the dead zone's outer edge beside line1 stays silent.
		touch(area, 200, line1 + dead - 1);
		assertEquals("", played());
		// From one px past that edge, the string at line1 sounds.
		touch(area, 200, line1 + dead + 1, line1 + dead + 2);
		assertEquals("t/52", played());

		settings.variableVolume = true;
		// Volume follows height between the chord boxes at the top and 50 dp above the bottom.
		float top = AndroidVersion.dpToPx(settings.chordBoxSize);
		float range = area.getHeight() - AndroidVersion.dpToPx(50f) - top;
		touch(area, top + range / 2, line1 + gap / 2);
		// Halfway down that range gives half the guitar volume.
		assertEquals(settings.guitarVolume / 2, volume("t/52"), 0.001f);
		played();
		touch(area, 0, line1 + gap / 2);
		// y = 0, above the range, gives 20% of the volume.
		assertEquals(settings.guitarVolume * 0.2f, volume("t/52"), 0.001f);
		played();

		settings.leftyMode = true;
		settings.hapticsEnabled = false;
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// Lefty mode mirrors the strings, so the leftmost gap now plays the highest string, t/64.
		touch(area, 200, edge + gap / 2);
		assertEquals("t/64", played());
		// With haptics off, a plain 25 ms vibration is used.
		assertEquals(25, shadowOf(vibrator).getMilliseconds());
		vibrator.cancel();
		// The rightmost gap is now the muted low string: no sound and no vibration.
		touch(area, 200, edge + 5.5f * gap);
		assertEquals("", played());
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	// An owned guitar from the menu loads behind the loading dialog, shows its image, plays
	// its samples and comes back at next start; acoustic needs no purchase (prompt: PurchaseTest)
	@Test
	public void guitarChoiceLoadsShowsPlaysAndIsRestored() throws Exception {
		// Bought before the screen opens, so the guitar's own menu entry is shown.
		IabHelper.recordPurchase("solo.air.guitar.electric.mellow");
		StrumActivity activity = strumScreen();
		// Feature id 0 is Window.FEATURE_OPTIONS_PANEL.
		activity.onMenuItemSelected(0, shadowOf(activity).getOptionsMenu().findItem(R.id.menu_electric_soft));
		assertLoads();
		assertEquals(R.drawable.electric, shadowOf(((BitmapDrawable) strumArea(activity).getDrawable()).getBitmap()).getCreatedFromResId());
		pressChord(activity, "C");
		strumAcross(strumArea(activity));
		assertEquals("f/48 f/52 f/55 f/60 f/64", played());

		// next start: the settings are read again as SoloApp does
		AppState.instrument = 't';
		// Only the stored LastLoadedInstrument can bring the electric guitar back.
		AppSettings.instance.init(RuntimeEnvironment.getApplication());
		activity = strumScreen();
		assertEquals('f', AppState.instrument);
		pressChord(activity, "C");
		strumAcross(strumArea(activity));
		assertEquals("f/48 f/52 f/55 f/60 f/64", played());

		// acoustic: no prompt
		activity.onMenuItemSelected(0, shadowOf(activity).getOptionsMenu().findItem(R.id.menu_acoustic));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertLoads();
		assertEquals("t", PreferenceManager.getDefaultSharedPreferences(activity).getString("LastLoadedInstrument", null));
	}

	private static void assertLoads() throws Exception {
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		// The guitar loads on a background thread: up to 200 rounds of 20 ms real time (4 s), each
		// letting 10 ms of UI work run.
		for (int i = 0; i < 200 && loading.isShowing(); i++) {
			Thread.sleep(20);
			idle(10);
		}
		assertFalse(loading.isShowing());
	}

	// Shaking strums the chord while the setting is on and an accelerometer exists
	@Test
	public void shakingStrumsTheChord() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor has to exist before the screen opens, which then marks shaking as available.
		shadowOf(sensors).addSensor(accelerometer);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putBoolean("StrumOnAccelerometer", true).commit();
		StrumActivity activity = strumScreen();
		assertTrue(prefs.getBoolean("StrumOnAccelerometerAvailable", false));
		pressChord(activity, "G");
		// Drains anything that pressing G played.
		played();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
		// At rest, with gravity on z only, nothing is strummed.
		assertEquals("", played());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 25, 9.8f }).build());
		// The strings sound one per autoStrumSpeed ms, so six strings need five intervals.
		idle(5 * SettingsActivity.AppSettings.instance.autoStrumSpeed);
		assertEquals("t/43 t/47 t/50 t/55 t/59 t/67", played());
	}

	// Touching the neck sets the capo, shown on the strum screen and played
	@Test
	public void capoIsShownOnStrumScreenAndRaisesThePlayedNotes() throws Exception {
		CapoActivity capo = Robolectric.buildActivity(CapoActivity.class).setup().get();
		idle(10);
		float neck = capo.findViewById(R.id.img_neck).getHeight();
		// 30% down the neck lands on fret 2; x = 10 is inside the numbers image.
		touch(capo.findViewById(R.id.img_capo_numbers), neck * 0.3f, 10);
		assertEquals(2, AppState.capoFret);
		capo.finish();

		StrumActivity activity = strumScreen();
		TextView shown = (TextView) activity.findViewById(R.id.capoPos);
		assertEquals(View.VISIBLE, shown.getVisibility());
		assertEquals("Capo: 2", shown.getText().toString());
		pressChord(activity, "C");
		strumAcross(strumArea(activity));
		// Capo 2 raises each sample number by 2: 48 becomes 50 and 64 becomes 66.
		assertEquals("t/50 t/54 t/57 t/62 t/66", played());
	}

	// Capo rule: the touch snaps to the nearest of 9 fret lines; fret 0 hides the capo
	@Test
	public void capoSnapsToNearestOfNinePositions() {
		CapoActivity capo = Robolectric.buildActivity(CapoActivity.class).setup().get();
		idle(10);
		View numbers = capo.findViewById(R.id.img_capo_numbers), image = capo.findViewById(R.id.img_capo);
		float neck = capo.findViewById(R.id.img_neck).getHeight();
		// 0.23 and 0.24 fall on either side of the split between frets 1 and 2; 0.99 reaches the
		// last fret, 8.
		float[] touches = { 0.23f, 0.24f, 0.99f, 0.05f };
		int[] frets = { 1, 2, 8, 0 };
		for (int i = 0; i < touches.length; i++) {
			touch(numbers, neck * touches[i], 10);
			assertEquals(frets[i], AppState.capoFret);
			assertEquals(frets[i] == 0 ? View.GONE : View.VISIBLE, image.getVisibility());
		}
	}

	// The seek bar sets the dead zones, the guides follow, both values are kept on leaving
	@Test
	public void touchZonesEditorSetsRedrawsAndSaves() {
		ActivityController<StringWidthEditorActivity> controller = Robolectric.buildActivity(StringWidthEditorActivity.class).setup();
		StringWidthEditorActivity editor = controller.get();
		SeekBar bar = (SeekBar) editor.findViewById(R.id.width_adjuster);
		// 87 is the stored default.
		assertEquals(87, bar.getProgress());
		// Progress 70 gives a dead-zone factor of 0.3.
		bar.setProgress(70);
		assertEquals(0.3f, settings.stringDeadZoneFactor, 0.001f);
		StrumArea area = (StrumArea) editor.findViewById(R.id.strumArea);
		Canvas canvas = new Canvas(Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888));
		area.draw(canvas);
		float edge = AndroidVersion.dpToPx(10f), gap = (area.getWidth() - 2 * edge) / 6;
		// One guide per string.
		assertEquals(6, shadowOf(canvas).getRectPaintHistoryCount());
		// The first guide spans its gap less a dead zone on each side: from 0.3 to 0.7 of it.
		assertEquals(edge + gap * 0.3f, shadowOf(canvas).getDrawnRect(0).left, 0.01f);
		assertEquals(edge + gap * 0.7f, shadowOf(canvas).getDrawnRect(0).right, 0.01f);
		((CheckBox) editor.findViewById(R.id.allow_double_string_press)).setChecked(false);
		// The values are written on pause.
		controller.pause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(editor);
		assertEquals(0.3f, prefs.getFloat("StringDeadZoneFactor", 0), 0.001f);
		assertFalse(prefs.getBoolean("StringDeadZoneDoublePress", true));
	}

	// Player rules: signatures in base 16, one sample per note and instrument
	@Test
	public void signatureNotesAndSampleNames() throws Exception {
		int[] frets = { -1, 3, 2, 0, 1, 12 };
		// Each character is one string in base 16: 'x' is muted (-1) and 'c' is fret 12.
		for (int i = 0; i < 6; i++) assertEquals(frets[i], AppState.getFret("x3201c", i));
		// every name the player can form exists: frets 0..12 above a capo at 0..8
		java.util.TreeSet<String> names = new java.util.TreeSet<String>();
		for (char instrument : "tcfrv".toCharArray()) {
			AppState.instrument = instrument;
			for (AppState.capoFret = 0; AppState.capoFret <= 8; AppState.capoFret++) {
				for (int string = 1; string <= 6; string++) {
					for (int fret = 0; fret <= 12; fret++) names.add(AppState.getSampleName(AppState.getNote(string, fret)));
				}
			}
		}
		for (String name : names) RuntimeEnvironment.getApplication().getAssets().open(name + ".ogg").close();
		// 45 distinct names for each of the five instruments; a missing file makes open throw.
		assertEquals(5 * 45, names.size());
	}
}
