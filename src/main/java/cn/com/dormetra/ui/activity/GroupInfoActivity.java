/*
 * Runs the settings screen for one chat group: a grid of member avatars with invite and removal
 * tiles, the group name, your own nickname or department remark, toggles for favourite, mute,
 * anonymous display, join verification and share id, and rows for clearing history, transferring
 * ownership and quitting or dissolving. initViews looks the group up once from the "group" intent
 * extra and stores it in the group field, which every listener, the adapter and the quit path then
 * read. Server-backed changes call ApiClient first, and local ChatGroup state and ChatDatabase
 * change only in the success callbacks; the verify and share-id toggles are flipped back when the
 * request fails. Group change events come in through groupChangedListener, which turns them into
 * handler codes that onMessage uses to refresh counts, the name and the owner-only rows.
 */
package cn.com.dormetra.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.ChatDatabase;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.ChatMessage;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Conversation;
import cn.com.dormetra.phonecall.Session;
import cn.com.dormetra.ui.entity.CallItemHolder;
import cn.com.dormetra.ui.layout.RoundImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import junit.framework.Assert;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppContext;
import unnamed.BatchedNotifier;
import unnamed.CallDialogs;
import unnamed.DialogUtils;
import unnamed.FileLogger;
import unnamed.MainThread;
import unnamed.ProgressHandler;
import unnamed.ViewUtils;

/**
 * Relies on BaseActivity for the initViews and onMessage hooks, for getLayoutResId, and for
 * activityHelper, which shows progress and toasts, posts delayed runnables and posts numbered
 * messages. Every listener below is wired in initViews, so none of them runs before the group
 * field is set.
 */
public class GroupInfoActivity extends BaseActivity
{
    /**
     * Assigned once in initViews. If the lookup fails, the activity finishes before any listener
     * is attached, so the handlers below always dereference it without a null check.
     */
    ChatGroup group;
    private GridView memberGrid = null;
    private TextView groupNameText = null;
    private TextView myNicknameText = null;
    private TextView myAliasText = null;
    /**
     * initViews primes each box from the group's state before attaching its listener, so those
     * first setChecked calls never fire a listener or send a request.
     */
    private CheckBox publicBox = null, muteBox = null, anonymousBox = null, shareIdSwitch = null;
    /**
     * These rows are shown or hidden according to real-name mode, ownership and the openid check
     * in initViews. quitRow is bound to the history row and its listener clears chat history;
     * leaving the group is handled by quitButton.
     */
    private View inviteRow = null, allMembersRow, pendingMembersRow, realNameRow,
            groupNameRow, nicknameRow, departmentRow, quitRow, transferOwnerRow, shareIdRow, memberSettingRow;
    /**
     * Visible only while the user owns the group. initViews, onMessage for 20104 and the
     * ownership-transfer success path each recompute it with the same isSelfOwner test.
     */
    View ownerRow;
    CheckBox verifyBox = null;
    Button quitButton = null;

    /**
     * Shown, together with memberSettingRow and shareIdSwitch, only for a group that has no
     * openid, is not real-name and whose owner equals Contact.self. The transfer success path
     * hides all three again.
     */
    View adminSettingRow;

    MemberAdapter memberAdapter;

    /**
     * Handles taps on grid cells. It first cancels any pending hideMenuRunnable, because the
     * gesture detector posts that runnable 300 ms after every single tap. So a tap on a cell keeps
     * selection mode, while a tap on empty grid space lets the runnable run and end it. A null
     * item means an action tile rather than a member.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            activityHelper.removeCallbacks(hideMenuRunnable);

            Contact m = (Contact) memberAdapter.getItem(position);
            if (m == null)
            {
                // Position getMemberCount() is the invite tile and the next position is the
                // removal tile. Example: an owner with 3 members has 5 cells; position 3 opens the
                // picker with request code 0, and position 4 toggles selection mode.
                if (position == memberAdapter.getMemberCount())
                {
                    Intent intent = new Intent(GroupInfoActivity.this, GroupAddingMemberActivity.class);
                    intent.putExtra("cn.com.dormetra.groupid", group.getId());
                    startActivityForResult(intent, 0);
                }
                else if (position == memberAdapter.getMemberCount() + 1)
                {
                    // Only the owner can toggle selection mode. For anyone else getExtraRowCount
                    // gives at most one extra cell, so this position is never inside the grid for
                    // them.
                    if (Contact.self == group.getOwner())
                    {
                        memberAdapter.selecting = !memberAdapter.selecting;
                        memberAdapter.notifyDataSetChanged();
                    }
                }
            }
            else
            {
                // In selection mode, tapping a member other than the owner, when you are the
                // owner, calls promoteMember, which sends ApiClient.removeMember for that contact;
                // any other tap in this mode does nothing. Outside selection mode a member tap
                // opens the contact's detail screen.
                if (memberAdapter.selecting)
                {
                    if ((m != group.getOwner()) && (Contact.self == group.getOwner()))
                    {
                        promoteMember(activityHelper, group, m);
                    }
                }
                else
                {
                    Intent intent = new Intent(GroupInfoActivity.this, ContactDetailActivity.class);
                    intent.putExtra("contact_id", m.getId());
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * Builds the long-press menu, which is offered only to the group owner and only on member
     * cells, since getItem returns null for the tiles. Each item id is the same as its string
     * resource id, so onContextItemSelected can switch on R.string constants. Real-name groups get
     * the remark item and other groups the nickname item.
     */
    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener()
    {
        @Override
        public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
            {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                Contact m = (Contact) memberAdapter.getItem(info.position);
                if (m != null && Contact.self == group.getOwner())
                {
                    menu.setHeaderTitle(group.getMemberDisplayName(m));
                    menu.add(0, R.string.member_menu_view_detail, 0, R.string.member_menu_view_detail);
                    if (group.isRealName())
                    {
                        menu.add(0, R.string.member_menu_edit_remark, 0, R.string.member_menu_edit_remark);
                    }
                    else
                    {
                        menu.add(0, R.string.member_menu_edit_nickname, 0, R.string.member_menu_edit_nickname);
                    }
                }
            }
        }
    };

    /**
     * Created at the end of initViews, after touchListener is set on the grid.
     */
    GestureDetector gestureDetector = null;

    /**
     * Sends every grid touch through gestureDetector. Its callbacks all return false, so the
     * grid's own item click and long-press handling still run alongside it.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public final boolean onTouch(View v, MotionEvent event)
        {
            return gestureDetector.onTouchEvent(event);
        }
    };

    /**
     * Turns off selection mode and redraws the grid, but only if it is on. It runs 300 ms after a
     * single tap unless itemClickListener removes it first.
     */
    Runnable hideMenuRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (memberAdapter.selecting)
            {
                memberAdapter.selecting = false;
                memberAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Opens the share-id screen with the group id and a title made of the display name and the
     * member count, for example "Team(5)". A null id makes the tap do nothing.
     */
    private View.OnClickListener shareIdClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String groupId = group.getId();
            String title = group.getDisplayName() + "(" + group.getMemberCount() + ")";
            if (groupId != null)
            {
                Intent intent = new Intent(GroupInfoActivity.this, GroupShareIdActivity.class);
                intent.putExtra("groupid", groupId);
                intent.putExtra("actionBarTitle", title);
                startActivity(intent);
            }
        }
    };

    /**
     * Opens the full member list. The grid caps at 20 cells, so this row is the way to see members
     * beyond that.
     */
    private View.OnClickListener allMembersClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(GroupInfoActivity.this, GroupContactsActivity.class);
            intent.putExtra("groupid", group.getId());
            startActivity(intent);
        }
    };

    private View.OnClickListener pendingClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(GroupInfoActivity.this, GroupPendingMembersActivity.class);
            intent.putExtra("groupid", group.getId());
            startActivity(intent);
        }
    };

    /**
     * The positive button runs the rename. The member check and the real-name owner rule come
     * before the dialog opens.
     */
    private View.OnClickListener renameClickListener = new View.OnClickListener()
    {
        @Override
        public final void onClick(View v)
        {
            // In real-name groups only the owner can rename, and others get a toast. In other
            // groups anyone passes this check, subject to CallDialogs.checkGroupMember.
            if (!group.isRealName() || group.isSelfOwner()) {

                if (CallDialogs.checkGroupMember(group, activityHelper, "")) {
                    // The dialog opens pre-filled with the current name. The cursor is moved to
                    // the end only when that name is non-empty, because setSelection on an empty
                    // field would have nothing to select past.
                    final String currentName = group.getName();
                    final EditText nameInput = new EditText(GroupInfoActivity.this);
                    nameInput.setText(currentName);
                    if (!TextUtils.isEmpty(currentName)) {
                        nameInput.setSelection(currentName.length());
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupInfoActivity.this);
                    builder.setTitle(R.string.app_group_details_rename)
                            .setView(nameInput)
                            .setOnCancelListener(null)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // The input is trimmed and compared with the starting name. An
                                    // unchanged name closes the dialog without a request, and an
                                    // empty one only shows a toast.
                                    final String text = nameInput.getText().toString().trim();
                                    if (!AppContext.equalsSafe(text, currentName)) {

                                        if (TextUtils.isEmpty(text)) {
                                            ViewUtils.showToast("输入不能为空");
                                        }else {
                                            // Weighs the name: characters with values 0–127
                                            // survive the cast to byte unchanged and count once,
                                            // and every other character counts twice. Example:
                                            // "ab中文" has 4 characters, plus 2 for the two CJK
                                            // ones, giving 6. The 32 limit allows 32 ASCII or 16
                                            // CJK characters; 17 CJK give 34 and are rejected. The
                                            // text is non-empty here, so the inner guard always
                                            // passes.
                                            int num = 0;
                                            if (text != null && !"".equals(text)) {
                                                num = text.length();
                                                char[] charArray = text.toCharArray();
                                                for (int i = 0; i < charArray.length; i++) {
                                                    if ((byte) charArray[i] == charArray[i]) {
                                                    } else {
                                                        num++;//中文就加两个长度
                                                    }
                                                }
                                            }
                                            if (num > 32) {
                                                ViewUtils.showToast("您输入的群名过长");
                                            }else {
                                                activityHelper.showProgressRes(R.string.app_rename_waiting);
                                                HashMap<String, Object> m = new HashMap<>();
                                                m.put("groupid", group.getId());
                                                m.put("name", text);
                                                // Only the group id and the new name are sent. On
                                                // success the local rename, the label update and the
                                                // database write are posted to the UI thread
                                                // together. Message 10001 is posted on both
                                                // outcomes, and failure adds 10004 with the
                                                // rename-failure string.
                                                ApiClient.updateGroupInfo(m, new ApiClient.ResultCallback() {
                                                    @Override
                                                    public void onSuccess(JSONObject response) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                group.renameGroup(text, Contact.self);
                                                                groupNameText.setText(text);
                                                                ChatDatabase.getInstance().updateGroup(group);
                                                            }
                                                        });
                                                        activityHelper.postMessage(10001, null);
                                                    }

                                                    @Override
                                                    public void onFailure(int errorCode, JSONObject errorResponse) {
                                                        activityHelper.postMessage(10004, R.string.app_rename_fail);
                                                        activityHelper.postMessage(10001, null);
                                                    }
                                                });
                                            }
                                        }

                                    }
                                }
                            }).show();
                }
            }else {
                ViewUtils.showToast("此群为实名团队，只有群主可以修改群聊名称");
            }
        }
    };

    private View.OnClickListener nicknameClickListener = new View.OnClickListener()
    {
        @Override
        public final void onClick(View v)
        {
            // initViews hides the nickname row for real-name groups, so this listener expects a
            // group that is not real-name. After a successful update the callback re-reads your
            // nickname for the label and re-sorts the grid, since display names may have changed.
            Assert.assertTrue(!group.isRealName());
            editMemberNickname(GroupInfoActivity.this, activityHelper, group, Contact.self, new AppContext.EmptyCallback()
            {
                @Override
                public final void onEmptyValue(Object r)
                {
                    myNicknameText.setText(group.getNickname(Contact.self));
                    memberAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    private View.OnClickListener departmentClickListener = new View.OnClickListener()
    {
        @Override
        public final void onClick(View v)
        {
            // The counterpart for real-name groups, whose department row is the only one left
            // visible. The callback receives the new remark as its argument and shows it directly,
            // without reading it back from the group.
            Assert.assertTrue(group.isRealName());
            editMemberRemark(GroupInfoActivity.this, activityHelper, group, Contact.self, new AppContext.EmptyCallback()
            {
                @Override
                public final void onEmptyValue(Object r)
                {
                	 String str = (String)r;
                    myAliasText.setText(str);

                    memberAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Asks for confirmation, then clears the stored history of the conversation that findByContact
     * finds for this group. If none is found, nothing is cleared. Membership and the group record
     * are not touched.
     */
    private View.OnClickListener quitClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            new AlertDialog.Builder(GroupInfoActivity.this)
            .setTitle(R.string.clear_chat_history_title)
            .setMessage(R.string.clear_chat_history_message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    Conversation c = Conversation.findByContact(group, false);
                    if (c != null)
                    {
                        c.clearHistory();
                    }
                }
            })
            .show();
        }
    };

    /**
     * Only the owner can go on. Your own id, and the id of every member whose isOtherType is true,
     * go to the picker as disabledIdList, and the log line records that value for each member. The
     * picker's result comes back in onActivityResult with request code 1.
     */
    private View.OnClickListener transferClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (group.isSelfOwner()) {
                ArrayList<Long> disabledIdList = new ArrayList<Long>();
                disabledIdList.add(Contact.self.getId());
                ArrayList<Contact> list = new ArrayList<>( group.getMemberSet());
                for (Contact contact : list) {
                    FileLogger.info(contact.getNameOrDefault() + "是否是盒子" + contact.isOtherType());
                    if (contact.isOtherType()) {
                        disabledIdList.add(contact.getId());
                    }
                }
                Intent intent = new Intent(GroupInfoActivity.this, PickContactActivity.class);
                intent.putExtra("title", "选择新群主");
                intent.putExtra("disabledIdList", disabledIdList);
                intent.putExtra("groupid", group.getId());
                startActivityForResult(intent, 1);
            } else {
                activityHelper.showToast("您不是群主，不能转让");
            }
        }
    };

    /**
     * The confirmation text reads "dissolve" or "quit" according to ownership; which server call
     * is made is decided later, in quitOrDissolveGroup.
     */
    private View.OnClickListener dissolveClickListener = new View.OnClickListener()
    {
        @Override
        public final void onClick(View v)
        {
            new AlertDialog.Builder(GroupInfoActivity.this)
            .setTitle(R.string.group_quit_confirm_title)
            .setMessage(group.isSelfOwner() ? R.string.app_group_details_dissolve_confirm : R.string.app_group_details_quit_confirm)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    activityHelper.showProgressRes(R.string.app_rename_waiting);
                    // Flag 16 is the bit that verifyBox reads and writes. When it is set and the
                    // group has no openid, verification is removed first. If that fails with code
                    // -1 the whole operation stops with the dismiss-failure string; any other
                    // failure code still goes on to quit or dissolve.
                    if (!group.hasFlag(16))
                    {
                        quitOrDissolveGroup();
                    }
                    else if (group.hasOpenid())
                    {
                        quitOrDissolveGroup();
                    }
                    else
                    {
                        ApiClient.removeVerify(group, new ApiClient.ResultCallback()
                        {
                            @Override
                            public final void onSuccess(JSONObject response)
                            {
                                quitOrDissolveGroup();
                            }

                            @Override
                            public final void onFailure(int errorCode, JSONObject errorResponse)
                            {
                                if (errorCode != -1)
                                {
                                    quitOrDissolveGroup();
                                }
                                else
                                {
                                    activityHelper.dismissProgressRes(R.string.dismiss_group_fail);
                                }
                            }
                        });
                    }
                }
            })
            .show();
        }
    };

    /**
     * A local-only setting: it updates the group and writes it to ChatDatabase without a server
     * call, so there is nothing to roll back.
     */
    CompoundButton.OnCheckedChangeListener publicChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            group.setFavourite(isChecked);
            ChatDatabase.getInstance().updateGroup(group);
        }
    };

    /**
     * Flag 8 is the same bit that initViews reads to prime muteBox. Like the favourite toggle, it
     * is stored locally only.
     */
    CompoundButton.OnCheckedChangeListener muteChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            group.setFlag(8, isChecked);
            ChatDatabase.getInstance().updateGroup(group);
        }
    };

    /**
     * This box is primed from isShowNameInSession but writes flag 64. The change is stored locally
     * only.
     */
    CompoundButton.OnCheckedChangeListener anonymousChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            group.setFlag(64, isChecked);
            ChatDatabase.getInstance().updateGroup(group);
        }
    };

    /**
     * Checking the switch calls openShareId and, on success, sets flag 256 and shows the share
     * row; unchecking calls closeShareId and, on success, clears the flag and hides the row. Every
     * callback does its work through MainThread.runOnMainThread. When checking with an empty group
     * id, no request is sent and the switch stays on while the flag stays clear.
     */
    CompoundButton.OnCheckedChangeListener shareIdChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String groupId = group.getId();
            if (isChecked) {
                if (!TextUtils.isEmpty(groupId)) {
                    ApiClient.openShareId(groupId, new ApiClient.ResultCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            MainThread.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    group.setFlag(256, isChecked);
                                    shareIdRow.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        @Override
                        public void onFailure(int errorCode, JSONObject errorResponse) {
                            MainThread.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Flips the switch back with its listener detached, so the
                                    // rollback does not fire this listener and send the opposite
                                    // request.
                                    shareIdSwitch.setOnCheckedChangeListener(null);
                                    shareIdSwitch.setChecked(!isChecked);
                                    shareIdSwitch.setOnCheckedChangeListener(shareIdChangeListener);
                                    ViewUtils.showToast("操作失败，请重试");
                                }
                            });
                        }
                    });
                }
            } else {
                ApiClient.closeShareId(groupId, new ApiClient.ResultCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        MainThread.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                shareIdRow.setVisibility(View.GONE);
                                group.setFlag(256, isChecked);
                                // The switch already holds this value, and CompoundButton calls
                                // its listener only when the checked state actually changes, so
                                // this does not fire the listener again.
                                shareIdSwitch.setChecked(isChecked);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int errorCode, JSONObject errorResponse) {
                        MainThread.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                shareIdSwitch.setOnCheckedChangeListener(null);
                                shareIdSwitch.setChecked(!isChecked);
                                shareIdSwitch.setOnCheckedChangeListener(shareIdChangeListener);
                                ViewUtils.showToast("操作失败，请重试");
                            }
                        });
                    }
                });
            }
        }
    };

    /**
     * Copies the group and activityHelper into finals so the asynchronous callbacks can use them.
     * Flag 16 is written and saved only after the server confirms. On failure the message depends
     * on direction: turning verification on or off each has its own failure string, posted with
     * 10004 and followed by 10001.
     */
    CompoundButton.OnCheckedChangeListener verifyChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
        {
            final ChatGroup group = GroupInfoActivity.this.group;
            final ProgressHandler includeSharedGroupsActivity = activityHelper;
            ApiClient.ResultCallback callback = new ApiClient.ResultCallback()
            {
                @Override
                public void onSuccess(JSONObject response) {

                }

                @Override
                public void onFailure(int errorCode, JSONObject errorResponse) {

                }
            };

            includeSharedGroupsActivity.showProgressRes(R.string.app_rename_waiting);
            ApiClient.ResultCallback embeddedCallback = new ApiClient.ResultCallback()
            {
                @Override
                public final void onSuccess(JSONObject r)
                {
                    group.setFlag(16, isChecked);
                    ChatDatabase.getInstance().updateGroup(group);
                    includeSharedGroupsActivity.postMessage(10001, null);
                    if (callback != null)
                    {
                        callback.onSuccess(r);
                    }
                }

                @Override
                public final void onFailure(int errorCode, JSONObject errorResponse)
                {
                    includeSharedGroupsActivity.postMessage(10004, isChecked ? R.string.app_group_details_verify_enable_failed : R.string.app_group_details_verify_disable_failed);
                    includeSharedGroupsActivity.postMessage(10001, null);
                    MainThread.runOnMainThread(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // Flips the box back with its listener detached, so the rollback does
                            // not start the opposite server request.
                            verifyBox.setOnCheckedChangeListener(null);
                            verifyBox.setChecked(!isChecked);
                            verifyBox.setOnCheckedChangeListener(verifyChangeListener);
                        }
                    });
                    if (callback != null)
                    {
                        callback.onFailure(errorCode, errorResponse);
                    }
                }
            };
            // Checking the box calls setVerify(true, …) and unchecking calls removeVerify; both
            // report to embeddedCallback.
            if (isChecked)
            {
                ApiClient.setVerify(true, group, embeddedCallback);
            }
            else
            {
                ApiClient.removeVerify(group, embeddedCallback);
            }
        }
    };

    CompoundButton.OnCheckedChangeListener unexpectedChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            Assert.assertTrue(false);
        }
    };

    @Override
    public final int getLayoutResId()
    {
        return R.layout.app_chat_group_details;
    }

    /**
     * Handles the codes that groupChangedListener posts. 20101 comes from member events 121–123:
     * it recounts members, ends selection mode, refreshes the name and re-sorts the grid. 20103
     * comes from event 133 and refreshes only the name. 20104 comes from event 136 and
     * re-evaluates the owner-only rows, the share switch and the quit button text.
     */
    @Override
    public void onMessage(Message msg)
    {
        switch (msg.what)
        {
        case 20101:
        {
            FileLogger.info("LSD", "用户成员属性改变");
            updateMemberCounts();
            // Only the flag is cleared here, because the notifyDataSetChanged at the end of this
            // case redraws the grid anyway.
            if (memberAdapter.selecting)
            {
                memberAdapter.selecting = false;
            }
            if (groupNameText != null)
            {
                groupNameText.setText(group.getDisplayName());
            }
            memberAdapter.notifyDataSetChanged();
            break;
        }
        case 20103:
        {
            if (groupNameText != null)
                groupNameText.setText(group.getDisplayName());
            break;
        }
        case 20104:
        {
            // This branch only shows the owner rows and never hides them; hiding happens in the
            // ownership-transfer success path.
            if (!group.hasOpenid() && !group.isRealName() && group.getOwner() !=null && group.getOwner().equals(Contact.self) ){
                adminSettingRow.setVisibility(View.VISIBLE);
                memberSettingRow.setVisibility(View.VISIBLE);
                shareIdSwitch.setVisibility(View.VISIBLE);
            }
            if (shareIdSwitch != null) {
                // Syncs the switch to flag 256 with its listener detached, so this refresh does
                // not send an open or close request.
                shareIdSwitch.setOnCheckedChangeListener(null);
                shareIdSwitch.setChecked(group.hasFlag(256));
                shareIdSwitch.setOnCheckedChangeListener(shareIdChangeListener);
                if (shareIdSwitch.isChecked()) {
                    shareIdRow.setVisibility(View.VISIBLE);
                    shareIdRow.setOnClickListener(shareIdClickListener);
                }
            }
            ownerRow.setVisibility(group.isSelfOwner() ? View.VISIBLE : View.GONE);
            quitButton.setText(group.isSelfOwner() ? R.string.app_group_details_dissolve : R.string.app_group_details_quit);
            break;
        }
        }
    }

    /**
     * super.initViews runs first. If the "group" extra matches no group, the activity finishes
     * before any view is bound. The steps then run in order: bind views, prime the checkboxes, set
     * row visibility, attach listeners, build the adapter and gesture detector, and fill in the
     * counts.
     */
    @Override
    public void initViews()
    {
        super.initViews();

        group = ChatGroup.findGroupById(getIntent().getStringExtra("group"));
        if (group == null)
        {
            finish();
            return;
        }
        group.loadDetails(true, false, null);

        memberGrid = (GridView) findViewById(R.id.gvMemberAvatars);
        groupNameText = (TextView) findViewById(R.id.name_textview);
        myNicknameText =(TextView) findViewById(R.id.tvGroupMyNickname);
        myAliasText =(TextView) findViewById(R.id.tvGroupMyAlias);
        publicBox = (CheckBox) findViewById(R.id.cbFavourite);
        muteBox = (CheckBox) findViewById(R.id.cbMute);
        anonymousBox = (CheckBox)findViewById(R.id.cbAnonymous);
        shareIdSwitch = (CheckBox)findViewById(R.id.tb_share_id);
        inviteRow = findViewById(R.id.btnInvite);
        verifyBox = (CheckBox) findViewById(R.id.cbVerify);
        quitButton = (Button) findViewById(R.id.btnQuit);
        allMembersRow = findViewById(R.id.btnAllMembers);
        pendingMembersRow = findViewById(R.id.btnPendingMembers);
        realNameRow = findViewById(R.id.btnRealName);
        groupNameRow = findViewById(R.id.btnRename);
        nicknameRow = findViewById(R.id.btnNickname);
        departmentRow = findViewById(R.id.btnDepartment);
        quitRow = findViewById(R.id.btnHistory);
        ownerRow = findViewById(R.id.rowOwner);
        transferOwnerRow = findViewById(R.id.btn_trans);
        shareIdRow = findViewById(R.id.share_id_layout);
        memberSettingRow = findViewById(R.id.layout_member_setting);
        adminSettingRow = findViewById(R.id.layout_admin_setting);

        // The checkbox states are set from the group here, before the listeners are attached
        // further down, so priming them sends no requests.
        groupNameText.setText(group.getDisplayName());

        publicBox.setChecked(group.isFavourite());
        muteBox.setChecked(group.hasFlag(8));
        anonymousBox.setChecked(group.isShowNameInSession());
        verifyBox.setChecked(group.hasFlag(16));
        shareIdSwitch.setChecked(group.hasFlag(256));

        quitButton.setText(group.isSelfOwner() ? R.string.app_group_details_dissolve : R.string.app_group_details_quit);

        // In real-name groups the nickname and invite rows are hidden and department editing is
        // shown; in other groups the department row is hidden. An openid group also hides the
        // invite row unless isSelfNotAttacher is true.
        realNameRow.setVisibility(group.isRealName() ? View.VISIBLE : View.GONE);
        ownerRow.setVisibility(group.isSelfOwner() ? View.VISIBLE : View.GONE);
        myNicknameText.setText(group.getMemberDisplayName(Contact.self));
        myAliasText.setText(group.getRemark(Contact.self));

        if (group.isRealName())
        {
            nicknameRow.setVisibility(View.GONE);
            inviteRow.setVisibility(View.GONE);
        }
        else
        {
            departmentRow.setVisibility(View.GONE);
        }
        if (group.hasOpenid() && !group.isSelfNotAttacher())
        {
            inviteRow.setVisibility(View.GONE);
        }

        if (!group.hasOpenid() && !group.isRealName() && group.getOwner() !=null && group.getOwner().equals(Contact.self) ){
            adminSettingRow.setVisibility(View.VISIBLE);
            memberSettingRow.setVisibility(View.VISIBLE);
            shareIdSwitch.setVisibility(View.VISIBLE);
        }
        if (shareIdSwitch.isChecked()) {
            shareIdRow.setVisibility(View.VISIBLE);
            shareIdRow.setOnClickListener(shareIdClickListener);
        }

        allMembersRow.setOnClickListener(allMembersClickListener);
        pendingMembersRow.setOnClickListener(pendingClickListener);
        groupNameRow.setOnClickListener(renameClickListener);
        nicknameRow.setOnClickListener(nicknameClickListener);
        departmentRow.setOnClickListener(departmentClickListener);
        quitRow.setOnClickListener(quitClickListener);
        transferOwnerRow.setOnClickListener(transferClickListener);
        quitButton.setOnClickListener(dissolveClickListener);

        publicBox.setOnCheckedChangeListener(publicChangeListener);
        muteBox.setOnCheckedChangeListener(muteChangeListener);
        anonymousBox.setOnCheckedChangeListener(anonymousChangeListener);
        verifyBox.setOnCheckedChangeListener(verifyChangeListener);
        shareIdSwitch.setOnCheckedChangeListener(shareIdChangeListener);
        shareIdRow.setOnClickListener(shareIdClickListener);
        // The adapter's constructor sorts group.getMemberSet(), so it has to be built after group
        // is set, which happens at the top of this method.
        memberAdapter = new MemberAdapter();
        memberGrid.setAdapter(memberAdapter);
        memberGrid.setOnItemClickListener(itemClickListener);
        memberGrid.setOnCreateContextMenuListener(contextMenuListener);
        memberGrid.setOnTouchListener(touchListener);
        // Only a single tap matters: it schedules hideMenuRunnable 300 ms later, and
        // itemClickListener cancels it when the tap lands on a cell. Every other gesture callback
        // does nothing and returns false.
        gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener()
        {
            @Override
            public final boolean onSingleTapUp(MotionEvent e)
            {
                activityHelper.postDelayed(hideMenuRunnable, 300L);
                return false;
            }

            @Override public final void onShowPress(MotionEvent e) {}
            @Override public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {return false;}
            @Override public final void onLongPress(MotionEvent e) {}
            @Override public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {return false;}
            @Override public final boolean onDown(MotionEvent e) {return false;}}
        );
        updateMemberCounts();
    }

    /**
     * Fills both count rows. The pending count adds the group's pending members to every contact
     * in the group's sessions who is neither a member nor pending. Example: session items for A, B
     * and A again, with B already a member, plus 3 pending members, give 1 + 3 = 4.
     */
    final void updateMemberCounts()
    {

        TextView allMembersCount = (TextView) findViewById(R.id.allMembersCount);
        TextView pendingMembersMemberCount = (TextView) findViewById(R.id.pendingMemberscount);
        allMembersCount.setText(String.format("全体成员（%d）", group.getMemberCount()));
        HashSet<Contact> verifyingCandidates = new HashSet<>();
        // The candidates go into a HashSet, so a contact who appears in several sessions or items
        // is counted once.
        for (Session session : Session.findByTypeAndStatus(group, true))
        {
            for (CallItemHolder holder : session.getItems())
            {
                Contact c = holder.getItem();
                if (!group.containsMember(c) && !group.isPending(c))
                {
                    verifyingCandidates.add(c);
                }
            }
        }

        pendingMembersMemberCount.setText(String.format("待批准/待确认成员（%d）", verifyingCandidates.size() + group.getPendingMembers().size()));

        // The all-members row hides when the count is 0. The pending row shows for an owner who
        // passes isSelfOwnedWithMembers(true), or whenever the group has pending members.
        allMembersRow.setVisibility(group.getMemberCount() > 0 ? View.VISIBLE : View.GONE);
        boolean shouldShowPendingMembers = group.isSelfOwnedWithMembers(true) || group.hasPendingMembers();
        pendingMembersRow.setVisibility(shouldShowPendingMembers ? View.VISIBLE : View.GONE);
    }

    /**
     * The listener is added in onResume and removed only in onDestroy, so group events are still
     * delivered and posted while the activity is paused.
     */
    @Override
    protected void onResume()
    {
        ChatGroup.addChangeListener(groupChangedListener);
        super.onResume();
    }
    @Override
    protected void onDestroy()
    {
        ChatGroup.removeChangeListener(groupChangedListener);
        super.onDestroy();
    }

    /**
     * While selection mode is on, the back key only ends selection mode and consumes the key; a
     * second press goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK && memberAdapter.selecting)
        {
            memberAdapter.selecting = false;
            memberAdapter.notifyDataSetChanged();
            result = true;
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Menu items exist only for member cells, so m is non-null in every case handled here. The
     * method returns true for every item, whether or not a case matched.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
        {
            AdapterView.AdapterContextMenuInfo info1 = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final Contact m = (Contact) memberAdapter.getItem(info1.position);
            switch (item.getItemId())
            {
                case R.string.member_menu_view_detail:
                {
                    Intent intent = new Intent(GroupInfoActivity.this, ContactDetailActivity.class);
                    intent.putExtra("contact_id", m.getId());
                    startActivity(intent);
                    break;
                }

                case R.string.member_menu_edit_nickname:
                {
                    editMemberNickname(GroupInfoActivity.this, activityHelper, group, m, new AppContext.EmptyCallback()
                    {
                        @Override
                        public final void onEmptyValue(Object r)
                        {
                            memberAdapter.notifyDataSetChanged();
                        }
                    });
                    break;
                }

                case R.string.member_menu_edit_remark:
                {
                    editMemberRemark(GroupInfoActivity.this, activityHelper, group, m, new AppContext.EmptyCallback()
                    {
                        @Override
                        public final void onEmptyValue(Object r)
                        {
                            memberAdapter.notifyDataSetChanged();
                        }
                    });
                    break;
                }
            }
        }

        return true;
    }

    /**
     * Request code 0 comes from the invite tile and 1 from the ownership-transfer picker. Both
     * read the chosen ids from the "cn.com.dormetra.selected_contact_ids" extra, and results other
     * than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case 0:
                {
                    long[] ids = data.getLongArrayExtra("cn.com.dormetra.selected_contact_ids");
                    // An empty selection does nothing. Putting the contacts in a HashSet removes
                    // duplicate ids before the invite.
                    if (ids.length > 0)
                    {
                        final HashSet<Contact> contacts = new HashSet<> (Contact.getByIds(ids));
                        // Real-name groups ask for confirmation first. If you are the owner, only
                        // the invitee has to agree; otherwise the owner also has to agree. Other
                        // groups invite straight away.
                        if (group.isRealName())
                        {
                            String message;
                            if (group.isSelfOwner())
                            {
                                message = "实名团队需要对方同意后才能进入。现在邀请？";
                            }
                            else
                            {
                                message = "实名团队需要群主和被邀请人都同意后才能进入。现在邀请？";
                            }
                            new AlertDialog.Builder(GroupInfoActivity.this)
                            .setTitle("邀请入群")
                            .setMessage(message)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton("邀请", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dialog, int which)
                                {
                                    inviteMembers(contacts);
                                }
                            })
                            .show();
                        }
                        else
                        {
                            inviteMembers(contacts);
                        }
                    }
                    break;
                }
                case 1: {
                    long[] ids = data.getLongArrayExtra("cn.com.dormetra.selected_contact_ids");
                    // Goes on only when exactly one contact was picked and getById resolves it.
                    // After the confirmation dialog, updateGroupInfo is sent with the group id and
                    // the new owner's id string.
                    if (ids.length == 1) {
                        final Contact newOwner = Contact.getById(ids[0]);
                        if (newOwner != null) {
                            DialogUtils.postDialog(GroupInfoActivity.this, "群主管理权转让", "确定将群主管理权转让给" + newOwner.getNameOrDefault() + "？转让后您将无法管理本群。", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activityHelper.showProgress("正在转让群主管理权...");
                                    HashMap<String, Object> map = new HashMap<>();
                                    map.put("groupid", group.getId());
                                    map.put("owner", newOwner.getIdString());
                                    ApiClient.updateGroupInfo(map, new ApiClient.ResultCallback() {
                                        @Override
                                        public void onSuccess(JSONObject response) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // After the owner changes locally, isSelfOwner
                                                    // becomes false. That hides ownerRow and switches
                                                    // the button text to quit, the admin rows are hidden
                                                    // outright, and refreshing the grid drops the
                                                    // removal tile, because getExtraRowCount no longer
                                                    // returns 2.
                                                    group.setOwner(newOwner);
                                                    ChatDatabase.getInstance().updateGroup(group);
                                                    ownerRow.setVisibility(group.isSelfOwner() ? View.VISIBLE : View.GONE);
                                                    quitButton.setText(group.isSelfOwner() ? R.string.app_group_details_dissolve : R.string.app_group_details_quit);
                                                    adminSettingRow.setVisibility(View.GONE);
                                                    memberSettingRow.setVisibility(View.GONE);
                                                    shareIdSwitch.setVisibility(View.GONE);
                                                    memberAdapter.notifyDataSetChanged();
                                                    updateMemberCounts();
                                                }
                                            });
                                            activityHelper.dismissProgress("转让成功");
                                        }

                                        @Override
                                        public void onFailure(int errorCode, JSONObject errorResponse) {
                                            activityHelper.dismissProgress("操作失败，请重试");
                                        }
                                    });
                                }
                            });

                        }
                    }

                }
            }
        }
    }

    /**
     * Sends the new members through group.addMembers. On success the grid is refreshed; the
     * adapter's notifyDataSetChanged posts its UI work itself, so it can be called from this
     * callback. Failure shows the add-member failure string.
     */
    private void inviteMembers(HashSet<Contact> contacts)
    {
        activityHelper.showProgress("正在添加群成员...");
        group.addMembers(contacts, new ApiClient.ResultCallback()
        {
            @Override
            public final void onSuccess(JSONObject response)
            {
                memberAdapter.notifyDataSetChanged();
                activityHelper.postMessage(10001, null);
            }

            @Override
            public final void onFailure(int errorCode, JSONObject errorResponse)
            {
                activityHelper.dismissProgressRes(R.string.add_group_member_fail);
            }
        });
    }

    // Forwards changes of this group to the activity's handler (see onMessage)
    BatchedNotifier.Listener<ChatGroup> groupChangedListener = new BatchedNotifier.Listener<ChatGroup>() {
        @Override
        public void onChanged(ChatGroup chatGroup, int eventType, Object[] args) {
            // Events are ignored unless they belong to this screen's group, compared by identity.
            // Each event type becomes a handler code, and onMessage acts on those codes when they
            // are delivered.
            if (chatGroup == group) {
                switch (eventType) {
                    case 121:
                    case 122:
                    case 123:{
                        FileLogger.info("LSD","changedListener监听到群成员有变化");
                        activityHelper.postMessage(20101, eventType);
                        break;
                    }

                    case 133:{
                        activityHelper.postMessage(20103, eventType);
                        break;
                    }

                    case 2:
                    case 102:{
                        activityHelper.postMessage(20102, eventType);
                        break;
                    }

                    case 136:{
                        activityHelper.postMessage(20104, eventType);
                        break;
                    }
                }
            }
        }
    };

    /**
     * Lists the sorted members, capped so that the members plus the action tiles fit in 20 cells,
     * followed by the invite tile and, for the owner, the removal tile. Each notify rebuilds the
     * member list from group.getMemberSet().
     */
    final class MemberAdapter extends BaseAdapter
    {
        /**
         * While true, member cells show a delete icon (except the owner's), the action tiles are
         * hidden, and member taps remove that member. It is cleared by the back key, by
         * hideMenuRunnable, by message 20101 and by the removal tile itself.
         */
        boolean selecting = false;
        ArrayList<Contact> members;
        LayoutInflater inflater;

        MemberAdapter()
        {
            inflater = getLayoutInflater();
            sortMembers();
        }

        /**
         * Puts the owner first and your own entry last, and sorts everyone else by group display
         * name. Example: owner O, yourself S and members B and A give O, A, B, S. If you are the
         * owner, you come first.
         */
        private void sortMembers()
        {
            members = new ArrayList<>(group.getMemberSet());
            Collections.sort(members, new Comparator()
            {
                public final int compare(Object a, Object b)
                {
                    int result = -1;
                    Contact ma = (Contact) a;
                    Contact mb = (Contact) b;

                    if (ma != group.getOwner())
                    {
                        if (mb == group.getOwner())
                        {
                            result = 1;
                        }
                        else if (ma == Contact.self)
                        {
                            result = 1;
                        }
                        else if (mb != Contact.self)
                        {
                            result = group.getMemberDisplayName(ma).compareTo(group.getMemberDisplayName(mb));
                        }
                    }

                    return result;
                }
            });
        }

        /**
         * Caps the total cells at 20. Example: an owner with 25 members gets min(27, 20) = 20
         * cells.
         */
        @Override
        public final int getCount()
        {
            return Math.min(members.size() + getExtraRowCount(), 20);
        }

        /**
         * 2 for the owner (invite and removal tiles), 0 when isSelfAttacher is true, otherwise 1
         * (the invite tile only).
         */
        private int getExtraRowCount()
        {
            return group.isSelfOwner() ? 2 : (group.isSelfAttacher()) ? 0 : 1;
        }

        /**
         * The number of member cells actually shown, taken from the capped count. Example: an
         * owner with 25 members has 20 − 2 = 18, so members 18–24 appear only in the full member
         * list.
         */
        public final int getMemberCount()
        {
            return getCount() - getExtraRowCount();
        }

        @Override
        public final Object getItem(int position)
        {
            // Returns null for the action tiles after the member cells; callers use null to tell a
            // tile from a member.
            return (position < getMemberCount()) ? members.get(position) : null;
        }

        @Override
        public final long getItemId(int position)
        {
            return position;
        }

        /**
         * Cells are recycled through ViewHolder. Both branches set the name, delete-icon
         * visibility, corner radius and content description: tiles get a blank name, square
         * corners and an icon chosen by position, and members get rounded corners and their
         * avatar.
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.app_chat_group_member_grid_item, parent, false);
                holder = new ViewHolder();
                holder.container = (RelativeLayout) convertView.findViewById(R.id.rlContainer);
                holder.avatar = (RoundImageView) convertView.findViewById(R.id.ivAvatar);
                holder.nameView = (TextView) convertView.findViewById(R.id.name_textview);
                holder.deleteIcon = (ImageView) convertView.findViewById(R.id.ivRemove);
                holder.ownerBadge = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            Contact m = (Contact) getItem(position);
            if (m == null)

            {
                holder.nameView.setText("");
                holder.deleteIcon.setVisibility(View.INVISIBLE);
                holder.avatar.setRectRadius(0.0f);
                if (position == getMemberCount())
                {
                    holder.avatar.setImageResource(R.drawable.btn_chat_group_member_invitation);
                    holder.avatar.setContentDescription("邀请");
                }
                else if (position == getMemberCount() + 1)
                {
                    holder.avatar.setImageResource(R.drawable.btn_chat_group_member_deletion);
                    holder.avatar.setContentDescription("删除");
                }
                // The tiles are hidden while selecting, so in selection mode the only active cells
                // are members.
                holder.container.setVisibility(selecting ? View.INVISIBLE : View.VISIBLE);
            }
            else
            {
                holder.nameView.setText(group.getMemberDisplayName(m));
                holder.deleteIcon.setVisibility(selecting && (m != group.getOwner()) ? View.VISIBLE : View.INVISIBLE);
                m.showAvatar(false, holder.avatar);
                holder.avatar.setContentDescription(null);
                holder.avatar.setRectRadius(4.0f);
            }
            // The badge depends on isAttacher for the item, which is called for the tiles too,
            // with a null item.
            if (group.isAttacher(m)) {
                holder.ownerBadge.setVisibility(View.VISIBLE);
            } else {
                holder.ownerBadge.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Sorts again on the caller's thread, then posts the base notify and the redraw of the
         * member area to the UI thread. That is why network callbacks such as those in
         * inviteMembers and promoteMember can call it directly.
         */
        @Override
        public final void notifyDataSetChanged()
        {
            sortMembers();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MemberAdapter.super.notifyDataSetChanged();
                    findViewById(R.id.group_details_member_area).postInvalidate();

                }
            });

        }

        public final class ViewHolder
        {
            RelativeLayout container;
            RoundImageView avatar;
            TextView nameView;
            ImageView deleteIcon;
            ImageView ownerBadge;

        }
    }

    /**
     * Sends ApiClient.removeMember for the contact. On success it removes the contact locally and
     * posts 10001; on failure it posts 10004 with the demote-failure string, then 10001.
     */
    static void promoteMember(final ProgressHandler progress, final ChatGroup group, final Contact c)
    {
        // no completion callback is passed on this path
        final AppContext.EmptyCallback callback = null;
        progress.showProgressRes(R.string.app_rename_waiting);
        ApiClient.removeMember(group, c, new ApiClient.ResultCallback()
        {
            @Override
            public final void onSuccess(JSONObject response)
            {
                group.removeMember(c, true);
                progress.postMessage(10001, null);
                if (callback != null)
                    callback.onEmptyValue(null);
            }

            @Override
            public final void onFailure(int errorCode, JSONObject errorResponse)
            {
                progress.postMessage(10004, R.string.app_group_member_demote_failed);
                progress.postMessage(10001, null);
            }
        });
    }

    /**
     * Static, so it can be called with any activity and ProgressHandler. It opens an input dialog
     * pre-filled with the member's current nickname. Only a changed value triggers
     * updateMemberInfo with the keys groupid, userid and gnick. Local state, the database and cb
     * are updated on the UI thread only after the server succeeds.
     */
    public static void editMemberNickname(final Activity activity, final ProgressHandler progress, final ChatGroup group, final Contact member, final AppContext.EmptyCallback cb)
    {
        final String currentName = group.getNickname(member);
        DialogUtils.showInputDialog(activity,
        		activity.getString(R.string.app_group_member_edit_nickname_title),
        		null,
                currentName,
                new DialogUtils.InputValidator()
        {
            @Override
            public final boolean validate(String s)
            {
                // Example: current nickname "Li" and input "Li" send nothing; input "Lee" shows
                // progress and sends the update.
                if (!AppContext.equalsSafe(s, currentName))
                {
                    final AppContext.EmptyCallback op;
                    op = new AppContext.EmptyCallback() {
                        @Override
                        public void onEmptyValue(Object r) {
                            group.setNickname(member, (String) r);
                            ChatDatabase.getInstance().updateGroupMember(group, member);
                            if (cb != null) {
                                cb.onEmptyValue(r);
                            }
                        }
                    };

                    ApiClient.ResultCallback apiCb = new ApiClient.ResultCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (op != null) {
                                        op.onEmptyValue(s);
                                    }
                                }
                            });
                            progress.postMessage(10001, null);
                        }

                        @Override
                        public void onFailure(int errorCode, JSONObject errorResponse) {
                            progress.postMessage(10004, R.string.app_update_nickname_failed);
                            progress.postMessage(10001, null);
                        }
                    };
                    progress.showProgressRes(R.string.app_rename_waiting);
                    HashMap<String, Object> m = new HashMap<>();
                    m.put("groupid", group.getId());
                    m.put("userid", String.valueOf(member.getId()));
                    m.put("gnick", s);
                    ApiClient.updateMemberInfo(m, apiCb);
                }
                // Returns true for both changed and unchanged input.
                return true;
            }
        });
    }

    /**
     * Works like editMemberNickname but sends the "remark" key and stores the value with
     * setRemark. Real-name groups get a department title instead of the remark-editing title.
     * Failure posts the nickname-failure string.
     */
    public static void editMemberRemark(final Activity activity, final ProgressHandler progress, final ChatGroup group, final Contact member, final AppContext.EmptyCallback cb)
    {
        final String currentName = group.getRemark(member);
        DialogUtils.showInputDialog(activity,
                !group.isRealName() ? activity.getString(R.string.app_group_member_edit_remark_title) : "设置部门信息",
                null,
                currentName,
                new DialogUtils.InputValidator()
                {
                    @Override
                    public final boolean validate(String s)
                    {
                        // An unchanged remark sends no request, so cb is not called either.
                        if (!AppContext.equalsSafe(s, currentName))
                        {
                            final AppContext.EmptyCallback op;
                            op = new AppContext.EmptyCallback() {
                                @Override
                                public void onEmptyValue(Object r) {
                                    group.setRemark(member, (String) r);
                                    ChatDatabase.getInstance().updateGroupMember(group, member);
                                    if (cb != null) {
                                        cb.onEmptyValue(r);
                                    }
                                }
                            };

                            ApiClient.ResultCallback apiCb = new ApiClient.ResultCallback() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (op != null) {
                                                op.onEmptyValue(s);
                                            }
                                        }
                                    });
                                    progress.postMessage(10001, null);
                                }

                                @Override
                                public void onFailure(int errorCode, JSONObject errorResponse) {
                                    progress.postMessage(10004, R.string.app_update_nickname_failed);
                                    progress.postMessage(10001, null);
                                }
                            };
                            progress.showProgressRes(R.string.app_rename_waiting);
                            HashMap<String, Object> m = new HashMap<>();
                            m.put("groupid", group.getId());
                            m.put("userid", String.valueOf(member.getId()));
                            m.put("remark", s);
                            ApiClient.updateMemberInfo(m, apiCb);
                        }
                        return true;
                    }
                });
    }

    /**
     * The owner dissolves the group through dismissGroup; anyone else removes themselves through
     * removeMember. Success, or a failure with code 404, runs the same local cleanup on the UI
     * thread and finishes the activity. Any other failure leaves local state alone and posts the
     * dismiss-failure string. Message 10001 is posted on every outcome.
     */
    final void quitOrDissolveGroup()
    {
        if (group.getOwner() == Contact.self)
        {
            ApiClient.dismissGroup(group, new ApiClient.ResultCallback()
            {
                @Override
                public final void onSuccess(JSONObject response)
                {
                    GroupInfoActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // An openid group only gets a local plain-text notice and keeps its
                            // group record. Any other group drops you from its members and is
                            // removed with ChatGroup.removeGroup.
                            if (group.hasOpenid()) {
                                ChatMessage.createPlainText(group, "您已退出公开群");
                            } else {
                                group.removeMember(Contact.self, true);
                                ChatGroup.removeGroup(group);
                            }
                            GroupInfoActivity.this.finish();
                        }
                    });
                    activityHelper.postMessage(10001, null);
                }

                @Override
                public final void onFailure(int errorCode, JSONObject errorResponse)
                {
                    // A 404 takes the same local cleanup path as success, so the screen closes and
                    // the group is cleaned up locally even though the call failed.
                    if (errorCode == 404)
                    {
                        GroupInfoActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                if (group.hasOpenid()) {
                                    ChatMessage.createPlainText(group, "您已退出公开群");
                                } else {
                                    group.removeMember(Contact.self, true);
                                    ChatGroup.removeGroup(group);
                                }
                                GroupInfoActivity.this.finish();
                            }
                        });
                    }
                    else
                    {
                        activityHelper.postMessage(10004, R.string.dismiss_group_fail);
                    }
                    activityHelper.postMessage(10001, null);
                }
            });
        }
        else
        {
            ApiClient.removeMember(group, Contact.self, new ApiClient.ResultCallback()
            {
                @Override
                public final void onSuccess(JSONObject response)
                {
                    GroupInfoActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            if (group.hasOpenid()) {
                                ChatMessage.createPlainText(group, "您已退出公开群");
                            } else {
                                group.removeMember(Contact.self, true);
                                ChatGroup.removeGroup(group);
                            }
                            GroupInfoActivity.this.finish();
                        }
                    });
                    activityHelper.postMessage(10001, null);
                }

                @Override
                public final void onFailure(int errorCode, JSONObject errorResponse)
                {
                    // Like the dismiss branch, a 404 from removeMember counts as completed: you
                    // are dropped locally, or get the openid notice, and the screen closes.
                    if (errorCode == 404)
                    {
                        GroupInfoActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                if (group.hasOpenid()) {
                                    ChatMessage.createPlainText(group, "您已退出公开群");
                                } else {
                                    group.removeMember(Contact.self, true);
                                    ChatGroup.removeGroup(group);
                                }
                                GroupInfoActivity.this.finish();
                            }
                        });
                    }
                    else
                    {
                        activityHelper.postMessage(10004, R.string.dismiss_group_fail);
                    }
                    activityHelper.postMessage(10001, null);
                }
            });
        }
    }
}
