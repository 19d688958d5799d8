package com.brirobex.SoloAir;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Main fragment shown while the app is in normal use
 */
public class FragmentMain extends Fragment {
    Animation mFadeIn; // animation for when a new chord is shown

    private TextView mChord;
    private View mTime;
    private View mDisconnected;
    private View mTapToStrum;
    private WearPrefs mPrefs = WearPrefs.INSTANCE;
    private final WearIO mWearIO = WearIO.INSTANCE;

    DisplayOptionsListener mPrefsListener = new DisplayOptionsListener();
    class DisplayOptionsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            // Only these keys change what updateDisplayItems shows; changes to any other key are
            // ignored.
            if(s.equals("prefShowChord") || s.equals("prefShowTime")|| s.equals("prefTapAction"))
                updateDisplayItems(); // we can't just check the value since we'll be getting a callback for each updated value
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        // get references to our views
        mTime = view.findViewById(R.id.time);
        mDisconnected = view.findViewById(R.id.disconnected);
        mTapToStrum = view.findViewById(R.id.tap);
        mChord = (TextView)view.findViewById(R.id.chord_name);
        // Cleared so nothing shows until the first chord is set.
        mChord.setText(""); // remove the filler text

        // create animation for when a new chord is shown
        mFadeIn = new AlphaAnimation(0, 1.0f);
        mFadeIn.setDuration(250);

        // set up the tap / long-press behavior
        View tap = view.findViewById(R.id.rosette);
        tap.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { onTap(); } });
        tap.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override public boolean onLongClick(View view)
            {
                ((FullscreenActivity) getActivity()).mDismissOverlayView.show();
                return true;
            }
        });

        // get whether we're round or square and update the time layout accordingly
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets) {

                // swap the clock graphic with whether it's square or round
                ImageView dial = (ImageView) mTime.findViewById(R.id.clock_face);
                dial.setImageResource(windowInsets.isRound() ? R.drawable.clock_round : R.drawable.clock_square);

                // if round, center the disconnected text horizontally
                if (windowInsets.isRound()) {
                    RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) mDisconnected.getLayoutParams();
                         relativeParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                         relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                         relativeParams.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, getResources().getDisplayMetrics());
                }

                return windowInsets;
            }
        });

        updateDisplayItems();

        return view;
    }
    @Override public void onResume()
    {
        super.onResume();
        // Registered only while resumed and removed again in onPause, so hidden fragments get no
        // preference callbacks.
        mPrefs.getPrefs().registerOnSharedPreferenceChangeListener(mPrefsListener);
        // Also refreshes here because changes made while paused produced no callbacks.
        updateDisplayItems(); // if the preferences were updated in the settings fragment while we were paused, need to refresh our views

        ((FullscreenActivity)getActivity()).mDismissOverlayView.showIntroIfNecessary();

        // poke the companion device after giving it time to connect
        mTime.postDelayed(new Runnable() { @Override public void run()
        {
            // Sent 500 ms after resuming to give the companion time to connect; the callback runs
            // even if the fragment has paused by then.
            mWearIO.sendPoke();
        }}, 500);
    }
    @Override public void onPause() { mPrefs.getPrefs().unregisterOnSharedPreferenceChangeListener(mPrefsListener); super.onPause(); }

    void onTap()
    {
        // TAP_DO_NOTHING and any unknown value fall through, so the tap sends nothing.
        switch (mPrefs.getTapAction()) {
            case Consts.TAP_CHANGE_CHORD: { mWearIO.sendMessage(Consts.MSG_CHANGE_CHORD); }break;
            case Consts.TAP_STRUM: { mWearIO.sendStrumEvent(); }break;
        }
    }

    // updates all of the display items with their latest values from the settings
    void updateDisplayItems()
    {
        boolean showTime = mPrefs.getDisplayTime();
        boolean showChord = mPrefs.getDisplayChord();
        boolean tapToStrum = mPrefs.getTapAction() == Consts.TAP_STRUM;

        setViewVisible(mTime, showTime);
        setViewVisible(mChord, showChord);
        setViewVisible(mTapToStrum, tapToStrum);

        // Clearing stops any fade still running, so a chord just hidden cannot stay half-faded.
        mChord.clearAnimation(); // reset any running fade animation on the chord
    }

    // hidden views stay INVISIBLE so they keep their layout space
    private void setViewVisible(View view, boolean visible) { view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE); }

    public void setChord(String chordName)
    {
        mChord.setText(chordName);
        // The text is updated even while hidden, so it is current when the chord is shown again;
        // only the fade is skipped.
        if(mPrefs.getDisplayChord()) mChord.startAnimation(mFadeIn);
    }
    public void showDisconnected(boolean disconnected) { setViewVisible(mDisconnected, disconnected); }
}
