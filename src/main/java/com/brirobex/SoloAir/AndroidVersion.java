package com.brirobex.SoloAir;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Static device helpers: API level, dp/px, data folders, manufacturer, touchscreen, storage, log
 * and restart. initialize runs once per process, before any view converts a size.
 */
public class AndroidVersion {
	/**
	 * Set only by initialize; the data folder getters need it, and canLoadNativeLibrary treats
	 * null as no library.
	 */
	static Context appContext;
	/**
	 * Stays 1 until initialize or init runs, so sizes converted earlier come out unchanged.
	 */
	private static float density = 1f;

	public static void initialize(Context context) {
		appContext = context.getApplicationContext();
		density = appContext.getResources().getDisplayMetrics().density;
	}

	/** Takes the density of the screen the activity shows on. */
	public static void init(Activity activity) {
		// Only the density changes here; appContext is still set only by initialize.
		density = activity.getResources().getDisplayMetrics().density;
	}

	public static boolean isApiLevelAtLeast(int level) {
		return Build.VERSION.SDK_INT >= level;
	}

	public static int dpToPx(float dp) {
		// Example: 4 dp at density 2.75 gives 11 px.
		return Math.round(dp * density);
	}

	public static int pxToDp(int px) {
		// Example: 11 px at density 2.75 gives 4 dp.
		return Math.round(px / density);
	}

	public static int getStatusBarHeight(Activity activity) {
		// Looks up the platform's own status bar dimension by name; 0 when the platform has none.
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}

	/** Folder of the chord layout files, ending in "/". */
	public static String getDataDir() {
		return appContext.getFilesDir().getPath() + "/";
	}

	/** Folder of the chord database "GuitarData", ending in "/". */
	public static String getGuitarDataDir() {
		return appContext.getDatabasePath("GuitarData").getParent() + "/";
	}

	public static void log(String message) {
		Log.v("SOLO", message);
	}

	public static boolean isManufacturer(String name) {
		return Build.MANUFACTURER.equalsIgnoreCase(name);
	}

	/** True when the app ships the native decoder in its native library folder. */
	public static boolean canLoadNativeLibrary() {
		String dir = appContext == null ? null : appContext.getApplicationInfo().nativeLibraryDir;
		// mapLibraryName turns "oggDecoder" into the platform file name, "liboggDecoder.so" on
		// Android.
		return dir != null && new File(dir, System.mapLibraryName("oggDecoder")).exists();
	}

	/** 1 = multitouch without distinct tracking of each finger, 2 = distinct multitouch, 0 = other. */
	public static int getTouchscreenType(Context context) {
		PackageManager pm = context.getPackageManager();
		// Distinct is checked first because a device with distinct tracking also reports plain
		// multitouch.
		if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)) {
			return 2;
		}
		return pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) ? 1 : 0;
	}

	/** Playback may resume unless a call holds the audio. */
	public static boolean canResumePlayback(Activity activity) {
		AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Any other mode, such as ringing or a call in progress, keeps playback paused.
		return am.getMode() == AudioManager.MODE_NORMAL;
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** This build sells its features in the app. */
	public static boolean isPurchasingDisabled() {
		return false;
	}

	public static boolean isFreemium() {
		return true;
	}

	/** The sign-in helper's debug log, on only in a debuggable build. */
	public static boolean gameHelperOption(Activity activity) {
		return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/** Starts the app again from the splash, which goes straight on without the notice. */
	public static void restart(Activity activity) {
		Intent intent = new Intent(activity, SplashActivity.class);
		intent.putExtra(ResultCodes.EXTRA_LAUNCH, ResultCodes.LAUNCH_NORMAL);
		activity.startActivity(intent);
		// Finished after starting the splash so this screen leaves the back stack.
		activity.finish();
	}
}
