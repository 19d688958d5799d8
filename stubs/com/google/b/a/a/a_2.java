// Stand-in for the Play Games base activity: a FragmentActivity that owns a sign-in helper (b) and hears its outcome in g() (failed) and h() (signed in).
package com.google.b.a.a;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class a_2 extends FragmentActivity {
	private b helper;
	private int clients = 1;

	/** Sets the clients the helper asks for (4 = cloud save); call before j(). */
	public void a(int clients) {
		this.clients = clients;
	}

	/** The sign-in helper, made on first use. */
	public b j() {
		if (helper == null) {
			helper = new b(this, clients);
		}
		return helper;
	}

	/** The helper's connection. */
	public GoogleApiClient k() {
		return j().client;
	}

	/** Starts a sign-in the user asked for. */
	public void l() {
		j().connect(true);
	}

	/** Connects again. */
	public void m() {
		j().reconnect();
	}

	/** Whether the last sign-in ended in an error. */
	public boolean n() {
		return j().signInError;
	}

	/** Sign-in failed or was not tried. */
	public abstract void g();

	/** Signed in. */
	public abstract void h();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		j().setup();
	}

	@Override
	protected void onStart() {
		super.onStart();
		j().onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		j().onStop();
	}
}
