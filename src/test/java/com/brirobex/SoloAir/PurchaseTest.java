/*
 * Drives the phone app's purchase paths under Robolectric: the menu items and the chord editor's
 * save button that open the product screen, that screen's buy and close buttons, the free-trial
 * screen with and without sign-in, the promo-code web page, and the restart after the full version
 * is bought. Purchases go straight into IabHelper and the trial's saved start date is planted with
 * putSavedData, so no store is reached. All tests share the PremiumFeatures singleton, which setUp
 * initialises and tearDown resets along with the purchases and the sign-in and saved-data values.
 * Throughout, premium.isUnlocked(sku) answers true while a feature is not yet owned and false once
 * a purchase, the full version or a running trial covers it.
 */
package com.brirobex.SoloAir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import billing.iab.helper.util.IabHelper;
import com.dalretro.DalreTroActivity;
import com.dalretro.DalreTroClient;
import com.dalretro.internal.WebViewActivity;
import com.google.android.gms.a.c;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Paid features, the product screen, the free trial and promo codes, as a new user meets them. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * Product ids: the full version, and the mellow electric guitar that serves as the sample paid
	 * feature in the menu and on the product screen.
	 */
	private static final String FULL = "solo.air.full_version", MELLOW = "solo.air.guitar.electric.mellow";
	/**
	 * One hour in milliseconds, used to build trial start dates.
	 */
	private static final long HOUR = 3600 * 1000L;
	/**
	 * All tests share this one instance, so any state a test leaves in it carries over unless
	 * tearDown undoes it.
	 */
	private final PremiumFeatures premium = PremiumFeatures.instance;
	/**
	 * Only startStrumming sets this, so tearDown destroys the strum screen a test opened; each new
	 * test instance starts with it null.
	 */
	private ActivityController<StrumActivity> strum;

	@Before
	public void setUp() {
		// what the splash does before any screen asks about purchases
		premium.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		if (strum != null) {
			strum.destroy();
		}
		// Static purchase and trial state outlives a single test, so it is cleared here to keep
		// one test's purchases and sign-in from unlocking the next.
		IabHelper.clearPurchases();
		premium.setActive(false);
		com.google.b.a.a.b.allowSignIn(false);
		c.putSavedData(0, null);
		c.setLoadStatus(0);
	}

	// --- the jobs ---

	@Test
	public void paidFeaturesShowThePurchasePromptUntilOwned() {
		StrumActivity a = startStrumming();
		Menu menu = menu(a);
		// Nothing is bought yet, so the owned items stay hidden and only the purchase entry for
		// the mellow guitar shows.
		assertFalse(menu.findItem(R.id.menu_electric_soft).isVisible());
		assertFalse(menu.findItem(R.id.menu_play_music).isVisible());
		assertTrue(menu.findItem(R.id.menu_pro_electric_soft).isVisible());
		assertFalse(menu.findItem(R.id.menu_boom_code).isVisible());
		assertFalse(menu.findItem(R.id.menu_more_guitars).isVisible());
		// Choosing the purchase entry must start the product screen for that sku instead of
		// loading the guitar.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_pro_electric_soft));
		assertPrompt(a, MELLOW);

		// The chord editor guards its own paid action with the same prompt, under the
		// custom-chords sku, and also shows a toast.
		ChordEditorActivity editor = Robolectric.buildActivity(ChordEditorActivity.class).setup().get();
		editor.findViewById(R.id.chord_edt_save_as).performClick();
		assertPrompt(editor, "solo.air.chords.custom");
		assertEquals("Saving your own chords needs the full version", ShadowToast.getTextOfLatestToast());

		// Once the guitar is bought, a freshly built menu swaps the purchase entry for the
		// playable item.
		IabHelper.recordPurchase(MELLOW);
		menu = menu(a);
		assertTrue(menu.findItem(R.id.menu_electric_soft).isVisible());
		assertFalse(menu.findItem(R.id.menu_pro_electric_soft).isVisible());
		// Runs any AsyncTask on the calling thread, so work that the menu choice queues that way
		// finishes inside this test.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_electric_soft));
		ShadowLooper.idleMainLooper();
		// An owned guitar loads in place, so no product screen is started.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals('f', AppState.instrument);
	}

	@Test
	public void productScreenShowsTheProductAndBuyAnswersUnpaid() {
		// The product screen reads the sku from the IAP_SKU extra, the same way the prompt helper
		// builds it.
		IAPActivity a = Robolectric.buildActivity(IAPActivity.class, prompt(MELLOW)).setup().get();
		assertEquals(R.drawable.feature_guitar_electric,
				shadowOf(((ImageView) a.findViewById(R.id.prod_img)).getDrawable()).getCreatedFromResId());
		assertEquals("Mellow Electric Guitar ", text(a, R.id.iap_title));
		assertEquals("A clean electric guitar.", text(a, R.id.iap_description));
		assertEquals("$4.99", text(a, R.id.buy_btn));

		a.findViewById(R.id.buy_btn).performClick();
		// The buy click starts the store for a result, and the sku it sends is the full version's,
		// not the mellow guitar's.
		Intent store = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(FULL, store.getStringExtra("sku"));
		// An OK result that carries an empty intent counts as unfinished: a toast says so and the
		// full version stays unowned.
		shadowOf(a).receiveResult(store, Activity.RESULT_OK, new Intent());
		assertEquals("The purchase was not completed", ShadowToast.getTextOfLatestToast());
		assertTrue(premium.isUnlocked(FULL));

		a.findViewById(R.id.close_btn).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void withoutSignInTheTrialPromptLeadsOnToStrumming() {
		// the splash's path to this screen and on to strumming: PhoneShellTest
		TrialActivity trial = Robolectric.buildActivity(TrialActivity.class).setup().get();
		// TrialActivity shows its prompt as a dialog as soon as it starts.
		Dialog prompt = ShadowDialog.getLatestDialog();
		// With allowSignIn not turned on, the click fails: an error dialog appears and the prompt
		// stays open behind it.
		prompt.findViewById(R.id.btn_sign_in).performClick();
		assertTrue(prompt.isShowing());
		assertEquals("Sign-in failed: Play Games is not available.", text(ShadowDialog.getLatestDialog(), android.R.id.message));
		prompt.findViewById(R.id.btn_no_thanks).performClick();
		assertTrue(trial.isFinishing());
		// Declining closes the trial screen with RESULT_START and grants nothing, so the full
		// version stays unowned.
		assertEquals(ResultCodes.RESULT_START, shadowOf(trial).getResultCode());
		assertTrue(premium.isUnlocked(FULL));
	}

	@Test
	public void signedInTheCloudSavedStartDateDecidesTheTrial() throws Exception {
		com.google.b.a.a.b.allowSignIn(true);
		TrialActivity trial = Robolectric.buildActivity(TrialActivity.class).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_sign_in).performClick();
		// No start date is saved yet, so sign-in starts the trial now; just under 72 hours remain,
		// and the count rounds down to 71.
		assertEquals("71 hours left in your free trial", ShadowToast.getTextOfLatestToast());
		assertEquals(ResultCodes.RESULT_START, shadowOf(trial).getResultCode());
		assertFalse(premium.isUnlocked(FULL));
		// The saved record is Base64 of a JSON object whose StartDate is in epoch milliseconds,
		// and it must fall within a minute of now.
		long saved = new org.json.JSONObject(new String(Base64.decode(c.getSavedData(0), Base64.DEFAULT))).optLong("StartDate");
		assertTrue(Math.abs(System.currentTimeMillis() - saved) < 60000);

		// from now on the trial screen signs in by itself
		c.putSavedData(0, Base64.encode(("{\"StartDate\":" + (System.currentTimeMillis() - 100 * HOUR) + "}").getBytes(), Base64.DEFAULT));
		// Because sign-in is now allowed, the trial screen needs no click and finishes during
		// setup.
		assertTrue(Robolectric.buildActivity(TrialActivity.class).setup().get().isFinishing());
		assertEquals("Your free trial has ended", ShadowToast.getTextOfLatestToast());
		assertTrue(premium.isUnlocked(FULL));

		// Each load status picks its own toast: status 4 gives the network message and status 7
		// the sync message.
		c.setLoadStatus(4);
		Robolectric.buildActivity(TrialActivity.class).setup();
		assertEquals("Network error", ShadowToast.getTextOfLatestToast());
		c.setLoadStatus(7);
		Robolectric.buildActivity(TrialActivity.class).setup();
		assertEquals("Could not sync your trial", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void promoCodeNeedsTwelveCharactersAndASignInThatFails() throws Exception {
		StrumActivity a = startStrumming();
		premium.showBoomCode(a);
		// showBoomCode opens the promo-code screen, which is built here from the intent the strum
		// screen started.
		DalreTroActivity codes = Robolectric.buildActivity(DalreTroActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// The WebView sits in a private field of WebViewActivity; it is read by reflection to
		// reach the page's JavaScript interface, registered under the name AB.
		java.lang.reflect.Field field = WebViewActivity.class.getDeclaredField("webView");
		field.setAccessible(true);
		WebView web = (WebView) field.get(codes);
		WebViewActivity.WebCommandBinder page = (WebViewActivity.WebCommandBinder) shadowOf(web).getJavascriptInterface("AB");
		assertEquals("file:///android_asset/dalretro/content/dalretro.html", shadowOf(web).getLastLoadedUrl());

		// Codes of 11 and 13 characters both get the same error, so only exactly 12 pass the
		// length check.
		for (String code : new String[] {"ABCDEFGHIJK", "ABCDEFGHIJKLM"}) {
			page.doCommand("AB://redeem?code=" + code);
			assertEquals("javascript:showMessage('Invalid code', false, 'error', false);", shadowOf(web).getLastLoadedUrl());
		}
		// Twelve lowercase letters pass the check and lead to the sign-in page before anything is
		// redeemed.
		page.doCommand("AB://redeem?code=abcdefghijkl");
		assertEquals("javascript:showPage('signin');", shadowOf(web).getLastLoadedUrl());
		page.doCommand("AB://facebook");
		assertEquals("javascript:showMessage('Could not sign in with facebook', false, 'error', false);", shadowOf(web).getLastLoadedUrl());
		page.doCommand("AB://redeem?code=abcdefghijkl");
		// Cancelling sign-in drops the pending code with an error instead of redeeming it.
		page.doCommand("AB://cancelSignIn");
		assertEquals("javascript:showMessage('You need to sign in to redeem this code', false, 'error', false);", shadowOf(web).getLastLoadedUrl());
		// Nothing was redeemed, not even under the uppercase form of the code, and the full
		// version stays unowned.
		assertFalse(DalreTroClient.getInstance().isFeatureUnlocked("ABCDEFGHIJKL"));
		assertTrue(premium.isUnlocked(FULL));

		page.doCommand("AB://dismiss");
		assertTrue(codes.isFinishing());
	}

	@Test
	public void buyingTheFullVersionRestartsStrumming() {
		StrumActivity a = startStrumming();
		// Buying the full version while strumming finishes the strum screen and starts
		// SplashActivity in its place.
		IabHelper.recordPurchase(FULL);
		assertTrue(a.isFinishing());
		Intent restart = shadowOf(a).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
		// Six seconds of looper time lets the splash's delayed work run before Start is pressed.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		splash.findViewById(R.id.start_button).performClick();
		// With the full version owned, Start goes straight to strumming with no trial screen in
		// between.
		assertEquals(StrumActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	// --- the rules they rest on ---

	@Test
	public void aFeatureIsOwnedWithItsPurchaseTheFullVersionOrARunningTrial() {
		Activity a = Robolectric.buildActivity(Activity.class).get();
		// A plain menu item, so the title changes made by applyLock can be read back.
		MenuItem item = new PopupMenu(a, new View(a)).getMenu().add("Fret range");
		premium.applyLock(a, item, MELLOW);
		// A second applyLock adds no second suffix.
		premium.applyLock(a, item, MELLOW);
		assertEquals("Fret range (full version)", item.getTitle());
		assertTrue(premium.isUnlocked(MELLOW));
		// isAvailable is true for a known sku and false for an id it does not list.
		assertTrue(premium.isAvailable(FULL));
		assertFalse(premium.isAvailable("solo.air.unknown"));
		IabHelper.recordPurchase(MELLOW);
		// After the purchase the feature counts as owned, and applyLock removes the suffix again.
		assertFalse(premium.isUnlocked(MELLOW));
		premium.applyLock(a, item, MELLOW);
		assertEquals("Fret range", item.getTitle());
		// A purchase covers only its own sku, so background music still needs buying.
		assertTrue(premium.isUnlocked("solo.air.background_music"));
		IabHelper.clearPurchases();
		// setActive(true) alone, with no purchases, makes MELLOW owned and makes isAvailable false
		// for FULL.
		premium.setActive(true);
		assertFalse(premium.isUnlocked(MELLOW));
		assertFalse(premium.isAvailable(FULL));
		premium.setActive(false);
		// The full version covers other features too, such as more frets.
		IabHelper.recordPurchase(FULL);
		assertFalse(premium.isUnlocked("solo.air.frets.more_frets"));
	}

	@Test
	public void theTrialRunsForTheSeventyTwoHoursAfterItsStartDate() {
		TrialActivity trial = Robolectric.buildActivity(TrialActivity.class).setup().get();
		// All the dates below are measured from this one reading of the clock.
		long now = System.currentTimeMillis();
		// A start 71.5 hours ago leaves half an hour, shown as 0 hours because the count is whole
		// hours rounded down; the trial still covers the full version.
		trial.checkTrial(now - 71 * HOUR - HOUR / 2);
		assertEquals("0 hours left in your free trial", ShadowToast.getTextOfLatestToast());
		assertFalse(premium.isUnlocked(FULL));
		// A start 72 hours and one minute ago is past the end, so the full version needs buying
		// again.
		trial.checkTrial(now - 72 * HOUR - 60000);
		assertTrue(premium.isUnlocked(FULL));
		// a start date ahead of the clock starts no trial
		trial.checkTrial(now + HOUR);
		assertTrue(premium.isUnlocked(FULL));
	}

	/**
	 * Keeps the controller for tearDown and idles one second so the screen's delayed start-up work
	 * runs before the test uses it.
	 */
	private StrumActivity startStrumming() {
		strum = Robolectric.buildActivity(StrumActivity.class).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return strum.get();
	}

	/**
	 * Builds a fresh menu and runs both create and prepare on it, so item visibility reflects the
	 * purchases at the moment of the call.
	 */
	private static Menu menu(StrumActivity a) {
		Menu menu = new PopupMenu(a, a.findViewById(R.id.strumArea)).getMenu();
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * Builds the intent the purchase prompts send, so the product screen can be opened directly.
	 */
	private static Intent prompt(String sku) {
		return new Intent(RuntimeEnvironment.getApplication(), IAPActivity.class).putExtra("IAP_SKU", sku);
	}

	/**
	 * Takes the next started activity off the shadow's queue, so each prompt is checked once and
	 * in order.
	 */
	private static void assertPrompt(Activity from, String sku) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(IAPActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(sku, next.getStringExtra("IAP_SKU"));
	}

	/**
	 * Returns the text of the TextView with the given id as a String.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}
}
