/*
 * Lists network test items as title and value rows. refresh calls getValue on each item without
 * keeping the results, then posts notifyDataSetChanged to the main thread so the rows are redrawn
 * from getItemName and getItemValue.
 */
package unnamed;

import cn.com.dormetra.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.dormetra.entity.NetworkInfoItem;

import java.util.List;

/**
 * 用于显示网络状态测试项目的列表项
 */
public final class NetworkInfoAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<NetworkInfoItem> items;

	/**
	 * Replaces the list without notifying, so the rows change only after a later refresh or
	 * notify.
	 */
	public final void setItems(List<NetworkInfoItem> items) {
		this.items = items;
	}

	/**
	 * @param context Context
	 * @param items 数据
	 */
	public NetworkInfoAdapter(Context context, List<NetworkInfoItem> items) {
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	/**
	 * The getValue calls run on the caller's thread; only the refresh moves to the main thread.
	 */
	public final void refresh() {
		for (NetworkInfoItem item : items) {
			item.getValue();
		}
		MainThread.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				NetworkInfoAdapter.this.notifyDataSetChanged();
			}
		});
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Every call inflates a new row; convertView is never reused.
		convertView = inflater.inflate(R.layout.network_options_list_item, parent, false);
		TextView title = (TextView) convertView.findViewById(R.id.network_options_item_title);
		TextView value = (TextView) convertView.findViewById(R.id.network_options_item_value);
		NetworkInfoItem item = items.get(position);
		title.setText(item.getItemName());
		value.setText(item.getItemValue());
		return convertView;
	}
}
