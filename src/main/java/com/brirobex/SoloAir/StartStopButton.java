/*
 * A toggle button that reports each tap to a StartStopListener: onStart when the tap leaves it
 * checked, onStop when the tap leaves it unchecked.
 */
package com.brirobex.SoloAir;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

public class StartStopButton extends ToggleButton {
	public StartStopButton(Context context) {
		super(context);
		initClickListener();
	}

	public StartStopButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initClickListener();
	}

	public StartStopButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initClickListener();
	}

	private void initClickListener() {
		// Skipped in the layout editor. ToggleButton flips its state before the click listener
		// runs, so isChecked gives the state after the tap. With no listener set, a tap only
		// toggles the button.
		if (!isInEditMode()) {
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						if (isChecked()) {
							listener.onStart();
						} else {
							listener.onStop();
						}
					}
				}
			});
		}
	}

	interface StartStopListener {
		void onStart();
		void onStop();
	}

	public void setOnStartStopListener(StartStopListener listener) {
		this.listener = listener;
	}

	
//PRIVATE DATA
	private StartStopListener listener;
}
