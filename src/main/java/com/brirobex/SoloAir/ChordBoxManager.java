package com.brirobex.SoloAir;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Owns the current layout of chord boxes: an ordered list of chords, saved as files in the data
 * directory (one box per line: group, name and signature separated by tabs), and the buttons built
 * from it as a grid or a carousel.
 */
public class ChordBoxManager {
	public static final ChordBoxManager instance = new ChordBoxManager();

	/**
	 * Special boxes: a muted box and the down and up strum boxes; they are never loaded as chords.
	 */
	static final String MUTED = "xxxxxx", DOWN_STRUM = ">>>>>>", UP_STRUM = "<<<<<<";

	public class ChordData {
		public String name = "";
		public String group = "X";
		public String signature = MUTED;
	}

	public interface ChordBoxBinder {
		void bind(View view);
	}

	/** Where and how a layout is built; sizes are in dp. */
	public class ChordBoxConfig {
		public ViewGroup container;
		public int buttonSize = 60;
		public int boxSize;
		public View.OnTouchListener touchListener;
		public View.OnClickListener clickListener;
		public ChordBoxBinder binder;
		/** The selected box is shown checked when the layout is built. */
		public boolean selectable;
		public boolean visible;
		/**
		 * Set by callers, not read: the build method called picks grid or carousel (FretboardActivity
		 * sets carousel yet follows the setting), editing is only ever false, and the selection always
		 * persists.
		 */
		public boolean carousel;
		public boolean editing;
		public boolean persistSelection;
		public boolean animate = true;
		/**
		 * Height in px of the last build of this config, read back by measureHeight.
		 */
		int height;
	}

	private final ArrayList<ChordData> chords = new ArrayList<ChordData>();
	private final ArrayList<ChordBoxBtn> buttons = new ArrayList<ChordBoxBtn>();
	/** Chosen chord per strum box, by index: the chord boxes before a strum box form its panel. */
	private final HashMap<Integer, Integer> panelChoice = new HashMap<Integer, Integer>();
	/**
	 * Index into chords and buttons; -1 only while there are no chords.
	 */
	private int selected = -1;
	/**
	 * Config of the last build; begin empties its container when the next build goes elsewhere.
	 */
	private ChordBoxConfig current;

	public void init(Context context) {
		if (new File(AndroidVersion.getDataDir() + "Last Used").exists()) {
			loadLayout("Last Used", false);
		} else try {
			// The bundled layouts are copied later by StrumActivity, so the first start reads one
			// straight from the assets.
			read(context.getAssets().open("Basic Chords"), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void loadLayout(String name, boolean keepSelection) {
		try {
			// When the file cannot be opened or read, the current chords and selection stay as
			// they were.
			read(new FileInputStream(AndroidVersion.getDataDir() + name), keepSelection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void read(InputStream in, boolean keepSelection) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		ArrayList<ChordData> list = new ArrayList<ChordData>();
		for (String line; (line = reader.readLine()) != null;) {
			String[] parts = line.split("\t");
			// split drops trailing empty fields, so a line with an empty signature has fewer than
			// three parts and is skipped; extra fields are ignored.
			if (parts.length < 3) continue;
			list.add(chord(parts[0], parts[1], parts[2]));
		}
		reader.close();
		// The old layout is replaced only after the whole file has been read.
		chords.clear();
		chords.addAll(list);
		panelChoice.clear();
		// With keepSelection the old index is clamped into range, e.g. 7 with 5 chords becomes 4
		// and -1 becomes 0; otherwise the first box.
		selected = chords.isEmpty() ? -1 : keepSelection ? Math.min(Math.max(selected, 0), chords.size() - 1) : 0;
	}

	public synchronized boolean saveLayout(String name) {
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(AndroidVersion.getDataDir() + name), "UTF-8");
			// A group or name holding a tab or newline would not read back as one box.
			for (ChordData c : chords) out.write(c.group + "\t" + c.name + "\t" + c.signature + "\n");
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private ChordData chord(String group, String name, String signature) {
		ChordData c = new ChordData();
		c.group = group;
		c.name = name;
		c.signature = signature;
		return c;
	}

	/** Inserts a blank box in front of the selected one; the new box becomes the selection. */
	public synchronized void addChordBox() {
		// An out-of-range selection, including -1, appends the box at the end.
		if (selected < 0 || selected > chords.size()) selected = chords.size();
		chords.add(selected, chord("X", "Mute", MUTED));
		// Stored panel choices are indexes that shift on insert, so they are dropped.
		panelChoice.clear();
	}

	/** Removes the selected box; the last box left is blanked instead. */
	public synchronized void removeChordBox() {
		if (selected < 0 || selected >= chords.size()) return;
		// At least one box always remains.
		if (chords.size() == 1) chords.set(0, chord("X", "Mute", MUTED));
		else chords.remove(selected);
		// Removing the last box moves the selection to the new last one.
		selected = Math.min(selected, chords.size() - 1);
		panelChoice.clear();
	}

	/** Blanks every box, keeping their number. */
	public synchronized void clearLayout() {
		for (int i = 0; i < chords.size(); i++) chords.set(i, chord("X", "Mute", MUTED));
		panelChoice.clear();
	}

	/** The signatures the player loads: each chord once, special boxes left out. */
	public synchronized ArrayList<String> getChords() {
		ArrayList<String> list = new ArrayList<String>();
		for (ChordData c : chords) {
			// A chord appearing in several boxes is loaded only once.
			if (!isSpecial(c.signature) && !list.contains(c.signature)) list.add(c.signature);
		}
		return list;
	}

	private static boolean isSpecial(String signature) {
		return signature.equals(MUTED) || signature.equals(DOWN_STRUM) || signature.equals(UP_STRUM);
	}

	/** The selected box; with checkedOnly, only while it is checked. */
	public synchronized ChordBoxBtn getSelectedChordBox(boolean checkedOnly) {
		// Checked against buttons, which can be shorter than chords until the layout is rebuilt.
		if (selected < 0 || selected >= buttons.size()) return null;
		ChordBoxBtn btn = buttons.get(selected);
		return (!checkedOnly || btn.isChecked()) ? btn : null;
	}

	public synchronized void setCheckedButton(ChordBoxBtn btn) {
		int index = buttons.indexOf(btn);
		if (index < 0) return;
		selected = index;
		// Special boxes never become a panel's choice.
		if (btn.isSpecial()) return;
		// The choice belongs to the first strum box after it: in C, G, >>, Am, << tapping G
		// records 2 -> 1 and tapping Am records 4 -> 3.
		for (int i = index + 1; i < chords.size(); i++) {
			if (isStrum(i)) {
				panelChoice.put(i, index);
				break;
			}
		}
	}

	private boolean isStrum(int index) {
		String sig = chords.get(index).signature;
		return sig.equals(DOWN_STRUM) || sig.equals(UP_STRUM);
	}

	/** The chord a strum box plays: the one chosen in its panel, else the panel's first chord. */
	public synchronized ChordBoxBtn findByStrum(boolean down) {
		String sig = down ? DOWN_STRUM : UP_STRUM;
		int start = 0;
		// start is the first index of the current panel, just after the previous strum box;
		// buttons may be shorter than chords.
		for (int i = 0; i < chords.size() && i < buttons.size(); i++) {
			if (!isStrum(i)) continue;
			if (chords.get(i).signature.equals(sig)) {
				Integer choice = panelChoice.get(i);
				// The stored choice counts only if it still lies inside this panel.
				if (choice != null && choice >= start) return buttons.get(choice);
				for (int k = start; k < i; k++) {
					if (!buttons.get(k).isSpecial()) return buttons.get(k);
				}
				// Only the first strum box of that direction is used; if its panel holds no chord
				// the answer is null even when a later panel has one.
				return null;
			}
			// A strum box of the other direction also ends a panel.
			start = i + 1;
		}
		return null;
	}

	/** Builds the layout as a grid of rows, scrolling when taller than the box. */
	public synchronized void bindLayout(ChordBoxConfig cfg) {
		ViewGroup root = begin(cfg);
		Context context = root.getContext();
		int size = AndroidVersion.dpToPx(cfg.buttonSize);
		// Example: 1080 px wide with 165 px buttons gives 6 columns; never fewer than 1.
		int columns = Math.max(1, context.getResources().getDisplayMetrics().widthPixels / size);
		LinearLayout grid = new LinearLayout(context);
		grid.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = null;
		for (int i = 0; i < chords.size(); i++) {
			if (i % columns == 0) {
				row = new LinearLayout(context);
				// The weight sum is the column count, so a short last row keeps cells of full size
				// instead of stretching them.
				row.setWeightSum(columns);
				grid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
			}
			row.addView(createButton(cfg, context, i), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		cfg.height = grid.getChildCount() * size;
		// boxSize 0 means no cap; above the cap the grid scrolls.
		if (cfg.boxSize > 0) cfg.height = Math.min(cfg.height, AndroidVersion.dpToPx(cfg.boxSize));
		ScrollView scroll = new ScrollView(context);
		scroll.addView(grid);
		root.addView(scroll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cfg.height));
	}

	/** Builds the layout as one scrolling row between two side buttons (previous/next). */
	public synchronized void layoutCarousel(ChordBoxConfig cfg) {
		ViewGroup root = begin(cfg);
		Context context = root.getContext();
		int size = AndroidVersion.dpToPx(cfg.buttonSize);
		LinearLayout strip = new LinearLayout(context);
		for (int i = 0; i < chords.size(); i++) {
			// Carousel boxes are one and a half times as wide as they are high.
			strip.addView(createButton(cfg, context, i), new LinearLayout.LayoutParams(size * 3 / 2, size));
		}
		HorizontalScrollView scroll = new HorizontalScrollView(context);
		scroll.addView(strip);
		SettingsActivity.AppSettings settings = SettingsActivity.AppSettings.instance;
		LinearLayout bar = new LinearLayout(context);
		bar.addView(sideButton(cfg, context, scroll, R.id.carousel_btn_left, settings.carouselBtnLeft));
		bar.addView(scroll, new LinearLayout.LayoutParams(0, size, 1));
		bar.addView(sideButton(cfg, context, scroll, R.id.carousel_btn_right, settings.carouselBtnRight));
		cfg.height = size;
		root.addView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
	}

	public int measureHeight(ChordBoxConfig cfg) {
		return cfg.height;
	}

	private ViewGroup begin(ChordBoxConfig cfg) {
		// The boxes live in one place at a time: a build elsewhere empties the previous container.
		if (current != null && current.container != cfg.container) current.container.removeAllViews();
		current = cfg;
		cfg.container.removeAllViews();
		if (cfg.visible) cfg.container.setVisibility(View.VISIBLE);
		// Buttons are rebuilt in chord order, so a button index is the chord index.
		buttons.clear();
		return cfg.container;
	}

	private ChordBoxBtn createButton(ChordBoxConfig cfg, Context context, int index) {
		ChordBoxBtn btn = new ChordBoxBtn(context);
		btn.setMinHeight(0);
		btn.setMinWidth(0);
		btn.setChord(chords.get(index));
		btn.animateOnCheck = cfg.animate;
		if (cfg.touchListener != null) btn.setOnTouchListener(cfg.touchListener);
		if (cfg.clickListener != null) btn.setOnClickListener(cfg.clickListener);
		if (cfg.binder != null) cfg.binder.bind(btn);
		buttons.add(btn);
		// Only a selectable layout shows the selection checked.
		if (index == selected && cfg.selectable) btn.setChecked(true);
		return btn;
	}

	/** action: 0 none, 1 previous, 2 next; the button passes its touches on to the box it steps to. */
	private Button sideButton(final ChordBoxConfig cfg, Context context, final HorizontalScrollView scroll, int id, final int action) {
		Button side = new Button(context);
		side.setId(id);
		side.setText(action == 2 ? R.string.chordbox_next : action == 1 ? R.string.chordbox_prev : R.string.chordbox_none);
		side.setOnTouchListener(new View.OnTouchListener() {
			ChordBoxBtn target;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					// The target is chosen on the down event only, so the rest of the gesture goes
					// to the same box.
					target = step(action);
					// Centres the box: left 600, width 240 and a 1000 px view scroll to 220.
					if (target != null) scroll.smoothScrollTo(target.getLeft() - (scroll.getWidth() - target.getWidth()) / 2, 0);
				}
				if (target != null) press(cfg, target, event);
				// Not consumed, so the button still shows its press and offers its context menu.
				return false;
			}
		});
		if (cfg.binder != null) cfg.binder.bind(side);
		return side;
	}

	private synchronized ChordBoxBtn step(int action) {
		int count = buttons.size();
		if (action == 0 || count == 0) return null;
		// Wraps round: next from the last box gives 0, and adding count - 1 for previous keeps the
		// remainder non-negative. With no selection both go to the first box. The selection itself
		// is not changed here.
		int index = selected < 0 ? 0 : (selected + (action == 2 ? 1 : count - 1)) % count;
		return buttons.get(index);
	}

	private void press(ChordBoxConfig cfg, ChordBoxBtn target, MotionEvent event) {
		// A touch listener gets the whole gesture; a click listener only gets a click on the down
		// event.
		if (cfg.touchListener != null) cfg.touchListener.onTouch(target, event);
		else if (cfg.clickListener != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) target.performClick();
	}

	/** The watch's change-chord tap: selects the next (true) or previous box as a touch on it would. */
	public void changeChord(boolean next) {
		ChordBoxBtn target = step(next ? 2 : 1);
		if (target == null || current == null) return;
		long now = SystemClock.uptimeMillis();
		// A single down event at 0, 0 with no matching up.
		MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0);
		press(current, target, event);
		// Returned to the pool that obtain took it from.
		event.recycle();
	}
}
