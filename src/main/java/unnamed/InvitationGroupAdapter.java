/*
 * Groups invited contacts by invite session, with one titled section per session that lists that
 * session's items.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Locale;

import junit.framework.Assert;

public class InvitationGroupAdapter extends ParticipantAdapter {
	ArrayList<cn.com.dormetra.phonecall.Session> invitations;
	
	public InvitationGroupAdapter(ArrayList<cn.com.dormetra.phonecall.Session> list, InviteListener listener) {
		// list must be non-empty; the first session's ChatGroup becomes the meeting, and the
		// assertion below requires every session to hold that same instance.
		super(list.get(0).getType(), listener);
		
		invitations = list;
		// Setting invites here stops ParticipantAdapter from loading sessions itself.
		this.invites = list;
		this.listener = listener;
		
		for (cn.com.dormetra.phonecall.Session session : invitations) {
			Assert.assertTrue(meeting == session.getType());
			String title = String.format(Locale.getDefault(), "邀请人：%s  %s",
					meeting.getMemberDisplayName(session.getDevice()), TimeFormatter.formatTimestamp(session.getTime().getTimeInMillis()));
			int section = this.addSection(title);
			for (cn.com.dormetra.ui.entity.CallItemHolder holder : session.getItems()) {
				this.addItem(section, holder.getItem());	
			}
		}
	}
	
}
