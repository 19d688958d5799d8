/*
 * A dialog preference that offers three audio engine choices, each a row with a radio button. When
 * the dialog is built, it preselects the row that matches the current AppSettings value. A tap on
 * a row checks only that row's radio and records its number, 1 to 3. Pressing OK stores that
 * number in the default shared preferences; cancelling stores nothing.
 */
package com.brirobex.SoloAir;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;

public class AudioEnginePref extends DialogPreference {
	public AudioEnginePref(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public AudioEnginePref(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	protected View onCreateDialogView() {
		View view = super.onCreateDialogView();
		// The whole row layouts take the clicks, not the radio buttons, so a tap anywhere on a row
		// selects it.
		final RadioButton radio1 = (RadioButton) view.findViewById(R.id.radio_btn1);
		final RadioButton radio2 = (RadioButton) view.findViewById(R.id.radio_btn2);
		final RadioButton radio3 = (RadioButton) view.findViewById(R.id.radio_btn3);
		final View layout1 = view.findViewById(R.id.AERelativeLayout1);
		final View layout2 = view.findViewById(R.id.AERelativeLayout2);
		final View layout3 = view.findViewById(R.id.AERelativeLayout3);

		class ChoiceClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				// Clearing all three radios first keeps exactly one checked, because the radios
				// are not in a group that does this for them.
				radio1.setChecked(false);
				radio2.setChecked(false);
				radio3.setChecked(false);

				if (v == layout1) {
					radio1.setChecked(true);
					selectedIndex = 1;
				} else if (v == layout2) {
					radio2.setChecked(true);
					selectedIndex = 2;
				} else if (v == layout3) {
					radio3.setChecked(true);
					selectedIndex = 3;
				}
			}
		}

		ChoiceClickListener clickListener = new ChoiceClickListener();
		layout1.setOnClickListener(clickListener);
		layout2.setOnClickListener(clickListener);
		layout3.setOnClickListener(clickListener);

		// performClick runs the listener above, so the radios and selectedIndex match the stored
		// setting. A value outside 1 to 3 selects no row, and selectedIndex then stays 0.
		switch (SettingsActivity.AppSettings.instance.audioEngine) {
			case 1:
				layout1.performClick();
				break;
			case 2:
				layout2.performClick();
				break;
			case 3:
				layout3.performClick();
				break;
		}

		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("AudioEngineV4", selectedIndex);
			// commit writes synchronously before the dialog finishes closing.
			editor.commit();
		}
	}

	/**
	 * Row number chosen in the dialog, 1 to 3; it is 0 until a row is clicked.
	 */
	private int selectedIndex;
	private final Context context;
}
