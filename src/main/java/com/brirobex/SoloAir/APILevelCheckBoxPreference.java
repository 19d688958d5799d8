/*
 * A checkbox preference whose XML can set a minimum API level; on devices at or above that level,
 * its default value becomes the opposite of the declared android:defaultValue.
 */
package com.brirobex.SoloAir;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

public class APILevelCheckBoxPreference extends CheckBoxPreference {
	public APILevelCheckBoxPreference(Context context) {
		super(context);
	}

	public APILevelCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		applyApiLevelDefault(context, attrs);
	}

	public APILevelCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		applyApiLevelDefault(context, attrs);
	}

	private void applyApiLevelDefault(Context context, AttributeSet attrs) {
		// A missing minApiLevel attribute reads as Integer.MAX_VALUE, so the default is left alone
		// unless a level is given. The TypedArray is recycled at once because only this integer is
		// needed.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.APILevelCheckBoxPreference);
		int requiredApiLevel = array.getInteger(R.styleable.APILevelCheckBoxPreference_minApiLevel, Integer.MAX_VALUE);
		array.recycle();
		if (AndroidVersion.isApiLevelAtLeast(requiredApiLevel)) {
			// The declared default is read straight from the raw attributes and negated; an absent
			// defaultValue reads as false, so the default becomes true.
			setDefaultValue(!attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "defaultValue", false));
		}
	}
}
