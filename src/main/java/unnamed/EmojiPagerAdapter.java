package unnamed;

import android.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import cn.com.dormetra.phonecall.im.YTX.EmojiGrid;

/**
 * Pages of the emoji panel, one EmojiGrid per page. The pages are plain views, so the fragment
 * manager is not needed for them.
 */
public final class EmojiPagerAdapter extends PagerAdapter {
    private final EmojiGrid.EmojiSelectListener listener;

    public EmojiPagerAdapter(FragmentManager fm, EmojiGrid.EmojiSelectListener listener) {
        this.listener = listener;
    }

    public int getPageCount() {
        return getCount();
    }

    @Override
    public int getCount() {
        return EmojiGrid.getPageCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        EmojiGrid grid = new EmojiGrid(container.getContext(), position, listener);
        container.addView(grid);
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
