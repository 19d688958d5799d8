// Stand-in for the wearable library's GridViewPager: one row of pages, every page kept, one shown at a time; a horizontal swipe moves one column.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class GridViewPager extends FrameLayout {
	private GridPagerAdapter mAdapter;
	private OnPageChangeListener mListener;
	private int mCol;
	private float mDownX;
	private final int mSwipeSlop;

	public GridViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSwipeSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
	}

	public void setAdapter(GridPagerAdapter adapter) {
		mAdapter = adapter;
		removeAllViews();
		// Only row 0 is built, and getCurrentItem always reports row 0. The wearable library's
		// GridViewPager instead pages through every row the adapter reports.
		for (int col = 0; col < adapter.getColumnCount(0); col++) {
			FrameLayout page = new FrameLayout(getContext());
			page.setId(View.generateViewId());
			addView(page, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			adapter.instantiateItem(page, 0, col);
		}
		showColumn(0);
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mListener = listener;
	}

	/** Every page is kept, so there is nothing to limit. */
	public void setOffscreenPageCount(int count) {
	}

	/** One page shows at a time, so there is nothing to separate. */
	public void setPageMargins(int rowMargin, int colMargin) {
	}

	/** x is the column, y the row. */
	public Point getCurrentItem() {
		return new Point(mCol, 0);
	}

	public void setCurrentItem(int row, int col) {
		if (col == mCol || col < 0 || col >= getChildCount())
			return;
		showColumn(col);
		if (mListener != null)
			mListener.onPageSelected(row, col);
	}

	private void showColumn(int col) {
		mCol = col;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setVisibility(i == col ? VISIBLE : GONE);
		ImageReference background = mAdapter.getBackground(0, col);
		setBackgroundResource(background == null ? 0 : background.mResId);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			mDownX = ev.getX();
		float dx = ev.getX() - mDownX;
		if (ev.getActionMasked() != MotionEvent.ACTION_UP || Math.abs(dx) <= mSwipeSlop)
			return super.dispatchTouchEvent(ev);
		// a swipe: the page under the finger gets a cancel instead of the release
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
		setCurrentItem(0, mCol + (dx < 0 ? 1 : -1));
		return true;
	}

	public interface OnPageChangeListener {
		void onPageScrolled(int row, int col, float rowOffset, float colOffset, int rowOffsetPixels, int colOffsetPixels);

		void onPageScrollStateChanged(int state);

		void onPageSelected(int row, int col);
	}
}
