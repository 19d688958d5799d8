/*
 * Robolectric tests cover the phone app's start: the splash with its notice dialog and Start
 * button, the trial screen whose result decides whether strumming opens, the settings screen, the
 * strum menu's help, what's-new and mail items, and the cache purge when the splash closes. setUp
 * and tearDown reset shared static state (the started flag, recorded purchases, the premium flag
 * and a config switch), so each test begins from a cold start. splash() launches and waits out the
 * billing delay, laterLaunch() makes a launch look like a repeat one, press() clicks a button on
 * the latest dialog, and click() taps a preference row.
 */
package com.brirobex.SoloAir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import billing.iab.helper.util.IabHelper;
import java.io.File;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The phone program's start (SoloApp, splash, notice, trial), settings, help and cache. */
@RunWith(RobolectricTestRunner.class)
public class PhoneShellTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The default settings file, which the app reads and the first-run check inspects.
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Marks the app as not started, so the splash takes its cold-start path.
		SoloApp.markStopped();
	}

	@After
	public void tearDown() {
		IabHelper.clearPurchases();
		PremiumFeatures.instance.setActive(false);
		// One test turns this switch on; clearing it keeps later tests on the normal start path.
		AppRuntime.instance.config.samsung = false;
		SoloApp.markStopped();
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Launches the splash and lets its 2.5 s wait for billing run out. */
	private ActivityController<SplashActivity> splash(Intent intent) {
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class, intent).setup();
		// Three seconds cover the 2.5 s billing wait, so the splash has reached its Start button
		// or its notice.
		idle(3);
		return c;
	}

	/** A launch after the first one: the settings file is no longer empty and the app was started. */
	private void laterLaunch(int dismissedNotice) {
		// Writing a key leaves the settings file non-empty, so onCreate does not treat this as a
		// first run; the notice shows only when the config's number is above this value.
		prefs.edit().putInt("DismissedNoticeNo", dismissedNotice).commit();
		app.onCreate();
		SoloApp.markStarted();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		// Lets work posted by the button's listener run.
		idle(1);
	}

	private static AlertDialog dialog() {
		// The last dialog shown, which every caller treats as an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	// --- the jobs ---

	@Test
	public void firstStartShowsStartButtonThenTrialWhoseResultOpensStrumming() {
		SplashActivity a = splash(null).get();
		// The small print must begin with the version label followed by a space.
		assertTrue(((TextView) a.findViewById(R.id.smallprint)).getText().toString().startsWith(a.getString(R.string.spl_version) + " "));
		assertNotNull(a.findViewById(R.id.splash_title).getAnimation());
		// On a first start nothing opens by itself; the user has to press Start.
		assertNull(shadowOf(a).getNextStartedActivity());
		View start = a.findViewById(R.id.start_button);
		assertEquals(View.VISIBLE, start.getVisibility());

		start.performClick();
		// unpaid: the trial screen first
		Intent trial = shadowOf(a).getNextStartedActivity();
		assertEquals(TrialActivity.class.getName(), trial.getComponent().getClassName());
		TrialActivity t = Robolectric.buildActivity(TrialActivity.class, trial).setup().get();
		idle(1);
		// "No thanks" finishes the trial with TRIAL_CHANGED; passing that back to the splash opens
		// strumming and closes the splash.
		dialog().findViewById(R.id.btn_no_thanks).performClick();
		assertTrue(t.isFinishing());
		assertEquals(ResultCodes.TRIAL_CHANGED, shadowOf(t).getResultCode());
		shadowOf(a).receiveResult(trial, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		assertEquals(StrumActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		assertTrue(SoloApp.getStarted());
	}

	@Test
	public void settingsScreenStoresEachKindOfPreferenceAndAppSettingsFollow() {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SettingsActivity.AppSettings settings = SettingsActivity.AppSettings.instance;

		click(s, "LandscapeMode");
		assertTrue(prefs.getBoolean("LandscapeMode", false));
		assertTrue(settings.landscapeMode);

		click(s, "ChordBtnSize");
		// find returns the first SeekBar in the dialog's view tree; 80 must be saved as an int and
		// mirrored in AppSettings.
		find(dialog(), SeekBar.class).setProgress(80);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(80, prefs.getInt("ChordBtnSize", 0));
		assertEquals(80, settings.chordBtnSize);

		click(s, "Volumes");
		((SeekBar) dialog().findViewById(R.id.volume_music)).setProgress(40);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0.4f, prefs.getFloat("MusicVolume", 0), 0.001f);
		assertEquals(0.4f, settings.musicVolume, 0.001f);

		click(s, "AudioEngine");
		// Clicking this layout picks engine 2, which is saved under AudioEngineV4.
		dialog().findViewById(R.id.AERelativeLayout2).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, prefs.getInt("AudioEngineV4", 0));
		assertEquals(2, settings.audioEngine);
	}

	@Test
	public void strumMenuOpensHelpWhatsNewAndEmailToDeveloper() {
		ActivityController<StrumActivity> c = Robolectric.buildActivity(StrumActivity.class).setup();
		StrumActivity a = c.get();
		shadowOf(a).clickMenuItem(R.id.menu_help);
		idle(1);
		assertTrue(dialog().isShowing());
		// Help and what's new are dialog fragments, found by their tags.
		assertNotNull(a.getSupportFragmentManager().findFragmentByTag("saHelpDialog"));
		shadowOf(a).clickMenuItem(R.id.menu_changelog);
		idle(1);
		assertNotNull(a.getSupportFragmentManager().findFragmentByTag("saWhatsNewDialog"));
		assertTrue(dialog().isShowing());
		shadowOf(a).clickMenuItem(R.id.menu_email_dev);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the send intent in EXTRA_INTENT; the subject must contain " v".
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(" v"));
		// This class keeps no list of opened screens, so the test closes its own.
		c.pause().stop().destroy();
	}

	@Test
	public void closingTheSplashDeletesCacheFilesOlderThan31Days() throws Exception {
		ActivityController<SplashActivity> c = splash(null);
		File cache = c.get().getCacheDir();
		File oldDir = new File(cache, "old");
		oldDir.mkdirs();
		File old = new File(oldDir, "a.tmp");
		File recent = new File(cache, "b.tmp");
		File edge = new File(cache, "c.tmp");
		old.createNewFile();
		recent.createNewFile();
		edge.createNewFile();
		// The 24L makes this arithmetic long: 32 days is 2,764,800,000 ms, above Integer.MAX_VALUE
		// (2,147,483,647).
		long day = 24L * 60 * 60 * 1000;
		// 32 days is past the 31-day limit and is deleted even inside a subfolder; 30 days and a
		// new file are kept.
		old.setLastModified(System.currentTimeMillis() - 32 * day);
		edge.setLastModified(System.currentTimeMillis() - 30 * day);
		// Closing the splash is what runs the purge.
		c.pause().stop().destroy();
		assertFalse(old.exists());
		assertTrue(recent.exists());
		assertTrue(edge.exists());
	}

	// --- the rules ---

	@Test
	public void firstRunIsAnEmptySettingsFileAndSetsHalfVolume() {
		AudioManager am = app.getSystemService(AudioManager.class);
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		SharedPreferences.Editor e = prefs.edit();
		// Removes every key so the settings file is empty, the first-run condition.
		for (String key : prefs.getAll().keySet()) e.remove(key);
		e.commit();
		// Clears the flag file that records defaults as written, so onCreate writes them again;
		// the LandscapeMode check relies on that.
		app.getSharedPreferences("_has_set_default_values", Context.MODE_PRIVATE).edit().clear().commit();
		am.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
		app.onCreate();
		assertTrue(SoloApp.getFirstRun());
		// Integer division: a maximum of 15 gives 7.
		assertEquals(max / 2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(prefs.contains("LandscapeMode"));

		// The file now holds the defaults, so this start is not a first run and the volume stays
		// at its maximum.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
		app.onCreate();
		assertFalse(SoloApp.getFirstRun());
		assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void noticeShowsOnlyWhenItsNumberIsAboveTheDismissedOne() {
		// The number must be positive, so notice - 1 is a lower dismissed number.
		int notice = AppRuntime.instance.config.noticeVersion;
		assertTrue(notice > 0);
		// higher: the notice; "don't show again" + Start saves its number and starts
		laterLaunch(notice - 1);
		SplashActivity a = splash(null).get();
		// While the notice shows, Start is hidden and nothing opens.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.start_button).getVisibility());
		assertNull(shadowOf(a).getNextStartedActivity());
		((CheckBox) dialog().findViewById(R.id.dont_show_again)).setChecked(true);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(notice, prefs.getInt("DismissedNoticeNo", 0));
		assertEquals(TrialActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// Exit without the tick: nothing saved, the splash closes
		laterLaunch(notice - 1);
		a = splash(null).get();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		// Exit without the tick keeps the old dismissed number.
		assertEquals(notice - 1, prefs.getInt("DismissedNoticeNo", 0));

		// not higher, or a normal launch extra: straight on
		laterLaunch(notice);
		a = splash(null).get();
		assertNotNull(shadowOf(a).getNextStartedActivity());
		laterLaunch(notice - 1);
		// The LAUNCH_NORMAL extra skips the notice even though its number is higher.
		a = splash(new Intent(app, SplashActivity.class).putExtra(ResultCodes.EXTRA_LAUNCH, ResultCodes.LAUNCH_NORMAL)).get();
		assertNotNull(shadowOf(a).getNextStartedActivity());

		// backed out of before the wait ends: nothing opens later
		laterLaunch(notice);
		// Built without splash(), so it is destroyed before the 2.5 s wait ends; idle(6) then
		// checks that the cancelled wait opens nothing.
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
		c.pause().stop().destroy();
		idle(6);
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void startBranches() {
		// owner of the full version, straight to strumming: PurchaseTest.buyingTheFullVersionRestartsStrumming
		// trial screen closed without its result: no strumming
		SplashActivity a = splash(null).get();
		a.findViewById(R.id.start_button).performClick();
		Intent trial = shadowOf(a).getNextStartedActivity();
		// RESULT_CANCELED with no data closes the splash without opening strumming.
		shadowOf(a).receiveResult(trial, android.app.Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(a.isFinishing());

		// the samsung switch: a web notice with only an exit
		AppRuntime.instance.config.samsung = true;
		a = splash(null).get();
		a.findViewById(R.id.start_button).performClick();
		idle(1);
		// With the switch on, Start shows a notice with neither the tick box nor a positive
		// button, so the negative button is the only way out.
		assertEquals(View.GONE, dialog().findViewById(R.id.dont_show_again).getVisibility());
		assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void settingsGreyUnavailableAccelerometerAndHapticsWithoutVibrator() {
		// The static flag is saved here and restored in finally, so a failing assert cannot leave
		// later tests without a vibrator.
		boolean vibrator = VibratorListener.available;
		VibratorListener.available = false;
		try {
			// Marks the sensor as unavailable before the screen opens and reads it.
			prefs.edit().putBoolean("StrumOnAccelerometerAvailable", false).commit();
			SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			Preference accel = s.findPreference("StrumOnAccelerometer");
			assertFalse(accel.isEnabled());
			assertEquals(s.getString(R.string.sa_sensor_unavailable), accel.getSummary().toString());
			CheckBoxPreference haptics = (CheckBoxPreference) s.findPreference("Haptics_Enabled");
			assertFalse(haptics.isEnabled());
			// Without a vibrator the haptics box is disabled and its value forced to false in both
			// the preferences and AppSettings.
			assertFalse(prefs.getBoolean("Haptics_Enabled", true));
			assertFalse(SettingsActivity.AppSettings.instance.hapticsEnabled);
			assertFalse(s.findPreference("AdvancedHaptics").isEnabled());
		} finally {
			VibratorListener.available = vibrator;
		}
	}

	/** Clicks the row of the preference with key, as a touch on the settings list does. */
	@SuppressWarnings("deprecation")
	private static void click(SettingsActivity s, String key) {
		ListView list = s.getListView();
		Preference p = s.findPreference(key);
		// Finds the row whose adapter item is this very preference and clicks it with position and
		// id i; a key with no row throws AssertionError.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == p) {
				list.performItemClick(null, i, i);
				idle(1);
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	private static <T extends View> T find(AlertDialog d, Class<T> type) {
		return findIn(d.getWindow().getDecorView(), type);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T findIn(View v, Class<T> type) {
		// Pre-order, depth-first search: the first view of the type is returned, or null when
		// there is none.
		if (type.isInstance(v)) return (T) v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				T t = findIn(g.getChildAt(i), type);
				if (t != null) return t;
			}
		}
		return null;
	}
}
