package com.brirobex.SoloAir;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentSettingsPage extends Fragment implements FragmentSettingsList.OnSelectedSettingChanged {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // our container will hold the child fragment to allow us to easily swap out our content according to the user's settings choice
        View view = inflater.inflate(R.layout.fragment_holder, container, false);
        Fragment fragment = getFragmentForSetting(FragmentSettingsList.mSelectedSetting);
        getChildFragmentManager().beginTransaction().add(R.id.nested_fragment_holder, fragment).commit(); // the content is nested in this fragment, so use the child fragment manager
        return view;
    }

    /**
     * Called from FragmentSettingsList when the selected setting changes
     */
    @Override
    public void onSelectedSettingChanged(int newSettingIndex) {
        Fragment fragment = getFragmentForSetting(newSettingIndex);
        // Allows state loss because scroll callbacks can arrive after the activity's state has
        // been saved.
        getChildFragmentManager().beginTransaction().replace(R.id.nested_fragment_holder, fragment).commitAllowingStateLoss();
    }

    Fragment getFragmentForSetting(int settingIndex) {
        Fragment fragment = null;
        // Any index not listed here returns null, so callers must pass a value from 1 to 5.
        switch (settingIndex) {
            case Consts.SETTING_SENSITIVITY: //Sensitivity
                fragment = new FragmentSpinValue();
                ((FragmentSpinValue) fragment).mType = FragmentSpinValue.TYPE_SENSITIVIY;
                break;
            case Consts.SETTING_PLAY_SPEED: //Play speed
                fragment = new FragmentSpinValue();
                ((FragmentSpinValue) fragment).mType = FragmentSpinValue.TYPE_PLAY_SPEED;
                break;
            case Consts.SETTING_TAP_ACTION: {
                fragment = new FragmentTapAction(); // tap action
                break;
            }
            case Consts.SETTING_DISPLAY_OPT: { // Display options (DISPLAY_OPT)
                fragment = new FragmentDisplayOptions();
                break;
            }
            case Consts.SETTING_VIBRATION: {
                fragment = new FragmentCheckValue();
                ((FragmentCheckValue) fragment).mType = FragmentCheckValue.TYPE_VIBRATION;
                break;
            }
        }
        return fragment;
    }

}
