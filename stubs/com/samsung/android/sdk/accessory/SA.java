// Stand-in for the Samsung accessory SDK entry point: initializing always succeeds.
package com.samsung.android.sdk.accessory;

import android.content.Context;

public class SA {
	public SA() {
	}

	public void initialize(Context context) throws Exception {
	}
}
