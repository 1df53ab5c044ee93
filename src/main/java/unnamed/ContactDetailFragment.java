/*
 * Shows one contact's detail page and its actions. initViews reads the contact id and scanned flag
 * from the arguments, loads the contact, finds the views, builds a bottom phone popup and calls
 * refresh. refresh fills the text fields from the contact and decides which rows are visible. It
 * runs again after a rename or follow request and whenever contactListener reports a change, but
 * that listener is registered only between onResume and onPause. onActivityViewCreated wires the
 * clicks that open other activities, the rename dialog, the follow checkbox and the popup buttons;
 * server changes show progress through loadingHelper and are written to the chat database on
 * success.
 */
package unnamed;

import cn.com.dormetra.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.dormetra.phonecall.ChatDatabase;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.ui.activity.BaseFragmentActivity;
import cn.com.dormetra.ui.activity.BoxAdminActivity;
import cn.com.dormetra.ui.activity.BoxUsersActivity;
import cn.com.dormetra.ui.activity.FeedbackActivity;
import cn.com.dormetra.ui.activity.MxRemoteActivity;
import cn.com.dormetra.ui.entity.ExpiringSession;
import cn.com.dormetra.ui.layout.RoundImageView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ContactDetailFragment extends BaseFragment {

	private RoundImageView avatarView; // 头像
	private TextView nameText;// 主显示名称
	private TextView nicknameText; // 第二行名称信息
	private TextView extraText; // 第三行名称信息
	private ImageView statusIcon; // 性别图标
	private TextView userNameText;
	private TextView userPhoneText;
	private TextView displayNameText;
	private TextView addressText;
	private TextView numberText;
	private CheckBox followCheckBox; // 关注
	private ImageView arrowIcon; // 有电话号码时显示
	private View callRow;
	private View nameRow;
	private View remarkRow;
	private View feedbackRow;
	private View boxAdminRow;
	private View boxUsersRow;
	private View remoteButtonRow; 
	private View renameRow;
	private View secondaryRow;
	private View emptyRow;
	private View altRow;
	private PopupWindow actionPopup;
	private View popupView;
	private TextView popupNumberText;
	private RelativeLayout popupLayout;
	private Button dialButton;
	private Button cancelButton;
	private String phoneNumber;
	Contact contact;
	private TextView infoText1;
	private TextView infoText2;
	private TextView infoText3;
	private boolean isBound = false;
	private boolean scannedBox = false;
	
	/**
	 * Stores the id and flag under "contactid" and "scaned_box", the keys that initViews reads
	 * back; a true flag makes initViews load the contact as the other type instead of the person
	 * type.
	 */
	public final static ContactDetailFragment newInstance(long contactId, boolean scaned_box)
	{
		ContactDetailFragment fragment = new ContactDetailFragment();
		final Bundle b = new Bundle();
		b.putLong("contactid", contactId);
		b.putBoolean("scaned_box", scaned_box);
		fragment.setArguments(b);
		return fragment;
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.contact_detail_fragment;
	}

	@Override
	public void initViews(View v) {
		// The arguments must be present, so the fragment has to be created through newInstance.
		final Bundle b = getArguments();
		final long contactId = b.getLong("contactid");
		scannedBox = b.getBoolean("scaned_box", false);
		// 扫描添加的按其他类型获取，否则按个人类型获取
		contact = Contact.obtain(contactId,
				scannedBox ? Contact.TYPE_OTHER : Contact.TYPE_PERSON);
		avatarView = (RoundImageView) v.findViewById(R.id.avatar_img);
		nameText = (TextView) v.findViewById(R.id.name_text);
		nicknameText = (TextView) v.findViewById(R.id.nickname_text);
		extraText = (TextView) v.findViewById(R.id.extra_text);
		statusIcon = (ImageView) v.findViewById(R.id.status_icon);
		userNameText = (TextView) v.findViewById(R.id.text1);
		userPhoneText = (TextView) v.findViewById(R.id.text2);
		displayNameText = (TextView) v.findViewById(R.id.name);
		addressText = (TextView) v.findViewById(R.id.text3);
		numberText = (TextView) v.findViewById(R.id.number);
		infoText1 = (TextView) v.findViewById(R.id.text5_1);
		infoText2 = (TextView) v.findViewById(R.id.text5_2);
		infoText3 = (TextView) v.findViewById(R.id.text5_3);
		followCheckBox = (CheckBox) v.findViewById(R.id.follow_checkbox);
		arrowIcon = (ImageView) v.findViewById(R.id.arrow_icon);
		avatarView.setOnClickListener(new AvatarClickListener(this));
		callRow = v.findViewById(R.id.call_row);
		nameRow = v.findViewById(R.id.name_row);
		remarkRow = v.findViewById(R.id.remark_row);
		feedbackRow = v.findViewById(R.id.feedback_row);
		boxAdminRow = v.findViewById(R.id.boxadmin_row);
		boxUsersRow = v.findViewById(R.id.boxusers_row);
		remoteButtonRow = v.findViewById(R.id.remote_button_row);
		renameRow = v.findViewById(R.id.rename_row);
		secondaryRow = v.findViewById(R.id.secondary_row);
		emptyRow = v.findViewById(R.id.empty_row);
		altRow = v.findViewById(R.id.alt_row);
		// Inflated without a parent, so the popup content is separate from the fragment layout
		// until the PopupWindow shows it.
		popupView = getActivity().getLayoutInflater().inflate(
				R.layout.number_call_menu, null);
		popupNumberText = (TextView) popupView.findViewById(R.id.number_text);
		popupLayout = (RelativeLayout) popupView
				.findViewById(R.id.phone_layout);
		dialButton = (Button) popupView.findViewById(R.id.dial_button);
		cancelButton = (Button) popupView.findViewById(R.id.cancel_button);
		actionPopup = new PopupWindow(getActivity());
		actionPopup.setWidth(LayoutParams.MATCH_PARENT);
		actionPopup.setHeight(LayoutParams.MATCH_PARENT);
		// With outside touch enabled, a non-null background lets a touch outside the content
		// dismiss the popup, and dismissal runs the listener that restores window opacity.
		actionPopup.setBackgroundDrawable(new BitmapDrawable());
		actionPopup.setFocusable(true);
		actionPopup.setOutsideTouchable(true);
		actionPopup.setContentView(popupView);
		// refresh runs before loadingHelper is assigned, which works because refresh does not use
		// the helper.
		refresh();
		// Uses the hosting activity's helper when it has one; any other host gets its own
		// ProgressHandler.
		if (getActivity() instanceof BaseFragmentActivity)
			loadingHelper = ((BaseFragmentActivity) getActivity()).getHelper();
		else
			loadingHelper = new ProgressHandler(getActivity(), null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the removal in onPause, so contactListener refreshes the screen only while
		// the fragment is resumed.
		Contact.addListener(contactListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		Contact.removeListener(contactListener);
	}

	public final void refresh() {
		if (contact == null) {
			return;
		}
		// 刷新头像
		contact.showAvatarWith(true, this.avatarView, null);
		// getDisplayName and getRemark must not return null, because their lengths are read below.
		String displayName = contact.getDisplayName();
		// 备注
        String remakes = contact.getRemark();
        //昵称
		String nickname = contact.getNickname();
		// 电话号码
		String phoneNumber = contact.getDisplayPhone(true);
		String sign = contact.getSign();
		String mail = contact.getMail();
		String state = contact.getState();
		isBound = contact.getRelation() == null ? false : contact.getRelation()
				.isBound();
		
		// The list ends in the order remark, display name, nickname, and an empty remark or
		// display name is skipped. For example, remark "Tom", an empty name and nickname "tk" give
		// [Tom, tk]: the main line shows "Tom", the second line shows the nickname label followed
		// by "tk", and the third line stays hidden.
		ArrayList<Pair<String, String>> nicknameArrays= new ArrayList<Pair<String,String>>();
		
		// The nickname entry is always added, even when empty, so get(0) below never fails.
		nicknameArrays.add(new Pair<String, String>(nickname, "昵称："));
		
		//如果[名称]设置了,则显示[PlainText]与[匹配标题]在列表首位
		if (displayName.length() > 0) {
			nicknameArrays.add(0, new Pair<String, String>(displayName, "姓名："));
		}

		//如果[备注]设置了,则显示[PlainText]与[匹配标题]在列表首位
        if(remakes.length()>0)
        {
        	nicknameArrays.add(0,new Pair<String, String>(remakes, "备注："));
        }
        //显示列表第一项
        nameText.setText(nicknameArrays.get(0).first);
		
		//默认隐藏第二、三行
		nicknameText.setVisibility(View.GONE);
		// Both lines are reset on every call so that text from an earlier refresh does not stay
		// visible when the list gets shorter.
		extraText.setVisibility(View.GONE);
		
		//显示列表其余项
		if(nicknameArrays.size()>1)
		{
			//默认显示列表第二个值
			nicknameText.setText(nicknameArrays.get(1).second+nicknameArrays.get(1).first);
			nicknameText.setVisibility(View.VISIBLE);
			if(nicknameArrays.size()>2)
			{
				extraText.setText(nicknameArrays.get(2).second+nicknameArrays.get(2).first);
				extraText.setVisibility(View.VISIBLE);
			}
		}
		//根据性别显示图标
		if (contact.isMale()) {
			statusIcon.setVisibility(View.VISIBLE);
			statusIcon.setImageResource(R.drawable.male);
		} else if (contact.isFemale()) {
			statusIcon.setVisibility(View.VISIBLE);
			statusIcon.setImageResource(R.drawable.female);
		} else {
			statusIcon.setVisibility(View.INVISIBLE);
		}
		//盒子类型联系人：隐藏电话和名称行，显示管理员与用户信息
		if (contact.isOtherType()) {
			ViewUtils.hide(callRow);
			ViewUtils.hide(nameRow);
			// For this type the generic text views show the admin name, the users text, the
			// nickname and the serial number.
			userNameText.setText(contact.getAdminName());
			userPhoneText.setText(contact.getUsersText());
			displayNameText.setText(contact.getNickname());
			addressText.setText(contact.getSerialNumber());
		} else {
			//隐藏管理员以及用户行
			ViewUtils.hide(emptyRow);
			ViewUtils.hide(altRow);
		}
		// 隐藏备注行和远程控制行
		ViewUtils.hide(remarkRow);
		
		ViewUtils.hide(remoteButtonRow);
		// Shows the number read at the top of this method; the popup rereads its own copy when
		// opened.
		numberText.setText(phoneNumber);
		
		infoText3.setText(sign);
		
		infoText1.setText(mail);
		infoText2.setText(state);
		if(isBound&&contact.getType()!=Contact.TYPE_OTHER)
		{
			infoText1.setText(mail);
			infoText2.setText(state);
		}
		if (contact == null || !contact.isAcceptedFriend(true)) {
			//非好友时隐藏关注选项
			this.followCheckBox.setVisibility(View.INVISIBLE);
		} else {
			this.followCheckBox.setVisibility(View.VISIBLE);
			// The listener is detached before setChecked so that loading the stored starred state
			// does not send a follow request, and it is attached again afterwards.
			this.followCheckBox.setOnCheckedChangeListener(null);
			this.followCheckBox.setChecked(contact.isStarred());

			this.followCheckBox.setOnCheckedChangeListener(followListener);
		}
		//由我管理时显示修改名称行
		renameRow.setVisibility(contact.isManagedByMe(true, true) ? View.VISIBLE : View.GONE);
		secondaryRow.setVisibility(contact.isManagedByMe(true, true) ? View.VISIBLE : View.GONE);
		//显示电话之前快速检测电话是否为空
		if(phoneNumber!=null&&phoneNumber.length()>0)
			arrowIcon.setVisibility(View.VISIBLE);
		else
			arrowIcon.setVisibility(View.INVISIBLE);
		// 扫描添加或由我管理的盒子显示远程控制行
		if (this.contact.isOtherType()
				&& (this.scannedBox || contact.isManagedByMe(false, true))) {
			if (!contact.isManagedByMe(false, true)) {
				// 未由我管理的盒子保存为远程设备
				ExpiringSession db_remote = new ExpiringSession(
						contact.getIdString());
				db_remote.setName(contact.getNameOrDefault());
				RemoteDeviceCache.getInstance().saveRemote(db_remote);
			}
			ViewUtils.show(remoteButtonRow);
		}
	}

	@Override
	public void onActivityViewCreated(final Activity a, View v) {
		followCheckBox.setOnCheckedChangeListener(followListener);
		boxAdminRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						BoxAdminActivity.class);
				intent.putExtra("contact_id", contact.getAdminId());
				intent.putExtra("box_id", contact.getId());
				startActivity(intent);
			}
		});

		boxUsersRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						BoxUsersActivity.class);
				intent.putExtra("box_id", contact.getId());
				intent.putExtra("scaned_box",
						getActivity().getIntent().getBooleanExtra("scaned_box", false));
				startActivity(intent);
			}
		});

		remoteButtonRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						MxRemoteActivity.class);
				// The remote screen is always opened with the scanned flag false.
				intent.putExtra("scaned_box", false);
				intent.putExtra("contact_id", contact.getId());
				startActivity(intent);
			}
		});

		renameRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRenameDialog();
			}
		});
		feedbackRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						FeedbackActivity.class);
				intent.putExtra("boxid", contact.getId());
				startActivity(intent);
			}
		});
		callRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showNumberPopup();
			}
		});
		// Resets the window alpha that showNumberPopup lowers to 0.7, whether the popup closes
		// through dial, cancel or an outside touch.
		actionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// 弹出框关闭时恢复透明度
				WindowManager.LayoutParams params = getActivity().getWindow()
						.getAttributes();
				params.alpha = 1f;// 取消透明度
				getActivity().getWindow().setAttributes(params);
			}
		});
		dialButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the phoneNumber field that showNumberPopup set, so the dialler gets the
				// number shown in the popup; ACTION_DIAL opens the dialler with the number filled
				// in but places no call.
				Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + phoneNumber));
				startActivity(dialIntent);
				actionPopup.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				actionPopup.dismiss();
			}
		});
	}
	//加载进度提示
	ProgressHandler loadingHelper = null;
	
	//修改名称弹出框
	final void showRenameDialog() {
		//当前昵称
		final String oldName = contact.getNickname();
		// Starts from the current nickname, on one line, with input cut to at most 20 characters.
		final EditText nameEdit = new EditText(getActivity());
		nameEdit.setSingleLine();
		// 最多输入20个字符
		nameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		nameEdit.setText(oldName);
		new AlertDialog.Builder(getActivity())
				.setTitle("设置名称").setView(nameEdit)
				.setCancelable(false)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						// The trimmed input is compared with the old nickname; if it is unchanged,
						// the dialog closes with no request.
						final String name = nameEdit.getText().toString().trim();
						if (!AppContext.equalsSafe(name, oldName)) {
							loadingHelper.showProgress("设置中...");
							// The same value is sent as both nickname and name, and on success it
							// is set in both places locally.
							JSONObject obj = new JSONObject();
							try {
								obj.put("nickname", name);
								obj.put("name", name);
							} catch (Exception ex) {
								return;
							}
							ApiClient.updateContactInfo(contact.getId(), obj,
									new ApiClient.Callback() {
										@Override
										public void onSuccess(JSONObject data) {
											// The contact update, database write and refresh are
											// posted to the main thread, while the loading helper
											// is given message 10001 straight away.
											MainThread.runOnMainThread(
													new Runnable() {
														@Override
														public void run() {
															contact.setNickname(name);
															contact.setName(name);
															ChatDatabase
																	.getInstance()
																	.updateContact(
																			contact);
															ContactDetailFragment.this
																	.refresh();
														}
													});
											loadingHelper.postMessage(10001,null);
										}

										@Override
										public void onFailure(
												int errorCode,
												JSONObject data) {
											// On failure the progress is dismissed with a retry
											// message and the local contact is left as it was.
											loadingHelper.dismissProgress("设置名称失败，请重试");
										}
									});
						}
					}
				}).show();
	}

	//显示[电话]弹出框
	final void showNumberPopup() {
		// Read again on each open so that the popup and the dial button use the current number.
		phoneNumber = contact.getDisplayPhone(true);
		//没有电话号码时不弹出
		if (phoneNumber == null || phoneNumber.length() == 0)
			return;
		//背景变暗
		WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
		// Dims the whole activity window while the popup is open; the dismiss listener sets alpha
		// back to 1.
		params.alpha = 0.7f; // 透明度
		getActivity().getWindow().setAttributes(params);
		popupNumberText.setText(phoneNumber);
		actionPopup.showAtLocation(popupNumberText, Gravity.BOTTOM, 0, 0);
	}

	public CompoundButton.OnCheckedChangeListener followListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				final boolean checked) {
			// Unchecking never needs friendship. Checking proceeds only if checkFriend returns
			// true; otherwise refresh puts the checkbox back to the stored starred state.
			if (!checked || CallDialogs.checkFriend(getActivity(), contact, "您还不是TA的好友，无法设置关注。是否现在发送好友验证？")) {
				loadingHelper.showProgressRes(R.string.is_loading);
				// Sends the new checked state. refresh afterwards redraws the box from the stored
				// starred flag, so after a failed request the checkbox shows the previous state
				// again.
				ApiClient.setFollow(contact, checked, new ApiClient.Callback() {

					@Override
					public void onSuccess(JSONObject data) {
						// The local starred flag changes only once the server confirms the
						// request.
						contact.setStarred(checked);
						ChatDatabase.getInstance().updateContact(contact);
						loadingHelper.postMessage(10001,null);
						final Activity act = getActivity();
						if (act != null)
							act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refresh();
							}
						});
					}

					@Override
					public void onFailure(int errorCode,
							JSONObject data) {
						// 取消关注时404也视为成功
						if (!checked && errorCode == 404) {
							contact.setStarred(checked);
							ChatDatabase.getInstance().updateContact(contact);
							loadingHelper.postMessage(10001,null);
						} else
							loadingHelper.dismissProgressRes(R.string.is_save_failed_please_return);
						// refresh runs in both branches; getActivity is checked because the
						// fragment may be detached before the reply arrives.
						final Activity act = getActivity();
						if (act != null)
							act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refresh();
							}

						});
					}
				});
				ChatDatabase.getInstance().updateContact(contact);
			} else {
				refresh();// 更新恢复原有的选择模式
			}
		}
	};

	
	/**
	 * Every reported change causes a full refresh; neither the changed contact nor the kind of
	 * change is checked.
	 */
	BatchedNotifier.Listener<Contact> contactListener = new BatchedNotifier.Listener<Contact>() {

		@Override
		public void onChanged(Contact who, int what, Object[] vals) {
			refresh();
		}
	};
	
}
