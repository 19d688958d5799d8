package com.brirobex.SoloAir;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.dalretro.DalreTroClient;

import java.io.IOException;
import java.util.ArrayList;

import billing.iab.helper.util.IabHelper;
import billing.iab.helper.util.Inventory;

/**
 * Paid features by SKU, over the billing helper. Owning the full version, or an active free
 * trial, owns every feature.
 */
public class PremiumFeatures implements IabHelper.OnPurchaseFinishedListener {
	public interface PurchaseListener {
		public void onPurchaseChanged(String productId);
	}

	public static final PremiumFeatures instance = new PremiumFeatures();
	private static final String FULL_VERSION = "solo.air.full_version";
	private static final int PURCHASE_REQUEST = 10001;

	public boolean ready = false;
	private boolean trialActive = false;
	private IabHelper helper;
	private Context context;
	private final ArrayList<PurchaseListener> listeners = new ArrayList<PurchaseListener>();

	public void init(Context context) {
		this.context = context.getApplicationContext();
		try {
			helper = new IabHelper(this.context, this);
			// If the helper can't be built, ready stays false and helper stays null. getInventory
			// then returns null, so nothing counts as owned unless a trial runs.
			ready = true;
		} catch (IOException e) {
			Log.e("SOLO", "Billing setup failed: " + e.getMessage());
		}
	}

	public IabHelper getHelper() {
		return helper;
	}

	public Inventory getInventory() {
		return helper == null ? null : helper.queryInventory();
	}

	/** Sets whether the free trial is running; a running trial counts as the full version. */
	public void setActive(boolean active) {
		trialActive = active;
	}

	/** True while sku is not owned and can still be bought (the app's inverted name). */
	public boolean isUnlocked(String sku) {
		Inventory inventory = getInventory();
		// && binds tighter than ||, so a running trial owns every feature even with no inventory.
		// Owning the full version or the sku itself is enough otherwise.
		boolean owned = trialActive || inventory != null && (inventory.hasPurchase(FULL_VERSION) || inventory.hasPurchase(sku));
		return !owned;
	}

	/** True when the store sells sku and it is not owned yet. */
	public boolean isAvailable(String sku) {
		Inventory inventory = getInventory();
		return inventory != null && inventory.getProductInfo(sku) != null && isUnlocked(sku);
	}

	/** Starts the store's purchase flow for sku on the product page; elsewhere opens that page. */
	public void purchase(Activity activity, String sku) {
		// Only the product page launches the store flow, with PURCHASE_REQUEST as its request
		// code. Every other screen is sent to that page first.
		if (activity instanceof IAPActivity) {
			helper.launchPurchaseFlow(activity, sku, PURCHASE_REQUEST);
		} else {
			promptUpgrade(activity, sku);
		}
	}

	/** Shows the product page of sku. */
	public void promptUpgrade(Activity activity, String sku) {
		activity.startActivity(new Intent(activity, IAPActivity.class).putExtra("IAP_SKU", sku));
	}

	/** Marks the title of a menu item whose feature is not owned. */
	public void applyLock(Activity activity, MenuItem item, String sku) {
		String mark = activity.getString(R.string.purchase_locked);
		String title = item.getTitle().toString();
		// An earlier mark is stripped first, so calling this on each menu build never stacks
		// marks. "Save" gets the mark once, and goes back to plain "Save" once the sku is owned.
		if (title.endsWith(mark)) {
			title = title.substring(0, title.length() - mark.length());
		}
		item.setTitle(isUnlocked(sku) ? title + mark : title);
	}

	/** Opens code redemption. */
	public void showBoomCode(Activity activity) {
		DalreTroClient.initialize(activity.getApplicationContext(), activity.getPackageName(), "");
		DalreTroClient.getInstance().showDalreTro(activity, null);
	}

	public void addListener(PurchaseListener listener) {
		listeners.add(listener);
	}

	public void removeListener(PurchaseListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onPurchaseFinished(String sku, boolean paid) {
		// An unpaid result only shows the toast. Listeners hear about paid purchases only.
		if (!paid) {
			Toast.makeText(context, R.string.purchase_unpaid, Toast.LENGTH_LONG).show();
			return;
		}
		// The loop runs over a copy, so a listener may add or remove listeners inside
		// onPurchaseChanged without a ConcurrentModificationException.
		for (PurchaseListener listener : new ArrayList<PurchaseListener>(listeners)) {
			listener.onPurchaseChanged(sku);
		}
	}
}
