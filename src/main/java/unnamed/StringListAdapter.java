/*
 * Shows a list of strings as popup rows with a text label and a divider; getView reuses rows
 * through a tag holder and hides the divider for rows past position maxVisible.
 */
package unnamed;

import cn.com.dormetra.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class StringListAdapter extends BaseAdapter {
	private List<String> items = new ArrayList<>();
	/**
	 * Rows at positions 0 through 5 keep their divider and position 6 onward hides it, because the
	 * test is strictly greater than.
	 */
	private int maxVisible = 5;
	final class StringViewHolder {
		TextView label;
		View	 divider;
	}
	private Context context;

	public StringListAdapter(Context context, List<String> items) {
		this.context = context;
		this.items = items;
	}
	
	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		String item = (String)getItem(position);
		StringViewHolder holder = null;
		
		if (null == convertView) {
			convertView = LayoutInflater.from(context).inflate(R.layout.call_record_list_popup_item, parent, false);
			holder = new StringViewHolder();
			convertView.setTag(holder);
		} else {
			holder = (StringViewHolder) convertView.getTag();
		}
		// Child views are looked up on every bind, recycled or not, so the holder is refilled each
		// time.
		holder.label = (TextView) convertView.findViewById(R.id.user_name);
		holder.divider = convertView.findViewById(R.id.call_record_popup_item_divider);
		
		holder.label.setText(item);
		// Both branches set visibility because a recycled row may carry the previous row's
		// setting.
		if (position > maxVisible) {
			holder.divider.setVisibility(View.GONE);
		} else {
			holder.divider.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	/**
	 * Replaces the list by reference and refreshes the view.
	 */
	public final void setItems(List<String> items) {
		this.items = items;
		notifyDataSetChanged();
	}

}
