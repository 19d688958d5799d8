/*
 * Turns touches on the view into plucks of six strings laid out as vertical bands across its
 * width. onMeasure stores the size. The first onDraw lays out the positions and colours, and only
 * then makes the view its own touch listener, so handleTouch never runs without positions. onTouch
 * passes every sample of every finger to handleTouch, which maps x to a string, skips dead zones
 * and calls playString when that finger reaches a new string. pointerStrings keeps each finger's
 * string between events.
 */
package com.brirobex.SoloAir;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

public class StrumArea extends ImageView implements View.OnTouchListener {

	private static final float EDGE_MARGIN = AndroidVersion.dpToPx(10.0f);

	private static final String[] STRING_NAMES = new String[] { "String6", "String5", "String4", "String3", "String2", "String1" };

	public boolean showGuides = false;

	private Paint[] paints;
	private float[] positions;
	private boolean hidden = false;
	private float bottomInset = 50;
	private float currentAlpha = 1.0f;
	private SoundEffectPlayer soundPlayer;
	private Vibrator vibrator;

	/**
	 * Holds the last string played for each pointer id, or -1 when there is none. Only ids 0 to 9
	 * are tracked; onTouch and handleTouch ignore higher ids.
	 */
	private final int[] pointerStrings = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	public StrumArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}
	}

	public StrumArea(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}
	}

	public void setSoundPlayer(SoundEffectPlayer player) {
		this.soundPlayer = player;
	}

	void setupStrings() {
		bottomInset = AndroidVersion.dpToPx(bottomInset);

		positions = new float[6];
		paints = new Paint[6];

		int fullWidth = (int) width;
		// Each string sits at the right edge of one of six equal slices. Example: a width of 620
		// px and a 10 px margin give a slice of 100 and positions 110, 210, ..., 610, so the last
		// one lies at the width minus the margin.
		float slice = (fullWidth - 2 * EDGE_MARGIN) / 6.0f;
		float curpos = EDGE_MARGIN + slice;
		for (int i = 0; i < 6; i++) {
			positions[i] = curpos;
			curpos += slice;
			paints[i] = new Paint();
			paints[i].setColor(Color.rgb(0, 255 - i * 42, i * 42));
			paints[i].setAlpha(100);
		}
		// Touches are accepted only from here on, once positions are set. The positions use the
		// width measured before the first draw and are not recomputed later.
		setOnTouchListener(this);
	}

	void fade(final float targetAlpha) {
		AlphaAnimation ani = new AlphaAnimation(currentAlpha, targetAlpha);
		ani.setFillAfter(true);
		ani.setDuration(800);
		ani.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (targetAlpha == 0) {
					setVisibility(View.GONE);
					clearAnimation();
				}
			}
		});
		currentAlpha = targetAlpha;
		// The view is made VISIBLE first, so a fade-in works after an earlier fade-out left it
		// GONE. hidden changes at once, so touches stop at the start of a fade-out, not at its
		// end.
		setVisibility(View.VISIBLE);
		hidden = targetAlpha == 0f;
		this.startAnimation(ani);
	}

	private float width;

	private float height;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = getMeasuredWidth();
		height = getMeasuredHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isInEditMode()) {
			return;
		}
		if (positions == null) {
			setupStrings();
		}

		if (!showGuides) {
			return;
		}

		float fullHeight = height;

		float[] localPositions = positions;
		float deadzoneFactor = SettingsActivity.AppSettings.instance.stringDeadZoneFactor;
		// The bands use the same geometry as the dead-zone check in handleTouch, so each rectangle
		// marks where a touch plays that string. Example: a spacing of 100 and a factor of 0.1
		// give a slice of 10, so the band for the string at 210 runs from 120 to 200.
		float slice = (localPositions[1] - localPositions[0]) * deadzoneFactor;
		float startX = EDGE_MARGIN + slice;
		Paint[] localPaints = paints;
		for (int i = 0; i < 6; i++) {
			canvas.drawRect(startX, 0, localPositions[i] - slice, fullHeight, localPaints[i]);
			startX = localPositions[i] + slice;
		}
	}

	void playString(int num, float volumePercent) {
		AppState state = AppState.instance;
		int stringNum = num;
		if (SettingsActivity.AppSettings.instance.leftyMode) {
			// Lefty mode mirrors the index: touched string 0 plays string 5, and 5 plays 0.
			// Muting, the pluck and the sound name all use the mirrored number.
			stringNum = 6 - num - 1;
		}
		if (!state.isStringMuted(stringNum)) {
			state.pluck(stringNum, volumePercent);
			// The pulse uses the touched position, not the mirrored string
			if (SettingsActivity.AppSettings.instance.animateStringsV2) {
				ActivityHelper.pulse(num);
			}
			if (!SettingsActivity.AppSettings.instance.enableVibration) {
				return;
			}

			try {
				if (SettingsActivity.AppSettings.instance.hapticsEnabled && soundPlayer != null && SoundEffectPlayer.enabled) {
					soundPlayer.play(STRING_NAMES[stringNum]);
				} else {
					vibrator.vibrate(25);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure turns the vibration setting off, so later plucks return before
				// reaching this block.
				SettingsActivity.AppSettings.instance.enableVibration = false;
			}
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!(AppState.instance.touchEnabled && !hidden)) {
			return true;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_MOVE:
			final int historySize = event.getHistorySize();
			final int pointerCount = event.getPointerCount();
			// Batched historical samples are replayed oldest first for every pointer, so a fast
			// swipe that crosses several strings within one event still plucks each of them.
			for (int h = 0; h < historySize; h++) {
				for (int i = 0; i < pointerCount; i++) {
					int pointerId = event.getPointerId(i);
					handleTouch(event.getHistoricalX(i, h), event.getHistoricalY(i, h), pointerId);
				}
			}
			int actionIdx = event.getActionIndex();
			// A move carries every finger's latest sample; a down only the new finger's.
			for (int i = 0; i < pointerCount; i++) {
				if (event.getActionMasked() == MotionEvent.ACTION_MOVE || i == actionIdx) {
					handleTouch(event.getX(i), event.getY(i), event.getPointerId(i));
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			int pointerIndex = event.getActionIndex();
			final int p = event.getPointerId(pointerIndex);
			if (p < pointerStrings.length) {
				pointerStrings[p] = -1;
			}
			break;
		}
		return true;
	}

	void handleTouch(float x, float y, int pointer) {
		if (pointer >= pointerStrings.length) {
			return; // only a limited number of pointers is tracked
		}

		// Find out if touch is in dead zone and what string it's closest to
		float[] localPositions = positions;
		int newString = -1;
		for (int i = 0; i < 6; i++) {
			// The first position at or to the right of x picks the string, so x above 110 and up
			// to 210 in the example layout maps to string 1. An x beyond the last position leaves
			// -1, and nothing plays.
			if (x <= localPositions[i]) {
				newString = i;
				break;
			}
		}

		// Check for dead zone
		float slice = localPositions[1] - localPositions[0];
		float deadzoneFactor = SettingsActivity.AppSettings.instance.stringDeadZoneFactor;
		slice *= deadzoneFactor;
		if (newString != -1) {
			float startX = newString == 0 ? EDGE_MARGIN + slice : localPositions[newString - 1] + slice;
			float endX = localPositions[newString] - slice;

			if (x <= startX || x >= endX) {
				return; // in the dead zone, so pass
			}
		}

		int oldString = pointerStrings[pointer];
		// A string plays only when it changes, so dragging within one band plucks once.
		if (newString != -1 && newString != oldString) {
			float volumePercent = 1.0f;
			if (SettingsActivity.AppSettings.instance.variableVolume) {
				float offset = AndroidVersion.dpToPx(SettingsActivity.AppSettings.instance.chordBoxSize);
				float range = height - bottomInset - offset;
				// Volume grows with y below the chord box. With a height of 1000, bottomInset 50
				// px and an offset of 100, the range is 850: y 525 gives 0.5, and y 150 gives
				// 0.059, which is raised to the 0.2 floor. Values past the range exceed 1 before
				// guitarVolume scales them.
				volumePercent = Math.max(0.2f, (y - offset) / range);
			}
			volumePercent *= SettingsActivity.AppSettings.instance.guitarVolume;
			pointerStrings[pointer] = newString;
			playString(newString, volumePercent);
		}
	}
}
