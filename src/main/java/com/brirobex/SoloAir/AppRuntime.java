package com.brirobex.SoloAir;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.InputStream;
import java.util.Properties;

/**
 * Process runtime: the notice configuration, the exit request and the background track.
 */
public class AppRuntime {
	public static final AppRuntime instance = new AppRuntime();
	/** The background track; NowPlaying hands it the player once a song is loaded. */
	public static final Player player = new Player();

	public final Config config = new Config();
	public final State state = new State();
	private boolean loaded;

	/**
	 * Reads the configuration shipped with the app in assets/config.properties, once per process;
	 * a missing file or value keeps the defaults (no notice, not samsung).
	 */
	public void init(Context context) {
		// Later calls return at once even when the first read failed, so the defaults then stay
		// for the process.
		if (loaded) {return;}
		loaded = true;
		Properties p = new Properties();
		// A missing or unreadable file is only logged; the empty properties give every default
		// below.
		try {
			InputStream in = context.getAssets().open("config.properties");
			p.load(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A noticeVersion that is not an integer throws NumberFormatException from init, unlike a
		// missing one.
		config.noticeVersion = Integer.parseInt(p.getProperty("noticeVersion", "0").trim());
		config.noticeUrl = p.getProperty("noticeUrl", "").trim();
		// Any value other than "true", in any case, gives false.
		config.samsung = Boolean.parseBoolean(p.getProperty("samsung", "false").trim());
		config.samsungUrl = p.getProperty("samsungUrl", "").trim();
	}

	public static class Config {
		public int noticeVersion;
		public String noticeUrl = "";
		public boolean samsung;
		public String samsungUrl = "";
	}

	public static class State {
		/** Set to ask every screen to close. */
		public boolean exiting;
	}

	public static class Player {
		/** The loaded track, or null while none is loaded. */
		public MediaPlayer mediaPlayer;

		/** Plays the loaded track at the music volume setting; the volume keys set music. */
		public void play(Activity activity) {
			// Call only once mediaPlayer holds a loaded track; the volume is applied on every
			// play, so a changed setting takes effect at the next start.
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			float volume = SettingsActivity.AppSettings.instance.musicVolume;
			mediaPlayer.setVolume(volume, volume);
			mediaPlayer.start();
		}
	}
}
