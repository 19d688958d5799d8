// Stand-in for the dalretro promotion popup: the server has no promotions here, so nothing is shown and the listener hears that none came.
package com.dalretro.internal;

import android.app.Activity;

import com.dalretro.core.PromosListener;

public class e {
	private final PromosListener listener;

	public e(Activity activity, PromosListener listener) {
		this.listener = listener;
	}

	public void a() {
		if (listener != null) {
			listener.onPromosNotReceived();
		}
	}
}
