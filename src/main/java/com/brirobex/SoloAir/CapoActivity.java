/*
 * Shows a guitar neck and lets the user drag along a fret-number strip to place a capo. Fret
 * positions come from fixed ratios of the neck image's measured height. Touches snap to the
 * nearest fret, and the result is saved in AppState.capoFret. Fret 0 hides the capo image.
 */
package com.brirobex.SoloAir;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class CapoActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capo);
		Analytics.logEvent("g_Add_Capo");

		capoLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		capoImage = (ImageView) findViewById(R.id.img_capo);
		View numbers = findViewById(R.id.img_capo_numbers);
		numbers.setOnTouchListener(new CapoTouchListener());

		setTitle(R.string.ca_set_capo);
		Toast.makeText(this, R.string.ca_capo_instruction, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onResume() {
		super.onResume();

		final View neckView = findViewById(R.id.img_neck);
		// The neck has no height until it is laid out, so the positions are computed in a posted
		// runnable. Only after that does it restore the saved capo fret.
		neckView.post(new Runnable() {
			@Override
			public void run() {
				float height = (float) neckView.getHeight();
				for (int i = 0; i < NUM_FRETS; ++i) {
					fretPositions[i] = height * fretRatios[i];
				}

				moveCapo(AppState.capoFret);
			}
		});
	}

	void moveCapo(int fret) {
		AppState.capoFret = fret;

		int top = (int) fretPositions[fret];
		// Raises the capo image 15 dp above the fret line. The same LayoutParams object is reused
		// on each move.
		capoLayoutParams.topMargin = top - AndroidVersion.dpToPx(15);
		capoImage.setLayoutParams(capoLayoutParams);

		capoImage.setVisibility((AppState.capoFret == 0 ? View.GONE : View.VISIBLE));
	}

	private class CapoTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float y = event.getY();

			// A touch below every fret line falls through to the last fret, 8.
			int fret = NUM_FRETS - 1;
			for (int i = 0; i < NUM_FRETS; ++i) {
				if (y < fretPositions[i]) {
					fret = i;

					// This snaps to whichever neighbouring line is closer. Example with a 1000 px
					// neck (lines at 34, 174, 299…): y=200 first falls under 299 (fret 2). The
					// distance to 174 is 26 and to 299 is 99, so the result is fret 1.
					if (fret > 0) {
						float m1 = fretPositions[fret - 1];
						float m2 = fretPositions[fret];

						float d1 = Math.abs(m1 - y);
						float d2 = Math.abs(m2 - y);

						if (d1 < d2) {
							--fret;
						}
					}
					break;
				}
			}

			// The capo is moved only when the fret changes, so a drag that stays near one line
			// does no layout work.
			if (fret != AppState.capoFret) {
				moveCapo(fret);
			}

			return true;
		}
	}

	final static int NUM_FRETS = 9;
	/**
	 * One fraction of the neck height per fret line, from top to bottom; there must be NUM_FRETS
	 * entries.
	 */
	private final float[] fretRatios = new float[] { .034f, .174f, .299f, .424f, .542f, .650f, .754f, .852f, .942f };
	private final float[] fretPositions = new float[NUM_FRETS];
	private ImageView capoImage;
	private RelativeLayout.LayoutParams capoLayoutParams;
}
