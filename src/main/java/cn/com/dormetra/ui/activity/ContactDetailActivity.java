/*
 * Shows one contact's detail screen: it reads a contact id from the launching intent, resolves it
 * with Contact.obtain, hosts a ContactDetailFragment for it, and shows or hides share, call and
 * add buttons by friendship, group membership and whether the contact is the current user. Button
 * clicks and a popup menu start server requests through ApiClient. Their callbacks report back by
 * posting numeric messages through activityHelper, and onMessage handles some of these to refresh
 * the buttons and fragment, or to remove the contact and close. A listener registered with Contact
 * in initViews and removed in onDestroy refreshes the view and options menu when this contact
 * changes. Joining a group goes through PickGroupActivity and returns in onActivityResult with
 * request code 0.
 */
package cn.com.dormetra.ui.activity;

import cn.com.dormetra.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import cn.com.dormetra.phonecall.ChatDatabase;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Conversation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppContext;
import unnamed.BatchedNotifier;
import unnamed.CallDialogs;
import unnamed.ContactDetailFragment;
import unnamed.FileLogger;
import unnamed.PrefsStore;
import unnamed.ViewUtils;

public class ContactDetailActivity extends BaseActivity {

    /**
     * The contact shown. It is set in initViews from the intent's id, and contactObserver and
     * updateButtonVisibility compare it by identity.
     */
    Contact contact;
    ContactDetailFragment detailFragment;

    private ImageView shareButton;
    private ImageView callButton;
    private Button addButton;
    /**
     * Comes from the "scaned_box" extra. It makes the lookup use TYPE_OTHER instead of
     * TYPE_PERSON, and it widens who may bind the contact or change its users.
     */
    boolean scannedBox = false;


    @Override
    public int getLayoutResId() {
        return R.layout.activity_contact_detail;
    }

    @Override
    public void initViews() {
        super.initViews();
        getActionBar().setTitle("详细信息");

        /**
         * 取参数
         */
        Intent intent = getIntent();
        // A missing extra yields -1. Any id of zero or less closes the screen before any view or
        // listener is set up.
        long contactId = intent.getLongExtra("contact_id", -1);
        scannedBox = intent.getBooleanExtra("scaned_box", false);
        if(contactId <= 0) {
            finish();
            return;
        }

        // A null result also closes the screen, so the code below always has a resolved contact.
        contact = Contact.obtain(contactId, scannedBox ? Contact.TYPE_OTHER : Contact.TYPE_PERSON);
        if(contact == null) {
            finish();
            return;
        }

        // The listener is registered only once the contact has resolved. It is paired with
        // removeListener in onDestroy.
        Contact.addListener(contactObserver);
        detailFragment = ContactDetailFragment.newInstance(contact.getId(), scannedBox);
        addFragment(R.id.container, detailFragment, false, "ContactDetailFragment");

        shareButton = (ImageView) findViewById(R.id.share_bt);
        callButton = (ImageView) findViewById(R.id.call_bt);
        addButton = (Button) findViewById(R.id.add_bt);

        // Sets the initial button state from cached data before the refresh started in onResume
        // replies.
        updateButtonVisibility();
    }

    @Override
    public void initListeners(Activity activity) {
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The share button passes the contact and activityHelper to
                // CallDialogs.callContact.
                CallDialogs.callContact(ContactDetailActivity.this,
                        contact, true, activityHelper);
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When isEcKitSdk is false, opens SessionActivity with the session id of the
                // conversation that findByPeer(contact, true) returns. The screen closes in both
                // cases.
                if (!PrefsStore.isEcKitSdk()) {
                    Conversation conversation = Conversation.findByPeer(contact, true);
                    Intent intent = new Intent(ContactDetailActivity.this, SessionActivity.class);
                    intent.putExtra("id", conversation.getSessionId());
                    startActivity(intent);
                }
                ContactDetailActivity.this.finish();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A bind request is sent when the contact was scanned or is managed by the user
                // under either flag pair. Otherwise the user goes to ContactConfirmActivity. Both
                // outcomes of the request post 10004 with a message text.
                if(scannedBox || contact.isManagedByMe(true, false)
                        || contact.isManagedByMe(false, true))
                {
                    ApiClient.requestAddContact(true, contact.getId(), contact.getType(),
                            "",
                            "",
                            "bind",
                            new ApiClient.ResultCallback() {
                                @Override
                                public void onSuccess(JSONObject json) {
                                    // Applies the response to the contact before posting the
                                    // message.
                                    contact.onAcceptResponse(json, "");
                                    activityHelper.sendMessage(10004, "添加成功");
                                }

                                @Override
                                public void onFailure(int code, JSONObject body) {
                                    FileLogger.error("add box to friend failed");
                                    activityHelper.sendMessage(10004, "添加好友失败");
                                }
                            });
                }
                else {
                    Intent intent = new Intent(ContactDetailActivity.this,
                            ContactConfirmActivity.class);
                    intent.putExtra("contact_id", contact.getId());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 重新拉取联系人信息
        contact.refresh(new ApiClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                activityHelper.sendMessage(20102, null);
            }

            @Override
            public void onFailure(int code, JSONObject body) {
                FileLogger.error("request contact detail failed.");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in initViews so that changes stop reaching this closed
        // screen.
        Contact.removeListener(contactObserver);
    }

    /**
     * Called by contactObserver whenever this contact changes.
     */
    final void refreshView() {
        updateButtonVisibility();
    }

    /**
     * Picks one of three states. A friend gets share and call but no add. A non-friend in a group
     * gets all three. Any other contact gets only add. The self check runs last, so it overrides
     * either branch and sets all three to INVISIBLE.
     */
    private void updateButtonVisibility() {
        if (contact.getRelation() != null && contact.getRelation().isFriend()) {

            ViewUtils.show(shareButton);
            ViewUtils.show(callButton);
            ViewUtils.hide(addButton);
        }
        else {
            if(contact.isInGroup()) {
            	ViewUtils.show(shareButton);
            	ViewUtils.show(callButton);
            	ViewUtils.show(addButton);
            } else {
            	ViewUtils.hide(shareButton);
            	ViewUtils.hide(callButton);
            	ViewUtils.show(addButton);
            }
        }
        if (contact == Contact.self) {
            shareButton.setVisibility(View.INVISIBLE);
            callButton.setVisibility(View.INVISIBLE);
            addButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returning false keeps the menu from showing. It shows only for a contact that is not self
     * and is either an accepted friend or managed by the user with isManagedByMe(true, true).
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_detail, menu);
        boolean canShowMenu = false;
        if(!contact.isSelf()) {
            if(contact.isAcceptedFriend(true))
                canShowMenu = true;
            else if(contact.isManagedByMe(true, true)) {
                canShowMenu = true;
            }
        }
        return canShowMenu;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = true;
        // Only action_menu is handled here; it opens the popup. Every other item goes to super.
        switch(item.getItemId()) {
            case R.id.action_menu:
                showPopupMenu();
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    /**
     * Builds the popup anchored on main_container and prunes items by contact type and management.
     * Example: a TYPE_OTHER contact that was not scanned and is managed by neither flag pair loses
     * express, group exit and group settings. Any non-other type always loses those three.
     */
    private void showPopupMenu() {
        PopupMenu menu = new PopupMenu(this, findViewById(R.id.main_container));
        menu.getMenuInflater().inflate(R.menu.contact_detail_popup,
                menu.getMenu());

        if(contact.isOtherType()) {
            if(!contact.isManagedByMe(true, false)) {
                menu.getMenu().findItem(R.id.action_send_contact_express).setVisible(false);

                if(!contact.isManagedByMe(true, true)) {
                    menu.getMenu().findItem(R.id.action_set_group_exit).
                            setVisible(false);
                }
            }

            // Settings are hidden when the contact is neither scanned nor managed with (true,
            // false), or whenever it is managed with (false, true), whatever scannedBox is.
            if((!scannedBox && !contact.isManagedByMe(true, false))
                    || contact.isManagedByMe(false, true)) {
                menu.getMenu().findItem(R.id.action_set_group_settings).
                        setVisible(false);
            }
        }
        else {
            // 只有设备需要显示
            menu.getMenu().findItem(R.id.action_set_group_settings).
                    setVisible(false);
            menu.getMenu().findItem(R.id.action_set_group_exit).
                    setVisible(false);
            menu.getMenu().findItem(R.id.action_send_contact_express).
                    setVisible(false);
        }

        // Remark editing and delete both need an accepted friend.
        if(!contact.isAcceptedFriend(true)) {
            // 隐藏 设置成员名称
            menu.getMenu().findItem(R.id.action_set_password).setVisible(false);

            // 隐藏 删除
            menu.getMenu().findItem(R.id.action_delete).setVisible(false);
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()) {
                    case R.id.action_set_password: {
                        final ContactDetailActivity activity = ContactDetailActivity.this;
                        // The edit dialog opens only when checkFriend returns true. Otherwise
                        // the user is offered to send a friend request.
                        if (CallDialogs.checkFriend(activity, contact,
                                "您还不是TA的好友，无法设置备注名。是否现在发送好友验证？")) {
                            final EditText editText = new EditText(activity);
                            editText.setSingleLine();
                            // The remark is capped at 16 characters while typing, and it is
                            // trimmed when confirmed.
                            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
                            editText.setText(contact.getRemark());
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.set_remark_name)
                                    .setView(editText)
                                    .setOnCancelListener(null)
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            final String remark = editText.getText().toString().trim();
                                            // An unchanged remark sends no request. On success the
                                            // local remark is set before 10001 and 20105 are
                                            // posted, and onMessage handles 20105 by refreshing
                                            // the buttons and the fragment.
                                            if (!AppContext.equalsSafe(remark, contact.getRemark())) {
                                                activityHelper.showProgressDialog(R.string.label_please_wait);
                                                ApiClient.requestSetRemark(contact,
                                                        remark, new ApiClient.ResultCallback() {
                                                            @Override
                                                            public void onSuccess(JSONObject json) {
                                                                contact.setRemark(remark);
                                                                activityHelper.sendMessage(10001, null);
                                                                activityHelper.sendMessage(20105, null);
                                                            }

                                                            @Override
                                                            public void onFailure(int code, JSONObject body) {
                                                                activityHelper.dismissProgressDialog(R.string.set_remark_name_failed);
                                                            }
                                                        });
                                            }
                                        }
                                    }).show();
                        }
                        break;
                    }
                    case R.id.action_set_group_settings: {
                        // The list holds only the current user's id. It is sent to the server and,
                        // on success, stored on the contact with setUserIds.
                        final ArrayList<Long> uids = new ArrayList<Long>();
                        uids.add(Contact.self.getId());
                        ApiClient.ResultCallback callback = new ApiClient.ResultCallback() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                activityHelper.dismissProgressDialog("您已成为使用人");
                                contact.setUserIds(uids);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The fragment refresh is posted with runOnUiThread, while
                                        // setUserIds runs directly in the callback.
                                        detailFragment.refresh();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int code, JSONObject body) {
                                activityHelper.dismissProgressDialog("操作失败，请重试");
                            }
                        };
                        activityHelper.showProgressDialog("操作中，请稍候...");

                        // A contact managed with (true, false) gets its users set to uids.
                        // Otherwise a scanned contact is bound to the current user. If neither
                        // holds, no request is sent.
                        if (contact.isManagedByMe(true, false))
                            ApiClient.requestSetBoxUsers(contact.getId(), uids,
                                    "", callback);

                        // 修改设备的使用人
                        else if (scannedBox)
                            ApiClient.requestBindBoxUser(contact.getId(), callback);

                        break;
                    }
                    case R.id.action_set_group_exit: {
                        // The picked group comes back in onActivityResult under request code 0.
                        pickGroupToJoin();
                        break;
                    }
                    case R.id.action_send_contact_express:
                        // The contact id is passed to BoxExpressActivity as "boxid".
                        ContactDetailActivity activity = ContactDetailActivity.this;
                        Intent intent = new Intent(activity, BoxExpressActivity.class);
                        intent.putExtra("boxid", contact.getId());
                        activity.startActivity(intent);
                        break;

                    case R.id.action_delete: {
                        final ContactDetailActivity deleteActivity = ContactDetailActivity.this;
                        AlertDialog.Builder builder = new AlertDialog.Builder(deleteActivity);
                        builder.setTitle("删除好友");
                        builder.setMessage("确定删除吗？");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Success posts 20104, which unstars, saves, removes the
                                // contact and closes this screen.
                                activityHelper.showProgressDialog(R.string.disconnecting);
                                // Failure dismisses the progress dialog with disconnect_failed and
                                // logs the error. The contact stays in place.
                                ApiClient.requestDeleteContact(contact, new ApiClient.ResultCallback() {
                                    @Override
                                    public void onSuccess(JSONObject json) {
                                        activityHelper.sendMessage(10001, null);
                                        activityHelper.sendMessage(20104, null);
                                    }

                                    @Override
                                    public void onFailure(int code, JSONObject body) {
                                        activityHelper.dismissProgressDialog(R.string.disconnect_failed);
                                        FileLogger.error("requestContact_list failed.");
                                    }
                                });
                            }
                        });
                        builder.setNegativeButton("取消", null);
                        builder.show();
                        break;
                    }
                }
                // Every click counts as handled, including ids with no case.
                return true;
            }
        });
        menu.show();
    }

    /**
     * 处理物理按键
     */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens the popup only on ACTION_DOWN, but the key counts as handled for
        // every action. Other keys go to super.
        boolean handled = true;
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                showPopupMenu();
            }
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onMessage(Message msg) {
        // 20102 and 20105 share one refresh. Codes not listed are ignored here.
        switch(msg.what) {
            case 20102:
            case 20105:
                updateButtonVisibility();
                detailFragment.refresh();
                break;

            // Sent after a successful delete. The star is cleared and saved, and the contact is
            // removed locally, before the screen closes.
            case 20104:
                contact.setStarred(false);
                ChatDatabase.getInstance().updateContact(contact);
                contact.removeContact();
                finish();
                break;
        }
    }

    /**
     * Matches by identity, so only the same Contact instance triggers a refresh. mask and params
     * are ignored. Invalidating makes onCreateOptionsMenu decide again whether to show the menu.
     */
    BatchedNotifier.Listener<Contact> contactObserver = new BatchedNotifier.Listener<Contact>() {
        @Override
        public void onChanged(Contact obj, int mask, Object[] params) {
            if(obj == contact) {
                refreshView();
                invalidateOptionsMenu();
            }
        }
    };

    /**
     * Collects the ids of every group that already contains the contact and passes the same list
     * as both "selected" and "unselectable". Those groups appear checked and cannot be changed.
     */
    protected final void pickGroupToJoin() {
        Intent intent;
        ArrayList<String> selectedIds = new ArrayList<String>();
        for(ChatGroup g : ChatGroup.getAllGroups()) {
            if(g.containsMember(contact))
                selectedIds.add(g.getId());
        }

        intent = new Intent(this, PickGroupActivity.class);
        intent.putStringArrayListExtra("selected", selectedIds);
        intent.putStringArrayListExtra("unselectable", selectedIds);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick changes nothing.
        if(resultCode != Activity.RESULT_OK)
            return;

        switch(requestCode) {
            case 0: {
                // An unknown "groupid" stops here, before any dialog or request.
                String groupId = data.getStringExtra("groupid");
                final ChatGroup group = ChatGroup.findGroupById(groupId);
                if(group == null)
                    break;

                final HashSet<Contact> selected = new HashSet<Contact>();
                selected.add(contact);

                activityHelper.showProgressDialog("正在将会议终端加入群组...");

                ApiClient.ResultCallback callback = new ApiClient.ResultCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // Computed when the reply arrives. Example: a real-name group owned by
                        // someone else that lacks the contact gives needAudit true, so the contact
                        // is added as pending. The same group owned by the user gives false, and
                        // the contact is added directly.
                        boolean needAudit = (group.isRealName()
                                && !group.isSelfGroupOwner()
                                && !group.containsMember(contact));

                        if (needAudit) {
                            activityHelper.dismissProgressDialog("已向群主发送入群申请");
                        } else {
                            activityHelper.dismissProgressDialog("加入群组成功");
                        }

                        // Local membership changes, and is saved to ChatDatabase, only if the
                        // contact is not already a member.
                        if (!group.containsMember(contact)) {
                            if (needAudit) {
                                group.addPendingMember(contact);
                            } else {
                                group.addMember(contact, "", "", false);
                            }

                            ChatDatabase.getInstance().saveGroupMember(group, contact);
                        }
                    }

                    @Override
                    public void onFailure(int code, JSONObject body) {
                        activityHelper.dismissProgressDialog("加入群组失败，请重试");
                    }
                };

                // Real-name groups use an apply request and other groups a direct add. Both share
                // one callback.
                if(group.isRealName())
                    ApiClient.requestApplyJoinGroup(group, selected, callback);
                else
                    ApiClient.requestAddGroupMembers(group, (Collection<Contact>) selected, callback);

                break;
            }
        }
    }
}
