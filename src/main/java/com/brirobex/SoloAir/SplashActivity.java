/*
 * Shows the splash screen, then after a delay reveals a start button, shows a notice dialog or
 * launches the app. onStart schedules the delayed steps on the start button's handler, and
 * onDestroy cancels them and prunes old cache files. startApp marks the session started and moves
 * on to TrialActivity or StrumActivity, and onActivityResult completes the hand-off. The static
 * notice version is shared with NoticeDialog, which stores it as dismissed when the user ticks the
 * box.
 */
package com.brirobex.SoloAir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

public class SplashActivity extends BaseActivity {
	private final PremiumFeatures billing = PremiumFeatures.instance;
	private Button startButton;
	/**
	 * Set by onRestart so that coming back to this screen does not replay the animation and the
	 * delayed steps.
	 */
	private boolean restarted = false;
	// The delayed intro steps, removed when the splash is destroyed before they run.
	private Runnable showNotice, waitForBilling;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    setContentView(R.layout.splash);
		ViewHelper.setup(this);

		TextView tv = (TextView) findViewById(R.id.smallprint);
		startButton = (Button) findViewById(R.id.start_button);

		startButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startApp();
					}
			});

		try {
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			PackageInfo pInfo = getPackageManager().getPackageInfo("com.brirobex.SoloAir", 0);
			String versionName = pInfo.versionName;
			String text = getString(R.string.spl_version);
			tv.setText(text + " " + versionName + "\n\n" +
					getString(R.string.spl_copyright) + " \u00a9 " + year +
						"\nAlex Sample");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Started here so billing has the 2.5 s intro delay to become ready before waitForBilling
		// checks it.
		billing.init((Context) this);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// only run the intro once, not after a restart
		if (restarted) {return;}

		AppRuntime.instance.init(getApplicationContext());

		View v = findViewById(R.id.splash_title);
		Animation ani = AnimationUtils.loadAnimation(this, R.anim.splash_title);
		ani.setFillAfter(true);
		v.startAnimation(ani);

		showNotice = new Runnable() {
			@Override
			public void run() {
				// On a first run, or before startApp has run in this process, the user must tap
				// the start button instead of the flow going on by itself.
				if (SoloApp.getFirstRun() || !SoloApp.getStarted()) {
					startButton.setVisibility(View.VISIBLE);
					return;
				}

				try {
					Intent intent = getIntent();
					// A launch whose extra equals LAUNCH_NORMAL skips the notice.
					boolean handled = intent.getIntExtra(ResultCodes.EXTRA_LAUNCH, 0) == ResultCodes.LAUNCH_NORMAL;

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					int dismissedNo = prefs.getInt("DismissedNoticeNo", 0);
					if (Build.VERSION.SDK_INT == 10 && dismissedNo == 0) {
						noticeVersion = 1;	// get this notice in front of legacy devices' eyeballs
					}
					// The larger of the local value and the configured notice version wins. The
					// dialog shows only when that exceeds the number stored on dismissal, so
					// config 3 with 2 dismissed shows it.
					noticeVersion = Math.max(noticeVersion, AppRuntime.instance.config.noticeVersion);
					if (noticeVersion > dismissedNo && !handled) {
						NoticeDialog d = new NoticeDialog();
						d.show(getSupportFragmentManager(), "spNoticeDialog");
					} else {
						startApp();
					}
				} catch (Exception e) {
					e.printStackTrace();
					startApp();
				}
			}
		};
		// wait until billing is ready before showing the notice
		waitForBilling = new Runnable() {
			@Override
			public void run() {
				// Allows at most one extra 2.5 s wait; if billing is still not ready by then,
				// showNotice runs anyway.
				if (billing.ready) {
					showNotice.run();
				} else {
					startButton.postDelayed(showNotice, 2500);
				}
			}
		};
		startButton.postDelayed(waitForBilling, 2500);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		restarted = true;
	}

	@Override
	public void onDestroy() {
		// Removing both callbacks stops a pending step from running against a destroyed activity.
		startButton.removeCallbacks(waitForBilling);
		startButton.removeCallbacks(showNotice);
		clearCache();
		super.onDestroy();
	}
	
	void startApp() {
		// When the samsung config flag is set, a web notice whose only button exits is shown
		// instead of starting the app.
		if (AppRuntime.instance.config.samsung) {
			new NoticeWebDialog().show(getSupportFragmentManager(), "samsung");
			return;
		}

		// From now on a new launch in this process goes on without the start button.
		SoloApp.markStarted();
		SoloHelper.instance.init(getApplicationContext());

		Analytics.logEvent("g_Start_App");

		switch (getEdition()) {
			case 10:
				// Users without the full version go through TrialActivity and come back via
				// onActivityResult; owners go straight to strumming.
				if (billing.isUnlocked("solo.air.full_version")) {
					Intent intent = new Intent(this, TrialActivity.class);
			        startActivityForResult(intent, 0);
				} else {
					startActivity(new Intent(this, StrumActivity.class));
					finish();
				}
				break;

			default:
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The activity finishes whatever the result; only RESULT_START goes on to StrumActivity.
		if (resultCode == ResultCodes.RESULT_START) {
			Intent intent = new Intent(this, StrumActivity.class);
	        startActivity(intent);
		}
		finish();
	}

	public static class NoticeDialog extends android.support.v4.app.DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final SplashActivity appActivity = (SplashActivity) getActivity();
			final AppRuntime rt = AppRuntime.instance;
			DialogInterface.OnClickListener dismissListener;

			LayoutInflater inflater = LayoutInflater.from(appActivity);
			final View noticeRoot;
			// The web notice is chosen when the local version does not exceed the configured one
			// and a URL is set.
			if (noticeVersion <= rt.config.noticeVersion && !rt.config.noticeUrl.isEmpty()) {
				// show web notice
				noticeRoot = inflater.inflate(R.layout.notice_web,
						(ViewGroup) appActivity.findViewById(R.id.notice_root));
				WebView wv = (WebView) noticeRoot.findViewById(R.id.notice_web_msg);
				wv.loadUrl(rt.config.noticeUrl);
			} else if (getEdition() == 10) {
				noticeRoot = inflater.inflate(R.layout.notice_lite,
						(ViewGroup) appActivity.findViewById(R.id.notice_root));
			} else {
				// older devices get the android 2.3 layout
				boolean apiLow = !AndroidVersion.isApiLevelAtLeast(11) && noticeVersion <= 1;
				noticeRoot = inflater.inflate(apiLow ? R.layout.notice_2_3 : R.layout.notice,
						(ViewGroup) appActivity.findViewById(R.id.notice_root));
			}

			class DismissListener implements DialogInterface.OnClickListener {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Ticking the box stores the current notice version, so a notice of that
					// version or lower is not shown again.
					CheckBox cb = (CheckBox) noticeRoot.findViewById(R.id.dont_show_again);
					if (cb.isChecked()) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appActivity);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("DismissedNoticeNo", noticeVersion);
						editor.commit();
					}
					if (which == DialogInterface.BUTTON_POSITIVE) {
						appActivity.startApp();
					} else {
						appActivity.finish();
					}
				}
			}
			dismissListener = new DismissListener();

			// The dialog can't be cancelled, so one of the two buttons must be pressed and the
			// listener always decides between starting and exiting.
			AlertDialog.Builder b = new AlertDialog.Builder(appActivity)
			.setView(noticeRoot)
			.setTitle(R.string.spl_notice)
			.setPositiveButton(R.string.start_solo, dismissListener)
			.setNegativeButton(R.string.exit, dismissListener)
			.setCancelable(false);
			return b.create();
		}
	}

	public static class NoticeWebDialog extends android.support.v4.app.DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Activity activity = getActivity();

			LayoutInflater inflater = LayoutInflater.from(activity);

			View noticeRoot = inflater.inflate(R.layout.notice_web,
					(ViewGroup) activity.findViewById(R.id.notice_root));
			WebView wv = (WebView) noticeRoot.findViewById(R.id.notice_web_msg);
			wv.loadUrl(AppRuntime.instance.config.samsungUrl);
			// The don't-show-again box is hidden because this dialog stores nothing; its only
			// button finishes the activity.
			noticeRoot.findViewById(R.id.dont_show_again).setVisibility(View.GONE);

			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			};

			final AlertDialog.Builder b = new AlertDialog.Builder(activity)
					.setView(noticeRoot)
					.setTitle(R.string.spl_notice)
					.setNegativeButton(R.string.exit, onClickListener)
					.setCancelable(false);
			return b.create();
		}
	}

	/**
	 * Removes children depth first, then deletes this entry if it was last modified more than 31
	 * days ago. The long literal keeps the product, 2,678,400,000 ms, from overflowing int. A
	 * directory that still has children stays, because File.delete fails on a non-empty directory.
	 */
	void deleteRecursively(File dir) {
	    if (dir != null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (String child : children) {
	            deleteRecursively(new File(dir, child));
	        }
		}
	    if (dir != null && System.currentTimeMillis() > dir.lastModified() + 31L*24*60*60*1000) {
	    	dir.delete();
	    }
	}

	/**
	 * Any exception during pruning is printed and ignored, so onDestroy still finishes.
	 */
	void clearCache() {
		try {
		    File cacheDirectory = getCacheDir();
		    if (cacheDirectory != null && cacheDirectory.isDirectory()) {
		        deleteRecursively(cacheDirectory);
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int getEdition() {
		return 10;
	}

//PRIVATE DATA
	private static int noticeVersion = 0;
}
