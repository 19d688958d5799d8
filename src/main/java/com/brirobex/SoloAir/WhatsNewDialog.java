/*
 * Builds an alert dialog that shows the changelog layout as its view, with a single OK button that
 * only closes it.
 */
package com.brirobex.SoloAir;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;

/**
 * The changelog, from the strum screen's menu.
 */
public class WhatsNewDialog extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The layout is inflated with no parent, because the dialog supplies its own frame.
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.shell_whats_new)
				.setView(LayoutInflater.from(getActivity()).inflate(R.layout.whats_new_dialog, null))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
