/*
 * Flattens an ordered list of titled sections into one ListView position space, where each section
 * takes one header row followed by its items. The parallel lists sectionTitles and sectionItems
 * must keep equal length and the same order; every mutator keeps them aligned and calls
 * notifyDataSetChanged. resolvePosition maps a flat position back to a section and item index, and
 * getView, getItem, getItemViewType and isHeader all rely on it, while subclasses render only item
 * rows through getItemView.
 */
package unnamed;

import cn.com.dormetra.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.dormetra.PhoneCallApplication;

import java.util.ArrayList;

import junit.framework.Assert;

public abstract class SectionedAdapter<T> extends BaseAdapter {
    /**
     * Index i here pairs with index i in sectionItems.
     */
    private ArrayList<String> sectionTitles = new ArrayList<String>();
    private ArrayList<ArrayList<T>> sectionItems = new ArrayList<ArrayList<T>>();
    /**
     * When false, header rows are set to GONE but still take up positions.
     */
    boolean headersVisible = true;

    /**
     * Inserts at idx, shifting later sections up by one, and returns idx; the assertion fails if
     * the two lists have drifted apart.
     */
    public final int addSection(int idx, String title) {
        Assert.assertTrue(sectionTitles.size() == sectionItems.size());
        sectionTitles.add(idx, title);
        sectionItems.add(idx, new ArrayList<T>());
        notifyDataSetChanged();
        return idx;
    }

    public final int addSection(String title) {
        int index = sectionTitles.size();
        return addSection(index, title);
    }

    /**
     * Each call refreshes the list, so filling a section with addItem notifies once per item.
     */
    public final int insertItem(int section, int position, T item) {
        sectionItems.get(section).add(position, item);
        notifyDataSetChanged();
        return position;
    }

    public final int addItem(int section, T item) {
        int index = getSectionItemCount(section);
        return insertItem(section, index, item);
    }

    public final void clear() {
        sectionItems.clear();
        sectionTitles.clear();
        notifyDataSetChanged();
    }

    public final void removeSection(int idx) {
        sectionItems.remove(idx);
        sectionTitles.remove(idx);
        notifyDataSetChanged();
    }

    public final void removeItem(int section, int idx) {
        sectionItems.get(section).remove(idx);
        notifyDataSetChanged();
    }

    /**
     * One header plus the items for each section: sections of 2 and 1 items give 5 rows, and an
     * empty section still adds its header row.
     */
    @Override
    public int getCount() {
        int n = 0;
        for (int i = 0; i < sectionItems.size(); i++) {
            n += 1;
            n += sectionItems.get(i).size();
        }
        return n;
    }

    public final int getSectionCount() {
        return sectionItems.size();
    }

    public final String getSectionTitle(int i) {
        return sectionTitles.get(i);
    }

    public final int getSectionItemCount(int i) {
        ArrayList<T> items = sectionItems.get(i);
        return items.size();
    }

    /**
     * For a header, items holds the section's list and item stays null; for an item row, item is
     * set and items stays null.
     */
    public static final class ItemPosition<T> {
        public int sectionIndex;
        public int itemIndex; /* -1 为分割线 */
        public T item;
        public ArrayList<T> items;
    }

    /**
     * Walks the sections, counting each header and then its items. With sections of 2 and 1 items
     * and pos 4: section 0 has its header at 0 and items at 1 and 2, so ndx becomes 3; section 1
     * has its header at 3, ndx becomes 4, and 4 < 4 + 1 gives item 0 of section 1. Positions at or
     * beyond getCount return null, which getItem and isHeader dereference, so callers must stay in
     * range.
     */
    public final ItemPosition<T> resolvePosition(int pos) {
        ItemPosition<T> position = new ItemPosition<T>();
        int ndx = 0;

        for (int i = 0; i < sectionItems.size(); i++) {
            ArrayList<T> items = sectionItems.get(i);
            if (ndx == pos) {
                position.sectionIndex = i;
                position.itemIndex = -1;
                position.items = items;
                return position;
            }
            ndx += 1;
            if (pos < ndx + items.size()) {
                position.sectionIndex = i;
                position.itemIndex = pos - ndx;
                position.item = items.get(pos - ndx);
                return position;
            }
            ndx += items.size();
        }
        return null;
    }

    @Override
    public Object getItem(int position) {
        ItemPosition<T> itemPosition = resolvePosition(position);
        // A header position returns its section's whole list instead of a single item.
        return itemPosition.itemIndex == -1 ? itemPosition.items : itemPosition.item;
    }

    public final T getItemAt(int s, int i) {
        ArrayList<T> items = sectionItems.get(s);
        return items.get(i);
    }

    public final ArrayList<T> getSectionItems(int i) {
        return sectionItems.get(i);
    }

    /**
     * Header rows are type 0 and item rows type 1, so the ListView recycles header views only into
     * headers and item views only into items.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isHeader(position)) {
            if (null == convertView) {
                // Only a new row inflates the separator layout; a recycled header view is reused
                // as it is.
                convertView = LayoutInflater.from(PhoneCallApplication.getInstance()).inflate(R.layout.call_record_list_separator, parent, false);
            }

            TextView header = (TextView) convertView.findViewById(R.id.call_record_list_separator_title);
            ItemPosition<T> pos = resolvePosition(position);
            // The array expression only selects the section index.
            header.setText(getSectionTitle(new int[]{pos.sectionIndex, pos.itemIndex}[0]));
            convertView.setVisibility(headersVisible ? View.VISIBLE : View.GONE);
        } else {
            convertView =  getItemView(position, convertView, parent);
        }

        return convertView;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     *
     * @param title 分割线标题
     * @return pos 分割线位置, or -1
     */
    public final int getSectionPosition(String title) {
        // Returns the flat position of the first section with this title, or -1 when none matches;
        // with sections of 2 and 1 items, the second section's header is at 0 + (2 + 1) = 3.
        int n = -1;
        int currentPos = 0;
        int section = sectionTitles.indexOf(title);

        if (-1 == section) { return n; }
        if (section < 0 || section >= sectionItems.size()) { return n; }
        if (-1 >= sectionItems.get(section).size()) { return n; }

        for (int i = 0; i < section; i++) { /* 在分割线前item个数 */
            currentPos += sectionItems.get(i).size();
            currentPos += 1; /* 加上分割线 */
        }

        currentPos += 0;
        n = currentPos;

        return n;
    }

    /**
     * Called only for non-header positions; pos is the flat position, so implementations resolve
     * it with resolvePosition or getItem.
     */
    public abstract View getItemView(int pos, View convertView, ViewGroup parent);

    /**
     * 判断是否为分割线
     * @param position 位置
     * @return 是否是分割线
     */
    public final boolean isHeader(int position) {
        ItemPosition<T> pos = resolvePosition(position);
        return pos.itemIndex == -1;
    }
}
