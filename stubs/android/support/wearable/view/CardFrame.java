// Stand-in for the wearable library's CardFrame: a card as tall as the screen, or up to the expansion factor times that when expansion is on.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardFrame extends FrameLayout {
	private boolean mExpansionEnabled;
	private float mExpansionFactor = 1f;

	public CardFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setExpansionEnabled(boolean enabled) {
		mExpansionEnabled = enabled;
		requestLayout();
	}

	public void setExpansionFactor(float factor) {
		mExpansionFactor = factor;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float factor = mExpansionEnabled ? mExpansionFactor : 1f;
		int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * factor);
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
	}
}
