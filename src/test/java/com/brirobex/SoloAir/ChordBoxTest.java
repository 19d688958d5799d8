/*
 * Robolectric tests that drive the chord-box screens through their real views, menus and dialogs,
 * then check the shared singletons behind them: ChordBoxManager, ChordDatabase, AppSettings and
 * PremiumFeatures. Before each test, billing is set up with no trial running. After each test, the
 * helper's recorded purchases are cleared and the chord database is closed. Layout files are
 * written straight into the data directory as tab-separated lines. The helpers find views by
 * walking the tree, pump the main looper and wait for the chord book's background loader.
 */
package com.brirobex.SoloAir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import billing.iab.helper.util.IabHelper;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Chord boxes, chord book, chord editor, backup and the chord-box editor, as a new user meets them. */
@RunWith(RobolectricTestRunner.class)
public class ChordBoxTest {
	/**
	 * SKUs the tests record as bought through the billing helper, to pass the paid checks for
	 * saving layouts and custom chords.
	 */
	private static final String SAVE = "solo.air.chords.save_layout", CUSTOM = "solo.air.chords.custom";
	private static final ChordBoxManager boxes = ChordBoxManager.instance;
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PremiumFeatures.instance.init(app); // as SplashActivity does on every start
		PremiumFeatures.instance.setActive(false); // no trial running
	}

	@After
	public void tearDown() {
		IabHelper.clearPurchases();
		ChordDatabase.instance.close();
	}

	// --- the jobs ---

	@Test
	public void strumScreenCarouselSelectsChordsAndStrumBoxPlaysItsPanelChord() throws Exception {
		// Each layout line has three tab-separated fields: a group, the shown label and a
		// six-character signature. The X line becomes the Down strum box.
		layout("Test", "G\tG\t320003", "C\tC\tx32010", "X\tDown\t>>>>>>");
		boxes.loadLayout("Test", false);
		// Set before the activity is built, so its layout uses the carousel; the single
		// HorizontalScrollView below confirms it.
		SettingsActivity.AppSettings.instance.chordCarousel = true;
		Activity strum = Robolectric.buildActivity(StrumActivity.class).setup().get();
		idle();
		ViewGroup top = (ViewGroup) strum.findViewById(R.id.topLayout);
		assertEquals(1, find(top, HorizontalScrollView.class).size());
		List<ChordBoxBtn> b = find(top, ChordBoxBtn.class);
		assertEquals("G C Down", names(b));
		touch(b.get(2)); // no chord chosen in the panel yet: its first chord
		assertTrue(b.get(0).isChecked());
		// G is 320003 and has no x, so the first string is not muted.
		assertFalse(AppState.instance.isStringMuted(0));
		touch(b.get(1));
		assertTrue(b.get(1).isChecked() && !b.get(0).isChecked());
		assertTrue(AppState.instance.isStringMuted(0)); // C: x32010
		// Choosing G and then C makes C the panel's last choice, which the strum box then plays
		// instead of the first chord.
		touch(b.get(0));
		touch(b.get(1));
		touch(b.get(2)); // the panel's last choice, C
		assertTrue(b.get(1).isChecked() && !b.get(0).isChecked() && !b.get(2).isChecked());
		assertTrue(AppState.instance.isStringMuted(0));
	}

	@Test
	public void chordBookListsGroupsAssignsChordsEditsAndSavesLayouts() throws Exception {
		ActivityController<ChordBookActivity> c = Robolectric.buildActivity(ChordBookActivity.class).setup();
		ChordBookActivity book = c.get();
		idle();
		List<ChordBoxBtn> b = find(book.findViewById(R.id.chord_layout), ChordBoxBtn.class);
		assertEquals("C G Am F D Em A E7", names(b));
		// the first box is selected: its chord, group and list show
		assertTrue(b.get(0).isChecked());
		assertEquals("C", text(book, R.id.chordViewText));
		assertTrue(((ToggleButton) book.findViewById(R.id.chord_group_c)).isChecked());
		assertEquals("C Cm C7", rows(book));
		// tapping a box shows its chord
		b.get(2).performClick();
		assertEquals("Am", text(book, R.id.chordViewText));
		assertEquals("A Am A7", rows(book));
		// a group button lists its chords; tapping one assigns it to the selected box
		click(book, R.id.chord_group_g);
		assertEquals("G Gm G7", rows(book));
		// Row 2 of group G is G7, and it replaces Am in the selected third box.
		tapRow(book, 2);
		assertEquals("G7", text(book, R.id.chordViewText));
		assertEquals("G7", b.get(2).getText().toString());
		// insert in front of the selected box, then delete it again, from the context menu
		book.onContextItemSelected(new RoboMenuItem(R.id.chord_btn_context_insert));
		b = find(book.findViewById(R.id.chord_layout), ChordBoxBtn.class);
		assertEquals("C G  G7 F D Em A E7", names(b));
		assertTrue(b.get(2).isChecked());
		book.onContextItemSelected(new RoboMenuItem(R.id.chord_btn_context_delete));
		assertEquals("C G G7 F D Em A E7", names(find(book.findViewById(R.id.chord_layout), ChordBoxBtn.class)));
		// saving is paid: marked in the menu, and the purchase prompt first
		String locked = book.getString(R.string.purchase_locked);
		// Before the purchase, the title carries the locked mark that applyLock appends.
		assertTrue(menu(book).findItem(R.id.menu_save_layout).getTitle().toString().endsWith(locked));
		// While the SKU is not owned, the click opens the product page with the SKU as IAP_SKU
		// instead of the save dialog.
		shadowOf(book).clickMenuItem(R.id.menu_save_layout);
		Intent prompt = shadowOf(book).getNextStartedActivity();
		assertEquals(IAPActivity.class.getName(), prompt.getComponent().getClassName());
		assertEquals(SAVE, prompt.getStringExtra("IAP_SKU"));
		// After the purchase is recorded, a freshly built menu no longer has the mark.
		IabHelper.recordPurchase(SAVE);
		assertFalse(menu(book).findItem(R.id.menu_save_layout).getTitle().toString().endsWith(locked));
		// A name made only of blanks is refused; a real name is saved.
		assertEquals("Layout not saved", saveLayout(book, "  "));
		assertEquals("Layout saved", saveLayout(book, "Mine"));
		// clear, then load the saved layout
		shadowOf(book).clickMenuItem(R.id.menu_clear_layout);
		// Clearing leaves eight empty boxes, which join into seven spaces.
		assertEquals("       ", names(find(book.findViewById(R.id.chord_layout), ChordBoxBtn.class)));
		shadowOf(book).clickMenuItem(R.id.menu_load_layout);
		idle();
		AlertDialog load = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the row by the name's place in the book's own list of layout names.
		shadowOf(load).clickOnItem(Arrays.asList(book.listLayoutNames()).indexOf("Mine"));
		idle();
		assertEquals("Layout loaded", ShadowToast.getTextOfLatestToast());
		assertEquals("C G G7 F D Em A E7", names(find(book.findViewById(R.id.chord_layout), ChordBoxBtn.class)));
		// help
		shadowOf(book).clickMenuItem(R.id.menu_help);
		idle();
		assertEquals(book.getString(R.string.lea_chord_library_help), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// every stop keeps the layout as "Last Used"
		c.pause().stop();
		assertTrue(new File(AndroidVersion.getDataDir() + "Last Used").exists());
	}

	@Test
	public void chordEditorAddsReplacesAndTheBookDeletesAChord() {
		ActivityController<ChordBookActivity> c = Robolectric.buildActivity(ChordBookActivity.class).setup();
		ChordBookActivity book = c.get();
		idle();
		shadowOf(book).clickMenuItem(R.id.menu_chord_add_new);
		Intent add = shadowOf(book).getNextStartedActivity();
		c.pause().stop(); // the book stays behind the editor
		ChordEditorActivity editor = Robolectric.buildActivity(ChordEditorActivity.class, add).setup().get();
		EditText name = (EditText) editor.findViewById(R.id.chord_edt_name);
		// Keys are appended one at a time, and the b after the root letter comes out as the flat
		// sign.
		for (String key : new String[] { "D", "b", "m", "7" }) name.append(key);
		assertEquals("D\u266Dm7", name.getText().toString());
		((Spinner) editor.findViewById(R.id.chord_edt_group)).setSelection(9); // Db
		int[] frets = { 0, 5, 7, 5, 6, 5 }; // x46454
		// Spinner ids run consecutively from signature_spinner_1; with these positions the stored
		// signature reads x46454, as the edit intent below shows.
		for (int i = 0; i < 6; i++) ((Spinner) editor.findViewById(R.id.signature_spinner_1 + i)).setSelection(frets[i]);
		idle();
		// custom chords are paid: the purchase flow and its toast first
		editor.findViewById(R.id.chord_edt_save_as).performClick();
		Intent prompt = shadowOf(editor).getNextStartedActivity();
		assertEquals(IAPActivity.class.getName(), prompt.getComponent().getClassName());
		assertEquals(CUSTOM, prompt.getStringExtra("IAP_SKU"));
		// A refused save leaves the editor open, so the same editor can save again after the
		// purchase.
		assertEquals("Saving your own chords needs the full version", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		IabHelper.recordPurchase(CUSTOM);
		editor.findViewById(R.id.chord_edt_save_as).performClick();
		// back in the book: the new chord ends its group
		assertEquals("D\u266D D\u266Dm D\u266D7 D\u266Dm7", backToBook(editor, c, R.id.chord_group_d, R.id.btn_flat));
		// Row 3 is the new chord, selected so the edit menu acts on it.
		tapRow(book, 3);
		// edit: Replace moves it to group C#
		shadowOf(book).clickMenuItem(R.id.menu_chord_edit);
		Intent edit = shadowOf(book).getNextStartedActivity();
		// The edit intent carries the stored signature.
		assertEquals("x46454", edit.getStringExtra("Signature"));
		c.pause().stop();
		editor = Robolectric.buildActivity(ChordEditorActivity.class, edit).setup().get();
		((Spinner) editor.findViewById(R.id.chord_edt_group)).setSelection(7); // C#
		idle();
		editor.findViewById(R.id.chord_edt_replace).performClick();
		// Replace moves the row, so it now ends group C sharp.
		assertEquals("C\u266F C\u266Fm C\u266F7 D\u266Dm7", backToBook(editor, c, R.id.chord_group_c, R.id.btn_sharp));
		// delete asks, then removes the row
		tapRow(book, 3);
		shadowOf(book).clickMenuItem(R.id.menu_chord_del);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		click(book, R.id.btn_sharp);
		// The group is back to the three chords it started with.
		assertEquals("C\u266F C\u266Fm C\u266F7", rows(book));
	}

	@Test
	public void backupAndRestoreFromTheChordBookThroughTheStrumScreen() throws Exception {
		StrumActivity strum = Robolectric.buildActivity(StrumActivity.class).setup().get();
		idle();
		ChordBookActivity book = openBook(strum);
		// restore with no backup fails
		restore(book, strum);
		assertEquals("Could not restore the backup", ShadowToast.getTextOfLatestToast());
		// Each restore finishes the book, so a fresh book is opened from the strum screen.
		book = openBook(strum);
		// The layout file is written after the book opened, and the backup still includes it.
		layout("Mine", "C\tC\tx32010");
		shadowOf(book).clickMenuItem(R.id.menu_bak_backup);
		assertEquals("Backup saved to /Solo/Backup", ShadowToast.getTextOfLatestToast());
		File backup = new File(Environment.getExternalStorageDirectory(), "Solo/Backup");
		assertTrue(new File(backup, "GuitarData").length() > 0);
		assertTrue(new File(backup, "Mine").exists());
		// lose the layout and a chord, then restore
		new File(AndroidVersion.getDataDir() + "Mine").delete();
		Cursor row = ChordDatabase.instance.queryChord("C", "C");
		// Deletes the C chord by its row id, which is column 0 of the query.
		ChordDatabase.instance.deleteRow(row.getLong(0));
		row.close();
		restore(book, strum);
		assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(AndroidVersion.getDataDir() + "Mine").exists());
		ChordDatabase.instance.close(); // the book's onStop, then the next book's onStart
		ChordDatabase.instance.open(app);
		// Exactly one C row after reopening: restored, and not doubled.
		assertEquals(1, ChordDatabase.instance.queryChord("C", "C").getCount());
	}

	@Test
	public void chordBoxEditorSetsSizesTypeAndSideButtonsAndSavesThem() {
		ActivityController<ChordBoxEditorActivity> c = Robolectric.buildActivity(ChordBoxEditorActivity.class).setup();
		ChordBoxEditorActivity editor = c.get();
		idle();
		SettingsActivity.AppSettings settings = SettingsActivity.AppSettings.instance;
		ViewGroup grid = (ViewGroup) editor.findViewById(R.id.topLayout);
		assertEquals(8, find(grid, ChordBoxBtn.class).size());
		// the seek bar sets the button size
		((SeekBar) editor.findViewById(R.id.height_adjuster)).setProgress(40);
		assertEquals(70, settings.chordBtnSize);
		// dragging the handle sets the box height, at least a button and 10 dp
		View handle = editor.findViewById(R.id.btn_chord_box_size);
		handle.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0));
		// Moves to 200 dp below the top of the content, counting the status bar and centring on
		// the handle, which sets a height of 200.
		handle.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, AndroidVersion.dpToPx(200f) + AndroidVersion.getStatusBarHeight(editor) + handle.getHeight() / 2));
		handle.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 0));
		assertEquals(200, settings.chordBoxSize);
		// Dragging to the top clamps to the minimum: a button size of 70 plus 10 gives 80.
		handle.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 0));
		assertEquals(80, settings.chordBoxSize);
		// the menu switches to the carousel; its left button gets "next" from its context menu
		shadowOf(editor).clickMenuItem(R.id.menu_layout_type);
		assertTrue(settings.chordCarousel);
		ViewGroup carousel = (ViewGroup) editor.findViewById(R.id.carousel_controls);
		assertEquals(View.VISIBLE, carousel.getVisibility());
		// In carousel mode the grid is emptied and the carousel row holds the boxes.
		assertEquals(0, grid.getChildCount());
		editor.findViewById(R.id.carousel_btn_left).performLongClick();
		idle();
		// Item 2 of the button's choice list is Next, stored as carouselBtnLeft 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(2, settings.carouselBtnLeft);
		List<ChordBoxBtn> b = find(carousel, ChordBoxBtn.class);
		Button left = (Button) editor.findViewById(R.id.carousel_btn_left);
		assertEquals("Next", left.getText().toString());
		// A touch down on the left button now moves the selection from box 0 to box 1.
		left.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0));
		assertTrue(b.get(1).isChecked() && !b.get(0).isChecked());
		// all of it is saved on leaving
		c.pause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(70, prefs.getInt("ChordBtnSize", 0));
		assertEquals(80, prefs.getInt("ChordBoxSize", 0));
		assertEquals(2, prefs.getInt("CarouselBtnLeft", 0));
		assertTrue(prefs.getBoolean("ChordCarousel", false));
	}

	// --- the rules ---

	@Test
	public void layoutFileRoundTripAndSelectionAfterRebuild() throws Exception {
		// Seven lines that mix chords, a repeated A sharp and three strum boxes, one of them Mute.
		layout("Song", "A#\tA\u266F\tx13331", "X\tMute\txxxxxx", "C\tC\tx32010", "A#\tA\u266F\tx13331", "X\tDown\t>>>>>>", "G\tG\t320003", "X\tUp\t<<<<<<");
		boxes.loadLayout("Song", false);
		assertTrue(boxes.saveLayout("Copy"));
		// Saving the loaded layout under another name writes an identical file.
		assertEquals(new String(java.nio.file.Files.readAllBytes(new File(AndroidVersion.getDataDir() + "Song").toPath()), "UTF-8"),
				new String(java.nio.file.Files.readAllBytes(new File(AndroidVersion.getDataDir() + "Copy").toPath()), "UTF-8"));
		// the player gets each chord once, no special boxes
		assertEquals(Arrays.asList("x13331", "x32010", "320003"), boxes.getChords());
		// a selection survives a rebuild into another container, and a reload that keeps it
		ChordBoxManager.ChordBoxConfig cfg = boxes.new ChordBoxConfig();
		cfg.container = new LinearLayout(app);
		cfg.selectable = true;
		boxes.bindLayout(cfg);
		assertEquals(1, find(cfg.container, ScrollView.class).size());
		// Box 2 is the C that follows the Mute box.
		boxes.setCheckedButton(find(cfg.container, ChordBoxBtn.class).get(2));
		cfg.container = new LinearLayout(app);
		boxes.layoutCarousel(cfg);
		List<ChordBoxBtn> b = find(cfg.container, ChordBoxBtn.class);
		assertTrue(b.get(2).isChecked());
		// The selected box is the very view in the new container.
		assertEquals(b.get(2), boxes.getSelectedChordBox(true));
		// each strum box plays its own panel: Down the C chosen before it, Up the first chord after Down
		assertEquals("C", boxes.findByStrum(true).getText().toString());
		assertEquals("G", boxes.findByStrum(false).getText().toString());
		boxes.loadLayout("Copy", true);
		boxes.layoutCarousel(cfg);
		assertEquals("C", boxes.getSelectedChordBox(false).getText().toString());
		// a missing file leaves the layout as it was
		boxes.loadLayout("Nothing", false);
		// Still the three chords of Copy.
		assertEquals(3, boxes.getChords().size());
	}

	@Test
	public void everyGroupButtonAndAccidentalListsThatGroupInOrder() {
		ChordBookActivity book = Robolectric.buildActivity(ChordBookActivity.class).setup().get();
		idle();
		String[] suffix = { "", "#", "b" };
		int[] acc = { R.id.btn_natural, R.id.btn_sharp, R.id.btn_flat };
		// The eight group buttons have consecutive ids from chord_group_a, and each is tried with
		// natural, sharp and flat.
		for (int g = 0; g < 8; g++) {
			for (int a = 0; a < 3; a++) {
				click(book, R.id.chord_group_a + g);
				click(book, acc[a]);
				// Group index 7 gets no accidental suffix, so all three of its passes list the
				// same group.
				String group = ChordBookActivity.NOTE_NAMES[g] + (g == 7 ? "" : suffix[a]);
				Cursor rows = ((android.support.v4.widget.CursorAdapter) ((ListView) book.findViewById(android.R.id.list)).getAdapter()).getCursor();
				// B#, Cb, E# and Fb hold no chords: only then, and not after them, the empty text shows
				boolean none = Arrays.asList("B#", "Cb", "E#", "Fb").contains(group);
				assertEquals(group, none, book.findViewById(android.R.id.empty).isShown());
				assertTrue(group, none ? rows.getCount() == 0 : rows.getCount() >= 3);
				for (int i = 0; rows.moveToPosition(i); i++) {
					assertEquals(group, rows.getString(1));
					// Column 1 of each row is its group, and its position in column 4 counts 1, 2,
					// 3 in cursor order.
					assertEquals(i + 1, rows.getInt(4));
				}
			}
		}
	}

	@Test
	public void databaseQueriesAndPositionsAcrossInsertMoveDelete() {
		ChordDatabase db = ChordDatabase.instance;
		db.open(app);
		// The new chord lands at position 4, after the group's three.
		db.saveChord("E", "E'sus", "0224xx");
		Cursor c = db.queryChord("E", "E'sus", "0224xx");
		long id = c.getLong(0);
		assertEquals(4, c.getInt(4));
		c.close();
		Cursor e = db.queryChord("E", "E");
		db.updateChord(e.getLong(0), "F", "E", "022100"); // moved: the group closes up, F grows
		e.close();
		// E leaving its group moves the new chord from 4 to 3, while E joins F as its fourth.
		assertEquals(3, db.queryRow(id).getInt(4));
		assertEquals(4, db.queryChord("F", "E").getInt(4));
		db.deleteRow(db.queryChord("F", "F").getLong(0));
		// Deleting F closes the gap, so E moves up from 4 to 3.
		assertEquals(3, db.queryChord("F", "E").getInt(4));
		assertEquals(0, db.queryChord("F", "F").getCount());
		db.close();
		db.open(app); // reopened, not filled twice
		// Three rows remain: Fm, F7 and the moved E.
		assertEquals(3, db.queryGroup("F").getCount());
	}

	// --- helpers ---

	private static void idle() {
		// Runs the main looper's tasks due within the next second, so posted work and dialogs
		// settle.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static void layout(String name, String... lines) throws Exception {
		// A layout file is plain text named after the layout in the data directory, with one box
		// per line.
		FileWriter w = new FileWriter(AndroidVersion.getDataDir() + name);
		for (String line : lines) w.write(line + "\n");
		w.close();
	}

	private static MotionEvent event(int action, int y) {
		long now = SystemClock.uptimeMillis();
		// x is always 0; callers vary only y.
		return MotionEvent.obtain(now, now, action, 0, y, 0);
	}

	private static void touch(View v) {
		v.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0));
		// A down and then an up at the origin, for views that react to touches.
		v.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 0));
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
		// The chord book's list loads on a background thread: wait until its cursor arrives.
		for (int i = 0; i < 500 && a instanceof FragmentActivity
				&& ((FragmentActivity) a).getSupportLoaderManager().hasRunningLoaders(); i++) {
			try { Thread.sleep(10); } catch (InterruptedException e) { }
			idle();
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String names(List<ChordBoxBtn> list) {
		StringBuilder s = new StringBuilder();
		// Labels are joined with single spaces, so an empty box shows as an extra space.
		for (int i = 0; i < list.size(); i++) s.append(i > 0 ? " " : "").append(list.get(i).getText());
		return s.toString();
	}

	private static String rows(Activity a) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is the cursor moved to that row, and column 2 holds the chord
			// name.
			s.append(i > 0 ? " " : "").append(((Cursor) list.getAdapter().getItem(i)).getString(2));
		}
		return s.toString();
	}

	private static void tapRow(Activity a, int pos) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// Goes through the list's item click with a real row view, as a tap would.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
		idle();
	}

	private static Menu menu(Activity a) {
		// Builds a fresh menu on each call, so the titles follow the current purchases.
		Menu menu = new com.android.internal.view.menu.MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static String saveLayout(ChordBookActivity book, String name) {
		shadowOf(book).clickMenuItem(R.id.menu_save_layout);
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.dialog_layoutname_edit)).setText(name);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** The editor closes; the book comes back and lists a group. */
	private static String backToBook(Activity editor, ActivityController<ChordBookActivity> c, int group, int accidental) {
		assertTrue(editor.isFinishing());
		// The book was stopped when the editor opened; starting and resuming it lets it reload.
		c.start().resume();
		idle();
		click(c.get(), group);
		click(c.get(), accidental);
		return rows(c.get());
	}

	private static ChordBookActivity openBook(StrumActivity strum) {
		shadowOf(strum).clickMenuItem(R.id.menu_chord_layout);
		// The book is started for a result, which restore later hands back to the strum screen.
		Intent i = shadowOf(strum).getNextStartedActivityForResult().intent;
		ChordBookActivity book = Robolectric.buildActivity(ChordBookActivity.class, i).setup().get();
		idle();
		return book;
	}

	private static void restore(ChordBookActivity book, StrumActivity strum) {
		shadowOf(book).clickMenuItem(R.id.menu_bak_restore);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(book.isFinishing());
		// Result 10 is what the book finishes with after a restore; the next line delivers it to
		// the strum screen by hand.
		assertEquals(10, shadowOf(book).getResultCode());
		shadowOf(strum).receiveResult(new Intent(strum, ChordBookActivity.class), 10, null);
		idle();
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> find(View v, Class<T> cls) {
		List<T> out = new ArrayList<T>();
		// Depth-first, so views come in layout order with the root first.
		if (cls.isInstance(v)) out.add((T) v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(find(((ViewGroup) v).getChildAt(i), cls));
		}
		return out;
	}
}
