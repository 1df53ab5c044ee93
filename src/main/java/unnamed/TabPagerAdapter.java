/*
 * Pager adapter whose page count comes from ConferenceViewFragment.pageCount() and whose page i is
 * the controller fragment that tabs returns for i.
 */
package unnamed;

import android.app.Fragment;
import android.app.FragmentManager;

public final class TabPagerAdapter extends FragmentPagerBase {
    ConferenceViewFragment tabs;

    public TabPagerAdapter(ConferenceViewFragment tabs, FragmentManager fm) {
        super(fm);
        this.tabs = tabs;
    }
    @Override
    public final int getCount() {
        return ConferenceViewFragment.pageCount();
    }

    @Override
    public final Fragment getItem(int position) {
        return tabs.getControllerAt(position);
    }

}
