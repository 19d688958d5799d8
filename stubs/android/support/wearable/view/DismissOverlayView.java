// Stand-in for the wearable library's DismissOverlayView: a dark overlay with an Exit button that finishes the activity; a tap elsewhere hides it.
package android.support.wearable.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DismissOverlayView extends FrameLayout {
	private static final String PREF_INTRO_SHOWN = "dismissOverlayIntroShown";

	private final TextView mIntro;
	private final Button mExit;

	public DismissOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xdd000000);
		setVisibility(GONE);
		mIntro = new TextView(context);
		mIntro.setText("Long press to exit");
		mIntro.setTextColor(0xffffffff);
		mIntro.setGravity(Gravity.CENTER);
		addView(mIntro, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mExit = new Button(context);
		mExit.setText("Exit");
		addView(mExit, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) getContext()).finish();
			}
		});
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setVisibility(GONE);
			}
		});
	}

	public void show() {
		mIntro.setVisibility(GONE);
		mExit.setVisibility(VISIBLE);
		setVisibility(VISIBLE);
	}

	/** Shows how to exit, the first time only. */
	public void showIntroIfNecessary() {
		SharedPreferences prefs = getContext().getSharedPreferences("android.support.wearable.view", Context.MODE_PRIVATE);
		if (prefs.getBoolean(PREF_INTRO_SHOWN, false))
			return;
		prefs.edit().putBoolean(PREF_INTRO_SHOWN, true).apply();
		mIntro.setVisibility(VISIBLE);
		mExit.setVisibility(GONE);
		setVisibility(VISIBLE);
	}
}
