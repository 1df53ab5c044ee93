/*
 * Shows conference tips in three row styles and drops tips once the list grows too long or they
 * age out. A repeating task on the Handler calls removeExpired about once a second while at least
 * one DataSetObserver is registered, and observerCount tracks those registrations to start and
 * stop it. removeExpired edits the same list the adapter reads, then posts notifyDataSetChanged
 * through the handler.
 */
package unnamed;

import cn.com.dormetra.R;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.dormetra.entity.ConfTips;

import java.util.ArrayList;
import java.util.List;

public final class TipsAdapter extends BaseAdapter {
	private List<ConfTips> tips = new ArrayList<ConfTips>();
	/**
	 * Created during construction, so it uses the constructing thread's Looper; that thread must
	 * have one, as the no-argument Handler constructor requires.
	 */
	private Handler handler = new Handler();
	private int maxTips = 5;
	/**
	 * A tip is removed once at least this many milliseconds of elapsedRealtime have passed since
	 * its show time.
	 */
	private long expiryMillis = 5000;
	private int observerCount = 0;
	
	final class TipViewHolder { TextView label; }
	private Context context;
	
	public TipsAdapter(Context context, List<ConfTips> tips) {
		this.context = context;
		this.tips = tips;
		// cleanupTask is already set here, because field initializers run before the constructor
		// body; it reschedules itself every second while an observer is registered.
		handler.postDelayed(cleanupTask, 1000);
	}
	
	private Runnable cleanupTask = new Runnable() {
		@Override
		public void run() {
			removeExpired();
			if (observerCount > 0)
				handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		// Only the first observer restarts the task; removing any pending copy first keeps a
		// second chain of callbacks from starting.
		if (observerCount++ == 0) {
			handler.removeCallbacks(cleanupTask);
			handler.postDelayed(cleanupTask, 1000);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		// The count never drops below zero, and the last observer to leave stops the task.
		if (observerCount > 0 && --observerCount == 0)
			handler.removeCallbacks(cleanupTask);
	}
	
	@Override
	public final int getCount() {
		return tips.size();
	}

	@Override
	public final Object getItem(int position) {
		return tips.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}
	
	@Override
	public final int getViewTypeCount() {
		return 3;
	}
	
	@Override
	public final int getItemViewType(int position) {
		ConfTips tip = (ConfTips)getItem(position);
		// Missed-call tips take precedence over alerts, so a tip that is both uses layout 0; the
		// returned values must stay below the 3 from getViewTypeCount.
		return tip.isMissedCallTip() ? 0 : tip.isAlert() ? 1 : 2;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ConfTips tip = (ConfTips)getItem(position);
		TipViewHolder holder = null;
		int type = getItemViewType(position);
		if (null == convertView) {
			holder = new TipViewHolder();
			switch (type) {
			case 0: convertView = LayoutInflater.from(context).inflate(R.layout.remote_view_conf_tips_missed_call, parent, false); break;
			case 1: convertView = LayoutInflater.from(context).inflate(R.layout.remote_view_conf_tips_alert, parent, false); break;
			case 2: convertView = LayoutInflater.from(context).inflate(R.layout.remote_view_conf_tips_normal, parent, false); break;
			}
			holder.label = (TextView) convertView.findViewById(R.id.conf_tips_text);
			convertView.setTag(holder);
		} else {
			holder = (TipViewHolder) convertView.getTag();
		}
		holder.label.setText(tip.getContent());
		return convertView;
	}
	
	private void removeExpired() {
		if (tips.size() == 0)
			return;
		
		// Trims from index 0 until at most maxTips remain, so 7 tips lose the first two.
		while (tips != null && tips.size() > maxTips)
			tips.remove(0);
		
		// Expired tips are collected first and removed afterwards, so the indexed loop never skips
		// an element.
		long now = SystemClock.elapsedRealtime();
		List<ConfTips> old = new ArrayList<>();
		for (int i = 0; i < getCount(); i++) {
			ConfTips tip = tips.get(i);
			if (now - tip.getShowTime() >= expiryMillis)
				old.add(tip);
		}
		for (ConfTips tip : old) {
			if (tips.contains(tip))
				tips.remove(tip);
		}

		// The refresh is posted to the handler, so it runs on the handler's thread after this call
		// returns.
		handler.post(new Runnable() {
			@Override public void run() { notifyDataSetChanged(); }
		});
	}
	
	/**
	 * Swaps in the list by reference and prunes it at once; an empty list returns early with no
	 * refresh.
	 */
	public final void setTips(List<ConfTips> tips) {
		this.tips = tips;
		removeExpired();
	}

}
