/*
 * Keeps the app's settings in memory and shows the settings screen. AppSettings is a single
 * instance that copies every tracked default SharedPreferences key into a public field. It loads
 * all of them once in init, then listens for preference changes and forwards most of them to
 * SettingsNotifier. The activity builds its screen from the same preferences resource. It greys
 * out accelerometer strumming and haptics when the device can't support them.
 */
package com.brirobex.SoloAir;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.ArrayList;

public class SettingsActivity extends PreferenceBaseActivity {
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every key looked up below must exist in this resource; findPreference returns null for
		// an unknown key.
		this.addPreferencesFromResource(R.xml.preferences);

		Preference preference = findPreference("StrumOnAccelerometer");
		// Availability comes from the stored StrumOnAccelerometerAvailable flag mirrored in
		// AppSettings. When that flag is false, the toggle is disabled and an explanatory summary
		// is shown.
		boolean available = AppSettings.instance.strumOnAccelerometerAvailable;
		preference.setEnabled(available);
		if (!available) {
			preference.setSummary(R.string.sa_sensor_unavailable);
		}

		// disable haptics on devices that do not have a vibrator
		if (!VibratorListener.available) {
			// Unchecking and committing stores false, so the saved haptics setting matches the
			// greyed-out box on later launches as well.
			CheckBoxPreference hapticsEnabled = (CheckBoxPreference) findPreference("Haptics_Enabled");
			hapticsEnabled.setEnabled(false);
			hapticsEnabled.setChecked(false);
			hapticsEnabled.getEditor().commit();

			// Also cleared directly so that code reading AppSettings sees false at once.
			AppSettings.instance.hapticsEnabled = false;

			PreferenceScreen advanced = (PreferenceScreen) findPreference("AdvancedHaptics");
			advanced.setEnabled(false);
			advanced.setSummary(R.string.sa_haptics_unavailable);
			advanced.getEditor().commit();
		}
	}

	@Override
	public void onPause() {
		// Strumming through AudioController is turned off each time this screen pauses, before the
		// base pause work runs.
		AudioController.instance.setStrumEnabled(false);
		super.onPause();
	}

	/**
	 * Each tracked key has a public field here, kept current by the change listener, so other code
	 * reads settings without going to SharedPreferences.
	 */
	public static class AppSettings implements SharedPreferences.OnSharedPreferenceChangeListener {
		public static final AppSettings instance = new AppSettings();
		/**
		 * Computed once at class load; string animation defaults to on only from API level 15
		 * upward.
		 */
		private static final boolean animateStringsDefault = AndroidVersion.isApiLevelAtLeast(15);

		private Context appContext;
		/**
		 * False while init loads the first values, so that pass fills the fields without sending
		 * change notifications.
		 */
		private boolean ready;

		public int chordBtnSize;
		public int chordBoxSize;
		public boolean chordCarousel;
		public int carouselBtnLeft;
		public int carouselBtnRight;
		public boolean strumOnChordSelection;
		public boolean bassOnChordSelection;
		public boolean strumOnAccelerometer;
		public boolean strumOnAccelerometerAvailable;
		public float guitarVolume;
		public float musicVolume;
		public boolean landscapeMode;
		public boolean muteStrings;
		public boolean animateStringsV2;
		public boolean enableVibration;
		public char lastLoadedInstrument;
		public int dismissedNoticeNo;
		public int whatsNewVersion;
		public boolean leftyMode;
		public boolean variableVolume;
		public int audioEngine;
		public boolean hideRecordingPane;
		public boolean pluckImmediate;
		public boolean doubleBackToExit;
		public int shakeSensitivity;
		public float stringDeadZoneFactor;
		public boolean stringDeadZoneDoublePress;

		// Haptics
		public boolean hapticsEnabled;
		public boolean hapticsStopPrev;
		public int hapticsDelay;

		// Menu hints
		public boolean showMainMenuHint;
		public boolean showChordsMenuHint;

		public boolean leftyChords;
		public int autoStrumSpeed;
		public SharedPreferences prefs;

		/**
		 * Keys read during init. A key missing from this list keeps its Java default value until
		 * it first changes.
		 */
		final ArrayList<String> preferenceKeys;

		AppSettings() {
			preferenceKeys = new ArrayList<String>();
			preferenceKeys.add("ChordBtnSize");
			preferenceKeys.add("ChordBoxSize");
			preferenceKeys.add("ChordCarousel");
			preferenceKeys.add("CarouselBtnLeft");
			preferenceKeys.add("CarouselBtnRight");
			preferenceKeys.add("StrumOnChordSelection");
			preferenceKeys.add("BassOnChordSelection");
			preferenceKeys.add("StrumOnAccelerometer");
			preferenceKeys.add("StrumOnAccelerometerAvailable");
			preferenceKeys.add("MusicVolume");
			preferenceKeys.add("GuitarVolume");
			preferenceKeys.add("LandscapeMode");
			preferenceKeys.add("MuteStrings");
			preferenceKeys.add("AnimateStringsV2");
			preferenceKeys.add("EnableVibration");
			preferenceKeys.add("LastLoadedInstrument");
			preferenceKeys.add("DismissedNoticeNo");
			preferenceKeys.add("WhatsNewVersion");
			preferenceKeys.add("LeftyMode");

			// Haptic feedback preferences
			preferenceKeys.add("Haptics_Enabled");
			preferenceKeys.add("Haptics_StopPrev");
			preferenceKeys.add("Haptics_Delay");

			// Menu hints
			preferenceKeys.add("ShowMainMenuHint");
			preferenceKeys.add("ShowChordsMenuHint");

			preferenceKeys.add("LeftyChords");

			preferenceKeys.add("VariableVolume");

			preferenceKeys.add("AudioEngineV4");

			preferenceKeys.add("HideRecordingPane");

			preferenceKeys.add("PluckImmediate");
			preferenceKeys.add("DoubleBackToExit");
			preferenceKeys.add("AutoStrumSpeed");
			preferenceKeys.add("ShakeSensitivity");
			preferenceKeys.add("StringDeadZoneFactor");
			preferenceKeys.add("StringDeadZoneDoublePress");
		}

		/**
		 * Must run before the fields are read; SoloApp calls it at application start. It passes
		 * every tracked key through onSharedPreferenceChanged with ready false. It then registers
		 * for later changes and sets ready, so only those later changes are notified.
		 */
		public void init(Context context) {
			appContext = context.getApplicationContext();
			ready = false;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			this.prefs = prefs;
			// With readAgain false, XML defaults are written only for keys that have no stored
			// value, so user choices survive. Running this before the loop means the reads below
			// already see those defaults.
			PreferenceManager.setDefaultValues(context, R.xml.preferences, false);

			for (String key : preferenceKeys) {
				onSharedPreferenceChanged(prefs, key);
			}
			prefs.registerOnSharedPreferenceChangeListener(this);

			ready = true;
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if (key.equals("ChordBtnSize")) {
				chordBtnSize = prefs.getInt("ChordBtnSize", 60);
				if (ready) {SettingsNotifier.notifyChanged(key, chordBtnSize);}
			} else if (key.equals("ChordBoxSize")) {
				chordBoxSize = prefs.getInt("ChordBoxSize", 260);
				if (ready) {SettingsNotifier.notifyChanged(key, chordBoxSize);}
			} else if (key.equals("ChordCarousel")) {
				chordCarousel = prefs.getBoolean("ChordCarousel", false);
				if (ready) {SettingsNotifier.notifyChanged(key, chordCarousel);}
			} else if (key.equals("CarouselBtnLeft")) {
				carouselBtnLeft = prefs.getInt("CarouselBtnLeft", 0);
			} else if (key.equals("CarouselBtnRight")) {
				carouselBtnRight = prefs.getInt("CarouselBtnRight", 0);
			} else if (key.equals("StrumOnChordSelection")) {
				strumOnChordSelection = prefs.getBoolean("StrumOnChordSelection", false);
				if (ready) {SettingsNotifier.notifyChanged(key, strumOnChordSelection);}
			} else if (key.equals("BassOnChordSelection")) {
				bassOnChordSelection = prefs.getBoolean("BassOnChordSelection", false);
				if (ready) {SettingsNotifier.notifyChanged(key, bassOnChordSelection);}
			} else if (key.equals("StrumOnAccelerometer")) {
				strumOnAccelerometer = prefs.getBoolean("StrumOnAccelerometer", false);
				if (ready) {SettingsNotifier.notifyChanged(key, strumOnAccelerometer);}
			} else if (key.equals("MusicVolume")) {
				musicVolume = prefs.getFloat("MusicVolume", 0.75f);
			} else if (key.equals("GuitarVolume")) {
				guitarVolume = prefs.getFloat("GuitarVolume", 0.5f);
			} else if (key.equals("StrumOnAccelerometerAvailable")) {
				strumOnAccelerometerAvailable = prefs.getBoolean("StrumOnAccelerometerAvailable", false);
				if (ready) {SettingsNotifier.notifyChanged(key, strumOnAccelerometerAvailable);}
			} else if (key.equals("LandscapeMode")) {
				landscapeMode = prefs.getBoolean("LandscapeMode", false);
				if (ready) {SettingsNotifier.notifyChanged(key, landscapeMode);}
			} else if (key.equals("MuteStrings")) {
				muteStrings = prefs.getBoolean("MuteStrings", false);
				if (ready) {SettingsNotifier.notifyChanged(key, muteStrings);}
			} else if (key.equals("AnimateStringsV2")) {
				animateStringsV2 = prefs.getBoolean("AnimateStringsV2", animateStringsDefault);
				if (ready) {SettingsNotifier.notifyChanged(key, animateStringsV2);}
			} else if (key.equals("EnableVibration")) {
				enableVibration = prefs.getBoolean("EnableVibration", true);
				if (ready) {SettingsNotifier.notifyChanged(key, enableVibration);}
			} else if (key.equals("LastLoadedInstrument")) {
				// Only the first character of the stored string is kept; with nothing stored the
				// fallback gives 't'.
				lastLoadedInstrument = prefs.getString("LastLoadedInstrument", "t").charAt(0);
			} else if (key.equals("DismissedNoticeNo")) {
				dismissedNoticeNo = prefs.getInt("DismissedNoticeNo", 0);
			} else if (key.equals("WhatsNewVersion")) {
				whatsNewVersion = prefs.getInt("WhatsNewVersion", 0);
			} else if (key.equals("LeftyMode")) {
				leftyMode = prefs.getBoolean("LeftyMode", false);
				if (ready) {SettingsNotifier.notifyChanged(key, leftyMode);}
			} else if (key.equals("Haptics_Enabled")) {
				hapticsEnabled = prefs.getBoolean("Haptics_Enabled", true);
				if (ready) {SettingsNotifier.notifyChanged(key, hapticsEnabled);}
			} else if (key.equals("Haptics_StopPrev")) {
				hapticsStopPrev = prefs.getBoolean("Haptics_StopPrev", false);
				if (ready) {SettingsNotifier.notifyChanged(key, hapticsStopPrev);}
			} else if (key.equals("Haptics_Delay")) {
				hapticsDelay = prefs.getInt("Haptics_Delay", 60);
				if (ready) {SettingsNotifier.notifyChanged(key, hapticsDelay);}
			} else if (key.equals("ShowMainMenuHint")) {
				showMainMenuHint = prefs.getBoolean("ShowMainMenuHint", true);
			} else if (key.equals("ShowChordsMenuHint")) {
				showChordsMenuHint = prefs.getBoolean("ShowChordsMenuHint", true);
			} else if (key.equals("LeftyChords")) {
				leftyChords = prefs.getBoolean("LeftyChords", false);
				if (ready) {SettingsNotifier.notifyChanged(key, leftyChords);}
			} else if (key.equals("VariableVolume")) {
				variableVolume = prefs.getBoolean("VariableVolume", false);
				if (ready) {SettingsNotifier.notifyChanged(key, variableVolume);}
			} else if (key.equals("AudioEngineV4")) {
				// The fallback asks GuitarAudio for its engine type, so an unset preference
				// follows that value.
				audioEngine = prefs.getInt("AudioEngineV4", GuitarAudio.getEngineType());
				if (ready) {SettingsNotifier.notifyChanged(key, audioEngine);}
			} else if (key.equals("HideRecordingPane")) {
				hideRecordingPane = prefs.getBoolean("HideRecordingPane", false);
				if (ready) {SettingsNotifier.notifyChanged(key, hideRecordingPane);}
			} else if (key.equals("PluckImmediate")) {
				pluckImmediate = prefs.getBoolean("PluckImmediate", true);
				if (ready) {SettingsNotifier.notifyChanged(key, pluckImmediate);}
			} else if (key.equals("DoubleBackToExit")) {
				doubleBackToExit = prefs.getBoolean("DoubleBackToExit", false);
				if (ready) {SettingsNotifier.notifyChanged(key, doubleBackToExit);}
			} else if (key.equals("AutoStrumSpeed")) {
				// The field holds the stored value plus 25, while listeners receive the stored
				// value itself: the default 10 gives autoStrumSpeed 35 and a notification of 10.
				autoStrumSpeed = prefs.getInt("AutoStrumSpeed", 10) + 25;
				if (ready) {SettingsNotifier.notifyChanged(key, autoStrumSpeed - 25);}
			} else if (key.equals("ShakeSensitivity")) {
				shakeSensitivity = prefs.getInt("ShakeSensitivity", 50);
				if (ready) {SettingsNotifier.notifyChanged(key, shakeSensitivity);}
			} else if (key.equals("StringDeadZoneFactor")) {
				stringDeadZoneFactor = prefs.getFloat("StringDeadZoneFactor", 0.130f);
			} else if (key.equals("StringDeadZoneDoublePress")) {
				stringDeadZoneDoublePress = prefs.getBoolean("StringDeadZoneDoublePress", true);
				if (ready) {SettingsNotifier.notifyChanged(key, stringDeadZoneDoublePress);}
			}
		}
	}
}
