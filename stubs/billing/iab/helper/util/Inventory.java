// Stand-in for the in-app billing helper's inventory: the store's products and the purchases owned.
package billing.iab.helper.util;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import billing.iab.helper.util.model.ProductInfo;

public class Inventory {
	static final Set<String> purchases = new HashSet<String>();
	private final Properties products;

	Inventory(Properties products) {
		this.products = products;
	}

	/** The product listed for sku, or null when the store does not sell it. */
	public ProductInfo getProductInfo(String sku) {
		String title = products.getProperty(sku + ".title");
		if (title == null) {
			return null;
		}
		return new ProductInfo(title, products.getProperty(sku + ".price"), products.getProperty(sku + ".description"));
	}

	public boolean hasPurchase(String sku) {
		return purchases.contains(sku);
	}
}
