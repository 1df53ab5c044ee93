/*
 * Manages the users of one box. initViews loads the box from the box_id extra and calls
 * refreshView, which sets button visibility from the box's isManagedByMe checks and the scanned
 * flag and rebuilds the list. Adding others goes through PickContactActivity (request 0) and
 * onActivityResult. Adding oneself calls the server directly. Removing goes through removeUser,
 * reached from the context menu (offered only to a manager) or from the abandon button for
 * oneself. After each server success the local box data is updated and refreshView runs on the UI
 * thread.
 */
package cn.com.dormetra.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.ChatMessage;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppContext;
import unnamed.ContactListAdapter2;
import unnamed.ViewUtils;

public class BoxUsersActivity extends BaseActivity {
    
    private Button addButton;
    private Button selfAddButton;
    private Button abandonButton;
    private ListView userList;
    Contact box;
    private ContactListAdapter2 userAdapter;
    
    /**
     * Comes from the scaned_box extra; it affects self-add visibility and whether becomeUser or
     * addUsers is called.
     */
    boolean scannedBox = false;
    
    @Override
    public final int getLayoutResId() {
        return R.layout.activity_box_user;
    }
    
    @Override
    public final void initViews() {
        super.initViews();
        userList = (ListView) findViewById(R.id.box_user_list);
        addButton = (Button) findViewById(R.id.box_user_add_btn);
        selfAddButton = (Button) findViewById(R.id.box_user_self_add_btn);
        abandonButton = (Button) findViewById(R.id.box_user_abandon_btn);
        // The empty view is shown while the adapter has no users.
        userList.setEmptyView(findViewById(R.id.empty_view));
        Intent intent = getIntent();
        long boxId = intent.getLongExtra("box_id", -1);
        if (boxId < 0) {
            finish();
            return;
        }
        box = Contact.getById(boxId);
        if (box == null) {
            finish();
            return;
        }
        // Read after the box checks, because the screen may already be closing.
        scannedBox = intent.getBooleanExtra("scaned_box", false);
        getActionBar().setTitle(String.format("[%s]使用人", box.getName()));
        refreshView();
    }

    @Override
    public final void initListeners(Activity activity) {
        super.initListeners(activity);
        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Contact contactDetail = (Contact) userList.getItemAtPosition(position);
                Intent intent = new Intent(BoxUsersActivity.this, ContactDetailActivity.class);
                intent.putExtra("contact_id", contactDetail.getId());
                startActivity(intent);
            }
        });
        // The context menu is attached only once, here; later refreshView calls do not add or
        // remove it.
        if(box.isManagedByMe(true,false)) {
            userList.setOnCreateContextMenuListener(contextMenuListener);
        }
        
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At most 5 users: with 5 already present, adding is refused before the picker
                // opens.
                if (box.getUserIds().size() >= 5) {
                    ViewUtils.showToast("设备最多添加5位使用人");
                    return;
                }
                Intent intent = new Intent(BoxUsersActivity.this, PickContactActivity.class);
                intent.putExtra("multi-select", true);
                intent.putExtra("max", 5);
                intent.putExtra("title", "添加使用人");
                ArrayList<Long> disabledIdList = new ArrayList<Long>();
                disabledIdList.add(box.getId());
                // Current users are passed both as disabled and as preselected, together with the
                // box itself and every contact of the other type.
                disabledIdList.addAll(box.getUserIds());
                for (Contact contactItem : Contact.getAll()) {
                    if (contactItem.isOtherType()) {
                        disabledIdList.add(contactItem.getId());
                    }
                }
                intent.putExtra("disabledIdList", disabledIdList);
                ArrayList<Long> selectedIdList = new ArrayList<Long>();
                selectedIdList.addAll(box.getUserIds());
                intent.putExtra("selectedIdList", selectedIdList);
                startActivityForResult(intent, 0);
            }
        });
        
        selfAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (box.getUserIds().size() >= 5) {
                    ViewUtils.showToast("设备最多添加5位使用人");
                    return;
                }
                
                // The list holds only the user's own id, so the success path takes the become-user
                // branch.
                final ArrayList<Long> list = new ArrayList<Long>();
                list.add(Contact.self.getId());
                activityHelper.showProgress("操作中，请稍候...");
                ApiClient.ResultCallback callback = new ApiClient.ResultCallback() {

                    @Override
                    public void onSuccess(JSONObject result) {
                        // The self case updates the box locally and writes a chat note; any other
                        // list only reports that invitations were sent.
                        if (list.size() == 1 && list.get(0) == Contact.self.getId()) {
                            activityHelper.dismissProgress("您已成为使用人");
                            box.addUserIds(list);
                            ChatMessage.createContactPlainText(box, "您已成为使用人");
                        } else {
                            activityHelper.dismissProgress("邀请信息已发送");
                        }
                        // refreshView touches views, so it is posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshView();
                            }
                        });
                    }
                    
                    @Override
                    public void onFailure(int statusCode, JSONObject result) {
                        activityHelper.dismissProgress("操作失败，请重试");
                    }
                };
                // A scanned box uses becomeUser for oneself; otherwise the own id goes through
                // addUsers with an empty third argument.
                if (scannedBox && list.size() == 1 && list.get(0) == Contact.self.getId()) {
                    ApiClient.becomeUser(box.getId(), callback);
                } else {
                    ApiClient.addUsers(box.getId(), list, "", callback);
                }
            }
        });
        
        abandonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final BoxUsersActivity activity = BoxUsersActivity.this;
                new AlertDialog.Builder(activity)
                    .setTitle("放弃使用人权限")
                    .setMessage("确定放弃此会议终端的使用人权限？")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, 
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Giving up one's own access reuses removeUser with the own contact.
                            activity.removeUser(Contact.self);
                        }
                    })
                    .show();
            }
        });
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0: {
                    long[] ids = data.getLongArrayExtra("cn.com.dormetra.selected_contact_ids");
                    // The limit checks the raw selection, which includes the preselected current
                    // users: with users 7 and 8 and picks 7, 8, 9, 10, 11, three new ids remain
                    // and the total reaches 5.
                    if (ids.length > 5) {
                        ViewUtils.showToast("您选择的人数过多");
                        return;
                    }
                    final ArrayList<Long> list = AppContext.toLongList(ids);
                    // Existing users are dropped, so picks [7, 8, 9] with users [7] leave [8, 9];
                    // if nothing new remains, a toast is shown.
                    list.removeAll(box.getUserIds());
                    if (list.size() == 0) {
                        ViewUtils.showToast("您尚未勾选新的使用人");
                        return;
                    }
                    String names = "";
                    for (Long contactId : list) {
                        Contact contact = Contact.getById(contactId);
                        // A separator is added only before the second and later names: A and B
                        // give "A、B".
                        names = (names.length() == 0) ? names : (names + "、");
                        names += contact.getName();
                    }
                    String message = String.format(
                            "您已选择将%s增加至使用人列表，对方将收到您发送的邀请信息，对方确认同意后即可成为使用人", names);
                    String title = "增加使用人";
                    new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activityHelper.showProgress("操作中，请稍候...");
                                            ApiClient.ResultCallback callback = 
                                                    new ApiClient.ResultCallback() {
                                                
                                                @Override
                                                public void onSuccess(JSONObject result) {
                                                    if (list.size() == 1 && list.get(0) == Contact.self.getId()) {
                                                        activityHelper.dismissProgress("您已成为使用人");
                                                        box.addUserIds(list);
                                                        ChatMessage.createContactPlainText(box, "您已成为使用人");
                                                    } else {
                                                        activityHelper.dismissProgress("邀请信息已发送");
                                                    }
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            refreshView();
                                                        }
                                                    });
                                                }
                                                
                                                @Override
                                                public void onFailure(int statusCode, JSONObject result) {
                                                    activityHelper.dismissProgress("操作失败，请重试");
                                                }
                                            };
                                            // The same branch choice as self-add: becomeUser only
                                            // for a scanned box with just the own id, otherwise
                                            // addUsers.
                                            if (scannedBox && list.size() == 1 && list.get(0) == Contact.self.getId()) {
                                                ApiClient.becomeUser(box.getId(), callback);
                                            } else {
                                                ApiClient.addUsers(box.getId(), list, "", callback);
                                            }
                                        }
                                    }).show();
                    break;
                }
            }
        }
    }
    
    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Only adapter-backed views supply a position, so other menu sources get no items.
            if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
                final Contact contactDetail = (Contact) 
                        userList.getItemAtPosition(acmi.position);
                menu.setHeaderTitle(contactDetail.getName());
                // Item id 1 matches case 1 in onContextItemSelected.
                menu.add(0, 1, 0, "删除此使用人");
            }
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Contact contactDetail = (Contact) 
                    userList.getItemAtPosition(acmi.position);
            switch (item.getItemId()) {
                case 1: {
                    removeUser(contactDetail);
                }
            }
        }
        // Every context item is reported as handled, whether or not it matched.
        return true;
    }

    /**
     * 刷新界面，包括视图隐藏等
     */
    final void refreshView() {
        // The add button appears only when isManagedByMe(true, false) holds. The self-add button is
        // hidden once isManagedByMe(false, true) holds, or when the box was not scanned and
        // isManagedByMe(true, false) fails.
        addButton.setVisibility(box.isManagedByMe(true, false) ? View.VISIBLE : View.GONE);
        
        // The scanned flag lets a non-manager add themself to a scanned box.
        if ((!scannedBox && !box.isManagedByMe(true, false)) || box.isManagedByMe(false, true)) {
            selfAddButton.setVisibility(View.GONE);
        } else {
            selfAddButton.setVisibility(View.VISIBLE);
        }
        
        // Abandon is shown only to someone for whom isManagedByMe(false, true) holds.
        abandonButton.setVisibility(box.isManagedByMe(false, true) ? View.VISIBLE : View.GONE);
        // A new adapter is built on each call, so locally added or removed users show without a
        // reload.
        userAdapter = new ContactListAdapter2(this, box.getUsers(), null, false);
        userList.setAdapter(userAdapter);
    }
    
    /**
     * Shared by the context menu and the abandon button; the box is changed locally only after the
     * server accepts the removal.
     */
    final void removeUser(final Contact contact) {
        activityHelper.showProgress("操作中，请稍候...");
        ApiClient.removeUser(box.getId(), contact, new ApiClient.ResultCallback() {
            
            @Override
            public void onSuccess(JSONObject result) {
                // Success posts message code 10001 through the helper instead of calling
                // dismissProgress, which only the failure path calls here.
                activityHelper.postMessage(10001, null);
                box.removeUser(contact);
                
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshView();
                    }
                });
            }
            
            @Override
            public void onFailure(int statusCode, JSONObject result) {
                activityHelper.dismissProgress("操作失败，请重试");
            }    
        });
    }

    
}
