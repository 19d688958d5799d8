/*
 * Shows one on/off setting as a large checkbox page, with mType choosing which preference it
 * edits; vibration is the only type handled. onCreateView fills the title, description and checked
 * state from WearPrefs, shifts the description down on square screens, and plays a scale pulse. A
 * tap anywhere on the touch area toggles the box, saves the new state and replays the pulse.
 */
package com.brirobex.SoloAir;

import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Fragment allowing users to change the settings for whether to vibrate on events or not
 */
public class FragmentCheckValue extends Fragment {

    public static final int TYPE_VIBRATION = 1;

    private WearPrefs mPrefs = WearPrefs.INSTANCE;
    private ScaleAnimation mScaleAnimation;
    private CheckBox mCheckBox;

    /**
     * FragmentSettingsPage sets this before the view is created. A value matching no case leaves
     * the title and description unset, and clicks save nothing.
     */
    int mType = TYPE_VIBRATION; // default to this type, but allow other constants to be set

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_checkvalue, container, false);

        TextView title = (TextView) view.findViewById(R.id.title);
        final CheckBox value = (CheckBox) view.findViewById(R.id.value);
        TextView desc = (TextView) view.findViewById(R.id.desc);
        switch (mType)
        {
            case TYPE_VIBRATION:
                title.setText(R.string.vibration);
                desc.setText(Consts.IS_ROUND ? R.string.vibration_desc_short_round : R.string.vibration_desc_short); // special round format
                value.setChecked(mPrefs.getVibration());
                break;
        }

        // reposition if square
        if(!Consts.IS_ROUND)
        {
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) desc.getLayoutParams();
            // The layout params are edited in place before the view is attached, so the extra 15dp
            // margin takes effect without calling setLayoutParams.
            relativeParams.topMargin += (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, getResources().getDisplayMetrics());
        }

        // set checked status and handle clicks
        class CheckValue implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                // mCheckBox and value are the same view (see the assignment below), so isChecked
                // here already reads the toggled state.
                mCheckBox.toggle();
                switch (mType)
                {
                    case TYPE_VIBRATION:
                        mPrefs.setVibration(value.isChecked());
                        break;
                }
                // Clearing first makes a tap during a running pulse restart it from the beginning.
                mCheckBox.clearAnimation();
                mCheckBox.startAnimation(mScaleAnimation);
            }
        }

        // The listener is attached before mCheckBox and mScaleAnimation are assigned. This works
        // only because it reads them at click time, after onCreateView has finished.
        view.findViewById(R.id.touchArea).setOnClickListener(new CheckValue());

        // create animation for when the checkbox is first shown or checked
        mScaleAnimation = new ScaleAnimation( 2, 2.5f, 2, 2.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f );
        // With one reversed repeat, each pulse grows from 2x to 2.5x over 250 ms and shrinks back
        // over 250 ms. Fill-after then holds the end frame, so the checkbox stays drawn at 2x.
        mScaleAnimation.setFillAfter(true);
        mScaleAnimation.setDuration(250);
        mScaleAnimation.setRepeatCount(1);
        mScaleAnimation.setRepeatMode(Animation.REVERSE);
        mCheckBox = value;
        mCheckBox.startAnimation(mScaleAnimation);

        return view;
    }

}
