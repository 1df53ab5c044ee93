/*
 * Renders the sectioned contact rows of a meeting invite screen and marks each contact as joined,
 * approved or invitable. getItemView checks the ChatGroup first for membership and then for
 * pending state, and only contacts in neither get the invite button, which is wired to the
 * InviteListener. For those contacts the invite sessions are loaded lazily, and any flagged entry
 * with the same contact id switches the row to approved.
 */
package unnamed;

import cn.com.dormetra.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.ui.layout.RoundImageView;

import java.util.ArrayList;

public class ParticipantAdapter extends SectionedAdapter<Contact> {
	ChatGroup meeting = null;
	/**
	 * Subclasses may fill this in advance; while it is null or empty, getItemView loads the
	 * sessions for meeting and keeps them.
	 */
	protected ArrayList<cn.com.dormetra.phonecall.Session> invites = new ArrayList<cn.com.dormetra.phonecall.Session>();
	InviteListener listener;

	public ParticipantAdapter(ChatGroup meeting, InviteListener l) {
		this.meeting = meeting;
		this.listener = l;
	}
	
	public interface InviteListener {
		void onInvite(Contact contact);
	}
	
	public final class ParticipantViewHolder{
		public TextView nameView;
		public RoundImageView avatarView;
		public TextView statusView;
		public Button actionButton;
	}

	
	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		ParticipantViewHolder holder = null;
		if (convertView==null) {
			holder = new ParticipantViewHolder();
			convertView=LayoutInflater.from(PhoneCallApplication.getInstance()).inflate(R.layout.activity_phone_group_manage_list_item, parent,false);
			holder.nameView=(TextView) convertView.findViewById(R.id.call_record_list_item_user_name);
			holder.avatarView=(RoundImageView) convertView.findViewById(R.id.image_item_photo);
			holder.statusView= (TextView) convertView.findViewById(R.id.user_list_status);
			holder.actionButton=(Button) convertView.findViewById(R.id.user_list_icon);
			convertView.setTag(holder);
		}
		else{
			holder=(ParticipantViewHolder) convertView.getTag();
		}
		
		ItemPosition<Contact> itemvalue=resolvePosition(position);
		final Contact contact = this.getItemAt(itemvalue.sectionIndex, itemvalue.itemIndex);
		contact.showAvatar(false, holder.avatarView);
		holder.nameView.setText(contact.getNameOrDefault());
		
		// Each branch sets both the status visibility and the button visibility because rows are
		// recycled; meeting must be non-null here.
		if (meeting.containsMember(contact)) {
			holder.statusView.setText("已加入");
			holder.statusView.setVisibility(View.VISIBLE);
			holder.actionButton.setVisibility(View.GONE);
		} else if (meeting.isPending(contact)) {
			holder.statusView.setText("已批准");
			holder.statusView.setVisibility(View.VISIBLE);
			holder.actionButton.setVisibility(View.GONE);
		} else {
			holder.statusView.setVisibility(View.GONE);
			holder.actionButton.setVisibility(View.VISIBLE);
			
			holder.actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != listener) { listener.onInvite(contact); }
				}
			});
			
			// The lookup runs again on each bind for as long as it keeps returning an empty list.
			if (invites == null || 0 == invites.size()) {
				invites = cn.com.dormetra.phonecall.Session.findByTypeAndStatus(meeting, true);
			}
			// A flagged session entry with this contact's id hides the invite button and shows the
			// approved text instead.
			for (cn.com.dormetra.phonecall.Session session: invites) {
				for (cn.com.dormetra.ui.entity.CallItemHolder _holder : session.getItems()) {
					if (_holder.isFlag() && _holder.getItem().getId() == contact.getId()) {
						holder.statusView.setText("已批准");
						holder.statusView.setVisibility(View.VISIBLE);
						holder.actionButton.setVisibility(View.GONE);
					}
				}
			}
		}
		return convertView;
	}

}
