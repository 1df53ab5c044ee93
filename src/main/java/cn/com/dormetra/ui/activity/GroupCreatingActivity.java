package cn.com.dormetra.ui.activity;

import cn.com.dormetra.R;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import cn.com.dormetra.phonecall.ChatDatabase;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.ChatMessage;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Conversation;

import java.util.HashSet;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppContext;
import unnamed.DialogUtils;
import unnamed.ViewUtils;

/**
 * 新建讨论组界面
 */
public class GroupCreatingActivity extends ContactSelectActivity{
	View createGroupButton;
	View createGroupButtonSecondary;
	View pendingActionView;
	View nameToggleRow;
	CheckBox realNameCheckBox;
	String groupName;

	@Override
	public final int getLayoutResId(){
		return R.layout.group_creating_activity;
	}

	@Override
	public void initViews(){
		createGroupButton = findViewById(R.id.createGroupButton);
		createGroupButtonSecondary = findViewById(R.id.createGroupButtonSecondary);
		pendingActionView = findViewById(R.id.pendingActionView);
		nameToggleRow = findViewById(R.id.nameToggleRow);
		realNameCheckBox = (CheckBox) findViewById(R.id.realNameCheckBox);

		super.initViews();
		
		pendingActionView.setVisibility(View.GONE);

		createGroupButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(selectedContacts.size() > 0){
					activityHelper.showProgressRes(R.string.creating_group);
					ChatGroup group = new ChatGroup("", "");
					group.setOwner(Contact.self);
					group.setFlag(1, realNameCheckBox.isChecked());
					for(Contact contact : selectedContacts) {
						if (realNameCheckBox.isChecked()) {
							group.addPendingMember(contact);
						} else {
							group.addMember(contact, "", "", false);
						}
					}
					submitGroup(group, new AppContext.EmptyCallback(){
						@Override
						public void onEmpty(){
						}
					});
				}
			}
		});
		
		createGroupButtonSecondary.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(selectedContacts.size() > 0){
					activityHelper.showProgressRes(R.string.creating_group);
					ChatGroup group = new ChatGroup("", "");
					group.setOwner(Contact.self);
					group.setFlag(1, realNameCheckBox.isChecked());
					for(Contact contact : selectedContacts) {
						if (realNameCheckBox.isChecked()) {
							group.addPendingMember(contact);
						} else {
							group.addMember(contact, "", "", false);
						}
					}
					submitGroup(group, new AppContext.EmptyCallback(){
						@Override
						public void onEmpty(){
						}
					});
				}
			}
		});
		
		pendingActionView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				onPendingActionClick();
			}
		});

		nameToggleRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (realNameCheckBox.isEnabled()) {
					realNameCheckBox.setChecked(!realNameCheckBox.isChecked());
				}
			}
		});
	}

	@Override
	public final void refreshMenu(){
		super.refreshMenu();
		createGroupButton.setEnabled(selectedContacts.size() > 0);
		createGroupButtonSecondary.setEnabled(selectedContacts.size() > 0);
		pendingActionView.setEnabled(selectedContacts.size() > 0);
	}

	@Override
	public final void onConfirmClicked(){
		final HashSet<Contact> connected = new HashSet<Contact>();
		final HashSet<Contact> nonFriends = new HashSet<Contact>();
		for(Contact contact : selectedContacts){
			if(contact.isConnected()) {
				connected.add(contact);
			} else {
				nonFriends.add(contact);
			}
		}
		if (connected.size() == 0 && selectedContacts.size() > 0) {
			String name = ((Contact)selectedContacts.toArray()[0]).getNameOrDefault();
			if (nonFriends.size() > 1) {
				name += "等人";
			}
				new AlertDialog.Builder(this)
					.setTitle("无法创建群聊")
					.setMessage("您还不是" + name + "的好友。请先向他们发送好友验证请求，通过后才能与他们创建群聊。是否现在发送？")
					.setCancelable(false)
					.setNegativeButton(android.R.string.no, null)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String ctIdList = "";
							for(Contact contact : nonFriends){
								ctIdList += contact.getId() + ";";
							}
				    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("addcontacts://" + ctIdList));
				    		startActivity(intent);
						}
					})
					.show();
		} else {
			if (realNameCheckBox.isChecked()) {
				// 让用户输入团队名称
				DialogUtils.showInputDialog(this, "团队名称", "请输入实名团队名称：", groupName, new DialogUtils.InputValidator() {
					public boolean validate(String text) {
						if(text.length() == 0){
							ViewUtils.showToast("请输入有效的群名称");
							return false;
						}
						// 非单字节字符按两个字符计算长度
						int nameLength = 0;
						if (text != null && !"".equals(text)) {
							int wideChars = 0;
							for (char ch : text.toCharArray()) {
								if ((char) (byte) ch != ch) {
									wideChars++;
								}
							}
							nameLength = text.length() + wideChars;
						}
						if(nameLength > 32){
							ViewUtils.showToast("您输入的群名过长");
							return false;
						}
						groupName = text;
						// 创建会话
						createGroupSession(connected, nonFriends, text);
						return true;
					}
				});
			} else {
				// 创建会话
				createGroupSession(connected, nonFriends, "");
			}
		}
	}
	
	private void createGroupSession(final HashSet<Contact> connected, final HashSet<Contact> nonFriends, String name) {
		activityHelper.showProgressRes(R.string.creating_group);
		final ChatGroup group = new ChatGroup("", name);
		group.setOwner(Contact.self);
		group.setFlag(1, realNameCheckBox.isChecked());
		group.setFlag(64, true);
		for(Contact contact : connected) {
			if (realNameCheckBox.isChecked()) {
				group.addPendingMember(contact);
			} else {
				group.addMember(contact, "", "", false);
			}
		}
		submitGroup(group, new AppContext.EmptyCallback(){
			@Override
			public void onEmpty(){
				Intent intent = new Intent(GroupCreatingActivity.this, SessionActivity.class);
				Conversation session = Conversation.findByContact(group, true);
				intent.putExtra("id", session.getSessionId());
				startActivity(intent);
				// 发消息
				if (nonFriends.size() > 0) {
					StringBuilder builder = new StringBuilder("您无法邀请未将您加为好友的用户进入群聊，请先向");
					int i = 0;
					for (Contact c : nonFriends) {
						if (i > 0) {
							builder.append("、");
						}
						String msg = String.format(Locale.getDefault(), "<a href=\"addcontact://%d\">%s</a>", c.getId(), c.getNameOrDefault());
						builder.append(msg);
						i++;
					}
					builder.append("发送好友验证请求，对方通过后才能加入群聊。");
					ChatMessage.createRichText(group, builder.toString(), '\u0001');
				}
			}
		});
	}

	private void submitGroup(final ChatGroup group, final AppContext.EmptyCallback callback){
		final boolean needsVerify = false;
		// 创建到服务器
		ApiClient.createGroup(group, new ApiClient.ResultCallback(){
			@Override
			public void onSuccess(JSONObject response){
				try{
					String id = response.getString("groupid");
					ChatGroup exist = ChatGroup.findGroupById(id);
					if(exist != null){
						ChatGroup.removeGroup(exist);
					}
					group.setId(id);
					ChatDatabase chatDatabase = ChatDatabase.getInstance();
					chatDatabase.saveGroup(group);
					chatDatabase.saveGroupMembers(group);
					if (group.isRealName()) {
						ChatMessage.createPlainText(group, "创建实名团队成功");
						group.setFlag(16, true);
						chatDatabase.updateGroup(group);
					} else if (!group.isRealName()) {
						ChatMessage.createPlainText(group, "创建会议群成功");
					} else if (needsVerify) {
						ApiClient.verifyGroup(false, group, new ApiClient.ResultCallback() {
							@Override
							public void onSuccess(JSONObject response) {
								group.setFlag(16, true);
								ChatDatabase.getInstance().updateGroup(group);
							}

							@Override
							public void onFailure(int code, JSONObject json) {

							}
						});
					}
					if(callback != null){
						callback.onEmpty();
					}
					finish();
				}catch(JSONException e){
					e.printStackTrace();
					activityHelper.sendUiMessage(10003, R.string.action_failed);
					ChatGroup.removeGroup(group);
				}finally{
					activityHelper.sendUiMessage(10001, null);
				}
			}

			@Override
			public void onFailure(int errorCode, JSONObject json){
				if (errorCode == 413) {
					activityHelper.showFailure("您所创建的实名团队数目超过限制");
				} else {
					activityHelper.showFailureRes(R.string.action_failed);
				}
				ChatGroup.removeGroup(group);
			}
		});
	}

	void onPendingActionClick(){}
}
