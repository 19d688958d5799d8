/*
 * Edits the music and guitar volumes with two seek bars in a dialog preference. Settings from 0.0
 * to 1.0 map to progress from 0 to 100 and back.
 */
package com.brirobex.SoloAir;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class VolumePreferences extends DialogPreference {
	private final Context appContext;
	private SeekBar musicSeek, guitarSeek;

	public VolumePreferences(Context context, AttributeSet attrs) {
		super(context, attrs);
		appContext = context.getApplicationContext();
	}

	public VolumePreferences(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		appContext = context.getApplicationContext();
	}

	@Override
	protected View onCreateDialogView() {
		View content = super.onCreateDialogView();
		musicSeek = (SeekBar) content.findViewById(R.id.volume_music);
		guitarSeek = (SeekBar) content.findViewById(R.id.volume_guitar);
		return content;
	}

	@Override
	protected void onClick() {
		super.onClick();
		// This runs after super.onClick has built the dialog view, so the seek bars exist. A
		// setting of 0.75 becomes progress 75, truncated.
		musicSeek.setProgress((int) (SettingsActivity.AppSettings.instance.musicVolume * 100));
		guitarSeek.setProgress((int) (SettingsActivity.AppSettings.instance.guitarVolume * 100));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Only the positive button saves: progress 75 is stored as 0.75 under MusicVolume or
		// GuitarVolume. Cancelling drops the edits.
		if (positiveResult) {
			SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
			ed.putFloat("MusicVolume", musicSeek.getProgress() / 100f);
			ed.putFloat("GuitarVolume", guitarSeek.getProgress() / 100f);
			ed.apply();
		}
	}
}
