// Stand-in for the wearable library's CardScrollView: a plain vertical scroller for one card.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CardScrollView extends ScrollView {
	public CardScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
