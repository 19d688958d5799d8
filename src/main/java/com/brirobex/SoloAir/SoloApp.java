/*
 * Sets up process-wide state when the application starts: version info, runtime config, chord
 * boxes and settings. It also keeps static flags that screens use to tell a first launch and an
 * already-started session apart.
 */
package com.brirobex.SoloAir;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceManager;

public class SoloApp extends Application {
    private static boolean started;

	private static boolean firstRun;

	@Override
	public void onCreate() {
		super.onCreate();
		AndroidVersion.initialize(getApplicationContext());
		AppRuntime.instance.init(getApplicationContext());
		// Must be checked before AppSettings.init, which writes the XML defaults into these
		// preferences; after that the map is no longer empty.
		firstRun = PreferenceManager.getDefaultSharedPreferences(this).getAll().size() == 0;
		if (firstRun) {
			// Set volume to half on first run
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int halfVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, halfVolume, 0);
		}
		ChordBoxManager.instance.init(getApplicationContext());
		SettingsActivity.AppSettings.instance.init(getApplicationContext());
    }

    /**
     * The started flag lasts only as long as the process and is set by SplashActivity.startApp.
     */
    public static boolean getStarted() { return started; }
    public static void markStarted() { started = true; }
    public static void markStopped() { started = false; }

	public static boolean getFirstRun() { return firstRun; }
}
