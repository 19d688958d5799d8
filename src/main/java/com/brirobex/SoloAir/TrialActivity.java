/*
 * Decides whether the premium trial is active from a stored start date, then finishes the
 * activity. The start date is stored as Base64 text of a JSON object with StartDate in
 * milliseconds. onCreate configures the helper from j(), including the stored AutoSignIn flag, and
 * shows only a spinner. g() either calls j().n() or shows TrialPromptFragment, whose buttons call
 * l() or finish. h() calls com.google.android.gms.a.c.a(k(), 0) and sends the callback's status to
 * handleStatus, or failing that its snapshot to syncTrialData. checkTrial sets PremiumFeatures for
 * a 72-hour window and finishes with TRIAL_CHANGED.
 */
package com.brirobex.SoloAir;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TrialActivity extends com.google.b.a.a.a_2 {
	private final boolean restricted = false;

	private int hoursLeft;
	private TrialPromptFragment signInDialog;
	private boolean autoSignIn;

	public static class TrialPromptFragment extends android.support.v4.app.DialogFragment {
		private View signInButton;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final TrialActivity activity = (TrialActivity) getActivity();

			View content = LayoutInflater.from(activity).inflate(R.layout.trial_prompt, null);

			View signInView = content.findViewById(R.id.btn_sign_in);
			signInView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.l();
				}
			});
			signInButton = signInView;

			content.findViewById(R.id.btn_no_thanks).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finishWithResult();
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			return builder.setView(content).setTitle(activity.getString(R.string.free_trial)).create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the prompt finishes without setting TRIAL_CHANGED, unlike the no-thanks
			// button.
			getActivity().finish();
		}

		public void disableSignIn() {
			// The button exists only once onCreateDialog has run, so h() can call this safely
			// before or after the dialog is built.
			if (signInButton != null) {
				signInButton.setEnabled(false);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.a(4);
		com.google.b.a.a.b helper = j();
		helper.a(AndroidVersion.gameHelperOption(this));

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		autoSignIn = pref.getBoolean("AutoSignIn", false);
		// This is set before super.onCreate. The flag stays false until h() has stored true once.
		helper.c(autoSignIn);

		super.onCreate(savedInstanceState);

		ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		bar.setIndeterminate(true);
		bar.setVisibility(View.VISIBLE);
		RelativeLayout layout = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(200, 200);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(bar, params);
		setContentView(layout);
	}

	@Override
	public void onStop() {
		com.google.b.a.a.b helper = j();
		boolean disconnectingVoluntarily = helper.a;
		super.onStop();
		// Restore the helper's flag after super.onStop()
		helper.a = disconnectingVoluntarily;
	}

	@Override
	public void g() {
		if (n()) {
			j().n();
		} else {
			signInDialog = new TrialPromptFragment();
			signInDialog.show(getSupportFragmentManager(), "sign_in");
		}
	}

	@Override
	public void h() {
		if (!autoSignIn) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			// Written once; later launches read it in onCreate and pass true to helper.c.
			pref.edit().putBoolean("AutoSignIn", true).apply();
		}
		if (signInDialog != null) {
			signInDialog.disableSignIn();
		}
		com.google.android.gms.a.c.a(k(), 0).a(new com.google.android.gms.common.api.g<com.google.android.gms.a.c.c_2>() {
			@Override
			public void a(com.google.android.gms.a.c.c_2 result) {
				com.google.android.gms.a.c.a_2 snapshot = result.c();
				com.google.android.gms.a.c.b status = result.b();
				if (status != null) {
					handleStatus(status);
				} else if (snapshot != null) {
					syncTrialData(snapshot);
				}
			}
		});
	}

	void finishWithResult() {
		setResult(ResultCodes.TRIAL_CHANGED);
		TrialActivity.this.finish();
	}

	void checkTrial(long startDate) {
		Calendar start = Calendar.getInstance();
		// The window opens 10 ms before startDate and closes 72 hours after it. Example: a start
		// 2.5 hours ago leaves 69.5 hours, which truncates to hoursLeft 69, and the trial is
		// active.
		start.setTimeInMillis(startDate - 10);

		Calendar expire = Calendar.getInstance();
		expire.setTimeInMillis(startDate);
		expire.add(Calendar.HOUR, 72);

		Calendar now = Calendar.getInstance();

		boolean trialIfResolvedWorks = now.after(start) && now.before(expire);
		// With a startDate of 0 the window lies at the epoch, so the trial is inactive and
		// hoursLeft is a large negative number. The toast is skipped below.
		hoursLeft = (int) (((expire.getTimeInMillis() - now.getTimeInMillis()) / 1000 / 60 / 60));
		PremiumFeatures.instance.setActive(trialIfResolvedWorks && hoursLeft < 73);

		// No toast when there is no start date
		if (startDate > 0) {
			String msg = hoursLeft >= 0 ? hoursLeft + " " + getString(R.string.tt_trial_hours_left) : getString(R.string.tt_trial_expired);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
		finishWithResult();
	}

	private void handleStatus(com.google.android.gms.a.c.b status) {
		switch (status.a().f()) {
		// Codes 0 and 3 read the start date from status.g(). Code 2002 stores the current time as
		// the start date and checks against it, so the full 72 hours remain. Code 4 and any other
		// code show an error and call checkTrial(0), which deactivates the trial and finishes.
		case 0:
		case 3:
			decodeTrialInfo(status.g(), true);
			break;
		case 2:
			m();
			break;
		case 4:
			Toast.makeText(this, R.string.tt_network_error, Toast.LENGTH_LONG).show();
			checkTrial(0);
			break;
		case 2002:
			Calendar now = Calendar.getInstance();
			long startDate = now.getTimeInMillis();
			saveStartDate(startDate);
			checkTrial(startDate);
			break;
		default:
			Toast.makeText(this, R.string.tt_sync_error, Toast.LENGTH_LONG).show();
			checkTrial(0);
		}
	}

	public JSONObject decodeTrialInfo(byte[] bytes, boolean checkTrial) {
		try {
			// The bytes hold Base64 text of a JSON object with a millisecond StartDate, as
			// saveStartDate writes it. Any decode or parse error yields null, and checkTrial is
			// not called.
			String jsonString = new String(Base64.decode(bytes, Base64.DEFAULT));
			JSONObject json = new JSONObject(jsonString);
			if (checkTrial) {
				checkTrial(json.getLong("StartDate"));
			}
			return json;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void saveStartDate(long startDate) {
		JSONObject objToSave = new JSONObject();
		try {
			objToSave.put("StartDate", startDate);
			String jsonStr = objToSave.toString();
			// The payload is the Base64 form of {"StartDate": <ms>}, which decodeTrialInfo reads
			// back.
			byte[] encrypted = Base64.encode(jsonStr.getBytes(), Base64.DEFAULT);

			com.google.android.gms.a.c.a(k(), 0, encrypted);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void syncTrialData(com.google.android.gms.a.c.a_2 snapshot) {
		byte[] remoteBytes = snapshot.h();
		JSONObject localObj = decodeTrialInfo(snapshot.g(), false);
		JSONObject remoteObj = decodeTrialInfo(remoteBytes, false);
		JSONObject bestObj = new JSONObject();

		try {
			// The earlier of the two start dates wins, so resolving can only shorten the remaining
			// trial. Example: a local 1000 and a remote 900 write back 900.
			long bestDate = Math.min(localObj.getLong("StartDate"), remoteObj.getLong("StartDate"));
			bestObj.put("StartDate", bestDate);

			byte[] resolved = Base64.encode(bestObj.toString().getBytes(), Base64.DEFAULT);
			com.google.android.gms.a.c.a(k(), snapshot.e(), snapshot.f(), resolved);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
