/*
 * A screen for adjusting the on-screen chord buttons over an image of the instrument. It works
 * with either a grid or a carousel layout. A draggable bar sets the height of the chord box, and a
 * seek bar sets the button size. A menu item switches between the two layouts, and long-pressing a
 * carousel arrow picks what it does. Each change goes straight into the shared AppSettings
 * instance and rebuilds the buttons through ChordBoxManager. The sizes, arrow roles and layout
 * choice are saved to preferences when the screen pauses.
 */
package com.brirobex.SoloAir;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public class ChordBoxEditorActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chord_box_editor);

		// getRawY counts from the top of the screen and the layout starts below the status bar, so
		// drag positions are shifted by the status bar height.
		dragOffsetY = AndroidVersion.getStatusBarHeight(this);

		strumArea = (ImageView) findViewById(R.id.strumArea);
		final LinearLayout topLayout = (LinearLayout) findViewById(R.id.topLayout);

		final Button chordBoxSizeButton = (Button) findViewById(R.id.btn_chord_box_size);
		final int boxHeight = AndroidVersion.dpToPx(settings.chordBoxSize);
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidVersion.dpToPx(25));
		// The size bar sits right below the box. The box view is one pixel taller, so its edge
		// meets the bar.
		params.topMargin = boxHeight;
		chordBoxSizeButton.setLayoutParams(params);

		final View boxView = findViewById(R.id.box_view);
		final RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, boxHeight + 1);
		boxView.setLayoutParams(boxParams);

		chordBoxSizeButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// The pressed look is shown only while a finger is down. Release and
						// cancel both restore the solid drawable.
						chordBoxSizeButton.setBackgroundResource(R.drawable.btn_wide_dashed_default);
						break;
					case MotionEvent.ACTION_MOVE:
						int minHeight = AndroidVersion.dpToPx(settings.chordBtnSize + 10);
						int maxHeight = strumArea.getHeight() - chordBoxSizeButton.getHeight();
						// Centres the bar on the finger, then clamps it. The minimum is 10 dp more
						// than a button, and the maximum keeps the bar inside the strum image.
						// Example: rawY 600, status bar 50, bar height 50 → 525 px. The max is
						// applied last, so it wins if the two limits cross.
						int newHeight = Math.max(minHeight, (int) event.getRawY() - dragOffsetY - chordBoxSizeButton.getHeight() / 2);
						newHeight = Math.min(newHeight, maxHeight);

						params.topMargin = newHeight;
						boxParams.height = newHeight + 1;

						// Settings keep the height in dp, while the layout works in pixels.
						settings.chordBoxSize = AndroidVersion.pxToDp(newHeight);
						refreshChordBoxes();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						chordBoxSizeButton.setBackgroundResource(R.drawable.btn_wide_solid_pressed);
						break;
				}

				return true;
			}
		});

		final ChordBoxManager chordBoxManager = ChordBoxManager.instance;

		// The grid and carousel configs are filled in once. refreshChordBoxes only updates their
		// sizes and picks which one to lay out.
		gridConfig.container = topLayout;
		gridConfig.visible = true;
		gridConfig.carousel = false;
		gridConfig.buttonSize = settings.chordBtnSize;
		gridConfig.boxSize = settings.chordBoxSize;
		gridConfig.selectable = true;
		gridConfig.clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only one chord button stays checked: the previous selection is cleared before
				// the tapped one is checked and recorded.
				ChordBoxBtn btn = chordBoxManager.getSelectedChordBox(true);
				if (btn != null) {
					btn.setChecked(false);
				}

				ChordBoxBtn button = (ChordBoxBtn) v;
				button.setChecked(true);
				chordBoxManager.setCheckedButton(button);
			}
		};

		final ViewGroup carouselControls = (ViewGroup) findViewById(R.id.carousel_controls);
		carouselConfig.container = carouselControls;
		carouselConfig.visible = true;
		carouselConfig.carousel = true;
		carouselConfig.buttonSize = settings.chordBtnSize;
		carouselConfig.selectable = true;
		carouselConfig.binder = new ChordBoxManager.ChordBoxBinder() {
			@Override
			public void bind(View view) {
				// Every carousel control is registered for a context menu, which lets the user
				// choose what the left and right arrows do.
				registerForContextMenu(view);
			}
		};
		carouselConfig.touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The same single-selection steps as the grid click run on every touch event, and
				// returning true consumes the touch.
				ChordBoxBtn btn = chordBoxManager.getSelectedChordBox(true);
				if (btn != null) {
					btn.setChecked(false);
				}

				ChordBoxBtn button = (ChordBoxBtn) v;
				button.setChecked(true);
				chordBoxManager.setCheckedButton(button);

				return true;
			}
		};

		SeekBar heightAdjuster = (SeekBar) findViewById(R.id.height_adjuster);
		// The seek bar's progress is the button size above its 30 dp minimum
		heightAdjuster.setProgress(settings.chordBtnSize - 30);
		heightAdjuster.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				settings.chordBtnSize = progress + 30;

				// The box must be at least 10 dp taller than a button, so a bigger button can push
				// the box taller, while a smaller one leaves it as it is. Example: progress 20 →
				// 50 dp buttons → box at least 60 dp.
				int newHeight = AndroidVersion.dpToPx(settings.chordBtnSize + 10);
				newHeight = Math.max(newHeight, AndroidVersion.dpToPx(settings.chordBoxSize));
				params.topMargin = newHeight;
				boxParams.height = newHeight + 1;

				settings.chordBoxSize = AndroidVersion.pxToDp(newHeight);
				refreshChordBoxes();
			}
		});

		final View gridControls = findViewById(R.id.grid_controls);
		boolean carousel = SettingsActivity.AppSettings.instance.chordCarousel;
		// Only the controls for the active layout are shown.
		carouselControls.setVisibility(carousel ? View.VISIBLE : View.GONE);
		gridControls.setVisibility(carousel ? View.GONE : View.VISIBLE);

		refreshChordBoxes();
		ActivityHelper.apply(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The image is reloaded on each resume, so instrument or left-handed changes made
		// elsewhere appear on return.
		setInstrumentImage(AppState.instrument);
	}

	@Override
	public void onPause() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("ChordBtnSize", settings.chordBtnSize);
		editor.putInt("ChordBoxSize", settings.chordBoxSize);
		editor.putInt("CarouselBtnLeft", settings.carouselBtnLeft);
		editor.putInt("CarouselBtnRight", settings.carouselBtnRight);
		editor.putBoolean("ChordCarousel", settings.chordCarousel);
		// apply saves in the background, which keeps the pause from blocking.
		editor.apply();

		super.onPause();
	}

	void refreshChordBoxes() {
		if (settings.chordCarousel) {
			carouselConfig.buttonSize = settings.chordBtnSize;
			ChordBoxManager.instance.layoutCarousel(carouselConfig);
		} else {
			gridConfig.buttonSize = settings.chordBtnSize;
			gridConfig.boxSize = SettingsActivity.AppSettings.instance.chordBoxSize;
			ChordBoxManager.instance.bindLayout(gridConfig);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.carousel_btn_context, menu);
		// The view's id is kept because onContextItemSelected does not say which view opened the
		// menu.
		contextViewId = v.getId();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (contextViewId == R.id.carousel_btn_left) {
			// Stored codes: 2 for next, 1 for previous, 0 for any other item.
			settings.carouselBtnLeft = (
				item.getItemId() == R.id.carousel_btn_context_next ? 2 :
				(item.getItemId() == R.id.carousel_btn_context_prev ? 1 : 0)
			);
		}

		if (contextViewId == R.id.carousel_btn_right) {
			settings.carouselBtnRight = (
				item.getItemId() == R.id.carousel_btn_context_next ? 2 :
				(item.getItemId() == R.id.carousel_btn_context_prev ? 1 : 0)
			);
		}

		refreshChordBoxes();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.chord_box_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.menu_layout_type:
				settings.chordCarousel = !settings.chordCarousel;
				refreshChordBoxes();

				final View gridControls = findViewById(R.id.grid_controls);
				final View carouselControls = findViewById(R.id.carousel_controls);
				// settings is this same AppSettings instance, so this reads the value that was
				// just toggled.
				boolean carousel = SettingsActivity.AppSettings.instance.chordCarousel;
				carouselControls.setVisibility(carousel ? View.VISIBLE : View.GONE);
				gridControls.setVisibility(carousel ? View.GONE : View.VISIBLE);

				// From API 11 the menu must be invalidated so onPrepareOptionsMenu can retitle the
				// toggle item.
				if (AndroidVersion.isApiLevelAtLeast(11)) {
					invalidateOptionsMenu();
				}

				break;
			default:
				handled = super.onMenuItemSelected(featureId, item);
				break;
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.menu_layout_type);
		// The title names the layout the user would switch to.
		item.setTitle(settings.chordCarousel ? R.string.cbe_switch_grid : R.string.cbe_switch_carousel);
		return true;
	}

	void setInstrumentImage(char instrumentType) {
		int resourceId = 0;
		// 'f', 'r' and 'v' use the electric image; every other type, including 't' and 'c', uses
		// the acoustic one.
		switch (instrumentType) {
			case 't':
			case 'c':
				resourceId = R.drawable.acoustic;
				break;
			case 'f':
			case 'r':
			case 'v':
				resourceId = R.drawable.electric;
				break;
			default:
				resourceId = R.drawable.acoustic;
				break;
		}

		try {
			// The current bitmap is recycled before the new one is decoded. Any failure here, such
			// as a drawable that is not a BitmapDrawable, is only printed, and the old image
			// stays.
			BitmapDrawable d = (BitmapDrawable) strumArea.getDrawable();
			Bitmap b = d.getBitmap();
			b.recycle();

			b = BitmapFactory.decodeResource(getResources(), resourceId);

			// Left-handed mode mirrors the acoustic image horizontally. The unflipped copy is
			// recycled once the mirrored one exists.
			if (SettingsActivity.AppSettings.instance.leftyMode && resourceId == R.drawable.acoustic) {
				Matrix matrix = new Matrix();
				matrix.preScale(-1.0f, 1.0f);
				Bitmap flipped = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, false);
				b.recycle();
				b = flipped;
			}

			strumArea.setImageBitmap(b);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int contextViewId;
	private ImageView strumArea;
	private int dragOffsetY;

	private final ChordBoxManager.ChordBoxConfig gridConfig = ChordBoxManager.instance.new ChordBoxConfig();
	private final ChordBoxManager.ChordBoxConfig carouselConfig = ChordBoxManager.instance.new ChordBoxConfig();
	private final SettingsActivity.AppSettings settings = SettingsActivity.AppSettings.instance;
}
