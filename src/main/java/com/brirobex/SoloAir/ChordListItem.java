/*
 * A RelativeLayout list row that, once inflated from XML, finds its two child TextViews by the
 * platform ids text1 and text2 and hands them out through getters, which return null until
 * onFinishInflate has run.
 */
package com.brirobex.SoloAir;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A simple list item view with two text lines.
 */
public class ChordListItem extends RelativeLayout {

	private TextView text1;
	private TextView text2;

	public ChordListItem(Context context) {
		this(context, null, 0);
	}

	public ChordListItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ChordListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// If the inflated layout has no child with one of these ids, that field stays null.
		text1 = (TextView) findViewById(android.R.id.text1);
		text2 = (TextView) findViewById(android.R.id.text2);
	}

	public TextView getText1() {
		return text1;
	}

	public TextView getText2() {
		return text2;
	}

}
