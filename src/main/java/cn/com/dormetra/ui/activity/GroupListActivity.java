package cn.com.dormetra.ui.activity;

import cn.com.dormetra.R;

import unnamed.CreateGroupListFragment;

/**
 * "My groups": hosts the group list whose header row creates a new group and whose rows open
 * the group's chat. It never sets a result.
 */
public class GroupListActivity extends BaseActivity {

	@Override
	public final int getLayoutResId() {
		return R.layout.activity_fragment_container;
	}

	@Override
	public final void initViews() {
		super.initViews();
		CreateGroupListFragment fragment = new CreateGroupListFragment();
		addFragment(R.id.contentPanel, fragment, false, fragment.getClass().getName());
	}
}
