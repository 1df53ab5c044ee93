package cn.com.dormetra.ui.layout;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager of the conference member grid: one MxConfMemberGridView page per screenful of members.
 */
public class MxMemberGridPager extends ViewPager {

    public MxMemberGridPager(Context context) {
        super(context);
    }

    public MxMemberGridPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCurrentPageIndex() {
        return getCurrentItem();
    }
}
