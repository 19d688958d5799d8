/*
 * Integer preference edited through a dialog with a seek bar and a large value label. Title text,
 * suffix, default and maximum come from styled attributes, with 0 and 100 as fallbacks. Dragging
 * updates the in-memory value on every change, but the value is only persisted and reported when
 * the positive button is pressed. Opening the dialog again reloads the persisted value, which
 * discards an unsaved drag.
 */
package com.brirobex.SoloAir;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private final Context context;
    private String title;
    private String suffix;
    private int defaultValue;
    private int maxValue;
    private int value = 0;
    private SeekBar seekBar;
    private TextView valueView;

    public SeekBarPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // The TypedArray is recycled in the finally block even when a read throws.
        final TypedArray type = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SeekBarPreference, 0, 0);

        try {
            title = type.getString(R.styleable.SeekBarPreference_dialogText);
            suffix = type.getString(R.styleable.SeekBarPreference_suffix);
            defaultValue = type.getInt(R.styleable.SeekBarPreference_defaultInt, 0);
            maxValue = type.getInt(R.styleable.SeekBarPreference_maxInt, 100);
        } finally {
            type.recycle();
        }
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout.LayoutParams params;
        LinearLayout layout = new LinearLayout(context);

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 10, 20, 10);

        TextView titleView = new TextView(context);
        if (title != null) {
            titleView.setText(title);
        }
        layout.addView(titleView);

        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        valueView.setTextSize(32);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(valueView, params);

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(maxValue);
        layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // When persistence is off, the value from the last drag or from onSetInitialValue is kept.
        if (shouldPersist()) {
            value = getPersistedInt(defaultValue);
        }
        seekBar.setProgress(value);
        return layout;
    }

    @Override 
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // The maximum is set before the progress so a value above the old maximum is not clamped.
        seekBar.setMax(maxValue);
        seekBar.setProgress(value);
        // A value of 0 leaves the progress unchanged, so the label is set here as well.
        onProgressChanged(seekBar, value, false);
    }

    @Override protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        if (restore) {
            // With persistence off, a restored value is 0 rather than the styled default.
            value = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
        } else {
            // Uses the default the framework passes in, cast to Integer.
            value = (Integer) defaultValue;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (shouldPersist()) {
            if (which == DialogInterface.BUTTON_POSITIVE) {

                // update app settings immediately
                String key = getKey();
                // The chord button size is also copied into the live settings, so it applies
                // before anything rereads the preferences.
                if (key.equals("ChordBtnSize")) {
                    SettingsActivity.AppSettings.instance.chordBtnSize = value;
                }

                persistInt(value);
                // The change listener is called after persisting, and its return value is ignored.
                callChangeListener(value);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
        String t = String.valueOf(newValue);
        // Example: a value of 40 with suffix "%" shows "40%"; without a suffix it shows "40".
        valueView.setText(suffix == null ? t : t.concat(suffix));
        // Stores every change, including programmatic ones, so onClick saves the last position
        // shown.
        this.value = newValue;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {}
    @Override
    public void onStopTrackingTouch(SeekBar seek) {}
}
