// Stand-in for the wearable library's FragmentGridPagerAdapter: each page is the fragment that getFragment returns.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

public abstract class FragmentGridPagerAdapter extends GridPagerAdapter {
	private final FragmentManager mFragmentManager;

	public FragmentGridPagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	public abstract Fragment getFragment(int row, int col);

	@Override
	public Object instantiateItem(ViewGroup container, int row, int col) {
		Fragment fragment = getFragment(row, col);
		mFragmentManager.beginTransaction().add(container.getId(), fragment).commit();
		return fragment;
	}
}
