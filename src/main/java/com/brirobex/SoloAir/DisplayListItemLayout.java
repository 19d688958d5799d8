package com.brirobex.SoloAir;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
* custom list item layout with a title and a checkbox
* * scales the checkbox with the list's proximity animation
* * changes text opacity as items scale down
*/
public class DisplayListItemLayout extends LinearLayout implements WearableListView.Item {

    /**
     * Alpha applied to the title while the item is scaled down, stored as a percentage resource
     * and divided by 100, e.g. 40 becomes 0.4.
     */
    private final float mFadedTextAlpha;
    private TextView mName; // the list title
    private CheckBox mCheck; // our only item (checkbox for ON/OFF)

    private float mLeft;
    private float mLeftDelta;

    private float mScale;

    public DisplayListItemLayout(Context context) { this(context, null); }

    public DisplayListItemLayout(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public DisplayListItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFadedTextAlpha = getResources().getInteger(R.integer.action_text_faded_alpha) / 100f;

        // Converted from dp to pixels once here and not read again in this class.
        mLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, getResources().getDisplayMetrics());
        mLeftDelta = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, getResources().getDisplayMetrics());
    }

    // get references to embedded views
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mName = (TextView) findViewById(R.id.list_text);
        mCheck = (CheckBox) findViewById(R.id.check);
    }

    // WearableListView.Item interface implementation
    // * handle the list item scaling behavior (also, change opacity of the text)

    @Override
    public float getProximityMinValue() {
        // The list animates items between 1x at the edges and 1.6x at the centre; only the
        // checkbox is scaled, so the title stays fixed.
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
        // Stored so getCurrentProximityValue can report the current scale back to the list.
        mScale = value;
        mCheck.setScaleX(value);
        mCheck.setScaleY(value);
    }

    @Override
    public void onScaleUpStart() {
        // hacky; layout elements change their color as their parent List gets scaled
        mCheck.setPressed(true);
        mName.setAlpha(1f);
    }

    @Override
    public void onScaleDownStart() {
        mCheck.setPressed(false);
        mName.setAlpha(mFadedTextAlpha);
    }
}
