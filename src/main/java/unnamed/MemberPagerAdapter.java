/*
 * Pages the current conference's members into grid views for a ViewPager: up to four members fill
 * 2 by 2 grids, more members fill 3 by 3 grids. refresh reloads the members and reconfigures the
 * shown page and its neighbours. views maps each page index to its grid; destroyItem moves a grid
 * to recycledViews and instantiateItem reuses it. A grid's layout is rebuilt only when the page
 * capacity changes.
 */
package unnamed;

import cn.com.dormetra.R;
import android.app.Fragment;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import cn.com.dormetra.ui.layout.MxConfMemberGridView;

import java.util.ArrayList;
import java.util.LinkedList;

public final class MemberPagerAdapter extends PagerAdapter {
    /**
     * Snapshot of the member list, cleared and refilled by refresh.
     */
    ArrayList<Member> members = new ArrayList<>();
    Fragment fragment = null;
    /**
     * The index is the page; a slot is null after its page is destroyed, and getItemPosition reads
     * positions from it.
     */
    ArrayList<MxConfMemberGridView> views = new ArrayList<>();
    LinkedList<MxConfMemberGridView> recycledViews = new LinkedList<>();

    public MemberPagerAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final int getCount() {
        // Pages round up: 3 members give 4 per page and 1 page; 10 give 9 per page and (10 + 8) /
        // 9 = 2 pages.
        int membersPerPage = membersPerPage(this.members.size());
        if (membersPerPage == 0) {
            FileLogger.debug("no member");
            // An empty conference still shows one page.
            return 1;
        }
        return ((this.members.size() + membersPerPage) - 1) / membersPerPage;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public final int getItemPosition(Object object) {
        int indexOf = this.views.indexOf(object);
        // -2 is PagerAdapter.POSITION_NONE, so after notifyDataSetChanged an untracked page is
        // destroyed and recreated while a tracked one keeps its index.
        return indexOf == -1 ? -2 : indexOf;
    }

    @Override
    public final Object instantiateItem(ViewGroup viewGroup, int index) {
        FileLogger.debug(viewGroup, Integer.valueOf(index));
        // A page that already has a view is reconfigured and returned without being added to the
        // container again.
        if (this.views.size() > index) {
            MxConfMemberGridView mxConfMemberGridView = this.views.get(index);
            if (mxConfMemberGridView != null) {
                configureView(index, mxConfMemberGridView, true);
                FileLogger.error("!!! unexcepted !!! return cached view");
                return mxConfMemberGridView;
            }
        }
        FileLogger.debug("recycled size: ", Integer.valueOf(this.recycledViews.size()));
        MxConfMemberGridView newView = this.recycledViews.isEmpty() ? new MxConfMemberGridView(viewGroup.getContext()) : this.recycledViews.pop();
        configureView(index, newView, true);
        // -1 is MATCH_PARENT for both width and height.
        viewGroup.addView(newView, new ViewGroup.LayoutParams(-1, -1));
        // Pads with nulls so set(index) works; with two slots, index 3 adds two nulls first.
        while (this.views.size() <= index) {
            this.views.add(null);
        }
        this.views.set(index, newView);
        return newView;
    }

    @Override
    public final void destroyItem(ViewGroup viewGroup, int i, Object object) {
        FileLogger.debug(Integer.valueOf(i));
        viewGroup.removeView((MxConfMemberGridView) object);
        // Clears the page's slot and pools the view it held for the next instantiateItem.
        MxConfMemberGridView view = this.views.set(i, null);
        if (view != null) {
            this.recycledViews.add(view);
        }
    }

    /**
     * Page capacity: 0 when there are no members, 4 for one to four, 9 otherwise, five and six
     * included.
     */
    private static int membersPerPage(int count) {
        if (count <= 0) {
            return 0;
        }
        if (count <= 4) {
            return 4;
        }
        if (count <= 6) {
            AppHelper.isDebugBuild();
        }
        return 9;
    }

    public final MxConfMemberGridView getViewAt(int i) {
        if (i < 0 || i >= this.views.size()) {
            return null;
        }
        return this.views.get(i);
    }

    /**
     * The page given by i is configured with the flag passed in, and its neighbours always with
     * withoutConference true. With no current conference the member list stays empty and
     * notifyDataSetChanged is not called.
     */
    public final void refresh(int i, boolean withoutConference) {
        FileLogger.debug(Integer.valueOf(i), Boolean.valueOf(withoutConference));
        Conference currentConf = Conference.getCurrentConf();
        this.members.clear();
        if (currentConf != null) {
            this.members.addAll(currentConf.getMemberList(Conference.ScreenType.DETAIL_SCREEN));
            notifyDataSetChanged();
        }
        updatePage(i, withoutConference);
        if (i > 0) {
            updatePage(i - 1, true);
        }
        // getCount is read after the reload, so the neighbour check uses the new page count.
        if (i < getCount() - 1) {
            updatePage(i + 1, true);
        }
        FileLogger.debug("end");
    }

    private void updatePage(int index, boolean withoutConference) {
        FileLogger.debug(Integer.valueOf(index), Boolean.valueOf(withoutConference));
        MxConfMemberGridView viewAt = getViewAt(index);
        if (viewAt != null) {
            configureView(index, viewAt, withoutConference);
        }
    }

    private void configureView(int index, MxConfMemberGridView mxConfMemberGridView, boolean withoutConference) {
        int rows = 2;
        int memberCount = this.members.size();
        FileLogger.debug(Integer.valueOf(memberCount));
        // the grid is rebuilt only when the page capacity changes
        if (mxConfMemberGridView.cellsPerPage() != membersPerPage(memberCount)) {
            Resources resources = mxConfMemberGridView.getResources();
            int horizontalMargin;
            int verticalMargin;
            int padding;
            int verticalPadding;
            int columns;
            if (memberCount <= 4) {
                horizontalMargin = resources.getDimensionPixelSize(R.dimen.member_grid_margin_h);
                verticalMargin = resources.getDimensionPixelSize(R.dimen.member_grid_margin_v);
                padding = resources.getDimensionPixelSize(R.dimen.member_grid_padding);
                verticalPadding = resources.getDimensionPixelSize(R.dimen.member_grid_padding_v);
                columns = 2;
            } else {
                if (memberCount <= 6) {
                    AppHelper.isDebugBuild();
                }
                horizontalMargin = resources.getDimensionPixelSize(R.dimen.member_grid_margin_h_alt);
                verticalMargin = resources.getDimensionPixelSize(R.dimen.member_grid_margin_v_alt);
                padding = resources.getDimensionPixelSize(R.dimen.member_grid_padding_alt);
                verticalPadding = resources.getDimensionPixelSize(R.dimen.member_grid_padding_v_alt);
                rows = 3;
                columns = 3;
            }
            mxConfMemberGridView.initGrid(mxConfMemberGridView.getContext(), columns, rows, horizontalMargin, verticalMargin, padding, verticalPadding, Integer.valueOf(1));
        }
        // A null conference is passed when withoutConference is true.
        mxConfMemberGridView.setConfMembers(withoutConference ? null : Conference.getCurrentConf(), this.members, false, index);
    }
}
