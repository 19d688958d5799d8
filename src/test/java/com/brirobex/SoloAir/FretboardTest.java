/*
 * Drives the fretboard screen under Robolectric and checks which guitar samples each touch plays,
 * along with the chord drawer, fret-range and capo rules, pluck modes, the menus and recording.
 * `listen` swaps `AppState`'s audio engine and tracks for ones that append each played sample path
 * to `played`. `tap` then turns a touch into a MIDI note read from that path. `launch` must run
 * before any touch: it builds the activity, draws one frame so the fret area has its layout, and
 * installs the recorder. `AppState`'s fret fields and the settings singleton are static, so
 * `setUp` and `tearDown` reset them between tests.
 */
package com.brirobex.SoloAir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;
import billing.iab.helper.util.IabHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The fretboard screen: notes, chord drawer, fret range, pluck mode, capo, recording. */
@RunWith(RobolectricTestRunner.class)
public class FretboardTest {
	/** Sample paths of the notes the player played, oldest first. */
	static final List<String> played = new ArrayList<>();

	private ActivityController<FretboardActivity> controller;
	private FretboardActivity activity;
	private FretArea fretArea;

	@Before
	public void setUp() {
		// Static fields that survive between tests; every test starts from frets 1 to 5 and no
		// capo.
		AppState.capoFret = 0;
		AppState.firstFret = 1;
		AppState.lastFret = 5;
		played.clear();
		// as the splash screen does at start
		PremiumFeatures.instance.init(RuntimeEnvironment.getApplication());
		// Premium off, so paid features prompt unless a test records a purchase.
		PremiumFeatures.instance.setActive(false);
	}

	@After
	public void tearDown() {
		IabHelper.clearPurchases();
		AppState.capoFret = 0;
	}

	/** Puts a player in AppState's place that notes each sample it plays (no sound engine here). */
	static void listen() throws Exception {
		// Sets `AppState`'s private engine by reflection; `getSound` hands back the path itself,
		// so each track's source is the sample path.
		Field engine = AppState.class.getDeclaredField("engine");
		engine.setAccessible(true);
		engine.set(AppState.instance, new GuitarAudio.AudioEngine() {
			@Override public GuitarAudio.PlaybackTrack createTrack() { return null; }
			@Override public Object getSound(String path) { return path; }
			@Override public void preload(ArrayList<String> paths) { }
			@Override public void release2() { }
		});
		Field tracks = AppState.class.getDeclaredField("tracks");
		tracks.setAccessible(true);
		GuitarAudio.PlaybackTrack[] t = (GuitarAudio.PlaybackTrack[]) tracks.get(AppState.instance);
		// Replaces every track in place in `AppState`'s existing array; `play` appends the current
		// source, so `played` lists notes in play order.
		for (int i = 0; i < t.length; i++) {
			t[i] = GuitarAudio.INSTANCE.new PlaybackTrack() {
				Object source;
				@Override public void setSource(Object s, int version) { source = s; }
				@Override public void play(float volume) { played.add((String) source); }
			};
		}
	}

	private void launch() throws Exception {
		controller = Robolectric.buildActivity(FretboardActivity.class).setup();
		activity = controller.get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		fretArea = (FretArea) activity.findViewById(R.id.fretArea);
		// the render thread's first frame
		fretArea.onDraw(new Canvas(Bitmap.createBitmap(fretArea.getWidth(), fretArea.getHeight(), Bitmap.Config.ARGB_8888)));
		listen();
	}

	/**
	 * One event at (x, y) with the current time, recycled after dispatch.
	 */
	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Centre of string 6..1 (low E first, as drawn left to right). */
	private float stringX(int string) {
		// The width less a 10 dp margin on each side is split into six equal zones; string 6 gets
		// the first zone and string 1 the last.
		float margin = AndroidVersion.dpToPx(10f), zone = (fretArea.getWidth() - 2 * margin) / 6;
		// E.g. string 6 at margin + zone / 2 and string 1 at margin + 5.5 zones.
		return margin + zone * (6 - string) + zone / 2;
	}

	/** Taps string 6..1 at height y and returns the MIDI note played, or -1. */
	private int tap(int string, float y) {
		played.clear();
		touch(fretArea, MotionEvent.ACTION_DOWN, stringX(string), y);
		touch(fretArea, MotionEvent.ACTION_UP, stringX(string), y);
		// The note is the number after the last '/' of the first sample played, e.g.
		// "samples/t/64" gives 64.
		return played.isEmpty() ? -1 : Integer.parseInt(played.get(0).substring(played.get(0).lastIndexOf('/') + 1));
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		ShadowLooper.idleMainLooper();
	}

	// --- the jobs ---

	@Test
	public void touchingAStringPlaysItAtTheTouchedFret() throws Exception {
		launch();
		// string 6 (low E, 40) at the first row: fret 1; string 1 (high E, 64) below the frets: open
		assertEquals(41, tap(6, 2));
		assertEquals(64, tap(1, fretArea.getHeight() - 2));
		assertEquals("samples/t/64", played.get(0));
		// through the screen: the open-string area lies above the recording panel
		View screen = (View) fretArea.getParent();
		// Dispatched through the parent near the fret area's bottom edge, so the touch still
		// reaches the open-string zone.
		touch(screen, MotionEvent.ACTION_DOWN, stringX(6), fretArea.getBottom() - 2);
		touch(screen, MotionEvent.ACTION_UP, stringX(6), fretArea.getBottom() - 2);
		assertEquals("samples/t/40", played.get(played.size() - 1));
		// a second finger slides from fret 1 to the open string while the first rests
		float bottom = fretArea.getHeight() - 2;
		touch(fretArea, MotionEvent.ACTION_DOWN, stringX(6), 2);
		// Pointer index 1 goes down while pointer 0 stays on low E at fret 1.
		fretArea.dispatchTouchEvent(StrumSoundTest.fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				new float[] {stringX(6), stringX(1)}, new float[] {2, 2}));
		// Moving the second finger to the bottom plays open high E.
		fretArea.dispatchTouchEvent(StrumSoundTest.fingers(MotionEvent.ACTION_MOVE, new float[] {stringX(6), stringX(1)}, new float[] {2, bottom}));
		assertEquals("samples/t/64", played.get(played.size() - 1));
		touch(fretArea, MotionEvent.ACTION_UP, stringX(6), 2);
		// a held finger draws its pick
		assertFalse(frame().contains("pick_sprite"));
		touch(fretArea, MotionEvent.ACTION_DOWN, stringX(3), 2);
		assertTrue(frame().contains("pick_sprite"));
	}

	/** What the render thread draws for one frame. */
	private String frame() {
		// A fresh bitmap each time, so the description holds only this frame's draw calls.
		Canvas c = new Canvas(Bitmap.createBitmap(fretArea.getWidth(), fretArea.getHeight(), Bitmap.Config.ARGB_8888));
		fretArea.onDraw(c);
		return shadowOf(c).getDescription();
	}

	@Test
	public void chordDrawerOpensAndAHeldChordLiftsTheNotes() throws Exception {
		launch();
		SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.fret_layout_slider);
		menu(R.id.menu_chord_layout);
		settle(panel);
		assertTrue(panel.isPanelExpanded());
		// hold C (x32010): string 5 is fretted at 3, so a touch at fret 1 sounds fret 3
		ChordBoxBtn box = findBox("C");
		touch(box, MotionEvent.ACTION_DOWN, 1, 1);
		// While a chord box is held the blue pick is drawn.
		assertTrue(frame().contains("pick_sprite_blue"));
		// String 5 is A (45); C frets it at 3, so the touch sounds 48.
		assertEquals(48, tap(5, 2));
		touch(box, MotionEvent.ACTION_UP, 1, 1);
		// Released, the same touch at fret 1 is 45 + 1 = 46.
		assertEquals(46, tap(5, 2));
		assertFalse(frame().contains("pick_sprite_blue"));
		menu(R.id.menu_chord_layout);
		settle(panel);
		assertFalse(panel.isPanelExpanded());
	}

	/** Runs the drawer's slide animation frame by frame (nothing draws here). */
	private static void settle(View panel) {
		// Fifty steps of 20 ms give the drawer about one second to finish sliding.
		for (int i = 0; i < 50; i++) {
			panel.computeScroll();
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
	}

	private ChordBoxBtn findBox(String name) {
		ArrayList<View> found = new ArrayList<>();
		// Searches the top layout and keeps only the box whose text equals `name`, since the text
		// search also matches partial text.
		activity.findViewById(R.id.topLayout).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) if (v instanceof ChordBoxBtn && name.equals(((TextView) v).getText().toString())) return (ChordBoxBtn) v;
		throw new AssertionError("no box " + name);
	}

	@Test
	public void fretRangeDialogSavesTheDraggedRangeOnceOwned() throws Exception {
		// Owning the more-frets purchase lets a dragged range be saved.
		IabHelper.recordPurchase("solo.air.frets.more_frets");
		launch();
		menu(R.id.menu_fret_range);
		Dialog dialog = ShadowDialog.getLatestDialog();
		RangeSeekBar<?> slider = (RangeSeekBar<?>) ((android.view.ViewGroup) dialog.findViewById(R.id.fret_range_layout)).getChildAt(0);
		// Gives the slider a fixed size so thumb positions can be worked out.
		slider.layout(0, 0, 1120, 42);
		// the max thumb from 5 to 12 (x for v: 14 + (v - 1) / 11 * (1120 - 28))
		touch(slider, MotionEvent.ACTION_DOWN, 14 + 4 * 1092 / 11f, 20);
		touch(slider, MotionEvent.ACTION_MOVE, 1100, 20);
		touch(slider, MotionEvent.ACTION_UP, 1100, 20);
		assertEquals("Last fret 12", ((TextView) dialog.findViewById(R.id.lastFret)).getText().toString());
		dialog.findViewById(R.id.fret_range_done).performClick();
		assertEquals(12, PreferenceManager.getDefaultSharedPreferences(activity).getInt("LastFret", 0));
		assertEquals(1, AppState.firstFret);
		// twelve frets now: the last row is fret 12
		assertEquals(40 + 12, tap(6, fretArea.getHeight() * 0.82917f - 2));
	}

	@Test
	public void fretRangeFallsBackToThreeFretsAndPromptsWhileNotOwned() throws Exception {
		launch();
		menu(R.id.menu_fret_range);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Sets the range directly; without the purchase, Done falls back to frets 1 to 3, saves
		// nothing and opens the purchase screen for the frets item.
		activity.setFretRange(2, 9);
		dialog.findViewById(R.id.fret_range_done).performClick();
		assertEquals(1, AppState.firstFret);
		assertEquals(3, AppState.lastFret);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("LastFret"));
		Intent prompt = shadowOf(activity).getNextStartedActivity();
		assertEquals(IAPActivity.class.getName(), prompt.getComponent().getClassName());
		assertEquals("solo.air.frets.more_frets", prompt.getStringExtra("IAP_SKU"));
	}

	@Test
	public void pluckModeHelpCapoAndTouchZonesFromTheScreen() throws Exception {
		launch();
		// first run: the help overlay is up and a tap closes it
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		help.findViewById(R.id.fretboard_help_overlay).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(help.isShowing());

		menu(R.id.menu_pluck_method);
		Dialog pluck = ShadowDialog.getLatestDialog();
		pluck.findViewById(R.id.btn_touch_screen_limitations).performClick();
		ShadowLooper.idleMainLooper();
		Dialog limits = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) limits.findViewById(R.id.txt_limitations)).getText().length() > 0);
		limits.dismiss();
		// Choosing authentic mode closes the dialog and turns off `PluckImmediate`, both in
		// preferences and in the settings singleton.
		pluck.findViewById(R.id.title_authentic).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(pluck.isShowing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("PluckImmediate", true));
		assertFalse(SettingsActivity.AppSettings.instance.pluckImmediate);

		menu(R.id.menu_add_capo);
		assertEquals(CapoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		menu(R.id.menu_touch_zones);
		assertEquals(StringWidthEditorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recordStopPlayAndSaveFromThePanel() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		launch();
		View panel = activity.findViewById(R.id.recording_panel);
		View record = panel.findViewById(R.id.recording_record), play = panel.findViewById(R.id.recording_play);
		assertTrue(panel.isShown());
		assertFalse(play.isEnabled());
		record.performClick();
		// The take lives in the cache directory; the test writes three bytes into it before the
		// second click stops recording.
		File take = new File(activity.getCacheDir(), "recording.m4a");
		// the microphone (no sound hardware here) fills the take
		FileOutputStream out = new FileOutputStream(take);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		record.performClick();
		assertTrue(play.isEnabled());
		// Gives the take a 1000 ms duration, so after 2 s playback has ended and the play button
		// is unchecked again.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(take.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		play.performClick();
		assertTrue(((Checkable) play).isChecked());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(((Checkable) play).isChecked());

		// saving is paid: first the prompt, then the file
		panel.findViewById(R.id.recording_save).performClick();
		assertEquals("solo.air.save_recordings", shadowOf(activity).getNextStartedActivity().getStringExtra("IAP_SKU"));
		IabHelper.recordPurchase("solo.air.save_recordings");
		panel.findViewById(R.id.recording_save).performClick();
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Solo/Recordings").listFiles();
		assertEquals(3, saved[0].length());

		menu(R.id.menu_record);
		assertFalse(panel.isShown());
	}

	@Test
	public void leavingTheScreenStopsTheRecording() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		launch();
		View record = activity.findViewById(R.id.recording_record);
		record.performClick();
		assertTrue(((Checkable) record).isChecked());
		// Pausing the activity is enough to end recording.
		controller.pause();
		assertFalse(((Checkable) record).isChecked());
	}

	// --- the rules ---

	@Test
	public void rangeIsClippedToOneToTwelveAboveTheCapoAndTwoApart() throws Exception {
		launch();
		// With capo 4 the first usable fret is 5; the last is pushed to 7 so the range spans three
		// frets.
		AppState.capoFret = 4;
		activity.setFretRange(2, 5);
		assertEquals(5, AppState.firstFret);
		assertEquals(7, AppState.lastFret);
		// The top is capped at 12 and the first fret is pulled down to 10 to keep three frets.
		activity.setFretRange(11, 12);
		assertEquals(10, AppState.firstFret);
		assertEquals(12, AppState.lastFret);
		AppState.capoFret = 0;
		activity.setFretRange(1, 1);
		assertEquals(1, AppState.firstFret);
		assertEquals(3, AppState.lastFret);
	}

	@Test
	public void capoShiftsTheRangeAboveItKeepingItsWidthWhenOwned() throws Exception {
		IabHelper.recordPurchase("solo.air.frets.more_frets");
		launch();
		// Owned, so the range keeps its width of five frets.
		activity.setFretRange(3, 7);
		AppState.capoFret = 5;
		// The capo pushes 3 to 7 above fret 5 as 6 to 10; unowned with capo 2 it becomes the three
		// frets 3 to 5.
		capo();
		assertEquals(6, AppState.firstFret);
		assertEquals(10, AppState.lastFret);
		// a note under the capo sounds at the capo: open low E with capo 5 is 45
		assertEquals(45, tap(6, fretArea.getHeight() - 2));
		IabHelper.clearPurchases();
		AppState.capoFret = 2;
		capo();
		assertEquals(3, AppState.firstFret);
		assertEquals(5, AppState.lastFret);
	}

	private void capo() {
		menu(R.id.menu_add_capo);
		// Returns OK from the capo screen the menu started, so the activity applies the new
		// `capoFret`.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), android.app.Activity.RESULT_OK, null);
	}

	@Test
	public void fretRowsFollowTheTwelfthRootOfTwoAndTouchesMapToStringAndFret() throws Exception {
		launch();
		activity.setFretRange(1, 12);
		// fret i ends at 2 * 0.82917 * h * (1 - 2^(-i/12)); the 12th at 0.82917 * h
		float span = 2 * 0.82917f * fretArea.getHeight();
		// For fret 6: 1 - 2^(-0.5) ≈ 0.293, so its row ends near 0.486 of the height; just above
		// is fret 6 (46), just below fret 7 (47).
		float end6 = span * (1 - (float) Math.pow(2, -6 / 12.0));
		assertEquals(40 + 6, tap(6, end6 - 1));
		assertEquals(40 + 7, tap(6, end6 + 1));
		// String 2 is B (59), so fret 6 is 65.
		assertEquals(59 + 6, tap(2, end6 - 1));
		// Just below the 12th fret's end is the open-string zone: 40 on low E.
		assertEquals(40, tap(6, span / 2 + 1));
		// touches in the gap between two strings play nothing in immediate mode
		float gapX = (stringX(6) + stringX(5)) / 2;
		played.clear();
		touch(fretArea, MotionEvent.ACTION_DOWN, gapX, 2);
		assertTrue(played.isEmpty());
	}

	@Test
	public void authenticModeSoundsTheHeldFretWhenTheOpenStringIsPlucked() throws Exception {
		launch();
		// Authentic mode is set through preferences; the `finally` restores the static setting so
		// later tests pluck immediately.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("PluckImmediate", false).commit();
		try {
			// a finger on string 4 at fret 1 sounds nothing; plucking below the frets sounds fret 1
			fretArea.handleTouch(stringX(4), 2, 0, MotionEvent.ACTION_DOWN);
			assertTrue(played.isEmpty());
			// A second pointer plucking the open zone sounds the held fret, 50 + 1.
			fretArea.handleTouch(stringX(4), fretArea.getHeight() - 2, 1, MotionEvent.ACTION_POINTER_DOWN);
			assertEquals("samples/t/" + (50 + 1), played.get(0));
		} finally {
			SettingsActivity.AppSettings.instance.pluckImmediate = true;
		}
	}
}
