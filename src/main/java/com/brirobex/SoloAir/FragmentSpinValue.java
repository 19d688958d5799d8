/*
 * Shows one integer setting, either sensitivity or play speed depending on mType, with left and
 * right buttons that step it by one within MIN..MAX. onCreateView loads the current value from
 * WearPrefs into mValue, so mType has to be set before the view is created. Each click updates the
 * label and writes the new value back to WearPrefs right away. The description text and the extra
 * top margin depend on Consts.IS_ROUND.
 */
package com.brirobex.SoloAir;

import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FragmentSpinValue extends Fragment
{
    private final WearPrefs mPrefs = WearPrefs.INSTANCE;

    /**
     * Inclusive bounds for the spinner, so every value it stores lies in 0..10.
     */
    private static final int MIN = 0;
    private static final int MAX = 10;

    // Types
    public static final int TYPE_SENSITIVIY = 1 ;
    public static final int TYPE_PLAY_SPEED = 2;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_spinvalue, container, false);
        TextView title = (TextView) view.findViewById(R.id.title);
        final TextView value = (TextView) view.findViewById(R.id.value);
        TextView desc = (TextView) view.findViewById(R.id.desc);

        // A mType that matches neither case leaves the layout's default texts and keeps mValue at
        // its field default of 7.
        switch( mType)
        {
            case TYPE_SENSITIVIY:
            {
                title.setText( R.string.sensitivity);
                desc.setText( Consts.IS_ROUND ?  R.string.sensitivity_desc_short_round : R.string.sensitivity_desc_short);
                mValue = mPrefs.getSensitivity();
                value.setText( String.valueOf( mValue));
                break;
            }

            case TYPE_PLAY_SPEED:
            {
                title.setText( R.string.play_speed);
                desc.setText( Consts.IS_ROUND ?  R.string.play_speed_desc_short_round : R.string.play_speed_desc_short);
                mValue = mPrefs.getPlaySpeed();
                value.setText( String.valueOf( mValue));
                break;
            }
        }

        if( ! Consts.IS_ROUND)
        {
            // Compensate for different layout metrics on square devices
            final RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) desc.getLayoutParams();
            // 15dp converted to pixels; the margin is added on every
            // onCreateView, so it relies on the inflated layout params being fresh each time.
            final int dp15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
            // Only square screens get the extra 15dp above the description; round screens keep the
            // XML margin.
            relParams.topMargin += dp15;
        }

        final View spinLeft = view.findViewById(R.id.btn_spin_left);
        final View spinRight = view.findViewById(R.id.btn_spin_right);
        // One listener serves both buttons and tells them apart by comparing the clicked view with
        // spinLeft.
        class SpinValue implements View.OnClickListener
        {
            @Override public void onClick(View v)
            {
                // Any view other than spinLeft counts as "right". For example, 10 plus right stays
                // 10, 0 plus left stays 0, and 7 plus left gives 6.
                mValue = v == spinLeft ? Math.max( MIN, mValue - 1): Math.min( MAX, mValue + 1);
                value.setText( String.valueOf( mValue));
                // Writes to the preference that matches mType, so each click is saved immediately
                // with no separate save step.
                switch( mType)
                {
                    case TYPE_SENSITIVIY:
                        mPrefs.setSensitivity( mValue);
                        break;
                    case TYPE_PLAY_SPEED:
                        mPrefs.setPlaySpeed( mValue);
                        break;
                }
            }
        }

        SpinValue spinValue = new SpinValue();
        spinLeft.setOnClickListener( spinValue);
        spinRight.setOnClickListener( spinValue);

        return view;
    }

    /**
     * Package-private so the code creating the fragment can choose which setting it edits before
     * onCreateView runs.
     */
    int mType = TYPE_SENSITIVIY;
    private int mValue = 7;
}
