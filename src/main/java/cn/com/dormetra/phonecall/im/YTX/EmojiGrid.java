/*
 * Shows one page of EmojiTable as a 7-column grid of large text cells, followed by a delete cell.
 * The adapter works out this page's slice from page and PAGE_SIZE. A click reads the cell's item
 * back through the adapter: a null item means the delete cell and calls onBackspace, and any other
 * item goes to onEmojiSelected.
 */
package cn.com.dormetra.phonecall.im.YTX;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import unnamed.EmojiTable;

/**
 * One page of the emoji panel: PAGE_SIZE emoji from EmojiTable as text cells, and a last cell
 * that deletes backwards.
 */
public class EmojiGrid extends GridView {
    public static final int PAGE_SIZE = 20;
    private static final int COLUMNS = 7;
    private static final String BACKSPACE = "\u232B";

    public interface EmojiSelectListener {
        void onEmojiSelected(String emoji);

        void onBackspace();
    }

    private final int page;
    private final EmojiSelectListener listener;

    public EmojiGrid(Context context, int page, EmojiSelectListener listener) {
        super(context);
        this.page = page;
        this.listener = listener;
        setNumColumns(COLUMNS);
        setGravity(Gravity.CENTER);
        // A transparent selector removes the default highlight on tapped cells.
        setSelector(new android.graphics.drawable.ColorDrawable(0));
        setAdapter(new PageAdapter());
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a listener, taps on any cell do nothing.
                if (EmojiGrid.this.listener == null) {
                    return;
                }
                String emoji = (String) parent.getItemAtPosition(position);
                if (emoji == null) {
                    EmojiGrid.this.listener.onBackspace();
                } else {
                    EmojiGrid.this.listener.onEmojiSelected(emoji);
                }
            }
        });
    }

    /** How many pages the whole table fills. */
    public static int getPageCount() {
        // Ceiling division: 45 emoji give (45 + 19) / 20 = 3 pages, and an empty table gives 0.
        return (EmojiTable.emojis.length + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    private final class PageAdapter extends BaseAdapter {
        private int emojiCount() {
            // Emoji on this page, clamped to 0..PAGE_SIZE. With 45 emoji, page 2 holds min(20, 45
            // - 40) = 5, and a page past the end holds 0.
            return Math.max(0, Math.min(PAGE_SIZE, EmojiTable.emojis.length - page * PAGE_SIZE));
        }

        @Override
        public int getCount() {
            // The extra cell is the delete cell, so even a page with no emoji shows it.
            return emojiCount() + 1;
        }

        /** The emoji of this cell; null for the delete cell. */
        @Override
        public Object getItem(int position) {
            // On page 1, position 3 reads emojis[23]. Position emojiCount() is the delete cell.
            return position < emojiCount() ? EmojiTable.emojis[page * PAGE_SIZE + position].getEmoji() : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled TextView is reused, so gravity, height, size and text are all set again
            // on every call.
            TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
            float density = getResources().getDisplayMetrics().density;
            cell.setGravity(Gravity.CENTER);
            cell.setMinHeight(Math.round(40 * density));
            cell.setTextSize(24);
            String emoji = (String) getItem(position);
            cell.setText(emoji == null ? BACKSPACE : emoji);
            return cell;
        }
    }
}
