/*
 * Robolectric tests drive the page picker (WebActivity), the strum screen's overlay of the chosen
 * page, and the background music player through clicks, key events, menu items and activity
 * results, as a user would. Every strum screen built by strum() goes into one list, and tearDown
 * pauses, stops and destroys each of them. tearDown also clears recorded purchases and the shared
 * player's media player, so no test sees state left by another. After each action the main looper
 * is advanced with idle(), so posted and delayed work runs before the asserts. search() types into
 * the picker, presses search and adds the loaded address to the web view's history, which gives
 * Back a page to return to.
 */
package com.brirobex.SoloAir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import billing.iab.helper.util.IabHelper;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The lyrics overlay (WebActivity over the strum screen) and the background track. */
@RunWith(RobolectricTestRunner.class)
public class OverlayMusicTest {
	/**
	 * Holds every strum screen controller a test opens, so tearDown can take each one through the
	 * end of its lifecycle.
	 */
	private final java.util.List<ActivityController<StrumActivity>> opened = new java.util.ArrayList<ActivityController<StrumActivity>>();
	/**
	 * Prefix of the search address the picker builds from plain words: "Wonderwall" gives this
	 * prefix plus "wonderwall&page=1&order=myweight&type=300", lower-cased and with fixed paging
	 * parameters.
	 */
	private static final String SEARCH = "http://www.ultimate-guitar.com/search.php?title=";

	@Before
	public void setUp() {
		// billing is set up by the splash before the strum screen opens
		PremiumFeatures.instance.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// closed screens stop listening for purchases
		for (ActivityController<StrumActivity> c : opened) c.pause().stop().destroy();
		IabHelper.clearPurchases();
		// AppRuntime.player is static, so a media player left by the music test would still be
		// seen by the next test without this.
		AppRuntime.player.mediaPlayer = null;
	}

	private static void idle(int seconds) {
		// Runs every main-looper task due within the given seconds and moves the clock on by that
		// much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String search(WebActivity w, String text) {
		((EditText) w.findViewById(R.id.song_title_edit)).setText(text);
		w.findViewById(R.id.song_search_btn).performClick();
		idle(1);
		WebActivity.MyWebView web = (WebActivity.MyWebView) w.findViewById(R.id.www);
		// Text that yields no address, such as an empty string, leaves the URL null; nothing is
		// pushed and null is returned.
		if (web.getUrl() != null) {
			// the web engine keeps the visited page in its history
			shadowOf(web).pushEntryToHistory(web.getUrl());
		}
		return web.getUrl();
	}

	private ActivityController<StrumActivity> strum() {
		// setup() takes the screen through create, start and resume until it is visible; the idle
		// that follows lets its posted work finish.
		ActivityController<StrumActivity> c = Robolectric.buildActivity(StrumActivity.class).setup();
		opened.add(c);
		idle(1);
		return c;
	}

	// --- the jobs ---

	@Test
	public void findAPageGoBackAndSetItAsOverlay() {
		WebActivity w = Robolectric.buildActivity(WebActivity.class).setup().get();
		WebActivity.MyWebView web = (WebActivity.MyWebView) w.findViewById(R.id.www);
		View set = w.findViewById(R.id.song_set_overlay);
		// pages answer
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		// With no page loaded, the set-overlay button must stay disabled.
		assertNull(search(w, ""));
		assertFalse(set.isEnabled());
		assertEquals(SEARCH + "wonderwall&page=1&order=myweight&type=300", search(w, "Wonderwall"));
		assertTrue(set.isEnabled());
		assertEquals(View.VISIBLE, web.getVisibility());
		// A second page gives the history two entries, so the Back press below goes back rather
		// than leaving the screen.
		search(w, "tabs.example.org/song");
		// back goes back a page on release, and stays on the screen
		w.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		w.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Exactly one goBack call, and the picker must not start finishing.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(w.isFinishing());

		// The scroll offset and zoom set here must come back in the result as 120 and 1.5.
		web.scrollTo(0, 120);
		web.setScale(1.5f);
		set.performClick();
		assertTrue(w.isFinishing());
		Intent result = shadowOf(w).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
		assertEquals(web.getUrl(), result.getStringExtra("com.brirobex.Solo.OverlayURL"));
		assertEquals(120, result.getIntExtra("overlay.scroll.y", 0));
		// A delta of 0 means the zoom must match exactly.
		assertEquals(1.5f, result.getFloatExtra("overlay.zoom.scale", 0), 0);
		assertNotNull(result.getBundleExtra("com.brirobex.Solo.Overlay"));

		// without history Back leaves the screen
		w = Robolectric.buildActivity(WebActivity.class).setup().get();
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(w.isFinishing());
	}

	@Test
	public void overlayShowsOverStrumAreaSwitchesModesHidesSurvivesRotationAndReopensInEditor() {
		// not owned: the menu item leads to the purchase, not the editor
		StrumActivity a = strum().get();
		shadowOf(a).clickMenuItem(R.id.menu_search_www);
		Intent prompt = shadowOf(a).getNextStartedActivity();
		assertEquals(IAPActivity.class.getName(), prompt.getComponent().getClassName());
		assertEquals("solo.air.lyrics.overlay", prompt.getStringExtra("IAP_SKU"));

		// Recording the purchase only takes effect for a newly built screen; the first screen
		// stays in the list until tearDown.
		IabHelper.recordPurchase("solo.air.lyrics.overlay");
		ActivityController<StrumActivity> c = strum();
		a = c.get();
		shadowOf(a).clickMenuItem(R.id.menu_search_www);
		Intent editor = shadowOf(a).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), editor.getComponent().getClassName());
		// No overlay has been set yet, so the editor is opened without a URL.
		assertNull(editor.getStringExtra("com.brirobex.Solo.OverlayURL"));
		String url = "http://tabs.example.org/song";
		// Returns what the editor sends on set overlay: the marker bundle, the URL, scroll 40 and
		// zoom 1.2.
		shadowOf(a).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("com.brirobex.Solo.Overlay", new android.os.Bundle())
				.putExtra("com.brirobex.Solo.OverlayURL", url).putExtra("overlay.scroll.y", 40).putExtra("overlay.zoom.scale", 1.2f));
		idle(1);
		WebActivity.MyWebView web = (WebActivity.MyWebView) a.findViewById(R.id.webview);
		StrumArea strumArea = (StrumArea) a.findViewById(R.id.strumArea);
		View controls = a.findViewById(R.id.overlay_controls);
		assertEquals(url, web.getUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.VISIBLE, controls.getVisibility());
		assertEquals(View.VISIBLE, strumArea.getVisibility());
		// the page starts below the chord boxes
		assertEquals(a.findViewById(R.id.topLayout).getHeight(),
				((android.view.ViewGroup.MarginLayoutParams) a.findViewById(R.id.webview_frame).getLayoutParams()).topMargin);
		// read-only page: it shows through the dimmed guitar over it, which takes the touches;
		// in navigation mode the guitar is gone and the page takes them
		android.view.ViewGroup screen = (android.view.ViewGroup) strumArea.getParent();
		// A higher child index is drawn on top and receives touches first, so the strum area lies
		// over the page frame.
		assertTrue(screen.indexOfChild(strumArea) > screen.indexOfChild(a.findViewById(R.id.webview_frame)));
		final boolean[] strummed = {false};
		strumArea.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent e) {
				// The compound or keeps the flag true once a down has arrived; returning true
				// claims the gesture.
				return strummed[0] |= e.getAction() == MotionEvent.ACTION_DOWN;
			}
		});
		// A touch at the centre of the page must reach the strum area on top of it.
		touch(a, web);
		assertTrue(strummed[0]);

		// adjust: navigation mode hides the strum area, again: back to strumming under the page
		a.findViewById(R.id.btn_overlay_adjust).performLongClick();
		idle(2);
		assertEquals(View.GONE, strumArea.getVisibility());
		strummed[0] = false;
		touch(a, web);
		assertFalse(strummed[0]);
		a.findViewById(R.id.btn_overlay_adjust).performLongClick();
		idle(2);
		assertEquals(View.VISIBLE, strumArea.getVisibility());

		// clear hides it; the menu item shows it again
		a.findViewById(R.id.btn_overlay_clear).performLongClick();
		idle(2);
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(View.GONE, controls.getVisibility());
		// Rebuilding the menu lets onPrepareOptionsMenu set the show-hide item to its show title
		// now that the overlay is hidden.
		a.invalidateOptionsMenu();
		idle(1);
		android.view.Menu menu = shadowOf(a).getOptionsMenu();
		a.onPrepareOptionsMenu(menu);
		MenuItem showHide = menu.findItem(R.id.menu_overlay_show_hide);
		assertTrue(showHide.isVisible() && showHide.isEnabled());
		assertEquals(a.getString(R.string.str_menu_show_overlay), showHide.getTitle().toString());
		shadowOf(a).clickMenuItem(R.id.menu_overlay_show_hide);
		idle(2);
		assertEquals(View.VISIBLE, web.getVisibility());

		// rotation keeps the page and its place
		c.recreate();
		idle(1);
		a = c.get();
		web = (WebActivity.MyWebView) a.findViewById(R.id.webview);
		assertNotNull(web);
		assertEquals(url, web.getUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.overlay_controls).getVisibility());

		// the editor opens on the current page
		shadowOf(a).clickMenuItem(R.id.menu_search_www);
		editor = shadowOf(a).getNextStartedActivity();
		assertEquals(url, editor.getStringExtra("com.brirobex.Solo.OverlayURL"));
		// Opening the editor with the started intent checks that the passed URL is loaded and the
		// set button is enabled at once.
		WebActivity w = Robolectric.buildActivity(WebActivity.class, editor).setup().get();
		assertEquals(url, ((WebActivity.MyWebView) w.findViewById(R.id.www)).getUrl());
		assertTrue(w.findViewById(R.id.song_set_overlay).isEnabled());
	}

	/** The device's songs, as the media store answers a picked song. */
	public static class Songs extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.TITLE});
			c.addRow(new Object[] {"Blackbird"});
			return c;
		}
		@Override public String getType(Uri uri) { return "audio/mpeg"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void backgroundTrackPlaysWithTitleAndControlsPausesAndResumes() throws Exception {
		Uri song = Uri.parse("content://songs.test/1");
		Robolectric.buildContentProvider(Songs.class).create("songs.test");
		// Tells the shadow media player that the song URI can be played, with a duration of 180000
		// ms and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), song), new ShadowMediaPlayer.MediaInfo(180000, 0));
		IabHelper.recordPurchase("solo.air.background_music");
		// Saved before the screen opens, so 0.3 must already be the player's volume when the track
		// starts.
		SettingsActivity.AppSettings.instance.prefs.edit().putFloat("MusicVolume", 0.3f).commit();
		ActivityController<StrumActivity> c = strum();
		StrumActivity a = c.get();
		shadowOf(a).clickMenuItem(R.id.menu_play_music);
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// the picker covers the screen, then hands back the song
		c.pause().stop();
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(song));
		c.restart().start().resume();
		idle(1);

		TextView bar = nowPlaying(a.getWindow().getDecorView());
		assertNotNull(bar);
		assertEquals("Blackbird", bar.getText().toString());
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(AppRuntime.player.mediaPlayer.isPlaying());
		assertEquals(0.3f, shadowOf(AppRuntime.player.mediaPlayer).getLeftVolume(), 0.001f);
		assertEquals(android.media.AudioManager.STREAM_MUSIC, a.getVolumeControlStream());
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The tap is checked by reading NowPlaying's private controller field by reflection.
		java.lang.reflect.Field controls = NowPlaying.class.getDeclaredField("controller");
		controls.setAccessible(true);
		assertTrue(((android.widget.MediaController) controls.get(bar)).isShowing());
		// the volume setting follows while playing
		SettingsActivity.AppSettings.instance.prefs.edit().putFloat("MusicVolume", 0.6f).commit();
		// Only a commit is made, without reopening anything, so the player must follow the
		// preference change while it plays.
		assertEquals(0.6f, shadowOf(AppRuntime.player.mediaPlayer).getLeftVolume(), 0.001f);

		// Pausing the screen pauses the track, and resuming plays it again.
		c.pause();
		assertFalse(AppRuntime.player.mediaPlayer.isPlaying());
		c.resume();
		assertTrue(AppRuntime.player.mediaPlayer.isPlaying());
	}

	/** A finger put down in the middle of view, through the screen. */
	private static void touch(Activity a, View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		// Coordinates are window-relative: the view's location plus half its width and height.
		// Sent through the activity, so whichever view lies on top at that point receives it.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2, 0));
	}

	/**
	 * Depth-first search of the view tree for the first NowPlaying; for a view that is not a group
	 * the loop does not run, and the result is null when none is found.
	 */
	private static NowPlaying nowPlaying(View v) {
		if (v instanceof NowPlaying) return (NowPlaying) v;
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			NowPlaying n = nowPlaying(((android.view.ViewGroup) v).getChildAt(i));
			if (n != null) return n;
		}
		return null;
	}

	// --- the rules ---

	@Test
	public void searchAddressBuilding() {
		WebActivity w = Robolectric.buildActivity(WebActivity.class).setup().get();
		assertEquals("http://example.com/tabs", search(w, "Example.com/Tabs"));
		assertEquals("https://example.com/a", search(w, "https://example.com/a"));
	}
}
