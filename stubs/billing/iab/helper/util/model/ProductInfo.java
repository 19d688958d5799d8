// Stand-in for the in-app billing helper's product details: title, price and description of one SKU.
package billing.iab.helper.util.model;

public class ProductInfo {
	private final String title;
	private final String price;
	private final String description;

	public ProductInfo(String title, String price, String description) {
		this.title = title;
		this.price = price;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}
}
