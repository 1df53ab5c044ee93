/*
 * Binds a list of CallLog entries to rows that show each entry's contact with a name, avatar,
 * remark and controls chosen by the contact's relation state. getView reuses inflated rows through
 * ContactViewHolder, then picks one of three layouts: an incoming relation, an outgoing relation,
 * or a missing or hidden relation. The accept button calls ApiClient and, on success, updates the
 * contact and refreshes through the notifyDataSetChanged override, which can be called from any
 * thread.
 */
package unnamed;

import cn.com.dormetra.R;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dormetra.phonecall.ParticipantStatus;
import cn.com.dormetra.ui.activity.ContactConfirmActivity;
import cn.com.dormetra.ui.layout.RoundImageView;

import org.json.JSONObject;

import java.util.ArrayList;

public final class ContactListAdapter extends BaseAdapter {
	static final class ContactViewHolder {
		TextView nameView;
		RoundImageView avatarView;
		TextView detailView;
		TextView statusView;
		Button acceptButton;
		Button rejectButton;
	}

	private ArrayList<cn.com.dormetra.phonecall.CallLog> contacts = null;
	private Activity activity;
	private ListView listView;
	/**
	 * Shows and dismisses the progress indicator around the accept request; it is built once in
	 * the constructor from the activity.
	 */
	ProgressHandler helper = null;

	public ContactListAdapter (ListView listView, Activity pActivity, ArrayList<cn.com.dormetra.phonecall.CallLog> pContacts) {
		super();
		this.activity = pActivity;
		this.contacts = pContacts;
		this.listView = listView;

		helper = new ProgressHandler(this.activity, null);
	}

	/**
	 * Replaces the backing list by reference and refreshes; getCount and getItem read it directly,
	 * so it must not be null.
	 */
	public final void setContacts(ArrayList<cn.com.dormetra.phonecall.CallLog> pContacts) {
		this.contacts = pContacts;
		notifyDataSetChanged();
	}

	@Override public final int getCount() { return contacts.size(); }
	@Override public final Object getItem(int position) { return contacts.get(position); }
	@Override public final long getItemId(int position) { return position; }

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ContactViewHolder holder;
		// Only a new row inflates the layout and looks up the six child views; a recycled row
		// returns the holder stored in its tag.
		if (convertView == null) {
			holder = new ContactViewHolder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.layout_contact_list_item, parent,false);
			holder.nameView = (TextView) convertView.findViewById(R.id.call_record_list_item_user_name);
			holder.avatarView=(RoundImageView) convertView.findViewById(R.id.image_item_photo);
			holder.detailView = (TextView) convertView.findViewById(R.id.user_list_login_status);
			holder.statusView= (TextView) convertView.findViewById(R.id.user_list_status);
			holder.acceptButton=(Button) convertView.findViewById(R.id.user_list_icon);
			holder.rejectButton=(Button) convertView.findViewById(R.id.user_remind);
			convertView.setTag(holder);
		}
		else{ holder = (ContactViewHolder) convertView.getTag(); }

		final cn.com.dormetra.phonecall.CallLog item = (cn.com.dormetra.phonecall.CallLog) getItem(position);
		final cn.com.dormetra.phonecall.Contact contact = item.getDevice();
		contact.showAvatar(false, holder.avatarView);


		// Ended entries get badge radius 0 and all others get 6.
		holder.avatarView.setBadgeRadius(item.isEnded() ? 0 : 6);

		final ParticipantStatus relation = contact.getRelation();
		// Every branch below sets the visibility of the status text and of both buttons, because a
		// recycled row still carries whatever the previous item left visible.
		if (null != relation && !relation.isHidden()) {
			if (relation.isIncoming()) {
				holder.nameView.setText(contact.getNameOrDefault());
				holder.detailView.setText(item.getRemark());
				// Requests still waiting for my acceptance show the accept button and hide the
				// status; answered ones show the status text instead.
				holder.statusView.setVisibility(relation.isAwaitingAcceptance() ? View.GONE : View.VISIBLE);
				holder.acceptButton.setVisibility(relation.isAwaitingAcceptance() ? View.VISIBLE : View.GONE);
				holder.rejectButton.setVisibility(View.GONE);
				// The status text is checked in order: inviter first, then rejected, otherwise
				// added, so a rejected inviter still shows the request text.
				if (relation.isInviter()) {
					holder.statusView.setText(R.string.contact_request);
				} else if (relation.isRejected()) {
					holder.statusView.setText(R.string.contact_request_refused);
				} else {
					holder.statusView.setText(R.string.contact_added);
				}
				// The listener is attached on every bind so that it captures this row's contact
				// and not the contact the recycled view showed before.
				holder.acceptButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						helper.showProgressRes(R.string.agreeing);
						// On success the contact applies the response, the list refreshes and
						// message 10001 goes to the progress helper; on failure the progress is
						// dismissed with the failure text.
						ApiClient.acceptRequest(true, contact.getId(), contact.getType(), contact.getNickname(), contact.getNickname(), null, new ApiClient.ResultCallback() {
							@Override
							public void onSuccess(JSONObject result) {
								contact.onAcceptResponse(result, null);
								notifyDataSetChanged();
								helper.postMessage(10001, null);
							}

							@Override
							public void onFailure(int errcode, JSONObject error) {
								helper.dismissProgressRes(R.string.agree_failed);
							}
						});
					}
				});
			} else {
				// Outgoing relations show only text: inviters get the accept-or-ignore text and
				// others get the waiting text, with both buttons hidden.
				if (relation.isInviter()) {
					holder.statusView.setText(R.string.contact_request_to_accept_or_ignore);
				} else {
					holder.statusView.setText(R.string.contact_request_wait_for_agree);
				}
				holder.nameView.setText(contact.getNameOrDefault());
				holder.detailView.setText(item.getRemark());
				holder.statusView.setVisibility(View.VISIBLE);
				holder.acceptButton.setVisibility(View.GONE);
				holder.rejectButton.setVisibility(View.GONE);
			}
		} else {
			// With no relation, or with a hidden one, only the reject button is shown.
			holder.nameView.setText(contact.getNameOrDefault());
			holder.detailView.setText(item.getRemark());
			holder.statusView.setVisibility(View.GONE);
			holder.acceptButton.setVisibility(View.GONE);
			holder.rejectButton.setVisibility(View.VISIBLE);

			holder.rejectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click opens ContactConfirmActivity with the contact id under the extra
					// contact_id, then finishes this activity.
					Intent intent = new Intent(activity, ContactConfirmActivity.class);
					intent.putExtra("contact_id", contact.getId());
					activity.startActivity(intent);
					activity.finish();
				}
			});
		}
		return convertView;
	}

	@Override
	public final void notifyDataSetChanged() {
		// Off the main thread the refresh is posted with runOnUiThread; inside the Runnable,
		// ContactListAdapter.super reaches BaseAdapter's method directly instead of this override.
		if (AppContext.isMainThread()) {
			super.notifyDataSetChanged();
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ContactListAdapter.super.notifyDataSetChanged();
				}
			});
		}
	}

}
