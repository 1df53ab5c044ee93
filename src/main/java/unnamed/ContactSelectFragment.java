/*
 * Turns the contact list into a selector. With a groupid argument it lists that group's members,
 * otherwise friends; it hides the header entries and makes taps toggle a checkbox instead of
 * opening details. Selection events, team clicks and refusals go to the host activity when it
 * implements ContactSelectListener; other hosts get no callbacks.
 */
package unnamed;

import cn.com.dormetra.R;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ContactSelectFragment extends ContactListFragment {
	ChatGroup group;
	private boolean allowPeerRemoved;

	public static ContactSelectFragment newInstance(String groupId,
			boolean showRealNameGroups, boolean allowToSelectPeerRemoved) {
		ContactSelectFragment fragment = new ContactSelectFragment();
		Bundle bundle = new Bundle();
		bundle.putString("groupid", groupId);
		bundle.putBoolean("showRealNameGroups", showRealNameGroups);
		bundle.putBoolean("allowToSelectPeerRemoved", allowToSelectPeerRemoved);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void initViews(View view) {

		// Arguments must be read before super.initViews, because that call builds the list, and
		// loadContacts and filterContacts depend on group.
		Bundle bundle = getArguments();
		if (bundle != null) {
			group = ChatGroup.findGroupById(bundle
					.getString("groupid", null));
			showRealNameGroups = bundle.getBoolean(
					"showRealNameGroups", false);
			allowPeerRemoved = bundle.getBoolean(
					"allowToSelectPeerRemoved",false);


		}
		super.initViews(view);
	}

	@Override
	final List<Contact> loadContacts() {
		List<Contact> contactLst;
		if (group == null) {
			contactLst = super.loadContacts();
		} else {
			// Contact.self is removed before copying, so the user never appears among the members.
			HashSet<Contact> members = group.getMemberSet();
			members.remove(Contact.self);
			contactLst = new ArrayList<>(members);
		}
		return contactLst;
	}

	@Override
	ContactListAdapter2 createAdapter() {
		// The host activity becomes the adapter's callback only if it implements
		// SelectListener.Callback; otherwise null is passed.
		SelectListener.Callback callback = getActivity() instanceof SelectListener.Callback ? (SelectListener.Callback) getActivity()
				: null;
		return new SelectListener(getActivity(),
				filteredContacts, favoriteContacts, callback);
	}

	@Override
	View createHeaderView() {
		View headerView = super.createHeaderView();
		headerView.findViewById(R.id.newRequestView).setVisibility(View.GONE);
		headerView.findViewById(R.id.groupListView)
				.setVisibility(View.GONE);
		return headerView;
	}

	@Override
	final void openGroupList() {
		// Here the group-list action reports onSelectionConfirmed to the host instead of opening
		// the team list.
		if (getActivity() instanceof ContactSelectListener) {
			((ContactSelectListener) getActivity()).onSelectionConfirmed();
		}
	}

	@Override
	protected final void openGroup(ChatGroup group) {
		if (getActivity() instanceof ContactSelectListener) {
			((ContactSelectListener) getActivity()).onGroupClicked(group);
		}
	}

	final void openContactDetail(View view, Contact contact) {
		// When the activity's isSelectionRefused returns true, the click does nothing here.
		if (getActivity() instanceof ContactSelectListener
				&& ((ContactSelectListener) getActivity())
						.isSelectionRefused(contact))
			return;
		// The tapped row's tag must be a ContactListAdapter2.ViewHolder, and a disabled checkbox
		// ends the tap.
		ContactListAdapter2.ViewHolder holder = (ContactListAdapter2.ViewHolder) view
				.getTag();
		CheckBox checkBox = holder.checkBox;
		if (!checkBox.isEnabled()) {
			return;
		}
		// A contact that is not connected can be toggled only when allowToSelectPeerRemoved was
		// set; otherwise a toast says a friend request must be accepted first. Self is never
		// toggled, and the host is told before the checkbox changes.
		if (allowPeerRemoved || contact.isConnected()) {
			if (!contact.isSelf()) {
				if (checkBox.isChecked()) {
					if (getActivity() instanceof ContactSelectListener) {
						((ContactSelectListener) getActivity())
								.onContactDeselected(contact);
					}
					checkBox.setChecked(false);
				} else {
					if (getActivity() instanceof ContactSelectListener) {
						((ContactSelectListener) getActivity())
								.onContactSelected(contact);
					}
					checkBox.setChecked(true);
				}
				// A full redraw is requested only for starred contacts; any other tap changes just
				// this row's checkbox.
				if (favoriteContacts == null
						|| !favoriteContacts.contains(contact))
					return;
				adapter.notifyDataSetChanged();
			}
		} else {
			ViewUtils.showToast("您还不是TA的好友。请先发送好友验证请求，对方通过后才能通话和聊天。");
		}
	}

	final void filterContacts() {
		super.filterContacts();
		// Within a group the starred section is dropped, and with it the ☆ index entry.
		if (group != null) {
			favoriteContacts = null;
		}
	}

	/**
	 * Implemented by the host activity to receive selection events from this fragment.
	 */
	public static abstract interface ContactSelectListener {
		public abstract void onSelectionConfirmed();

		public abstract void onGroupClicked(ChatGroup group);

		public abstract void onContactSelected(Contact contact);

		public abstract void onContactDeselected(Contact contact);

		public abstract boolean isSelectionRefused(Contact contact);
	}
}
