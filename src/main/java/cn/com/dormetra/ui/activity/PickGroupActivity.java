/*
 * Lets the user pick one chat group and returns its id under "groupid" on the launching intent. A
 * GroupListFragment lists the groups through SelectableGroupAdapter, which reads the activity's
 * "selected" ids to show a checked, disabled box on groups already chosen. A tap on a group
 * missing from the "unselectable" list sets the result and finishes, and a tap on a listed group
 * is ignored.
 */
package cn.com.dormetra.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.ChatGroup;

import java.util.ArrayList;

import unnamed.ContactAdapter;
import unnamed.ContactListFragment2;

public class PickGroupActivity extends BaseActivity {

	/**
	 * 定义已经被选中的项目
	 * */
	ArrayList<String> selectedGroupIds = null;

	/** 不可被选择的项目 */
	ArrayList<String> unselectableGroupIds = null;

	@Override
	public final int getLayoutResId() {
		return R.layout.activity_fragment_container;
	}

	@Override
	public final void initViews() {
		super.initViews();
		// The fragment is added before the extras are read. The adapter reads selectedGroupIds
		// only when rows are drawn, in getView.
		GroupListFragment fragment = new GroupListFragment();
		addFragment(R.id.contentPanel, fragment, false,
				fragment.getClass().getName());
		Intent it = getIntent();
		selectedGroupIds = it.getStringArrayListExtra("selected");
		unselectableGroupIds = it.getStringArrayListExtra("unselectable");
	}

	public static final class GroupListFragment extends ContactListFragment2 {

		@Override
		public final ContactAdapter createAdapter() {
			// The adapter is an inner class of the activity, so it is created through the activity
			// instance to reach selectedGroupIds.
			return ((PickGroupActivity) getActivity()).new SelectableGroupAdapter(getActivity());
		}

		@Override
		public final void onItemSelected(View view, int position) {
			ChatGroup group=(ChatGroup)getListView().getItemAtPosition(position);
			PickGroupActivity activity = (PickGroupActivity) getActivity();
			// Groups in the unselectable list do not react to taps, and a null list means every
			// group can be picked.
			if(activity.unselectableGroupIds==null||!activity.unselectableGroupIds.contains(group.getId())){
				ContactAdapter.ContactViewHolder cvh=(ContactAdapter.ContactViewHolder)view.getTag();
				// The checkbox is toggled for visual feedback just before the result is set and
				// the screen closes.
				cvh.checkBox.setChecked(!cvh.checkBox.isChecked());
				Intent data=activity.getIntent();
				data.putExtra("groupid", group.getId());
				activity.setResult(RESULT_OK, data);
				activity.finish();
			}
			
		}

	}

	public final class SelectableGroupAdapter extends ContactAdapter {
		public SelectableGroupAdapter(Context context) {
			super(context);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (v.getTag() instanceof ContactAdapter.ContactViewHolder) {
				ContactAdapter.ContactViewHolder cvh = (ContactAdapter.ContactViewHolder) v
						.getTag();
				if (cvh != null && cvh.group != null) {
					// 如果群已经选择过了那么显示选中
					if (selectedGroupIds != null
							&& selectedGroupIds.contains(cvh.group.getId())) {
						cvh.checkBox.setChecked(true);
						cvh.checkBox.setVisibility(View.VISIBLE);

					} else {
						cvh.checkBox.setChecked(false);
						cvh.checkBox.setVisibility(View.INVISIBLE);
					}
					// The box is disabled and only displays the state; choosing happens through
					// the row tap in onItemSelected.
					cvh.checkBox.setEnabled(false);
				}

			}
			return v;
		}

	}
}
