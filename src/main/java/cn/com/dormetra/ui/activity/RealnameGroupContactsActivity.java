/*
 * Shows the members of one group with the group's own display name, phone and remark for each
 * member. While the screen is alive it listens to group and contact changes. It closes when the
 * group event is 2, or when event 3 leaves the group dismissed or without the user as a member. A
 * change to any contact in the group refreshes the list, and each updateAdapter call builds a new
 * adapter from the filtered members.
 */
package cn.com.dormetra.ui.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;

import java.util.List;

import unnamed.BatchedNotifier;
import unnamed.ContactListAdapter2;

public class RealnameGroupContactsActivity extends GroupContactsActivity {
	
	@Override
	public final void initViews() {
		super.initViews();
		// Registered after the base setup and removed in onDestroy, so the listeners do not
		// outlive the screen.
		ChatGroup.addChangeListener(groupListener);
		Contact.addListener(contactListener);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ChatGroup.removeChangeListener(groupListener);
		Contact.removeListener(contactListener);
	}
	
	BatchedNotifier.Listener<ChatGroup> groupListener = new BatchedNotifier.Listener<ChatGroup>() {

		@Override
		public void onChanged(ChatGroup group, int event, Object[] extras) {
			// Events for other groups are ignored, checked by object identity, not by id.
			if (group == RealnameGroupContactsActivity.this.group) {
				switch (event) {
				case 2:
					finish();
					break;
				case 3:
					// Event 3 keeps the screen only when the group is not dismissed and still has
					// the user as a member, and otherwise closes it.
					if (!group.isDismissed() && group.hasSelfMember()) {
						break;
					}
					finish();
					break;
				}
			}
		}
	};

	BatchedNotifier.Listener<Contact> contactListener = new BatchedNotifier.Listener<Contact>() {

		@Override
		public void onChanged(Contact contact, int event, Object[] extras) {
			// Only contacts belonging to this group refresh the list; other contact changes are
			// ignored.
			if (contact != null
					&& RealnameGroupContactsActivity.this.group
							.containsMember(contact)) {
				RealnameGroupContactsActivity.this.contactAdapter
						.notifyDataSetChanged();
			}
		}
	};
	
	final class RealnameContactAdapter extends ContactListAdapter2 {

		public RealnameContactAdapter(Activity activity, List<Contact> dataSet) {
			super(activity, dataSet, null);
		}

		@Override
		public final View getItemView(int position, View view, ViewGroup parent) {
			view = super.inflateItem(position, view, parent,
					R.layout.contact_item_realname);
			Contact contact = (Contact) getItem(position);
			ViewHolder vh = (ViewHolder) view.getTag();
			// The name and remark come from the group, so they can differ from the contact's own
			// name elsewhere.
			vh.nameText.setText(group.getMemberDisplayName(contact));
			vh.statusText
					.setText(contact.getDisplayPhone(false));
			String remark = group.getRemark(contact);
			vh.detailText.setText(remark);
			// The remark line is hidden when it is null or empty and shown otherwise.
			if(remark==null||remark.length()==0)vh.detailText.setVisibility(View.GONE);
			else vh.detailText.setVisibility(View.VISIBLE);
			return view;
		}
	}
	
	/* (non-Javadoc)
	 * @see cn.com.dormetra.ui.activity.GroupContactsActivity#updateAdapter()
	 */
	@Override
	final void updateAdapter() {
		// filterContacts must run first because it fills filteredContacts, the list the new
		// adapter wraps.
		filterContacts();
		// The adapter is rebuilt from the filtered list on every update and set on the list.
		contactAdapter = new RealnameContactAdapter(this, filteredContacts);
		contactListView.setAdapter(contactAdapter);
	}

	
}
