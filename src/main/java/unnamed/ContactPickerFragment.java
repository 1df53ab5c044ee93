/*
 * Narrows the select fragment to a bare picker with no search box, title, index bar or group-list
 * entry. Its adapter runs over the host ContactSelectActivity's already selected contacts rather
 * than the loaded friends. The empty argument bundle leaves group null and team rows off.
 */
package unnamed;

import cn.com.dormetra.R;
import android.os.Bundle;
import android.view.View;

import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.ui.activity.ContactSelectActivity;

import java.util.ArrayList;
import java.util.List;

public final class ContactPickerFragment extends ContactSelectFragment {

	public static ContactPickerFragment newPickerInstance(){
		ContactPickerFragment fragment = new ContactPickerFragment();

		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public final void initViews(View view) {
		super.initViews(view);
		searchEdit.setVisibility(View.GONE);
		view.findViewById(R.id.locationTitle).setVisibility(View.GONE);
		alphabetBar.setVisibility(View.GONE);
	}

	@Override
	final View createHeaderView() {
		View headerView = super.createHeaderView();
		headerView.findViewById(R.id.groupListView)
				.setVisibility(View.GONE);
		return headerView;
	}

	@Override
	final ContactListAdapter2 createAdapter() {
		SelectListener adapter = null;
		// Any other host activity gets no adapter, and null is returned.
		if (getActivity() instanceof ContactSelectActivity) {
			ContactSelectActivity activity = (ContactSelectActivity) getActivity();
			List<Contact> contacts = new ArrayList<>(
					activity.getSelectedContacts());
			adapter = new SelectListener(activity,
					contacts, null, activity);
		}
		return adapter;
	}
}
