// Stand-in for the in-app billing helper: products come from assets/products.properties; there is no store, so every purchase answers unpaid and only recordPurchase (a test's own call) adds a purchase.
package billing.iab.helper.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public class IabHelper {
	public static final String ACTION_PURCHASE = "billing.iab.helper.util.PURCHASE";

	public interface OnPurchaseFinishedListener {
		void onPurchaseFinished(String sku, boolean paid);
	}

	private static IabHelper current;
	private final Inventory inventory;
	private final OnPurchaseFinishedListener listener;
	private int requestCode = -1;
	private String pendingSku;

	public IabHelper(Context context, OnPurchaseFinishedListener listener) throws IOException {
		Properties products = new Properties();
		Reader in = new InputStreamReader(context.getAssets().open("products.properties"), "UTF-8");
		try {
			products.load(in);
		} finally {
			in.close();
		}
		inventory = new Inventory(products);
		this.listener = listener;
		current = this;
	}

	public Inventory queryInventory() {
		return inventory;
	}

	/** Opens the store's purchase screen; its result must be passed to handleActivityResult. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode) {
		this.requestCode = requestCode;
		pendingSku = sku;
		try {
			activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
		} catch (android.content.ActivityNotFoundException e) {
			handleActivityResult(requestCode, Activity.RESULT_CANCELED, null);
		}
	}

	/** Takes the store screen's result: no payment can be made here, so the purchase stays unpaid. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode || pendingSku == null) {
			return false;
		}
		String sku = pendingSku;
		pendingSku = null;
		listener.onPurchaseFinished(sku, false);
		return true;
	}

	/** Test hook: records a purchase of sku, as the store does once it is paid. */
	public static void recordPurchase(String sku) {
		Inventory.purchases.add(sku);
		if (current != null) {
			current.listener.onPurchaseFinished(sku, true);
		}
	}

	/** Test hook: forgets every purchase. */
	public static void clearPurchases() {
		Inventory.purchases.clear();
	}
}
