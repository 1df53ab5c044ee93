/*
 * Shows a real-name team invitation described by the launching intent and a stored chat message,
 * and lets the receiver accept it. initViews reads the extras and looks up the invitation message,
 * the group and the inviter. If any required piece is missing, it shows an expiry toast and
 * finishes. The accept listener wired in initListeners uses acceptButton, which initViews assigns,
 * so initViews must run first. Accepting either just marks the invitation when the user already
 * belongs to the group, or joins through ApiClient. A successful join stores the group locally,
 * posts a notice and opens its session.
 */
package cn.com.dormetra.ui.activity;

import cn.com.dormetra.R;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.dormetra.phonecall.ChatDatabase;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.ChatMessage;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Conversation;

import java.util.Locale;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ViewUtils;

public class GroupInvitationActivity extends BaseActivity{

	/**
	 * True when the current user sent the invitation; it picks the send or receive name view and
	 * skips the accept-state setup.
	 */
	boolean isDirectionSend;
	String groupId;
	String groupName;
	ChatGroup group;
	Contact inviter;
	/**
	 * Set only when the stored message holds a GroupInviteContent; it stays null otherwise, which
	 * counts as expired.
	 */
	ChatMessage.GroupInviteContent invitation;
	/**
	 * The chat message carrying the invitation; it is deleted from the database once the
	 * invitation is accepted.
	 */
	ChatMessage callLog;
	private TextView groupNameView;
	private TextView memberCountView;
	private TextView inviterView;
	private Button acceptButton;
	private Button rejectButton;

	@Override
	public final int getLayoutResId(){
		return R.layout.group_invite_activity;
	}

	@Override
	public final void initViews(){
		super.initViews();

		getActionBar().setTitle("实名团队邀请");

		groupNameView = (TextView) findViewById(R.id.groupNameView);
		memberCountView = (TextView) findViewById(R.id.memberCountView);
		inviterView = (TextView) findViewById(R.id.inviterView);
		acceptButton = (Button) findViewById(R.id.acceptButton);
		rejectButton = (Button) findViewById(R.id.rejectButton);

		Intent intent = getIntent();
		isDirectionSend = intent.getBooleanExtra("direction_send", false);
		groupId = intent.getStringExtra("groupid");
		groupName = intent.getStringExtra("groupname");
		// Both ids default to -1 when the extra is absent.
		long inviterId = intent.getLongExtra("inviter", -1);
		long callLogId = intent.getLongExtra("calllogid", -1);

		callLog = ChatMessage.findById(callLogId);
		if (callLog != null) {
			ChatMessage.MessageContent content = callLog.getContent();
			if (content instanceof ChatMessage.GroupInviteContent) {
				invitation = (ChatMessage.GroupInviteContent) content;
			}
		}
		group = ChatGroup.findGroupById(groupId);
		inviter = Contact.getById(inviterId);
		// The group itself may be null here; only the id, name, inviter and invitation are
		// required. The return stops the view setup below from running.
		if (groupId == null || groupName == null || inviter == null || invitation == null) {
			ViewUtils.showToast("此邀请已过期");
			finish();
			return;
		}
		findViewById(R.id.groupNameViewSend).setVisibility(isDirectionSend ? View.VISIBLE : View.GONE);
		findViewById(R.id.groupNameViewReceive).setVisibility(isDirectionSend ? View.GONE : View.VISIBLE);
		// 添加按钮仅对接收方有效
		if (!isDirectionSend) {
			if (invitation.isAccepted()) {
				findViewById(R.id.acceptButton).setVisibility(View.GONE);
				findViewById(R.id.acceptedView).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.acceptButton).setVisibility(View.VISIBLE);
				findViewById(R.id.acceptedView).setVisibility(View.GONE);
			}
		}
		// INVISIBLE hides the reject button but keeps its space in the layout.
		rejectButton.setVisibility(View.INVISIBLE);
		groupNameView.setText(groupName);
		// 本地没有该群时不显示群成员数量
		if (group == null) {
			memberCountView.setVisibility(View.GONE);
		} else {
			// For example, a group of 5 members shows "5人".
			String memberCount = String.format(Locale.getDefault(), "%d人", group.getMemberCount());
			memberCountView.setText(memberCount);
			// If the user is already a member of a group that is not dismissed, the button is
			// disabled with a joined label.
			if (!group.isDismissed() && group.hasSelfMember()) {
				acceptButton.setText("您已接受并加入实名团队");
				acceptButton.setEnabled(false);
			}
		}
		String inviterName = inviter.getNameOrDefault();
		String actionString = String.format(Locale.getDefault(), "%s邀请您加入实名团队", inviterName);
		inviterView.setText(actionString);
	}

	@Override
	public final void initListeners(final Activity activity){
		super.initListeners(activity);
		acceptButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Membership is checked again at click time; if it holds, no server call is made.
				if (group != null && !group.isDismissed() && group.hasSelfMember()) {
					acceptButton.setText("您已接受并加入实名团队");
					invitation.markAccepted();
					ChatMessage record = callLog;
					ChatDatabase.getInstance().deleteChatLog(record);
				} else {
					activityHelper.showProgress("正在加入实名团队，请稍候...");
					ApiClient.joinGroup(groupId, new ApiClient.ResultCallback(){
						@Override
						public void onSuccess(JSONObject json){
							invitation.markAccepted();
							ChatMessage record = callLog;
							ChatDatabase.getInstance().deleteChatLog(record);

							// The group is looked up again because it may have been stored locally
							// since initViews ran.
							group = ChatGroup.findGroupById(groupId);
							if (group == null) {	// 此群本地没有，需要加入并下载成员
								group = new ChatGroup(groupId, groupName);
								ChatDatabase.getInstance().saveGroup(group);
							}
							group.loadDetails(false, true, null);
							activityHelper.sendUiMessage(10001, null);
							ChatMessage.createPlainText(group, "您已被邀请进实名团队");
							Conversation session = Conversation.findByContact(group, true);
							Intent intent = new Intent(GroupInvitationActivity.this, SessionActivity.class);
							intent.putExtra("id", session.getSessionId());
							startActivity(intent);
							// 更新群状态
							group.setFlag(16, true);
							ChatDatabase.getInstance().updateGroup(group);
							finish();
						}

						@Override
						public void onFailure(int errorCode, JSONObject json){
							// A 404 is reported as the group having been dismissed; any other code
							// gets a retry prompt. Failure leaves the invitation and log
							// untouched, so accept can be pressed again.
							if (errorCode == 404) {
								activityHelper.showFailure("此群已被群主解散，无法加入");
							} else {
								activityHelper.showFailure("加入失败，请重试");
							}
						}
					});
				}
			}
		});
	}
}
