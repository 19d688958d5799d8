package com.brirobex.SoloAir;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The chord player and the play state shared by the screens: instrument, capo, fret range and the
 * current chord. Chords are signatures of six base-16 digits, low E string first, 'x' muted.
 */
public class AppState {
	public static final AppState instance = new AppState();

	// Instrument code: 't' acoustic, 'c' classical, 'f' mellow electric, 'r' 12-string, 'v' distorted
	public static char instrument = 't';
	// Capo fret 0..8, 0 = no capo
	public static int capoFret = 0;
	/**
	 * Fret range shown on the neck, 1 to 5 unless a screen sets it.
	 */
	public static int firstFret = 1;
	public static int lastFret = 5;
	public static int chordOffset = 0;

	// MIDI note of each open string, string 1 (high E) to string 6 (low E)
	private static final int[] OPEN_NOTES = { 64, 59, 55, 50, 45, 40 };

	// Set by the play screens once they are resumed; gates their touch input
	public boolean touchEnabled;

	private GuitarAudio.AudioEngine engine;
	/**
	 * One track per string, so a new note cuts off only the previous note of the same string.
	 */
	private final GuitarAudio.PlaybackTrack[] tracks = new GuitarAudio.PlaybackTrack[6];
	private String chord = "000000";
	private final Handler strumHandler = new Handler(Looper.getMainLooper());

	public static int getFret(String sig, int string) {
		// Character.digit gives -1 for 'x' or any non-hex character, which marks the string muted;
		// in "x32010" string 0 is muted.
		return Character.digit(sig.charAt(string), 16);
	}

	/** MIDI note of string 1..6 at a fret above the capo. */
	public static int getNote(int stringNo, int fret) {
		// Example: string 6 (low E, 40) with capo 2 at fret 3 gives 45.
		return OPEN_NOTES[stringNo - 1] + capoFret + fret;
	}

	/** Asset path of a note's sample for the current instrument, without ".ogg". */
	public static String getSampleName(int note) {
		return "samples/" + instrument + "/" + note;
	}

	public synchronized void reset() {
		if (engine != null) {
			engine.release2();
		}
		engine = null;
	}

	public synchronized void init(Activity activity) {
		// Tracks are created on the new engine; play only uses them while engine is set.
		engine = GuitarAudio.createEngine(activity.getApplicationContext());
		for (int i = 0; i < 6; i++) {
			tracks[i] = engine.createTrack();
		}
	}

	public void setChords(List<String> signatures) {
		preload(new ArrayList<String>(signatures));
	}

	/** Loads the samples of every fret in the range on every string. */
	public void setFretRange(int first, int last) {
		ArrayList<String> frets = new ArrayList<String>();
		// Frets are counted from the capo: with capo 2 and range 1..5 this loads frets 0..3 as
		// "000000" to "333333".
		for (int fret = Math.max(first - capoFret, 0); fret <= last - capoFret; fret++) {
			char c = Character.forDigit(fret, 16);
			frets.add(new String(new char[] { c, c, c, c, c, c }));
		}
		preload(frets);
	}

	// Sample loading can take a while, so it leaves the UI thread
	private void preload(final ArrayList<String> signatures) {
		Runnable load = new Runnable() {
			@Override
			public void run() {
				synchronized (AppState.this) {
					if (engine != null) {
						engine.preload(signatures);
					}
				}
			}
		};
		// On the UI thread the load moves to a new thread; elsewhere it runs in the caller's
		// thread. Either way it waits for the lock that init and reset hold.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Thread(load).start();
		} else {
			load.run();
		}
	}

	public void setChord(String sig) {
		chord = sig;
	}

	public boolean isStringMuted(int string) {
		return getFret(chord, string) < 0;
	}

	/** Plays string 0..5 (0 = low E) of the current chord. */
	public void pluck(int string, float volume) {
		int fret = getFret(chord, string);
		if (fret >= 0) {
			// String index 0 is the low E, which is string number 6, hence 6 - string.
			play(string, getNote(6 - string, fret), volume);
		}
	}

	public void strum() {
		playChord(chord, true, false);
	}

	/**
	 * Plays every played string of a chord, low to high, or only its lowest played string when
	 * bassOnly is set. A strum sounds the strings one after another, autoStrumSpeed ms apart (the
	 * strum speed that the settings and the watch's play speed set); otherwise they sound at once.
	 */
	public void playChord(String sig, boolean strum, boolean bassOnly) {
		final float volume = SettingsActivity.AppSettings.instance.guitarVolume;
		int delay = 0;
		for (int string = 0; string < 6; string++) {
			int fret = getFret(sig, string);
			if (fret >= 0) {
				final int s = string;
				final int note = getNote(6 - string, fret);
				// Posted to the main looper, so even with delay 0 the note sounds after this call
				// returns.
				strumHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						play(s, note, volume);
					}
				}, delay);
				// Only the lowest played string is scheduled before returning.
				if (bassOnly) {
					return;
				}
				if (strum) {
					delay += SettingsActivity.AppSettings.instance.autoStrumSpeed;
				}
			}
		}
	}

	/** Plays string 1..6 at a fret of the neck; frets under the capo sound at the capo. */
	public void sendNote(int fret, int stringNo, float volume) {
		// Example: with capo 3, fret 1 sounds as the open string above the capo.
		play(6 - stringNo, getNote(stringNo, Math.max(fret - capoFret, 0)), volume);
	}

	private synchronized void play(int string, int note, float volume) {
		if (engine == null) {
			return;
		}
		String path = getSampleName(note);
		Object sound = engine.getSound(path);
		if (sound != null) {
			tracks[string].setSource(sound, path.hashCode());
			tracks[string].play(volume);
		}
	}
}
