// Stand-in for the wearable library's GridPagerAdapter: supplies the pages and backgrounds of a GridViewPager.
package android.support.wearable.view;

import android.view.ViewGroup;

public abstract class GridPagerAdapter {
	public abstract int getRowCount();

	public abstract int getColumnCount(int row);

	/** Puts the page at row, col into container. */
	public abstract Object instantiateItem(ViewGroup container, int row, int col);

	public ImageReference getBackground(int row, int col) {
		return null;
	}
}
