/*
 * Adapts fragments to a view pager using the platform FragmentManager. Each update between
 * startUpdate and finishUpdate gathers adds, attaches and detaches into one shared transaction,
 * which finishUpdate commits. Fragments are found again by a tag built from the container id and
 * position, and setPrimaryItem keeps the menu and user-visible hint on for the current page only.
 */
package unnamed;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 用平台的FragmentManager分页显示Fragment（每页一个Fragment，离开的页面只detach不销毁）。
 * 每页的Fragment以"android:switcher:"+容器id+":"+位置为tag保存在FragmentManager中。
 */
public abstract class FragmentPagerBase extends PagerAdapter {
	private final FragmentManager fragmentManager;
	private FragmentTransaction curTransaction = null;
	private Fragment currentPrimaryItem = null;
	/**
	 * Stays NO_ID until the pager first calls startUpdate or instantiateItem; until then
	 * getFragment cannot build a tag and returns null.
	 */
	private int containerId = View.NO_ID;

	public FragmentPagerBase(FragmentManager fm) {
		this.fragmentManager = fm;
	}

	/** 位置position上的Fragment */
	public abstract Fragment getItem(int position);

	/**
	 * @return the fragment already created for position, or null if the pager has not made it yet
	 */
	public Fragment getFragment(int position) {
		if (containerId == View.NO_ID) {
			return null;
		}
		return fragmentManager.findFragmentByTag(makeFragmentName(containerId, position));
	}

	private static String makeFragmentName(int viewId, int position) {
		return "android:switcher:" + viewId + ":" + position;
	}

	@Override
	public void startUpdate(ViewGroup container) {
		containerId = container.getId();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		containerId = container.getId();
		if (curTransaction == null) {
			curTransaction = fragmentManager.beginTransaction();
		}
		String name = makeFragmentName(containerId, position);
		Fragment fragment = fragmentManager.findFragmentByTag(name);
		// A fragment detached earlier is reattached with its state, instead of getItem being
		// called again.
		if (fragment != null) {
			curTransaction.attach(fragment);
		} else {
			fragment = getItem(position);
			curTransaction.add(containerId, fragment, name);
		}
		// New and reattached pages start hidden, and setPrimaryItem turns on only the current one.
		if (fragment != currentPrimaryItem) {
			fragment.setMenuVisibility(false);
			fragment.setUserVisibleHint(false);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (curTransaction == null) {
			curTransaction = fragmentManager.beginTransaction();
		}
		// Detach removes the view but keeps the fragment in the manager under its tag, so
		// instantiateItem can find it again.
		curTransaction.detach((Fragment) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != currentPrimaryItem) {
			if (currentPrimaryItem != null) {
				currentPrimaryItem.setMenuVisibility(false);
				currentPrimaryItem.setUserVisibleHint(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			currentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (curTransaction != null) {
			curTransaction.commitAllowingStateLoss();
			curTransaction = null;
			// Running the commit at once creates the fragments' views now, so isViewFromObject can
			// match them.
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
