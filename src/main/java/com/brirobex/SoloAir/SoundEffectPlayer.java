package com.brirobex.SoloAir;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import com.dortara.uhl.internal.ImmVibe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Plays named haptic effects (e.g. "String1".."String6") of an effect set, the asset folder of
 * that name holding one .ivt file per effect, through the UHL vibration engine.
 */
public class SoundEffectPlayer {
	// True once an effect engine device could be opened; otherwise the callers just vibrate
	public static boolean enabled;

	private final HashMap<String, byte[]> effects = new HashMap<String, byte[]>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ImmVibe vibe;
	private int device = -1;

	public SoundEffectPlayer(Context context, String effectSet) throws IOException {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// This is set before the assets are read, so it holds even when reading the effect set
		// throws.
		VibratorListener.available = vibrator != null && vibrator.hasVibrator();

		AssetManager assets = context.getAssets();
		for (String file : assets.list(effectSet)) {
			InputStream in = assets.open(effectSet + "/" + file);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int length;
			while ((length = in.read(chunk)) != -1) {
				data.write(chunk, 0, length);
			}
			in.close();
			// The key is the file name without its extension, so String1.ivt is stored as String1.
			// Every file in the folder needs a dot in its name.
			effects.put(file.substring(0, file.lastIndexOf('.')), data.toByteArray());
		}

		try {
			vibe = ImmVibe.a(context);
			// Device 0 is opened only when the engine reports at least one device. Otherwise
			// device stays -1 and enabled ends up false.
			device = vibe.b() > 0 ? vibe.a(0) : -1;
		} catch (LinkageError e) {
			// Only a LinkageError is caught. The effects stay loaded, and play then does nothing.
			Log.w("SOLO", "No haptic effect engine: " + e);
		}
		enabled = device >= 0;
	}

	/** Plays an effect after the haptics delay, stopping the one still playing if so set. */
	public void play(String effect) {
		final byte[] data = effects.get(effect);
		final SettingsActivity.AppSettings settings = SettingsActivity.AppSettings.instance;
		if (data == null) {
			return;
		}
		// hapticsDelay is read when play is called and is in milliseconds.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// device is checked when the effect runs, since release can set it to -1 in the
				// meantime.
				if (device < 0) {
					return;
				}
				if (settings.hapticsStopPrev) {
					vibe.c(device);
					device = vibe.a(0);
				}
				vibe.a(device, data, data.length);
			}
		}, settings.hapticsDelay);
	}

	public void release() {
		// Pending effects are dropped before the device goes, so none runs after release.
		handler.removeCallbacksAndMessages(null);
		if (vibe != null) {
			vibe.c(device);
		}
		device = -1;
	}
}
