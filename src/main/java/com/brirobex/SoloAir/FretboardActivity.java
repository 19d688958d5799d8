/*
 * Runs the fretboard screen. It wires together the fret area, a chord-box drawer inside a sliding
 * panel, the recording controls and a fret range slider, and it sends menu actions to dialogs and
 * other screens. The playable range is held in AppState.firstFret and AppState.lastFret.
 * setFretRange clamps that range against the capo and the slider's 1–12 bounds, and the range
 * dialog, startup and capo results all pass through it before AppState.instance.setFretRange is
 * called. Touching a chord box shows its fingering and name on the fretboard, and releasing clears
 * them. Touch is off from onCreate until onResume has rebuilt the drawer.
 */
package com.brirobex.SoloAir;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Locale;

public class FretboardActivity extends BaseActivity
{
    /**
     * Released in onDestroy only when it was built.
     */
    private SoundEffectPlayer soundEffects;
    private final ChordBoxManager chordBoxes = ChordBoxManager.instance;
    private final ChordNameDisplay chordNameDisplay = ChordNameDisplay.instance;
    /**
     * Built in code with bounds 1 to 12 and kept for the activity's lifetime. FretRangeDialog
     * moves this one instance into each dialog it builds, and setFretRange moves its thumbs
     * whenever it clamps a value.
     */
    private RangeSeekBar<Integer> fretRangeSlider;
    private FretArea fretArea;
    private SlidingUpPanelLayout slidingPanel;
    private final int baseFret = 0;
    private final String firstFretKey = "FirstFret";
    private final String lastFretKey = "LastFret";
    private final PremiumFeatures premiumFeatures = PremiumFeatures.instance;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fretboard);
        // touchEnabled is false from here until the end of onResume's setup.
        AppState.instance.touchEnabled = false;
        AppState.instance.reset();
        AppState.instance.init(this);
        AppState.instrument = SettingsActivity.AppSettings.instance.lastLoadedInstrument;

        // Configure the View
        fretArea = (FretArea)findViewById(R.id.fretArea);
        fretRangeSlider = new RangeSeekBar<Integer>(1, 12, getApplicationContext());
        slidingPanel = (SlidingUpPanelLayout)findViewById(R.id.fret_layout_slider);
        slidingPanel.setSlidingEnabled(false);

        // Init everything
        ActivityHelper.apply(this);
        // If the player can't be built, soundEffects stays null; fretArea and onDestroy allow for
        // that.
        try {
            soundEffects = new SoundEffectPlayer(getApplicationContext(), "effects");
        } catch (Exception e) {
        	e.printStackTrace();
        }
        fretArea.attachServices(soundEffects, getApplicationContext());

        // Load fret range saved in options dialog
        if (premiumFeatures.isUnlocked("solo.air.frets.more_frets"))
        {
            AppState.lastFret = 3;
            setFretRange(AppState.capoFret + 1, AppState.capoFret + 3);
        }
        else
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            AppState.firstFret = prefs.getInt("FirstFret", 1);
            AppState.lastFret = prefs.getInt("LastFret", 5);
            setFretRange(Math.max(AppState.capoFret+1, AppState.firstFret), AppState.lastFret);
        }
        // Passes the range to the shared app state after setFretRange has clamped it.
        AppState.instance.setFretRange(AppState.firstFret, AppState.lastFret);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AndroidVersion.init(this);

        // Display help overlay on first run
        if (SoloApp.getFirstRun()) {
            new HelpOverlayDialog().show(getSupportFragmentManager(), "fbHelpOverlayDialog");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The recording panel is reattached on every resume; onPause stops and disables the
        // manager again.
        View recordingPanel = findViewById(R.id.recording_panel);
        RecordingManager.instance.attach(this, recordingPanel);
        RecordingManager.instance.setEnabled(true);
        fretArea.refreshChord();
        // Called on every resume, so the drawer reads the chord box size and carousel settings
        // afresh each time.
        setupChordDrawer();
        AppState.instance.touchEnabled = true;
        chordNameDisplay.setActive(true);
        // Each resume starts with no chord held. The all-x fingering and empty name match what the
        // touch listener sets on release.
        fretArea.setChord("xxxxxx");
        chordNameDisplay.setName("");
    }

    @Override
    public void onPause()
    {
        // Recording is stopped before the manager is disabled, and both happen before the base
        // class pauses.
        RecordingManager.instance.stop();
        RecordingManager.instance.setEnabled(false);
        chordNameDisplay.setActive(false);
    	super.onPause();
    }

    @Override
    public void onDestroy()
    {
    	if (soundEffects != null) soundEffects.release();
    	super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.fret_options_menu, menu);
    	return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        MenuItem fretRange = menu.findItem(R.id.menu_fret_range);
        // Runs each time the menu is about to show, so the fret range item's lock follows the
        // current feature state.
        premiumFeatures.applyLock(this, fretRange, "solo.air.frets.more_frets");

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
    	boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.menu_chord_layout:
                // Sliding is turned on only for this programmatic toggle. The panel listener turns
                // it off again on collapse or expand, so dragging stays disabled between menu
                // toggles.
                slidingPanel.setSlidingEnabled(true);
                if (slidingPanel.isPanelExpanded())
                    slidingPanel.collapsePanel();
                else
                    slidingPanel.expandPanel();
                break;

            case R.id.menu_record:
            	RecordingManager.instance.toggle();
                break;

            case R.id.menu_fret_range:
            	new FretRangeDialog().show(getSupportFragmentManager(), "fbRangeDialog");
                break;

            case R.id.menu_pluck_method:
            	new PluckModeDialog().show(getSupportFragmentManager(), "fbPluckModeDialog");
            	break;

            case R.id.menu_chord_book:
            	Analytics.logEvent("g_Open_Chord_Book");
                startActivity(new Intent(this, ChordBookActivity.class));
                break;

            case R.id.menu_add_capo:
                 // Request code 0 is the code onActivityResult treats as a capo change.
                 startActivityForResult(new Intent(this, CapoActivity.class), 0);
                 break;

            case R.id.menu_touch_zones:
            	startActivity(new Intent(this, StringWidthEditorActivity.class));
				break;

            default:
				// Items not listed here go to the base class, and its result is returned.
				handled = super.onMenuItemSelected(featureId, item);
				break;
        }
        return handled;
    }

    /**
     * Fills the range dialog from AppState before the dialog is shown. The first fret displayed is
     * never at or below the capo; for example, capo 4 with a saved first fret of 2 displays 5. The
     * capo hint uses INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    void updateRangeDialog(Dialog dialog)
    {
    	int firstFret = Math.max(AppState.capoFret+1, AppState.firstFret);
        fretRangeSlider.setSelectedMinValue(firstFret);
        fretRangeSlider.setSelectedMaxValue(AppState.lastFret);

        TextView minText = (TextView) dialog.findViewById(R.id.firstFret);
        TextView maxText = (TextView) dialog.findViewById(R.id.lastFret);
    	minText.setText(getString(R.string.fba_first_fret) + " " + firstFret);
    	maxText.setText(getString(R.string.fba_last_fret) + " " + AppState.lastFret);

    	TextView capoHint = (TextView) dialog.findViewById(R.id.capo_hint);
    	if (AppState.capoFret > 0) {
    		capoHint.setText(getString(R.string.fba_range_restricted) + " " + AppState.capoFret);
    		capoHint.setVisibility(View.VISIBLE);
    	}
        else {
        	capoHint.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Acts only when the request differs from AppState's current range. It lifts the first fret
     * above the capo and caps it at 10, so two frets fit below the top fret of 12. It clamps the
     * last fret to 2–12 and then pushes it up to at least first + 2. For example, with no capo a
     * request of 11 to 5 becomes 10 to 12. Slider thumbs move only for values that changed, and
     * then AppState and the fret area receive the result.
     */
    void setFretRange(int firstFret, int lastFret)
    {
    	if (firstFret != AppState.firstFret || lastFret != AppState.lastFret)
    	{
    	    int minSeparation = 2;
    	    int first = firstFret;
            if (firstFret <= AppState.capoFret)
            {
                first = AppState.capoFret + 1;
                fretRangeSlider.setSelectedMinValue(first);
            }
		
            // Clip values plus ensure separation between min and max
            first = Math.min(first, 12-minSeparation);
            int last = Math.min(Math.max(lastFret, minSeparation), 12);
            if (last < first + minSeparation) {
                last = first + minSeparation;
            }
            if (firstFret != first) {
                fretRangeSlider.setSelectedMinValue(first);
            }
            if (lastFret != last) {
                fretRangeSlider.setSelectedMaxValue(last);
            }

            AppState.firstFret = first;
            AppState.lastFret = last;
    		fretArea.setFretRange(first, last);
    	}
    }

    /**
     * Lets the user choose immediate or authentic plucking. Both buttons share one listener, which
     * tells them apart by view id and stores the choice as the boolean PluckImmediate preference
     * before dismissing. A third button opens TouchLimitationsDialog on top of this one.
     */
    static public class PluckModeDialog extends android.support.v4.app.DialogFragment
    {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
	        final FretboardActivity activity = (FretboardActivity)getActivity();
	        LayoutInflater li = LayoutInflater.from(activity);
	        View view = li.inflate(R.layout.pluck_mode, (ViewGroup)activity.findViewById(R.id.dialog_root));

	        Button btn1 = (Button)view.findViewById(R.id.title_immediate);
			Button btn2 = (Button)view.findViewById(R.id.title_authentic);

			class PluckModeClickListener implements Button.OnClickListener {
				@Override
				public void onClick(View v)
				{
		        	boolean immediate = (v.getId() == R.id.title_immediate);

		        	Analytics.logEvent("g_Set_Pluck_Mode", "Pluck_Mode", immediate ? "Immediate" : "Authentic");
		            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		            SharedPreferences.Editor editor = prefs.edit();
		            editor.putBoolean("PluckImmediate", immediate);
		            // commit writes synchronously, so the preference is stored before the dialog
		            // goes away.
		            editor.commit();
		            dismiss();
				}
			}
			PluckModeClickListener clickListener = new PluckModeClickListener();
			btn1.setOnClickListener(clickListener);
			btn2.setOnClickListener(clickListener);

			Button btnTest = (Button)view.findViewById(R.id.btn_touch_screen_limitations);
			btnTest.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new TouchLimitationsDialog().show(getActivity().getSupportFragmentManager(), "fbTouchLimitations");
				}});

	        AlertDialog dialog = new AlertDialog.Builder(activity)
	                .setView(view)
	                .setTitle(R.string.fba_play_method)
	                .create();

	        return dialog;
		}
	}

    /**
     * Explains multitouch limits. On API 11 and later the authentic-mode image is rotated 90
     * degrees, because View.setRotation only exists from that level. The gestures note is shown
     * only when the device manufacturer name contains a fixed string. The limits text includes a
     * store link only when getTouchscreenType returns 1.
     */
    static public class TouchLimitationsDialog extends android.support.v4.app.DialogFragment
    {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final FretboardActivity activity = (FretboardActivity)getActivity();

	        LayoutInflater li = LayoutInflater.from(activity);

	        View view = li.inflate(R.layout.multitouch_limitations, (ViewGroup)activity.findViewById(R.id.limits_dialog_root));
	        if (AndroidVersion.isApiLevelAtLeast(11)) {
				final ImageView img_auth = (ImageView)view.findViewById(R.id.img_authentic);
				img_auth.setRotation(90);
	        }

			final TextView gestures = (TextView)view.findViewById(R.id.txt_htc_gestures);
			gestures.setVisibility(Build.MANUFACTURER.toUpperCase(Locale.US).contains("HTC") ? View.VISIBLE : View.GONE);

			final TextView limitations = (TextView)view.findViewById(R.id.txt_limitations);
			int type = AndroidVersion.getTouchscreenType(activity);
			if (type == 1)
				limitations.setText(Html.fromHtml("<p>"+getString(R.string.fba_limits_msg1)+"<a href=\"https://play.google.com/store/apps/details?id=com.the511plus.MultiTouchTester\"> (link) </a></p><p>"+getString(R.string.fba_limits_msg2)));
			else
				limitations.setText(Html.fromHtml("<p>"+getString(R.string.fba_limits_msg1)+"</p><p>"+getString(R.string.fba_limits_msg2)));
			// Without this movement method, the anchor in the HTML text would not respond to taps.
			limitations.setMovementMethod(LinkMovementMethod.getInstance());

	        AlertDialog dialog = new AlertDialog.Builder(activity)
	                .setView(view)
	                .setTitle(R.string.fba_limitations)
	                .setPositiveButton(android.R.string.ok, null)
	                .create();

	        return dialog;
		}
	}

    /**
     * Full-screen translucent overlay shown on first run; a tap anywhere on the overlay view
     * dismisses it.
     */
    static public class HelpOverlayDialog extends android.support.v4.app.DialogFragment
    {
    	@Override
    	public Dialog onCreateDialog(Bundle savedInstanceState)
		{
	        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	        dialog.setContentView(R.layout.fretboard_help);
	        final View helpOverlay = dialog.findViewById(R.id.fretboard_help_overlay);
	        helpOverlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}});

	        return dialog;
		}
    }

    /**
     * Range editor built around the activity's single slider. The slider reports while dragging,
     * and every change goes through setFretRange, so the labels show the clamped AppState values
     * rather than raw thumb positions. The dialog cannot be cancelled, so the done button is the
     * only way out.
     */
    static public class FretRangeDialog extends android.support.v4.app.DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
	        final FretboardActivity activity = (FretboardActivity)getActivity();
	        LayoutInflater li = LayoutInflater.from(activity);
	        final View rangeView = li.inflate(R.layout.set_fret_range, (ViewGroup)activity.findViewById(R.id.fret_range_root));
	        final TextView firstFretText = (TextView) rangeView.findViewById(R.id.firstFret);
	        final TextView lastFretText = (TextView) rangeView.findViewById(R.id.lastFret);

	        RangeSeekBar<Integer> fretRange = activity.fretRangeSlider;
	        fretRange.setSelectedMinValue(Math.max(AppState.capoFret + 1, AppState.firstFret));
	        fretRange.setSelectedMaxValue(AppState.lastFret);
	        fretRange.setNotifyWhileDragging(true);
	        fretRange.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
				@Override
				public void onRangeSeekBarValuesChanged(Integer minValue, Integer maxValue)
			    {
			        // The capo hint is shown on any change while a capo is set and is never hidden
			        // from here.
			        if (AppState.capoFret > 0) {
			        	TextView capoHint = (TextView) rangeView.findViewById(R.id.capo_hint);
			        	capoHint.setText(getString(R.string.fba_range_restricted) + " " + AppState.capoFret);
			        	capoHint.setVisibility(View.VISIBLE);
			        }
			        activity.setFretRange(minValue, maxValue);
			        firstFretText.setText(getString(R.string.fba_first_fret) + " " + AppState.firstFret);
			        lastFretText.setText(getString(R.string.fba_last_fret) + " " + AppState.lastFret);
				}
			});

	        // A view can have only one parent. The slider is therefore detached from the previous
	        // dialog's layout first; otherwise addView would throw.
	        ViewGroup parent = (ViewGroup)fretRange.getParent();
	        if(parent != null){
	            parent.removeView(fretRange);
	        }
	        ViewGroup layout = (ViewGroup)rangeView.findViewById(R.id.fret_range_layout);
	        layout.addView(fretRange);

	        final Dialog dialog = new Dialog(activity, R.style.Translucent_Dialog);
	        dialog.setContentView(rangeView);
	        dialog.setCancelable(false);
	        final View doneButton = rangeView.findViewById(R.id.fret_range_done);
	        doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0)
				{
					// Same check as in onCreate. When it returns true, the chosen range is
					// replaced by 1–3, an upgrade prompt appears, and nothing is saved to
					// preferences.
					boolean inTrial = activity.premiumFeatures.isUnlocked("solo.air.frets.more_frets");
					if (inTrial) {
			            activity.setFretRange(1, 3);
			        }
			        // Runs in both branches before dismissing, so AppState.instance receives the
			        // range even when it is not saved.
			        AppState.instance.setFretRange(AppState.firstFret, AppState.lastFret);

					dialog.dismiss();
			        if (inTrial) {
						activity.premiumFeatures.promptUpgrade(activity, "solo.air.frets.more_frets");
						Toast.makeText(activity, R.string.fba_full_version_only, Toast.LENGTH_LONG).show();
			        }
			        else {
			    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			    		SharedPreferences.Editor editor = prefs.edit();
			    		editor.putInt("FirstFret", AppState.firstFret);
			    		editor.putInt("LastFret", AppState.lastFret);
			    		editor.commit();
			    		Analytics.logEvent("g_Fret_Range", "Min_Fret", AppState.firstFret, "Max_Fret", AppState.lastFret);
			        }

				}});
	        // The labels and slider are filled before the dialog is returned, so they are correct
	        // on first display.
	        activity.updateRangeDialog(dialog);

			return dialog;
		}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
	    super.onActivityResult(requestCode, resultCode, intent);
	    switch (requestCode) {
	    case 0: // Capo has been added or removed and we might need to readjust fret range
	        // The pinned branch keeps three frets above the capo. The other branch keeps the
	        // current width; for example, range 2–6 (width 4) with a new capo at 3 becomes
	        // setFretRange(4, 8), and removing the capo then turns 4–8 into 1–5.
	        if (premiumFeatures.isUnlocked("solo.air.frets.more_frets")) {
	            setFretRange(AppState.capoFret + 1, AppState.capoFret + 3);
	        }
	        else {
    	        int width = AppState.lastFret - AppState.firstFret;
    	        setFretRange(AppState.capoFret + 1, AppState.capoFret + 1 + width);
	        }
	        AppState.instance.setFretRange(AppState.firstFret, AppState.lastFret);
	        break;
	    }
    }

    /**
     * Builds the chord box drawer 250 ms after being posted on the top layout. The carousel
     * setting chooses between layoutCarousel and bindLayout. The drawer height is set to the
     * measured box height plus 15 dp, and the fret area shifts by up to openOffset as the panel
     * slides. For example, a measured 300 px plus 30 px of padding gives 330, and a 160 px box
     * gives an openOffset of 160.
     */
    void setupChordDrawer()
    {
        final LinearLayout topLayout = (LinearLayout)findViewById(R.id.topLayout);
        final ChordBoxManager chordBoxManager = ChordBoxManager.instance;
        topLayout.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                ChordBoxManager.ChordBoxConfig config = chordBoxManager.new ChordBoxConfig();

                config.container = topLayout;
                config.touchListener = new ChordTouchListener();
                config.carousel = true;
                config.animate = false;
                config.buttonSize = SettingsActivity.AppSettings.instance.chordBtnSize;
                config.boxSize = SettingsActivity.AppSettings.instance.chordBoxSize;
                config.visible = true;

                if (SettingsActivity.AppSettings.instance.chordCarousel) chordBoxManager.layoutCarousel(config);
                else                                                     chordBoxManager.bindLayout(config);

                final SlidingUpPanelLayout layout = (SlidingUpPanelLayout)findViewById(R.id.fret_layout_slider);
                final View view = layout.findViewById(R.id.chord_drawer);
                int height = chordBoxManager.measureHeight(config);

                // Chord box height plus some padding
                height = ((SlidingUpPanelLayout.LayoutParams) view.getLayoutParams()).height = height + AndroidVersion.dpToPx(15);

                // Offset applied to the fret area when the drawer is fully open
                final int openOffset = Math.min(AndroidVersion.dpToPx(config.boxSize), height);

                layout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                    @Override
                    public void onPanelSlide(View panel, float slideOffset) {
                        // Raises the drawer view above its siblings on every slide step.
                        view.bringToFront();
                        // The offset grows linearly with the slide. For example, with openOffset at 120
                        // px, a half-open drawer gives an offset of 60 px.
                        fretArea.setChordLayoutOffset((int)(openOffset*slideOffset));
                    }
                    @Override
                    public void onPanelCollapsed(View panel) { slidingPanel.setSlidingEnabled(false); }
                    @Override
                    public void onPanelExpanded(View panel) { slidingPanel.setSlidingEnabled(false); }
                    @Override
                    public void onPanelAnchored(View panel) { }
                    @Override
                    public void onPanelHidden(View panel) { }
                });

                // If the panel is already expanded, the full offset is applied directly.
                if (layout.isPanelExpanded()) {
                    fretArea.setChordLayoutOffset(openOffset);
                }
            }
        }, 250);
    }

    /**
     * Attached to each chord box button. On press, it unchecks the previous selection, checks the
     * resolved box, may play its chord according to settings, and shows its fingering and name. On
     * release or cancel, it clears them. It returns true for every event.
     */
    private class ChordTouchListener implements View.OnTouchListener
    {
        @Override public boolean onTouch(View v, MotionEvent e)
        {
            switch (e.getActionMasked())
            {
            case MotionEvent.ACTION_DOWN:
            {
                // Stops parent views from intercepting the rest of this gesture.
                v.getParent().requestDisallowInterceptTouchEvent(true);

                // Clear any checked button
                ChordBoxBtn btn = chordBoxes.getSelectedChordBox(true);
                if (btn != null) {
                    btn.setChecked(false);
                    btn.setSelected(false);
                }

                // Highlight the new touched chord box on the selected sub panel
                btn = (ChordBoxBtn)v;
                // For a strum button, the chord comes from the box that findByStrum returns for
                // its direction, and that box may be null.
                if (btn.isDownStrum() || btn.isUpStrum()) {
                	btn = chordBoxes.findByStrum(btn.isDownStrum());
                }

                // Fetch fingering and highlight the button
                String fingering = "xxxxxx";
                String chordName = "";
                if (btn != null) {
                    fingering = btn.getChord().signature;
                    chordName = btn.getChord().name;
                    btn.setChecked(true);
                    chordBoxes.setCheckedButton(btn);
                }

                // Play chord immediately if enabled
                if (SettingsActivity.AppSettings.instance.strumOnChordSelection) {
                	AppState.instance.playChord(fingering, true, false);
                }
                else if (SettingsActivity.AppSettings.instance.bassOnChordSelection) {
                	AppState.instance.playChord(fingering, true, true);
                }

                fretArea.setChord(fingering);
                chordNameDisplay.setName(chordName);
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel that reports more than one pointer leaves the chord in place.
                if (e.getPointerCount() == 1)
                {
                    ChordBoxBtn btn = chordBoxes.getSelectedChordBox(true);
                    if (btn != null) {
                        btn.setChecked(false);
                        btn.setSelected(false);
                    }
                    fretArea.setChord("xxxxxx");
                    chordNameDisplay.setName("");
                }
                break;
            }
            return true;
        }
    }
}
