/*
 * Holds the watch-link picker, a dialog listing the two kinds of watch. The tapped row starts the
 * matching connection and shows a short connecting toast; Cancel only closes the dialog.
 */
package com.brirobex.SoloAir;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

public class DialogsHolder {

	/** Connects the phone to an Android Wear watch or a Samsung Gear. */
	public static class ConnectivityDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			CharSequence[] watches = { getString(R.string.watch_link_wear), getString(R.string.watch_link_gear) };
			return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.watch_link_title)
				.setItems(watches, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Row 0 is the Wear entry, following the order of the watches array; any
						// other row goes to the accessory hub.
						if (which == 0) {
							WearBridge.instance.connect(getActivity());
						} else {
							SoloAccessoryHub.instance.connect(getActivity());
						}
						Toast.makeText(getActivity(), R.string.watch_link_connecting, Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		}
	}
}
