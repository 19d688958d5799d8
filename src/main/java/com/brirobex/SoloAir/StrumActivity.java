/*
 * Runs the main strumming screen. It connects the shared singletons for chords, audio, recording
 * and purchases to the strum area and the row of chord buttons, and sends menu choices to other
 * screens or to purchase flows. onCreate prepares app state, sound effects and the bundled chord
 * files. onResume rebuilds the chord layout, applies the chosen instrument and reattaches
 * recording and playback, and onPause and onDestroy stop and release them. Chord touches set the
 * current chord in AppState and the name display. An optional web overlay and a now-playing track
 * are inflated from stubs and kept in overlayState so they survive recreation, and the back key
 * mixes overlay page history with an optional double press to exit.
 */
package com.brirobex.SoloAir;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * The main activity in the application used for controlling the guitar and chords.
 * 
 */
public class StrumActivity extends BaseActivity implements PremiumFeatures.PurchaseListener {

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. Each result
	 * handler keys off one of these three values, so they must stay distinct.
	 */
	private static final int ActivityRequestCodes_Chords = 1001;
	private static final int ActivityRequestCodes_Music = 1002;
	private static final int ActivityRequestCodes_Overlay = 1004;

	/**
	 * Shared instances the activity uses but does not own. onCreate resets AppState. onDestroy
	 * resets it again and releases the name display, but only when finishing after the app was
	 * marked stopped.
	 */
	private final AppState chordPlayer = AppState.instance;
	private final ChordBoxManager chordBoxManager = ChordBoxManager.instance;
	private final AudioController audioController = AudioController.instance;
	/**
	 * Collects the overlay page state, the overlay URL and the now-playing URI as each is set.
	 * onSaveInstanceState copies all of it into the saved state, together with the current scroll
	 * and zoom.
	 */
	private final Bundle overlayState = new Bundle();
	private final ChordNameDisplay chordNameDisplay = ChordNameDisplay.instance;
	private final PremiumFeatures purchaseManager = PremiumFeatures.instance;

	/**
	 * The chord button that is currently checked. updateSelectedChord and the chord touch listener
	 * set it, clearSelectedChord empties it, and it is clicked again after a chord backup is
	 * restored.
	 */
	private ChordBoxBtn selectedChordBox;
	private Menu optionsMenu;
	private Animation fadeInAnimation;
	private SoundEffectPlayer soundEffects;
	private StrumArea strumArea;

	private NowPlaying nowPlayingView;
	private WebActivity.MyWebView overlayWebView;
	/**
	 * True while the overlay page takes touches and back presses. It can only stay true while
	 * overlayVisible is true, because hiding the overlay clears it.
	 */
	private boolean overlayNavigable;
	private boolean overlayVisible;
	/**
	 * Written on the UI thread and read by the exit timer thread started in onKeyDown, hence
	 * volatile. onKeyUp clears it to cancel that exit.
	 */
	private volatile boolean exitPending;
	// The down time of the press that set exitPending, so a timer only exits for its own press.
	private volatile long exitPressTime;
	/**
	 * Set by the first back release when double back to exit is on. A second release within 500 ms
	 * finishes the activity; otherwise the delayed check clears it.
	 */
	private boolean backPressArmed;

	/* (non-Javadoc)
	 * @see com.brirobex.SoloAir.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Setup the application state
		AppState.instance.touchEnabled = false;
		// Touch stays disabled from here until onResume has finished its setup. reset runs before
		// init so that state left by an earlier instance is cleared first.
		AppState.instance.reset();
		AppState.instance.init(this);
		AppState.instrument = SettingsActivity.AppSettings.instance.lastLoadedInstrument;

		// Create sound effects and copy over the bundled chord files
		createSoundEffects();
		// The copy runs on its own thread, so onCreate does not wait for the files.
		copyChordFiles();

		// Check and exit if debug flags set
		try {
			PackageManager manager = getApplicationContext().getPackageManager();
			// When the installed package carries the debuggable flag, the activity finishes and
			// shows an error. finish only schedules the close, so the rest of onCreate still runs.
			// A failed package lookup is ignored.
			ApplicationInfo info = manager.getApplicationInfo("com.brirobex.SoloAir", 0);
			if((info.flags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				finish();
				Toast.makeText(getApplicationContext(), R.string.str_debug_flag_error, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) { }

		audioController.init(getApplicationContext());
		strumArea = (StrumArea) findViewById(R.id.strumArea);
		// soundEffects is null here if createSoundEffects failed.
		strumArea.setSoundPlayer(soundEffects);
		audioController.setStrumEnabled(SettingsActivity.AppSettings.instance.strumOnAccelerometer);

		// Load and apply the resources for the UI
		AndroidVersion.init(this);
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);

		// Registers for purchase changes. onDestroy removes the listener, so the two calls must
		// stay paired.
		purchaseManager.addListener(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Sound effects are released on every destroy, including recreation for rotation. The
		// shared audio state is cleared only when the activity is finishing and SoloApp reports it
		// is no longer started.
		soundEffects.release();
		if(isFinishing() && !SoloApp.getStarted()) {
			Log.v("SOLO", "Cleaning up audio resources");
			AppState.instance.reset();
			ChordNameDisplay.instance.release();
		}
		purchaseManager.removeListener(this);
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		if(nowPlayingView != null) {
			nowPlayingView.pause();
		}
		// Accelerometer strumming, recording and the chord name display are all paused while the
		// screen is hidden; onResume turns them back on.
		audioController.setStrumEnabled(false);
		RecordingManager.instance.pause();
		chordNameDisplay.setActive(false);
		// Leaving the strum screen ends the start, so onDestroy releases the shared singletons.
		if(isFinishing()) {
			SoloApp.markStopped();
		}
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// While the app is exiting, any instance that resumes closes at once without rebuilding
		// its layout.
		if(AppRuntime.instance.state.exiting) {
			finish();
			return;
		}

		// fixOrientation returns true when it has just requested a different orientation. Layout
		// and instrument setup are then skipped in this pass and left to the resume that follows
		// the orientation change.
		if(!fixOrientation()) {
			setupChordLayout();
			audioController.setStrumEnabled(SettingsActivity.AppSettings.instance.strumOnAccelerometer);
			selectGuitar(AppState.instrument);
			ActivityHelper.apply(this);
		}

		// Show capo position or hide if not set
		TextView capoView = (TextView) findViewById(R.id.capoPos);
		// For capoFret 3 this shows the capo string followed by ": 3". A value of 0 or less hides
		// the label and frees its space.
		if(AppState.capoFret > 0) {
			capoView.setText(getString(R.string.capo) + ": " + AppState.capoFret);
			capoView.setVisibility(View.VISIBLE);
		}
		else {
			capoView.setVisibility(View.GONE);
		}

		// Show a hint for the main menu if this is API < 11 version
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && SettingsActivity.AppSettings.instance.showMainMenuHint) {
			Toast.makeText(this, R.string.press_menu_hint, Toast.LENGTH_LONG).show();
		}

		// Show the recording UI if needed
		View recordingPanel = findViewById(R.id.recording_panel);
		// The recording panel, name display and helper are reattached on every resume, because
		// onPause detached or paused them.
		RecordingManager.instance.attach(this, recordingPanel);
		chordNameDisplay.setActive(true);
		SoloHelper.instance.attach(this);

		// Resume the background track if one is loaded
		if(AppRuntime.player.mediaPlayer != null) {
			// A loaded track resumes only if AndroidVersion allows playback to resume in this
			// state.
			if(AndroidVersion.canResumePlayback(this)) {
				AppRuntime.player.play(this);
			}
		}

		// Chord touches are accepted only from here on, after the rest of the resume work has run.
		chordPlayer.touchEnabled = true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Scroll and zoom are read at save time rather than at load time, so the saved values
		// match what was last on screen.
		if(overlayWebView != null) {
			overlayState.putInt("overlay.scroll.x", overlayWebView.getScrollX());
			overlayState.putInt("overlay.scroll.y", overlayWebView.getScrollY());
			overlayState.putFloat("overlay.zoom.scale", overlayWebView.zoomScale);
		}
		// outState receives everything collected in overlayState, under the same keys that
		// onRestoreInstanceState reads back.
		outState.putAll(overlayState);
		super.onSaveInstanceState(outState);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Changes in orientation, restore the overlay, now playing, etc.
		if(savedInstanceState != null) {
			// The overlay is rebuilt only when a page state bundle was saved, and a missing zoom
			// reads as 0f.
			Bundle overlayBundle = savedInstanceState.getBundle("com.brirobex.Solo.Overlay");
			if(overlayBundle != null) {
				restoreOverlay(overlayBundle, savedInstanceState.getString("com.brirobex.Solo.OverlayURL"), 
						savedInstanceState.getInt("overlay.scroll.x"), savedInstanceState.getInt("overlay.scroll.y"), savedInstanceState.getFloat("overlay.zoom.scale", 0f));
			}
			// A saved track URI reopens the now-playing view. updateOverlayControls then runs so
			// the overlay buttons match the restored visibility.
			String nowPlayingUri = savedInstanceState.getString("com.brirobex.Solo.NowPlayingURI");
			if(nowPlayingUri != null) {
				showNowPlaying(Uri.parse(nowPlayingUri));
			}
			updateOverlayControls();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main_options_menu, menu);
		// Kept so the delayed more-guitars redirect in onMenuItemSelected can open a submenu
		// later.
		optionsMenu = menu;
		return true;
	}

	void openOverlayEditor() {
		Intent intent = new Intent(this, WebActivity.class);
		// With no overlay, the editor opens with no extras. With one, it receives the page state,
		// the picture state cached under the app cache, the URL, scroll, zoom, the landscape flag
		// and the chord row height. The result comes back through onActivityResult under the
		// overlay request code.
		if(overlayWebView != null) {
			File cacheDirectory = new File(getCacheDir(), "overlay");
			Bundle state = new Bundle();
			overlayWebView.saveState(state);
			overlayWebView.savePictureState(state, cacheDirectory);
			intent.putExtra("com.brirobex.Solo.Overlay", state);
			intent.putExtra("com.brirobex.Solo.OverlayURL", overlayWebView.getUrl());
			intent.putExtra("overlay.scroll.x", overlayWebView.getScrollX());
			intent.putExtra("overlay.scroll.y", overlayWebView.getScrollY());
			intent.putExtra("overlay.zoom.scale", overlayWebView.zoomScale);
			intent.putExtra("com.brirobex.Solo.InLandscapeMode", SettingsActivity.AppSettings.instance.landscapeMode);
			intent.putExtra("com.brirobex.Solo.ChordBtnSizes", getTopLayoutHeight());
		}
		startActivityForResult(intent, ActivityRequestCodes_Overlay);
	}

	/* (non-Javadoc)
	 * @see com.brirobex.SoloAir.BaseActivity#onMenuItemSelected(int, android.view.MenuItem)
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {

		case R.id.menu_chord_layout:
			// Drop into the activity for choosing chord presets
			Analytics.logEvent("g_Open_Chord_Book");
			startActivityForResult(new Intent(this, ChordBookActivity.class), ActivityRequestCodes_Chords);
			return true;
		case R.id.menu_help:
			// Open the help dialog
			Analytics.logEvent("g_Help");
			HelpDialogFragment helpDialog = new HelpDialogFragment();
			helpDialog.show(getSupportFragmentManager(), "saHelpDialog");
			return true;
		case R.id.menu_record:
			RecordingManager.instance.toggle();
			return true;

		case R.id.menu_add_capo:
			Intent capoActivity = new Intent(this, CapoActivity.class);
			startActivity(capoActivity);
			return true;
		case R.id.menu_gear:
			// Open Bluetooth LE connectivity dialog
			DialogsHolder.ConnectivityDialog connectivityDialog = new DialogsHolder.ConnectivityDialog();
			connectivityDialog.show(getSupportFragmentManager(), "saConnectivityDialog");
			return true;

		case R.id.menu_fretboard:
			Analytics.logEvent("g_Fret_Mode");
			Intent fretActivity = new Intent(this, FretboardActivity.class);
			startActivity(fretActivity);
			return true;
		case R.id.menu_classic:
			// When isUnlocked returns true for the product, this item starts that product's
			// purchase flow instead of switching guitar. The other guitar, music and overlay items
			// follow the same check, while the acoustic item switches with no check.
			if(purchaseManager.isUnlocked("solo.air.guitar.classic")) {
				purchaseManager.purchase(this, "solo.air.guitar.classic");
			} else {
				selectGuitar('c');
			}
			return true;
		case R.id.menu_acoustic:
			selectGuitar('t');
			return true;
		case R.id.menu_electric_soft:
			if(purchaseManager.isUnlocked("solo.air.guitar.electric.mellow")) {
				purchaseManager.purchase(this, "solo.air.guitar.electric.mellow");
			} else {
				selectGuitar('f');
			}
			return true;
		case R.id.menu_electric_12string:
			if(purchaseManager.isUnlocked("solo.air.guitar.electric.12_string")) {
				purchaseManager.purchase(this, "solo.air.guitar.electric.12_string");
			} else {
				selectGuitar('r');
			}
			return true;
		case R.id.menu_electric_hard:
			if(purchaseManager.isUnlocked("solo.air.guitar.electric.distorted")) {
				purchaseManager.purchase(this, "solo.air.guitar.electric.distorted");
			} else {
				selectGuitar('v');
			}
			return true;

		case R.id.menu_more_guitars_redirect:
		case R.id.menu_more_guitars_redirect2:
			// The redirect items open the more-guitars submenu half a second later, through the
			// options menu stored in onCreateOptionsMenu.
			strumArea.postDelayed(new Runnable() {
				@Override
				public void run() {
					optionsMenu.performIdentifierAction(R.id.menu_more_guitars, 0);
				}
			}, 500);
			return true;

		case R.id.menu_play_music:
			if(purchaseManager.isUnlocked("solo.air.background_music")) {
				purchaseManager.purchase(this, "solo.air.background_music");
				return true;
			}
			try {
				// The picker browses external audio when storage is available and internal audio
				// otherwise. If the pick cannot start, for example because no app handles it, an
				// error toast is shown instead.
				Uri musicUri = AndroidVersion.isExternalStorageAvailable() ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
				Intent selectSongs = new Intent(Intent.ACTION_PICK, musicUri);
				startActivityForResult(selectSongs, ActivityRequestCodes_Music);
			} catch(Exception e) {
				Toast.makeText(this, R.string.str_list_songs_error, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.menu_search_www:
			if(purchaseManager.isUnlocked("solo.air.lyrics.overlay")) {
				purchaseManager.purchase(this, "solo.air.lyrics.overlay");
				return true;
			}
			openOverlayEditor();
			return true;
		case R.id.menu_overlay_show_hide:
			setOverlayVisible(!overlayVisible);
			return true;

		case R.id.menu_settings:
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			startActivity(settingsIntent);
			return true;
		case R.id.menu_email_dev:
			emailDeveloper();
			return true;
		case R.id.menu_changelog:
			WhatsNewDialog dialog = new WhatsNewDialog();
			dialog.show(getSupportFragmentManager(), "saWhatsNewDialog");
			return true;

		case R.id.menu_boom_code:
			// Still handled here, although onPrepareOptionsMenu always hides this item.
			purchaseManager.showBoomCode(this);
			return true;
		case R.id.menu_pro_overlays:
			// The pro items start a purchase for their product directly, without the isUnlocked
			// check used by the regular items.
			purchaseManager.purchase(this, "solo.air.lyrics.overlay");
			return true;
		case R.id.menu_pro_background_track:
			purchaseManager.purchase(this, "solo.air.background_music");
			return true;
		case R.id.menu_pro_save_recordings:
			purchaseManager.purchase(this, "solo.air.save_recordings");
			return true;
		case R.id.menu_pro_create_chords:
			purchaseManager.purchase(this, "solo.air.chords.custom");
			return true;
		case R.id.menu_pro_save_layouts:
			purchaseManager.purchase(this, "solo.air.chords.save_layout");
			return true;
		case R.id.menu_pro_more_frets:
			purchaseManager.purchase(this, "solo.air.frets.more_frets");
			return true;
		case R.id.menu_pro_more_chords:
			purchaseManager.purchase(this, "solo.air.chords.more_buttons");
			return true;
		case R.id.menu_pro_no_ads:
			purchaseManager.purchase(this, "solo.air.no_ads");
			return true;
		case R.id.menu_pro_classic:
			purchaseManager.purchase(this, "solo.air.guitar.classic");
			return true;
		case R.id.menu_pro_electric_soft:
			purchaseManager.purchase(this, "solo.air.guitar.electric.mellow");
			return true;
		case R.id.menu_pro_electric_12string:
			purchaseManager.purchase(this, "solo.air.guitar.electric.12_string");
			return true;
		case R.id.menu_pro_electric_hard:
			purchaseManager.purchase(this, "solo.air.guitar.electric.distorted");
			return true;

		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Setup Lyrics and Music options if overlay is on or off
		MenuItem musicAndLyricsMenu = menu.findItem(R.id.menu_music_lyrics);
		// The show/hide item is enabled only once an overlay page has a URL, and its title follows
		// the current visibility.
		boolean displayOverlay = overlayWebView != null && overlayWebView.getUrl() != null;
		musicAndLyricsMenu.getSubMenu().findItem(R.id.menu_overlay_show_hide)
			.setTitle(overlayVisible ? R.string.str_menu_hide_overlay : R.string.str_menu_show_overlay)
			.setEnabled(displayOverlay);

		// Save preference so the menu hint isn't shown again to user
		if(SettingsActivity.AppSettings.instance.showMainMenuHint) {
			// The hint flag is written as false to preferences each time the menu is prepared
			// while the in-memory setting still reads true.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			editor.putBoolean("ShowMainMenuHint", false);
			editor.commit();
		}

		// Adjust visibility of guitar options
		boolean showMoreGuitars = purchaseManager.isUnlocked("solo.air.guitar.classic") 
			|| purchaseManager.isUnlocked("solo.air.guitar.electric.mellow") 
			|| purchaseManager.isUnlocked("solo.air.guitar.electric.12_string") 
			|| purchaseManager.isUnlocked("solo.air.guitar.electric.distorted");
		menu.findItem(R.id.menu_classic).setVisible(!purchaseManager.isUnlocked("solo.air.guitar.classic"));
		menu.findItem(R.id.menu_electric_soft).setVisible(!purchaseManager.isUnlocked("solo.air.guitar.electric.mellow"));
		menu.findItem(R.id.menu_electric_hard).setVisible(!purchaseManager.isUnlocked("solo.air.guitar.electric.distorted"));
		menu.findItem(R.id.menu_electric_12string).setVisible(!purchaseManager.isUnlocked("solo.air.guitar.electric.12_string"));
		menu.findItem(R.id.menu_more_guitars_redirect).setVisible(showMoreGuitars);

		// Adjust visibility of overlay and music menus
		boolean showOverlay = !purchaseManager.isUnlocked("solo.air.lyrics.overlay");
		boolean showMusic = !purchaseManager.isUnlocked("solo.air.background_music");
		// Hiding the overlay item also hides show/hide. The parent music and lyrics menu
		// disappears only when both its overlay and music items are hidden.
		menu.findItem(R.id.menu_search_www).setVisible(showOverlay);
		menu.findItem(R.id.menu_overlay_show_hide).setVisible(showOverlay);
		menu.findItem(R.id.menu_play_music).setVisible(showMusic);
		menu.findItem(R.id.menu_music_lyrics).setVisible(showOverlay || showMusic);

		// Only show the pro features while purchasing is enabled and the full version is still on offer
		boolean hideProFeatures = AndroidVersion.isPurchasingDisabled() || !purchaseManager.isUnlocked("solo.air.full_version");
		// The pro menu is visible when pro features are not hidden, or when full_version is
		// reported available. Its submenu items are adjusted only in the first case.
		MenuItem premiumMenu = menu.findItem(R.id.menu_pro_features).setVisible(!hideProFeatures || purchaseManager.isAvailable("solo.air.full_version"));
		if(!hideProFeatures) {
			SubMenu premiumSubMenu = premiumMenu.getSubMenu();
			premiumSubMenu.findItem(R.id.menu_more_guitars_redirect2).setVisible(showMoreGuitars);
			premiumSubMenu.findItem(R.id.menu_pro_overlays).setVisible(purchaseManager.isUnlocked("solo.air.lyrics.overlay"));
			premiumSubMenu.findItem(R.id.menu_pro_background_track).setVisible(purchaseManager.isUnlocked("solo.air.background_music"));
			premiumSubMenu.findItem(R.id.menu_pro_save_recordings).setVisible(purchaseManager.isUnlocked("solo.air.save_recordings"));
			premiumSubMenu.findItem(R.id.menu_pro_create_chords).setVisible(purchaseManager.isUnlocked("solo.air.chords.custom"));
			premiumSubMenu.findItem(R.id.menu_pro_save_layouts).setVisible(purchaseManager.isUnlocked("solo.air.chords.save_layout"));
			premiumSubMenu.findItem(R.id.menu_pro_more_frets).setVisible(purchaseManager.isUnlocked("solo.air.frets.more_frets"));
			premiumSubMenu.findItem(R.id.menu_pro_more_chords).setVisible(purchaseManager.isUnlocked("solo.air.chords.more_buttons"));
			premiumSubMenu.findItem(R.id.menu_pro_no_ads).setVisible(purchaseManager.isUnlocked("solo.air.no_ads"));
			if(showMoreGuitars) {
				SubMenu moreGuitarsMenu = menu.findItem(R.id.menu_more_guitars).getSubMenu();
				moreGuitarsMenu.findItem(R.id.menu_pro_classic).setVisible(purchaseManager.isUnlocked("solo.air.guitar.classic"));
				moreGuitarsMenu.findItem(R.id.menu_pro_electric_soft).setVisible(purchaseManager.isUnlocked("solo.air.guitar.electric.mellow"));
				moreGuitarsMenu.findItem(R.id.menu_pro_electric_12string).setVisible(purchaseManager.isUnlocked("solo.air.guitar.electric.12_string"));
				moreGuitarsMenu.findItem(R.id.menu_pro_electric_hard).setVisible(purchaseManager.isUnlocked("solo.air.guitar.electric.distorted"));
			}
		}

		// Always hide the boom code option
		menu.findItem(R.id.menu_support).getSubMenu().findItem(R.id.menu_boom_code).setVisible(false);

		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
			case ActivityRequestCodes_Chords:
				// Result code 10 from the chord book asks for a backup restore. The toast reports
				// whether restoreBackup succeeded, and then the selected chord box is clicked. Any
				// failure, including having no selection, is swallowed.
				if (resultCode == 10) {
					try {
						Toast.makeText(this, ChordBookActivity.restoreBackup() ? R.string.lea_restore_successful : R.string.lea_restore_failed, Toast.LENGTH_SHORT).show(); 
						selectedChordBox.performClick();
					} catch (Exception e) { }
				}
				break;
			case ActivityRequestCodes_Music:
				// A null intent leaves the current track unchanged; otherwise the picked URI goes
				// to showNowPlaying.
				if (data != null) {
					showNowPlaying(data.getData());
					Analytics.logEvent("g_Load_Track");
				}
				break;
			case ActivityRequestCodes_Overlay:
				if (data != null) {
					// The editor's extras rebuild the overlay, and missing scroll or zoom values
					// default to 0.
					restoreOverlay(data.getBundleExtra("com.brirobex.Solo.Overlay"),
							data.getStringExtra("com.brirobex.Solo.OverlayURL"),
							data.getIntExtra("overlay.scroll.x", 0), data.getIntExtra("overlay.scroll.y", 0),
							data.getFloatExtra("overlay.zoom.scale", 0f));
					Analytics.logEvent("g_Show_Overlay");
				}
				break;
			default:
				break;
		}
	}

	/* (non-Javadoc)
	 * @see com.brirobex.SoloAir.PremiumFeatures.PurchaseListener#onPurchaseChanged(java.lang.String)
	 */
	@Override
	public void onPurchaseChanged(String productId) {
		// Only the full-version product triggers a reload and a restart of the activity. Other
		// product changes show up the next time the options menu is prepared.
		if(productId.equals("solo.air.full_version")) {
			SoloHelper.instance.reload();
			AndroidVersion.restart(this);
		}
	}

	void showNowPlaying(Uri source) {
		// The view is inflated from its stub on first use and reused after that, since a ViewStub
		// can be inflated only once.
		if(nowPlayingView == null) {
			ViewStub stub = (ViewStub) findViewById(R.id.stub_now_playing);
			nowPlayingView = (NowPlaying) stub.inflate();
			nowPlayingView.init(this);
		}
		nowPlayingView.setSource(source, this);
		// The URI is stored so that onRestoreInstanceState can reopen the same track after
		// recreation.
		overlayState.putString("com.brirobex.Solo.NowPlayingURI", source.toString());
	}

	/**
	 * Scroll values arrive as floats, including the ints passed by callers, and are cast back to
	 * int when applied.
	 */
	void restoreOverlay(Bundle webViewState, String overlayURL, float scrollX, float scrollY, float zoom) {

		try {
			// Load up the overlay UI if needed
			if(overlayWebView == null) {
				ViewStub stub = (ViewStub) findViewById(R.id.stub_webview_frame);
				View webviewLayout = stub.inflate();
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webviewLayout.getLayoutParams();
				params.topMargin = getTopLayoutHeight();
				webviewLayout.requestLayout();

				// Show the webview for reading lyrics from the web
				overlayWebView = (WebActivity.MyWebView) webviewLayout.findViewById(R.id.webview);
				overlayWebView.setProgressBar((ProgressBar) webviewLayout.findViewById(R.id.webview_progress));
				overlayWebView.setNavigable(false);
			}

			// Zoom is applied before the URL loads, and the saved scroll and page state are
			// applied after it. A failure in that inner restore only prints a trace, and the
			// overlay is still shown.
			overlayWebView.setScale(zoom);
			overlayWebView.loadUrl(overlayURL);

			// Restore scroll position and saved page state
			try {
				overlayWebView.setScrollPosition((int) scrollX, (int) scrollY);
				overlayWebView.restoreState(webViewState);
				File cacheDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Solo/overlay");
				overlayWebView.restorePictureState(webViewState, cacheDirectory);
			} catch (Exception e) {
				e.printStackTrace();
			}

			setOverlayVisible(true);
			// The page state and URL go into overlayState only when the whole restore succeeds.
			// Any other failure shows an error toast and keeps the earlier stored values.
			overlayState.putBundle("com.brirobex.Solo.Overlay", webViewState);
			overlayState.putString("com.brirobex.Solo.OverlayURL", overlayURL);
		}
		catch (Exception e) {
			// Report overlay failures to the user
			Toast.makeText(this, R.string.str_overlay_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Compares the requested orientation with the landscape setting. A portrait request while
	 * landscape is on, or a landscape request while it is off, is switched and reported as true.
	 * Any other requested value returns false with no change.
	 */
	boolean fixOrientation() {
		int lastOrientation = getRequestedOrientation();
		if(SettingsActivity.AppSettings.instance.landscapeMode && lastOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			return true;
		}
		else if(!SettingsActivity.AppSettings.instance.landscapeMode && lastOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return true;
		}
		return false;
	}

	void setOverlayVisible(boolean show) {
		// Showing fades the strum area to 0.4 and makes the page visible at once. Hiding fades it
		// back to 1 and hides the page later.
		if(show) {
			if(overlayWebView != null) {
				overlayWebView.setVisibility(View.VISIBLE);
			}
			overlayVisible = true;
			strumArea.fade(0.4f);
			updateOverlayControls();
		} else {
			overlayVisible = false;
			strumArea.fade(1f);
			// The overlay is hidden 1 second later, after the strum area has faded back, unless it
			// was shown again in that second.
			strumArea.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(overlayVisible) return;
					if(overlayWebView != null) {
						overlayWebView.setVisibility(View.GONE);
					}
					updateOverlayControls();
				}
			}, 1000);
		}
		// Hiding always clears navigation mode, so a later show starts with overlayNavigable
		// false.
		overlayNavigable = overlayVisible && overlayNavigable;
	}

	void setOverlayNavigable(boolean navigationMode) {
		// Entering navigation fades the strum area to 0 and forces the overlay visible. Leaving it
		// sets the fade back to 0.4 and keeps visibility as it was.
		strumArea.fade(navigationMode ? 0 : 0.4f);
		overlayNavigable = navigationMode;
		overlayVisible = navigationMode || overlayVisible;
		if(overlayWebView != null) {
			overlayWebView.setNavigable(navigationMode);
			if(overlayVisible) {
				overlayWebView.setVisibility(View.VISIBLE);
			}
		}
		// Recording is off while the overlay takes the touches.
		RecordingManager.instance.setEnabled(!navigationMode);
	}

	void updateOverlayControls() {
		ViewGroup overlayControls = (ViewGroup) findViewById(R.id.overlay_controls);
		View overlayAdjustView = overlayControls.findViewById(R.id.btn_overlay_adjust);
		View overlayClearView = overlayControls.findViewById(R.id.btn_overlay_clear);
		// The adjust button toggles navigation mode and the clear button toggles visibility, both
		// by long press only. Their listeners are attached again on each call while the overlay is
		// visible. Returning false leaves each long press unconsumed.
		if(overlayWebView != null && overlayVisible) {
			// Setup the overlay buttons to adjust and toggle
			overlayControls.setVisibility(View.VISIBLE);
			overlayControls.bringToFront();
			overlayAdjustView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					setOverlayNavigable(!overlayNavigable);
					return false;
				}
			});
			overlayClearView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					setOverlayVisible(!overlayVisible);
					return false;
				}
			});
		} else {
			overlayControls.setVisibility(View.GONE);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Pressing back while the overlay is navigable and has history starts a one-second exit
		// timer. Key repeats of the same press record the same down time, so any of their timers
		// can finish the activity. Holding back therefore exits, while a short press only steps
		// the page back in onKeyUp.
		if(overlayWebView != null && overlayNavigable && keyCode == KeyEvent.KEYCODE_BACK && overlayWebView.canGoBack()) {
			exitPending = true;
			final long pressTime = exitPressTime = event.getDownTime();
			// Exit if this press is still held after a second; releasing it cancels the exit
			Thread exitThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
						if(exitPending && exitPressTime == pressTime) {
							finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			exitThread.start();
			return true;
		} 
		else if(keyCode == KeyEvent.KEYCODE_BACK && SettingsActivity.AppSettings.instance.doubleBackToExit) {
			// Back is handled on key up when double back to exit is on
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While the overlay is navigable, every back release is consumed here. It steps the
			// page back when there is history, cancels any pending exit and never reaches the
			// default handling.
			if(overlayWebView != null && overlayNavigable) {
				if(overlayWebView.canGoBack()) {
					overlayWebView.goBack();
				}
				exitPending = false;
				return true;
			}
			else if(SettingsActivity.AppSettings.instance.doubleBackToExit) {
				// Example with double back on: the first release arms the flag and schedules a 500
				// ms check. A second release before then finishes the activity; otherwise the
				// check disarms the flag and shows a hint to press again.
				if(backPressArmed) {
					backPressArmed = false;
					finish();
					return true;
				}
				else {
					final Context appContext = getApplicationContext();
					backPressArmed = true;
					// Wait a half second and forget the back button was pressed.
					strumArea.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(backPressArmed) {
								backPressArmed = false;
								Toast.makeText(appContext, R.string.str_double_press_back, Toast.LENGTH_SHORT).show();
							}
						}
					}, 500);
				}
			}
		} 
		// Releases not consumed above, including the one that arms double back, fall through to
		// the default handling.
		return super.onKeyUp(keyCode, event);
	}

	void setupChordLayout() {
		// Animate the opacity of the chord layout
		LinearLayout topLayout = (LinearLayout) findViewById(R.id.topLayout);
		// The chord row stays invisible while its buttons are built 250 ms later, and then fades
		// in.
		topLayout.setVisibility(View.INVISIBLE);
		topLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Install the chord buttons onto the layout
				final ChordBoxManager.ChordBoxConfig config = 
						chordBoxManager.new ChordBoxConfig();
				// The buttons are selectable, keep their selection, cannot be edited and are sized
				// from settings. Every button reports its touches to ChordTouchListener.
				config.container = topLayout;
				config.touchListener = new ChordTouchListener();
				config.selectable = true;
				config.editing = false;
				config.buttonSize = SettingsActivity.AppSettings.instance.chordBtnSize;
				config.boxSize = SettingsActivity.AppSettings.instance.chordBoxSize;
				config.persistSelection = true;

				if(SettingsActivity.AppSettings.instance.chordCarousel) {
					chordBoxManager.layoutCarousel(config);
				} else {
					chordBoxManager.bindLayout(config);
				}
				// The chord player is refreshed from the new buttons before the selection is
				// applied, so AppState gets the chord list before the selected chord.
				refreshChordPlayer();
				updateSelectedChord();

				// Keep the overlay positioned below the chord layout
				final View webviewFrame = findViewById(R.id.webview_frame);
				// The overlay frame exists only after restoreOverlay has inflated it. After a
				// further 250 ms its top margin is set again to the chord row's height.
				if(webviewFrame != null) {
					topLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
							params.topMargin = getTopLayoutHeight();
							webviewFrame.setLayoutParams(params);
							webviewFrame.requestLayout();
						}
					}, 250);
				}

				topLayout.startAnimation(fadeInAnimation);
				topLayout.setVisibility(View.VISIBLE);
			}
		}, 250);
	}

	int getTopLayoutHeight() {
		// Reads the chord row's current height, which is 0 before the row has been laid out.
		return findViewById(R.id.topLayout).getHeight();
	}

	void refreshChordPlayer() {
		// Pushes the chord list from the button manager into AppState. It runs again whenever the
		// instrument changes.
		chordPlayer.setChords(chordBoxManager.getChords());
	}

	void selectGuitar(final char type) {
		// A change of instrument loads in the background behind an indeterminate progress dialog.
		// Selecting the current instrument only redraws the guitar image, which is the path
		// onResume takes.
		if(type != AppState.instrument) {

			final StrumActivity activity = this;
			class ChordLoadTask extends AsyncTask<Character, Void, Void> {
				ProgressDialog loadingDialog;
				@Override
				protected void onPreExecute() {
					loadingDialog = ProgressDialog.show(activity, activity.getString(R.string.str_loading), 
							activity.getString(R.string.str_loading_instrument), true);
				}
				@Override
				protected Void doInBackground(Character... params) {
					// AppState.instrument changes off the UI thread before the chord player is
					// refreshed. It is saved as a one-character preference, for example "v" for
					// the distorted electric.
					AppState.instrument = params[0];
					refreshChordPlayer();
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
					editor.putString("LastLoadedInstrument", "" + params[0]);
					editor.commit();
					return null;
				}
				@Override
				protected void onPostExecute(final Void result) {
					try {
						// This runs on the UI thread after loading; any failure in it is only
						// printed.
						updateSelectedChord();
						setGuitarImage(type);
						loadingDialog.dismiss();

						// Log the selected guitar type
						String guitarType = "Unknown";
						// The logged guitar name uses the same letters as the menu cases: t, c, v,
						// f and r. Any other letter logs Unknown.
						switch(type) {
							case 't':
								guitarType = "Acoustic";
								break;
							case 'c':
								guitarType = "Classical";
								break;
							case 'v':
								guitarType = "Electric - Distorted";
								break;
							case 'f':
								guitarType = "Electric - Mellow";
								break;
							case 'r':
								guitarType = "Electric - 12 String";
								break;
						}
						Analytics.logEvent("g_Select_Guitar", "Type", guitarType);
					} catch(Exception e) { e.printStackTrace(); }
				}
			}

			// Show a loading dialog while the chords load in the background
			ChordLoadTask loadTask = new ChordLoadTask();
			loadTask.execute(type);
		}
		else {
			setGuitarImage(type);
		}
	}

	void setGuitarImage(char type) {
		int resourceId;

		// Setup guitar images. Acoustic and classical share the same image here
		switch(type) {
			case 'f':
			case 'r':
			case 'v':
				resourceId = R.drawable.electric;
				break;
			case 'c':
			case 't':
			default:
				resourceId = R.drawable.acoustic;
				break;
		}

		// Recycle the previous bitmap before loading the new one
		try {
			((BitmapDrawable) strumArea.getDrawable()).getBitmap().recycle(); 
			Bitmap bm = BitmapFactory.decodeResource(getResources(), resourceId);
			// Only the acoustic image is mirrored in lefty mode. preScale(-1, 1) flips it
			// horizontally into a new bitmap, and the decoded bitmap is then recycled.
			if(SettingsActivity.AppSettings.instance.leftyMode && resourceId == R.drawable.acoustic) {
				Matrix matrix = new Matrix();
				matrix.preScale(-1.0f, 1.0f);
				Bitmap flipped = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
				bm.recycle();
				bm = flipped;
			}
			strumArea.setImageBitmap(bm);
			ActivityHelper.apply(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void updateSelectedChord() {
		String accidAgnosticChord = "000000";
		String chordName = " ";
		// With no selected box, the name display gets a single space and AppState gets the default
		// signature, replacing whatever chord was set before.
		selectedChordBox = chordBoxManager.getSelectedChordBox(true);
		if(selectedChordBox != null) {
			accidAgnosticChord = selectedChordBox.getChord().signature;
			chordName = selectedChordBox.getChord().name;
			selectedChordBox.setChecked(true);
		}
		chordNameDisplay.setName(chordName);
		AppState.instance.setChord(accidAgnosticChord);
	}

	public void clearSelectedChord() {
		// Unchecks and forgets the selected box. AppState's chord and the name display are left as
		// they are.
		if(selectedChordBox != null) {
			selectedChordBox.setChecked(false);
			selectedChordBox = null;
		}
	}

	void copyChordFiles() {
		// Nineteen bundled chord files are copied from assets into app storage on a background
		// thread. Files already present are skipped, so existing copies are never overwritten.
		String[] assetFiles = new String[] {
			"Majors","Minors","Basic Chords","Hotel California","Hallelujah","A Major Triads",
			"A Minor Triads","B Major Triads","B Minor Triads","C Major Triads","C Minor Triads",
			"D Major Triads","D Minor Triads","E Major Triads","E Minor Triads","F Major Triads",
			"F Minor Triads","G Major Triads","G Minor Triads"
		};

		final String dirPath = getFilesDir().getPath() + "/";

		// Copy files in background
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try
				{
					File fileDirectory = new File(dirPath);
					if(!fileDirectory.exists()) { fileDirectory.mkdirs(); }

					// The outer catch wraps the whole loop, so a failure on one file stops the
					// copies of the files after it until the next launch.
					for (String filename : assetFiles) {
						String outputFilePath = dirPath + filename;
						File outputFile = new File(outputFilePath);
						
						if(!outputFile.exists()) {
							InputStream in = getAssets().open(filename);
							OutputStream out = new FileOutputStream(outputFilePath);
							
							// Transfer bytes from input to output
							byte[] buf = new byte[1024];
							int len;
							// A read of 0 or -1 ends the copy. On an error the partial file is
							// deleted, so the next launch copies it again.
							try
							{
								while ((len = in.read(buf)) > 0)
								{
									out.write(buf, 0, len);
								}
								out.flush();
							}
							catch (IOException e)
							{
								outputFile.delete();
								throw e;
							}
							finally
							{
								out.close();
								in.close();
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	void emailDeveloper() {
		String version = "";
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo("com.brirobex.SoloAir", 0);
			String appName = manager.getApplicationLabel(info.applicationInfo) + " v" + info.versionName;
			// The subject is the app label, then " v" and versionName, with " (Freemium)" appended
			// for freemium builds. If the package lookup fails, the subject stays empty.
			version = appName + (AndroidVersion.isFreemium() ? " (Freemium)" : "");
		} catch (Exception e) { }

		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String[] to = { "support@mail.example" };

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, version);
		// The message/rfc822 type narrows the chooser to apps that handle email.
		emailIntent.setType("message/rfc822");

		startActivity(Intent.createChooser(emailIntent, getString(R.string.ch_email_chooser)));
	}

	void createSoundEffects() {
		try {
			// A failure is printed and leaves soundEffects null, which is what onCreate then
			// passes to the strum area.
			soundEffects = new SoundEffectPlayer(getApplicationContext(), "effects");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Allow the help dialog to get recreated on screen rotations
	public static class HelpDialogFragment extends android.support.v4.app.DialogFragment 
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Activity activity = getActivity();
			LayoutInflater inflater = LayoutInflater.from(activity);
			final View dialogView = inflater.inflate(R.layout.help_main, (ViewGroup) activity.findViewById(R.id.help_dialog_root));

			// The OK button has no listener, so pressing it only dismisses the dialog.
			return new AlertDialog.Builder(activity)
				.setView(dialogView)
				.setTitle(R.string.str_solo_help)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		}
	}

	// Used for touching on chord boxes to check/uncheck and select
	private class ChordTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Acts on a down event or a null event. It returns true for every event, so the
			// button's own touch handling does not run.
			if(event == null || event.getAction() == MotionEvent.ACTION_DOWN) {
				String 
				chord = "000000",
				name = "";
				
				ChordBoxBtn clickedChordBox = (ChordBoxBtn) view;
				ChordBoxBtn lastSelectedChordBox = selectedChordBox;

				if(lastSelectedChordBox != null) {
					// The previous box stays checked only if it is the one touched again.
					lastSelectedChordBox.setChecked(lastSelectedChordBox == clickedChordBox);
				}
				if(clickedChordBox.isDownStrum() || clickedChordBox.isUpStrum()) {
					// A strum button stands for another box, which findByStrum returns. If it
					// returns null, the default signature and an empty name are used, and the
					// selection is left as it was.
					clickedChordBox = chordBoxManager.findByStrum(clickedChordBox.isDownStrum());
				}

				if(clickedChordBox != null) {
					chord = clickedChordBox.getChord().signature;
					name = clickedChordBox.getChord().name;
					selectedChordBox = clickedChordBox;
					clickedChordBox.setChecked(true);
					chordBoxManager.setCheckedButton(clickedChordBox);
				}

				// The chord is set in AppState only when the selection changed. Touching the same
				// box again skips that step but can still play the chord below.
				if(lastSelectedChordBox != clickedChordBox) {
					chordPlayer.setChord(chord);
				}

				// strumOnChordSelection takes precedence. It plays the chord with the third
				// argument false, and otherwise bassOnChordSelection plays it with that argument
				// true.
				if(SettingsActivity.AppSettings.instance.strumOnChordSelection) {
					chordPlayer.playChord(chord, true, false);
				}
				else if(SettingsActivity.AppSettings.instance.bassOnChordSelection) {
					chordPlayer.playChord(chord, true, true);
				}

				chordNameDisplay.setName(name);
			}
			return true;
		}
	}
}
