/*
 * Lets the user set the width of the dead zone between strings, with guides drawn on a StrumArea
 * over the current instrument's image. The seek bar writes straight into AppSettings so the guides
 * redraw at once. onPause saves that factor and the double-press checkbox to preferences.
 */
package com.brirobex.SoloAir;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.brirobex.SoloAir.SettingsActivity.AppSettings;

public class StringWidthEditorActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.string_width_editor);

		SeekBar allowedError = (SeekBar) findViewById(R.id.width_adjuster);
		final int max = allowedError.getMax();

		strumArea = (StrumArea) findViewById(R.id.strumArea);
		strumArea.showGuides = true;

		// The bar is inverted: progress is max minus the factor in hundredths. With a max of 50,
		// the default 0.13 gives progress 37, and dragging to 40 sets 0.10.
		allowedError.setProgress(max - Math.round(AppSettings.instance.stringDeadZoneFactor * 100));
		allowedError.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				AppSettings.instance.stringDeadZoneFactor = (max - progress)/100.0f;
				strumArea.invalidate();
			}
		});

		doubleStringCheck = (CheckBox) findViewById(R.id.allow_double_string_press);
		doubleStringCheck.setChecked(AppSettings.instance.stringDeadZoneDoublePress);
	}

	@Override
	public void onResume() {
		super.onResume();

		showTuningImage(AppState.instrument);

		ActivityHelper.apply(this);
	}

	@Override
	public void onPause() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat("StringDeadZoneFactor", AppSettings.instance.stringDeadZoneFactor);
		editor.putBoolean("StringDeadZoneDoublePress", doubleStringCheck.isChecked());
		// The checkbox value reaches AppSettings only through this save, via the preference change
		// callback that apply triggers.
		editor.apply();

		super.onPause();
	}

	@SuppressWarnings("deprecation")
	void showTuningImage(char tuning) {
		int imageId = R.drawable.acoustic;
		switch (tuning) {
		case 't':
		case 'c':
			imageId = R.drawable.acoustic;
			break;
		case 'r':
		case 'f':
		case 'v':
			imageId = R.drawable.electric;
			break;
		}

		try {
			((BitmapDrawable) strumArea.getDrawable()).getBitmap().recycle();
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imageId);
			if (AppSettings.instance.leftyMode && imageId == R.drawable.acoustic) {
				Matrix matrix = new Matrix();
				matrix.preScale(-1, 1);
				Bitmap newBitmapFlipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
				bitmap.recycle();
				bitmap = newBitmapFlipped;
			}
			strumArea.setImageBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

//PRIVATE DATA
	private StrumArea strumArea;
	private CheckBox doubleStringCheck;
}
