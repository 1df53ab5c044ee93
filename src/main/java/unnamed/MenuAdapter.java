/*
 * Presents only the visible items of an Android Menu as list rows, so adapter positions count
 * visible items and skip hidden ones. Each row is the platform's select_dialog_item text view,
 * showing the item's title with its icon on the left.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public final class MenuAdapter extends BaseAdapter {

	private Context context;

	private Menu menu;

	/**
	 * The screen density is read once from the system resources, not from the adapter's context.
	 */
	static final float density = Resources.getSystem().getDisplayMetrics().density;

	public MenuAdapter(Context context, Menu menu) {
		this.context = context;
		this.menu = menu;
	}

	@Override
	public final int getCount() {
		int count = 0;
		for (int i = 0; i < menu.size(); ++i) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible())
				count++;
		}
		return count;
	}

	/**
	 * Maps a visible position to the menu index. With items [A visible, B hidden, C visible], pos
	 * 1 stops at index 2 and returns C. pos must be below getCount().
	 */
	public final MenuItem getVisibleItem(int pos) {
		int visibleCount = 0;
		int i = 0;
		for (; i < menu.size(); ++i) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible())
				visibleCount++;
			if (visibleCount == pos + 1)
				break;					
		}
		return menu.getItem(i);
	}

	@Override
	public final long getItemId(int pos) {
		return getVisibleItem(pos).getItemId();
	}

	@Override
	public final Object getItem(int pos) {
		return getVisibleItem(pos);
	}

	@Override
	public final View getView(int pos, View v, ViewGroup parent) {

		final MenuItem item = getVisibleItem(pos);
		// Recycled rows are reused, so a row view is inflated only when none is passed in.
		TextView textView = (TextView)v;
		if(null == textView) {
			textView = (TextView)LayoutInflater.from(context).inflate(android.R.layout.select_dialog_item, null);
		}
		
		textView.setTag(item);
		textView.setText(item.getTitle());
		textView.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);

		// drawableLeft pading
		textView.setCompoundDrawablePadding((int)(8 * density + 0.5f));
		return textView;
	}

}
