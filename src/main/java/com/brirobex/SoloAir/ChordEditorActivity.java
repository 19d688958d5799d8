/*
 * An editor for adding a chord or changing one. It takes the chord's name, group and six-string
 * signature from the starting intent, and uses defaults when they are absent. A name field, a
 * group spinner and six fret spinners keep the fields up to date. Each fret change rebuilds the
 * signature and redraws the chord diagram. Save adds a new row to ChordDatabase, and Replace
 * updates the row whose id came in the intent.
 */
package com.brirobex.SoloAir;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Arrays;

public class ChordEditorActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chord_editor);
		chordImage = (ChordImage) findViewById(R.id.chordViewImg);

		Intent activityIntent = getIntent();
		// With no activity type given, the screen behaves as "add new". Then Replace is hidden and
		// Save As reads "Save".
		activityType = activityIntent.getIntExtra("Activity Type", R.id.menu_chord_add_new);
		rowId = activityIntent.getLongExtra("RowId", 0);
		signature = activityIntent.getStringExtra("Signature");
		group = activityIntent.getStringExtra("Group");
		chordName = activityIntent.getStringExtra("ChordName");

		if (signature == null) {
			// Default chord for a new entry: the first string 'x' and the other five at fret 0.
			signature = "x00000";
		}
		if (chordName == null) {
			chordName = "";
		}
		if (group == null) {
			group = "X";
		}

		final Button btnCancel = (Button) findViewById(R.id.chord_edt_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		replaceButton = ((Button) findViewById(R.id.chord_edt_replace));
		saveAsButton = ((Button) findViewById(R.id.chord_edt_save_as));
		saveAsButton.setOnClickListener(new SaveClickListener());

		if (activityType == R.id.menu_chord_add_new) {
			replaceButton.setVisibility(View.GONE);
			saveAsButton.setText(R.string.save);
		} else {
			replaceButton.setOnClickListener(new ReplaceClickListener());
		}

		setupNameField();
		setupGroupSpinner();
		setupSignatureSpinners();
	}

	private void setupNameField() {
		final EditText nameField = (EditText) findViewById(R.id.chord_edt_name);
		nameField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				boolean handled = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
					(keyCode == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// Enter hides the keyboard and takes the current text as the name. The key is
					// consumed, so no newline is added.
					imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);

					chordName = nameField.getText().toString();
					handled = true;
				}

				return handled;
			}
		});

		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// contentEquals compares the whole inserted text, so only a single typed "b" or
				// "#" becomes ♭ or ♯. Longer input only has its apostrophes changed to backticks.
				if ("b".contentEquals(source)) {
					source = "♭";
				} else if ("#".contentEquals(source)) {
					source = "♯";
				} else {
					String str = source.toString();
					int pos = str.indexOf("'");
					if (pos != -1) {
						str = str.replace("'", "`");
						source = str;
					}
				}
				return source;
			}
		};

		nameField.setFilters(new InputFilter[] { filter });
		nameField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				chordName = nameField.getText().toString();
				// Both save buttons are enabled only while the name is not empty.
				replaceButton.setEnabled(editable.length() > 0);
				saveAsButton.setEnabled(editable.length() > 0);
			}
		});

		nameField.setText(chordName);

		replaceButton.setEnabled(chordName.length() > 0);
		saveAsButton.setEnabled(chordName.length() > 0);
	}

	private void setupGroupSpinner() {
		final Spinner groupSpinner = (Spinner) findViewById(R.id.chord_edt_group);

		// Spinner positions are used as indices into NOTE_NAMES, so the spinner's entries must
		// follow that array's order.
		groupSpinner.setSelection(Arrays.asList(NOTE_NAMES).indexOf(group));
		groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				group = NOTE_NAMES[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void setupSignatureSpinners() {
		SignatureSpinnerListener listener = new SignatureSpinnerListener();
		String sig = signature;
		for (int i = 0; i < 6; ++i) {
			// This relies on the six spinner ids being consecutive resource ids. Position 0 stands
			// for 'x', so each fret index is shifted up by one.
			Spinner spinner = (Spinner) findViewById(R.id.signature_spinner_1 + i);
			spinner.setSelection(AppState.getFret(sig, i) + 1);
			spinner.setOnItemSelectedListener(listener);
		}

		chordImage.setChord(signature, false, false);
	}

	private static final String[] NOTE_NAMES = new String[] { "X", "A", "Ab", "A#", "B", "Bb", "C", "C#", "D", "Db", "D#", "E", "Eb", "F", "F#", "G", "Gb", "G#" };
	private ChordImage chordImage;
	private int activityType;
	private long rowId;
	private String chordName;
	private String group;
	private String signature;

	private final PremiumFeatures upgradeManager = PremiumFeatures.instance;
	private Button replaceButton;
	private Button saveAsButton;

	private class ReplaceClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (upgradeManager.isUnlocked("solo.air.chords.custom")) {
				upgradeManager.purchase(ChordEditorActivity.this, "solo.air.chords.custom");
				Toast.makeText(ChordEditorActivity.this, R.string.cea_upgrade_prompt, Toast.LENGTH_LONG).show();
			} else {
				ChordDatabase db = ChordDatabase.instance;
				// Overwrites the row identified by rowId, then closes the editor.
				db.updateChord(rowId, group, chordName, signature);
				finish();
			}
		}
	}

	private class SaveClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (upgradeManager.isUnlocked("solo.air.chords.custom")) {
				upgradeManager.purchase(ChordEditorActivity.this, "solo.air.chords.custom");
				Toast.makeText(ChordEditorActivity.this, R.string.cea_upgrade_prompt, Toast.LENGTH_LONG).show();
			} else {
				ChordDatabase db = ChordDatabase.instance;
				// Inserts a new chord row, even when the screen was opened to edit one, then
				// closes.
				db.saveChord(group, chordName, signature);
				finish();
			}
		}
	}

	private class SignatureSpinnerListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Ignores which spinner fired and rebuilds the whole signature from all six. Position
			// 0 gives 'x', positions 1–10 give digits 0–9, and 11–13 give 'a'–'c'. Example:
			// positions 0,4,3,1,2,1 → "x32010".
			String sig = "";
			for (int i = 0; i < 6; ++i) {
				Spinner spinner = (Spinner) findViewById(R.id.signature_spinner_1 + i);
				position = spinner.getSelectedItemPosition();
				switch (position) {
					case 0:
						sig += "x";
						break;
					case 11:
						sig += "a";
						break;
					case 12:
						sig += "b";
						break;
					case 13:
						sig += "c";
						break;
					default:
						sig += (position - 1);
						break;
				}
			}

			signature = sig;
			chordImage.setChord(signature, false, false);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
}
