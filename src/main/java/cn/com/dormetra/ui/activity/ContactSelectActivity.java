/*
 * Lets the user pick a set of contacts and returns their ids as the activity result. The starting
 * state comes from two long-id arrays in the intent: preselected contacts and fixed contacts that
 * cannot be toggled. A root ContactSelectFragment is added first, and group list, group members
 * and selected-contacts fragments are pushed onto the back stack above it. The selection lives
 * only in this activity's sets. Fragments read it through isContactSelected and
 * isContactSelectable and change it through the select and deselect callbacks. The title follows
 * the tag of the top back-stack entry, and confirming writes the ids back into the launching
 * intent.
 */
package cn.com.dormetra.ui.activity;

import cn.com.dormetra.R;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;

import java.util.HashSet;

import unnamed.AppContext;
import unnamed.ContactListFragment;
import unnamed.ContactListFragment2;
import unnamed.ContactPickerFragment;
import unnamed.ContactSelectFragment;
import unnamed.FileLogger;
import unnamed.GroupSelectListFragment;
import unnamed.SelectListener;

public class ContactSelectActivity extends BaseActivity implements
	SelectListener.Callback, ContactListFragment.ItemClickListener,
	ContactSelectFragment.ContactSelectListener {

	/**
	 * Shared by every fragment. Being a set, repeated selections of one contact collapse into a
	 * single entry.
	 */
	HashSet<Contact> selectedContacts = new HashSet<Contact>();
	/**
	 * Only consulted by isContactSelectable. Fixed contacts are not added to the selection here.
	 */
	HashSet<Contact> fixedContacts = new HashSet<Contact>();
	
	ContactListFragment friendFragment;
	ContactListFragment2 groupListFragment;
	ContactListFragment groupContactFragment;
	ContactListFragment viewSelectedFragment;

	@Override
	public int getLayoutResId() {
		return R.layout.activity_select_contact;
	}

	Button selectButton;
	
	@Override
	public void initViews() {
		super.initViews();

		final Intent intent = getIntent();
		long[] ajs = intent.getLongArrayExtra("cn.com.dormetra.selected_contact_ids");
		long[] fixajs = intent.getLongArrayExtra("cn.com.dormetra.selected_contact_ids_fixed");
		selectedContacts.clear();
		selectedContacts.addAll(Contact.getByIds(ajs));
		fixedContacts.clear();
		fixedContacts.addAll(Contact.getByIds(fixajs));
		
		// The root list is created with a null group id.
		if(friendFragment == null)
			friendFragment = ContactSelectFragment.newInstance(null, true, false);
		friendFragment.setListener(this);
		// Added without the back stack, so a back-stack count of zero means this root list is
		// showing.
		getFragmentManager().beginTransaction().add(R.id.select_container, friendFragment).commit();
		getActionBar().setTitle(R.string.rooksip_add_call_select_contact);

		selectButton = (Button) findViewById(R.id.confirmButton);
		selectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onConfirmClicked();
			}
		});
		refreshMenu();
		// Registered here and removed in onDestroy before super runs.
		getFragmentManager().addOnBackStackChangedListener(backStackListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-attaches this activity as listener on each fragment that already exists.
		if(friendFragment != null)
			friendFragment.setListener(this);
		
		if(groupContactFragment != null)
			groupContactFragment.setListener(this);
		
		if(viewSelectedFragment != null)
			viewSelectedFragment.setListener(this);
	}

	@Override
	protected void onDestroy() {
		getFragmentManager().removeOnBackStackChangedListener(backStackListener);
		super.onDestroy();
	}
	
	/**
	 * Copies the ids in HashSet iteration order, which has no defined order. They go into the
	 * launching intent under the same key it was read from, and the activity finishes with
	 * RESULT_OK.
	 */
	public final void submitResult() {
		long[] ajs = new long[selectedContacts.size()];
		int i = 0;
		for(Contact c : selectedContacts)
			ajs[i++] = c.getId();
		
		FileLogger.debug((Object)ajs);
		final Intent result = getIntent();
		result.putExtra("cn.com.dormetra.selected_contact_ids", ajs);
		setResult(Activity.RESULT_OK, result);
		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.select_contact, menu);
		MenuItem item = menu.findItem(R.id.action_selected_count);
		View v = item.getActionView();
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The selected-contacts view opens only when it is not already on top and at least
				// one contact is selected.
				if(!AppContext.equalsSafe(currentFragmentTag, "mViewSelectedFragment") && selectedContacts.size() != 0) {
					viewSelectedFragment = ContactPickerFragment.newPickerInstance();
					viewSelectedFragment.setListener(ContactSelectActivity.this);
					addFragment(R.id.select_container, viewSelectedFragment, true,
							"mViewSelectedFragment");
				}
			}
		});
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt on each invalidateOptionsMenu, so the count text always matches the set size.
		String n = getString(R.string.rooksip_added_call_selected_format, selectedContacts.size());
		MenuItem item = menu.findItem(R.id.action_selected_count);
		View v = item.getActionView();
		TextView tv = (TextView) v.findViewById(R.id.action_selected_count_text);
		tv.setText(n);
		return true;
	}
	
	public void refreshMenu() {
		invalidateOptionsMenu();
	}

	public void onConfirmClicked() {
		submitResult();
	}

	@Override
	public final void onItemClicked() {
		// Each item click invalidates the menu so that the selected count is redrawn.
		refreshMenu();
	}

	@Override
	public final void onSelectionConfirmed() {
		groupListFragment = new GroupSelectListFragment();
		addFragment(R.id.select_container, groupListFragment, true,
				"mGroupListFragment");
	}

	@Override
	public final void onGroupClicked(ChatGroup group) {
		groupContactFragment = ContactSelectFragment.newInstance(group.getId(), false, false);
		groupContactFragment.setListener(ContactSelectActivity.this);
		addFragment(R.id.select_container, groupContactFragment, true,
				"mGroupContactFragment");
	}

	@Override
	public final boolean isSelectionRefused(Contact contact) {
		// No contact is ever refused here. Only fixed contacts are blocked, through
		// isContactSelectable.
		return false;
	}

	@Override
	public final void onContactSelected(Contact contact) {
		selectedContacts.add(contact);
	}

	@Override
	public final void onContactDeselected(Contact contact) {
		selectedContacts.remove(contact);
	}

	@Override
	public boolean isContactSelected(Contact item) {
		return selectedContacts.contains(item);
	}

	@Override
	public boolean isContactSelectable(Contact item) {
		if(fixedContacts.contains(item))
			return false;
		return true;
	}
	
	FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
		
		@Override
		public void onBackStackChanged() {
			// On returning to the root list, its adapter refreshes to show selections made in
			// pushed fragments.
			if(friendFragment != null) {
				int backStackCount = getFragmentManager().getBackStackEntryCount();
				if(backStackCount == 0) {
					friendFragment.refreshAdapter();
				}
			}
			
			String tag = null;
			int backStackCount = getFragmentManager().getBackStackEntryCount();
			if(backStackCount != 0) {
				// The top entry's name is the tag given to addFragment. At the root the tag stays
				// null, which picks the default title, as "mFriendFragment" does.
				FragmentManager.BackStackEntry backStackEntry = getFragmentManager().getBackStackEntryAt(backStackCount - 1);
				tag = backStackEntry.getName();
			}
			
			if(tag == null || tag.equals("mFriendFragment"))
				getActionBar().setTitle(R.string.rooksip_add_call_select_contact);
			else if(tag.equals("mGroupListFragment"))
				getActionBar().setTitle(R.string.rooksip_add_call_select_contact_address_book);
			else if(tag.equals("mGroupContactFragment"))
				getActionBar().setTitle(R.string.rooksip_add_call_select_contact_group);
			else if(tag.equals("mViewSelectedFragment"))
				getActionBar().setTitle(R.string.rooksip_add_call_select_contact_selected);
		}
	};
	
	public final HashSet<Contact> getSelectedContacts() { return selectedContacts; }
}
