/*
 * Lists the members of one chat group, narrowed by a search box that matches names, pinyin and
 * phone numbers, and opens a member's detail screen on tap. The group comes from the "groupid"
 * extra. initViews builds the list and registers a ChatGroup change listener and a Session
 * listener, and onDestroy removes them. Group change events update the adapter and post message
 * 20101 or 20102, which onMessage turns into a list refresh or a toast and finish. Owners also get
 * a context menu to edit a member's remark or nickname and to promote a member, and the invite
 * entry is shown or hidden by the group's ownership state.
 */
package cn.com.dormetra.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Conversation;
import cn.com.dormetra.phonecall.Session;
import cn.com.dormetra.ui.layout.ClearEditText;
import cn.com.dormetra.ui.layout.MxPositionIndicatorView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import unnamed.BatchedNotifier;
import unnamed.ContactListAdapter2;
import unnamed.FileLogger;
import unnamed.PinyinUtils;
import unnamed.ViewUtils;

public class GroupContactsActivity extends BaseActivity {
    ListView contactListView;
    ClearEditText searchEdit;
    ChatGroup group;
    /**
     * Rebuilt from the group's member set by filterContacts each time the search text changes.
     */
    ArrayList<Contact> filteredContacts;

    ContactListAdapter2 contactAdapter;

    @Override
    public int getLayoutResId() {
        return R.layout.group_contacts_activity;
    }

    @Override
    public void initViews() {
        super.initViews();
        FileLogger.debug("initLayout");
        contactListView = (ListView) findViewById(R.id.contacts_list);
        searchEdit = (ClearEditText) findViewById(R.id.contacts_search);

        // When the group is not found, the activity toasts and finishes, and neither listener is
        // registered.
        group = ChatGroup.findGroupById(getIntent().getStringExtra("groupid"));
        if (group == null) {
            ViewUtils.showToast("群已被删除");
            finish();
        } else {
            // Only the group owner gets the long-press menu for editing and promoting members.
            if (group.isSelfOwner()) {
                contactListView.setOnCreateContextMenuListener(contextMenuListener);
            }

            onPptEnded();
            getActionBar().setTitle(group.getDisplayName());

            updateAdapter();

            ChatGroup.addChangeListener(groupChangeListener);
            Session.addListener(contactChangeListener);
        }
    }

    final void filterContacts() {
        String keyword = searchEdit.getText().toString();
        // The member set is copied into a new list, so the displayed order follows the set's
        // iteration order.
        filteredContacts = filterByKeyword(new ArrayList<Contact>(group.getMemberSet()), keyword);
    }

    /**
     * An empty or null keyword returns the input list itself. Otherwise a contact is kept if its
     * name contains the keyword, its PinyinUtils.toPinyinString starts with it, its toPinyin
     * result contains it, or its display phone contains it; the checks run in that order and the
     * first match adds it once.
     */
    private static ArrayList<Contact> filterByKeyword(ArrayList<Contact> contacts, String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            ArrayList<Contact> selectedContacts = new ArrayList<>();

            // Letters are compared in upper case, so typing "zh" searches for "ZH". Digits are
            // unchanged, so "138" matches any display phone that contains 138.
            keyword = keyword.toUpperCase(Locale.getDefault());

            for (Contact contact : contacts) {
                String name = contact.getNameOrDefault();
                if (name.indexOf(keyword) != -1) {
                    selectedContacts.add(contact);
                } else if (PinyinUtils.toPinyinString(name).startsWith(keyword)) {
                    selectedContacts.add(contact);
                } else if (PinyinUtils.toPinyin(name).contains(keyword)) {
                    selectedContacts.add(contact);
                } else if (contact.getDisplayPhone(true).contains(keyword)) {
                    selectedContacts.add(contact);
                } else {
                    new HashSet<Contact>();
                    contact.isInGroup();
                }
            }
            return selectedContacts;
        } else {
            return contacts;
        }
    }

    /**
     * A new adapter is created on each call rather than updating the old one, so contactAdapter
     * always points at the list for the current keyword.
     */
    void updateAdapter() {
        filterContacts();
        contactAdapter = new ContactAdapter(this, group, filteredContacts);
        contactListView.setAdapter(contactAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If there is search text, the edit is marked with setIsLeft(true); otherwise the soft
        // keyboard is hidden and focus moves to the list.
        if (!TextUtils.isEmpty(searchEdit.getText())) {
            searchEdit.setIsLeft(true);
        } else {
            onCallConnected();
            contactListView.requestFocus();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ChatGroup.removeChangeListener(groupChangeListener);
        Session.removeListener(contactChangeListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;
        // Back while the search box has focus clears it, which re-filters through the text
        // watcher, and moves focus to the list. The key is consumed, so the activity stays open;
        // in every other case the parent handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchEdit.hasFocus()) {
                searchEdit.setText("");
                contactListView.requestFocus();
                processed = true;
            }
        }
        if (!processed) {
            processed = super.onKeyDown(keyCode, event);
        }
        return processed;
    }

    @Override
    public final void initListeners(Activity mainActivity) {

        contactListView.setOnItemClickListener(itemClickListener);

        findViewById(R.id.itemGroupInvite).setOnClickListener(inviteClickListener);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                String input = s.toString();
                // The old adapter is detached before updateAdapter builds and sets the one for the
                // new text.
                contactListView.setAdapter(null);
                updateAdapter();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void onCallConnected() {
        ViewUtils.hideSoftInput(this, searchEdit);
    }

    // 联系人列表item的点击监听器
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                long arg3) {
            openContactDetail(position);
        }

    };

    protected void openContactDetail(int position) {
        // The keyboard is hidden only when no search text is entered.
        if (TextUtils.isEmpty(searchEdit.getText())) {
            onCallConnected();
            contactListView.requestFocus();
        }

        // 只有联系人条目才进入联系人详情
        Object item = contactListView.getItemAtPosition(position);
        // Only Contact rows open the detail screen; its id is passed as "contact_id".
        if (item instanceof Contact) {
            Intent intent = new Intent(GroupContactsActivity.this,
                    ContactDetailActivity.class);
            intent.putExtra("contact_id", ((Contact) item).getId());
            startActivity(intent);
        }
    }

    // inviteListener
    View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //筛选
            ArrayList<Session> appSessions = Session.findByTypeAndStatus(group, true);

            //转换为下一级使用的ID列表
            ArrayList<Integer> appSessionIDs = new ArrayList<>();
            for (Session appSession : appSessions) {
                appSessionIDs.add(appSession.getId());
            }

            //发送给GroupInviteApplicationActivity
            Intent intent = new Intent(GroupContactsActivity.this, GroupInviteApplicationActivity.class);
            intent.putExtra("application_list", appSessionIDs);
            startActivity(intent);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.group_contacts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean processed = true;
        switch (menuItem.getItemId()) {
            case R.id.menu_enter_conversation: {
                // The conversation is looked up with Conversation.findByContact(group, true), and
                // its session id opens SessionActivity under the "id" extra.
                Conversation session = Conversation.findByContact(group, true);
                Intent intent = new Intent(this, SessionActivity.class);
                intent.putExtra("id", session.getSessionId());
                startActivity(intent);
                break;
            }
            default:
                processed = super.onOptionsItemSelected(menuItem);
                break;
        }
        return processed;
    }

    private void onPptEnded() {
        // Show append button only for organizers
        if (group.isSelfOwnedWithMembers(true)) {
            findViewById(R.id.itemGroupInvite).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.itemGroupInvite).setVisibility(View.GONE);
        }
    }

    @Override
    public final void onMessage(Message msg) {
        // 20101 refreshes the current adapter; 20102 toasts that the group was deleted and
        // finishes.
        switch (msg.what) {
            case 20101:
                contactAdapter.notifyDataSetChanged();
                break;
            case 20102:
                activityHelper.showToast("群组已删除");
                finish();
                break;
            default:
                break;
        }
    }

    BatchedNotifier.Listener<ChatGroup> groupChangeListener = new BatchedNotifier.Listener<ChatGroup>() {
        @Override
        public void onChanged(ChatGroup obj, int what, Object[] args) {
            // Events for other groups are ignored. Codes 2 and 102 lead to 20102, 121 inserts and
            // 122 removes the contact in args[0], and 123 only refreshes. The list change is made
            // here, and the redraw then comes through message 20101.
            if (obj == group) {
                switch (what) {
                    case 2:
                    case 102:
                        activityHelper.sendMessage(20102, Integer.valueOf(what));
                        break;
                    case 121:
                    case 122:
                        if (args.length > 0) {
                            if (args.length > 0 && args[0] instanceof Contact) {
                                Contact contact = (Contact) args[0];
                                if (what == 121) {
                                    contactAdapter.insertContact(contact);
                                } else {
                                    contactAdapter.removeContact(contact);
                                }
                                activityHelper.sendMessage(20101, Integer.valueOf(what));
                            }
                        }
                        break;
                    case 123:
                        activityHelper.sendMessage(20101, Integer.valueOf(what));
                        break;
                    default:
                        break;
                }
            }
        }
    };

    BatchedNotifier.Listener<Session> contactChangeListener = new BatchedNotifier.Listener<Session>() {
        @Override
        public void onChanged(Session obj, int what, Object[] args) {
            // Only sessions whose type is this group change the invite entry's visibility.
            if (obj.getType() == group) {
                onPptEnded();
            }
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item ids are the string resource ids of their titles, so each case matches what
        // contextMenuListener added. The method returns true for every item.
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();

        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Contact contact = (Contact) contactListView.getItemAtPosition(aMenuInfo.position);

            // 菜单项的id即其标题的字符串资源id
            switch (item.getItemId()) {
                case R.string.member_menu_edit_nickname:
                    GroupInfoActivity.editMemberNickname(this, activityHelper, group, contact, null);
                    break;
                case R.string.member_menu_edit_remark:
                    GroupInfoActivity.editMemberRemark(this, activityHelper, group, contact, null);
                    break;
                case R.string.member_menu_promote:
                    GroupInfoActivity.promoteMember(activityHelper, group, contact);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The header shows the member's group display name. Real-name groups offer a remark
            // edit and others a nickname edit, and promote is added only for members other than
            // the user.
            if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
                Contact contact = (Contact) contactListView.getItemAtPosition(aMenuInfo.position);

                menu.setHeaderTitle(group.getMemberDisplayName(contact));
                if (group.isRealName()) {
                    menu.add(Menu.NONE, R.string.member_menu_edit_remark, Menu.NONE, R.string.member_menu_edit_remark);
                } else {
                    menu.add(Menu.NONE, R.string.member_menu_edit_nickname, Menu.NONE, R.string.member_menu_edit_nickname);
                }
                if (!contact.isSelf()) {
                    menu.add(Menu.NONE, R.string.member_menu_promote, Menu.NONE, R.string.member_menu_promote);
                }
            }
        }
    };

    /**
     * Draws each member with the item_group_others layout and marks members for whom
     * group.isAttacher is true.
     */
    static final class ContactAdapter extends ContactListAdapter2 {
        ChatGroup group;

        public ContactAdapter(Activity ctx, ChatGroup group, ArrayList<Contact> list) {
            super(ctx, list, null);
            this.group = group;
        }

        @Override
        public final View getItemView(int position, View convertView, ViewGroup parentView) {
            convertView = super.inflateItem(position, convertView, parentView, R.layout.item_group_others);
            Contact contact = (Contact) getItem(position);

            MxPositionIndicatorView pos = (MxPositionIndicatorView) convertView.findViewById(R.id.groupItemOrganizerPositionView);
            ImageView img = (ImageView) convertView.findViewById(R.id.groupItemOrganizerImg);
            // The position indicator is bound to the row's image before the image's visibility is
            // set.
            pos.bindImageView(img);

            // Visibility is set in both branches because rows are reused through convertView.
            // INVISIBLE, unlike GONE, keeps the image's space, so rows keep the same layout.
            if (group.isAttacher(contact)) {
                img.setVisibility(View.VISIBLE);
            } else {
                img.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }
}
