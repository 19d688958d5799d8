/*
 * A toggle button that shows one chord from ChordBoxManager. Setting its chord data sorts it as
 * normal, muted, down-strum or up-strum by comparing the signature with the manager's marker
 * values. That sort picks the label and the background. Checking a normal button can play a
 * scale-up animation that stays on until it is unchecked.
 */
package com.brirobex.SoloAir;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ToggleButton;

public class ChordBoxBtn extends ToggleButton {
	public ChordBoxBtn(Context context) {
		super(context);
	}

	public ChordBoxBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChordBoxBtn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	void setAllText(CharSequence text) {
		// The same text is set for both states, so toggling never changes the label.
		setText(text);
		setTextOn(text);
		setTextOff(text);
		setTextColor(Color.BLACK);
	}
	
	public void setChord(ChordBoxManager.ChordData chord) {
		// The button keeps the caller's ChordData object itself, so the setChordData call below
		// writes into that same object.
		this.chord = chord;
		setChordData(chord.name, chord.group, chord.signature);
	}

	public ChordBoxManager.ChordData getChord() { return this.chord; }

	public boolean isDownStrum() { return isDownStrum; }
	public boolean isUpStrum() { return isUpStrum; }
	/**
	 * Muted and strum buttons count as special and never run the press animation.
	 */
	public boolean isSpecial() { return isMuted || isDownStrum || isUpStrum; }

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);

		if (!isInEditMode()) {
			// The background is refreshed on every check change, because a muted button's drawable
			// depends on whether it is checked.
			updateBackground();

			// Special buttons never animate; the scale grows 7.5% around a point 20% from the top
			// and stays applied until unchecked, which always clears it.
			if (!checked || (animateOnCheck && !isSpecial())) {
				if (checked) {
					// The animation is built once, on first use, and then reused on each later
					// check.
					if (pressAnimation == null) {
						pressAnimation = new ScaleAnimation(1f, 1.075f, 1f, 1.075f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .2f);
						pressAnimation.setFillAfter(true);
						pressAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
						pressAnimation.setDuration(200);
					}
					startAnimation(pressAnimation);
				} else {
					clearAnimation();
				}
			}
		}
	}

	public void setChordData(String name, String group, String signature) {
		chord.name = name;
		chord.group = group;
		chord.signature = signature;
		// These three checks compare the signature against marker values, so a null signature
		// would throw here.
		isMuted = chord.signature.equals(ChordBoxManager.MUTED);
		isDownStrum = chord.signature.equals(ChordBoxManager.DOWN_STRUM);
		isUpStrum = chord.signature.equals(ChordBoxManager.UP_STRUM);

		// A muted button shows no label.
		setAllText(isMuted ? "" : chord.name);

		updateBackground();
	}

	void updateBackground() {
		// Normal buttons use the toggle drawable. Muted buttons look disabled unless checked, and
		// strum buttons use the green drawable.
		int resId = R.drawable.btn_chordtoggle;
		if (isMuted) {
			resId = (isChecked() ? R.drawable.btn_chordtoggle : R.drawable.btn_chord_disabled);
		} else if (isDownStrum || isUpStrum) {
			resId = R.drawable.btn_chordtoggle_green;
		}

		setBackgroundResource(resId);
	}

	public boolean animateOnCheck;

	/**
	 * ChordData is an inner class of ChordBoxManager, so it is created through the manager's
	 * singleton.
	 */
	private ChordBoxManager.ChordData chord = ChordBoxManager.instance.new ChordData();
	private boolean isMuted;
	private boolean isDownStrum;
	private boolean isUpStrum;
	private Animation pressAnimation;
}
