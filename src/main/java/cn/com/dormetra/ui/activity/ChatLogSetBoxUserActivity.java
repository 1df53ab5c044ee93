/*
 * Shows an invitation to become a user of a box contact, built from intent extras, and lets the
 * user accept it through the server. initViews checks the extras and fills the screen, and
 * initListeners wires the avatar and the accept button. acceptInvitation sends the request and on
 * success opens the box's contact details.
 */
package cn.com.dormetra.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.ChatMessage;
import cn.com.dormetra.phonecall.Contact;

import java.util.Locale;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ViewUtils;

public class ChatLogSetBoxUserActivity extends BaseActivity {
	/**
	 * Read from direction_send; it decides which of the send and receive icons is shown.
	 */
	boolean isSending;
	long boxId;	String boxName;
	Contact inviter;

	@Override
	public int getLayoutResId() {
		return R.layout.activity_chat_log_setbox_user;
	}

	private ImageView avatarView;
	private TextView nameView, inviteMessageView;
	private Button acceptButton, refuseButton;

	@Override
	public void initViews() {
		super.initViews();

		getActionBar().setTitle("邀请成为使用人");

		avatarView = (ImageView) findViewById(R.id.avatar_view);
		nameView = (TextView) findViewById(R.id.invite_box_name);
		inviteMessageView = (TextView) findViewById(R.id.invite_message);
		acceptButton = (Button) findViewById(R.id.btn_accept_invitation);
		refuseButton = (Button) findViewById(R.id.btn_refuse);

		Intent intent = getIntent();
		isSending = intent.getBooleanExtra("direction_send", false);
		// -1 and null mark missing extras: an intent without boxid gives boxId -1, so the
		// invitation is reported as expired and the screen closes.
		boxId = intent.getLongExtra("boxid", -1);
		boxName = intent.getStringExtra("boxName");
		inviter = Contact.getById(intent.getLongExtra("inviter", -1));

		if (boxId == -1 || boxName == null || inviter == null) {
			ViewUtils.showToast("此邀请已过期");
			finish();
			return;
		}

		findViewById(R.id.send_query_icon).setVisibility(isSending ? View.VISIBLE : View.GONE);
		findViewById(R.id.recv_query_icon).setVisibility(!isSending ? View.VISIBLE : View.GONE);
		// The refuse button is hidden, which leaves accept as the only action.
		refuseButton.setVisibility(View.INVISIBLE);

		nameView.setText(boxName);
		Contact box = Contact.getById(boxId); // 盒子
		if (box != null) {
			box.showAvatar(false, avatarView);
			// If the current user is already among the box's users, the accept button is disabled
			// with a note saying so.
			if (box.getUserIds().contains(Contact.self.getId())) { // 己方是使用人
				acceptButton.setText("您已接受成为使用人");
				acceptButton.setEnabled(false);
			}
		}

		// 发起人消息
		String messageFormat = "%s邀请您成为%s使用人";
		String message = String.format(Locale.getDefault(), messageFormat, inviter.getNameOrDefault(), boxName);
		inviteMessageView.setText(message);
	}

	@Override
	public void initListeners(Activity activity) {
		super.initListeners(activity);

		avatarView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent intent = new Intent(ChatLogSetBoxUserActivity.this, ContactDetailActivity.class);
				intent.putExtra("contact_id", boxId);
				startActivity(intent);
			}
		});

		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				acceptInvitation();
			}
		});
	}

	void acceptInvitation() {
		Contact box = Contact.getById(boxId); // 盒子
		// 若己方已接受，则跳过
		if (box != null && box.getUserIds().contains(Contact.self.getId())) {
			acceptButton.setText("您已接受成为使用人");
			return;
		}

		activityHelper.showProgress("操作中，请稍候...");
		ApiClient.acceptBox(boxId, new ApiClient.ResultCallback() {
			@Override
			public void onSuccess(JSONObject data) {
				// On success the box contact is obtained, refreshWith is called with no callback,
				// and a local plain-text chat message is posted before the box's detail screen
				// replaces this one.
				Contact box = Contact.obtain(boxId, Contact.TYPE_OTHER);
				box.refreshWith(false, (ApiClient.ResultCallback) null);

				activityHelper.showToast("您已成为使用人");
				ChatMessage.createContactPlainText(box, "您已成为使用人");

				Intent intent = new Intent(ChatLogSetBoxUserActivity.this, ContactDetailActivity.class);
				intent.putExtra("contact_id", boxId);
				startActivity(intent);
				finish();
			}

			@Override
			public void onFailure(int errorCode, JSONObject data) {
				// Failure only dismisses progress with a retry message, so the screen stays open
				// for another try.
				activityHelper.dismissProgress("操作失败，请重试");
			}
		});
	}
}
