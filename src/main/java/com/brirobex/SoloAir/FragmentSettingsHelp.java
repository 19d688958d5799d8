/*
 * Shows long help text for the currently selected setting on a transparent, expandable card.
 * FragmentSettingsList notifies every active fragment that implements its callback when the
 * centred row changes. For each known setting index, onSelectedSettingChanged then swaps in that
 * setting's title and description and scrolls the card back to the top.
 */
package com.brirobex.SoloAir;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.wearable.view.CardFrame;
import android.support.wearable.view.CardScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Implementing this interface is what makes FragmentSettingsList's loop over active fragments
 * deliver selection changes here.
 */
public class FragmentSettingsHelp extends Fragment implements FragmentSettingsList.OnSelectedSettingChanged {

    private CardScrollView mCardScroller;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        mCardScroller = (CardScrollView) view.findViewById(R.id.card_scroller);
        CardFrame card = (CardFrame) view.findViewById(R.id.card_frame);
        // Expansion lets the card grow past its collapsed size, up to the factor of 5 set next, so
        // long descriptions fit.
        card.setExpansionEnabled(true);
        card.setExpansionFactor(5.0f);
        // Fully transparent, so the help text sits over the page behind it.
        card.setBackgroundColor(Color.TRANSPARENT); // makes outer background transparent
        return view;
    }

    // called from FragmentSettingsList
    @Override
    public void onSelectedSettingChanged(int setting)
    {
        // The views are looked up through getView on every call, so this must only run while the
        // fragment's view exists.
        TextView title = (TextView)getView().findViewById(R.id.title);
        TextView text = (TextView)getView().findViewById(R.id.text);
        // An index matching no case leaves the previous title and text on screen.
        switch (setting)
        {
            case Consts.SETTING_SENSITIVITY:
                title.setText(R.string.sensitivity);
                text.setText(R.string.sensitivity_desc_long);
                break;
            case Consts.SETTING_PLAY_SPEED:
                title.setText(R.string.play_speed);
                text.setText(R.string.play_speed_desc_long);
                break;
            case Consts.SETTING_TAP_ACTION:
                title.setText(R.string.tap_action);
                text.setText(R.string.tap_action_desc_long);
                break;
            case Consts.SETTING_DISPLAY_OPT:
                title.setText(R.string.display_options);
                text.setText(R.string.display_options_desc_long);
                break;
            case Consts.SETTING_VIBRATION:
                title.setText(R.string.vibration);
                text.setText(R.string.vibration_desc_long);
                break;
        }
        // Returns to the top so the new text is read from its first line rather than at the old
        // scroll offset.
        mCardScroller.scrollTo(0, 0);
    }

}
