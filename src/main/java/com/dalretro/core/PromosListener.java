/*
 * Callbacks for each stage of promos: received or not, displayed, clicked and dismissed.
 */
package com.dalretro.core;

public interface PromosListener {
	void onPromosDisplayed();

	void onPromosDismissed();

	void onPromosClicked();

	void onPromosNotReceived();

	void onPromosReceived();
}
