/*
 * A list row for a wearable list that enlarges its radio button as the row nears the list's focus
 * and brightens its label while enlarged. The list reads the 1 to 1.6 proximity range, feeds the
 * current scale into setScalingAnimatorValue, and signals scale-up and scale-down starts, which
 * toggle the pressed state and the label alpha.
 */
package com.brirobex.SoloAir;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

public class TapListItemLayout extends LinearLayout implements WearableListView.Item {

    private float mScale;
    private TextView mName;
    private RadioButton mRadio;
    private final float mFadedTextAlpha;
    private float mLeft, mLeftDelta;

    public TapListItemLayout(Context context) {
        this(context, null);
    }

    public TapListItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TapListItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The resource integer is a percentage, so a value of 40 becomes an alpha of 0.4.
        mFadedTextAlpha = getResources().getInteger(R.integer.action_text_faded_alpha) / 100f;
        // Converts dp to pixels for the screen density; at density 2.0, 50 dp gives 100 px and 20
        // dp gives 40 px.
        mLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        mLeftDelta = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children exist only after inflation, and the callbacks below dereference them, so
        // the callbacks must not run before this.
        mName = (TextView) findViewById(R.id.list_text);
        mRadio = (RadioButton) findViewById(R.id.radio);
    }

    @Override
    public float getProximityMinValue() {
        return 1f;
    }

    @Override
    public float getProximityMaxValue() {
        return 1.6f;
    }

    @Override
    public float getCurrentProximityValue() {
        return mScale;
    }

    @Override
    public void setScalingAnimatorValue(float value) {
        // The stored value is what getCurrentProximityValue reports, so the list reads back the
        // scale it last set.
        mScale = value;
        mRadio.setScaleX(value);
        mRadio.setScaleY(value);
    }

    @Override
    public void onScaleUpStart() {
        mRadio.setPressed(true);
        mName.setAlpha(1f);
    }

    @Override
    public void onScaleDownStart() {
        mRadio.setPressed(false);
        mName.setAlpha(mFadedTextAlpha);
    }

}
