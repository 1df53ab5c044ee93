/*
 * Sends a friend verification request, with a message the user can edit, to the contact named by
 * the intent extras. initViews fills in the message and reads the target, and the send menu item
 * submits the request and passes the reply to the local contact.
 */
package cn.com.dormetra.ui.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.ui.layout.LeftClearEditText;

import org.json.JSONObject;

import unnamed.ApiClient;

public class ContactConfirmActivity extends BaseActivity {
	private long contactId;
	private int contactType;
	private String contactNickname;

	@Override public int getLayoutResId() {
		return R.layout.activity_contact_confirm;
	}

	LeftClearEditText messageInput;

	@Override
	public void initViews() {
		super.initViews();

		ActionBar actionBar = getActionBar();
		actionBar.setTitle("朋友验证");
		actionBar.setDisplayHomeAsUpEnabled(true);

		String myId = Contact.self.getNickname();
		messageInput = (LeftClearEditText) findViewById(R.id.message_input);
		// The message starts with the user's own nickname, and the cursor is placed at its end so
		// typing adds to it.
		messageInput.setText("我是" + myId);
		messageInput.setSelection(messageInput.getText().length());
		messageInput.requestFocus();

		Intent intent = getIntent();
		// -1 marks a missing contact_id, and the type defaults to a person.
		contactId = intent.getLongExtra("contact_id",-1);
		contactType = intent.getIntExtra("contact_type",Contact.TYPE_PERSON);
		contactNickname = intent.getStringExtra("contact_nickname");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_activity_contact_confirm, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_send_confirm:
				// Without a valid id (for example -1) the send item does nothing but is still
				// reported as handled.
				if (contactId >= 0) {
					activityHelper.showProgress("正在发送验证请求，请稍候...");
					ApiClient.sendFriendRequest(true, contactId, contactType, contactNickname,
							messageInput.getText().toString(), null, new ApiClient.ResultCallback() {
								@Override
								public void onSuccess(JSONObject data) {
									activityHelper.showToast("发送成功");
									Contact contact = Contact.obtain(contactId,contactType);
									// On success the contact from Contact.obtain receives the
									// server reply and the sent text before the screen closes; on
									// failure the screen stays open.
									contact.onAcceptResponse(data, messageInput.getText().toString());
									finish();
								}
								@Override
								public void onFailure(int errorCode, JSONObject data) {
									activityHelper.dismissProgress("发送失败");
								}
							}
					);
				}
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
