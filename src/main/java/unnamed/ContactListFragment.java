/*
 * Shows the friend list with a fixed header (new-request entry and group-list entry), optional
 * real-name team rows, starred contacts and a letter index bar, and lets a search box narrow the
 * list. initViews reads the arguments and runs refreshList, which builds headers only when the
 * search is empty, filters contacts through filterContacts, creates the adapter and fills the
 * index bar. Every rebuild goes through reloadContacts, which tears down the headers and the
 * adapter before calling refreshList again. Search edits, group events, the activity handler and
 * the throttled scheduleRefresh all end there. Change listeners are created per instance,
 * registered in onActivityViewCreated and removed in onDestroy.
 */
package unnamed;

import cn.com.dormetra.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dormetra.phonecall.CallLog;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Session;
import cn.com.dormetra.ui.activity.ContactDetailActivity;
import cn.com.dormetra.ui.activity.GroupListActivity;
import cn.com.dormetra.ui.activity.MainActivity;
import cn.com.dormetra.ui.activity.NewContactRequestActivity;
import cn.com.dormetra.ui.activity.RealnameGroupContactsActivity;
import cn.com.dormetra.ui.layout.ClearEditText;
import cn.com.dormetra.ui.layout.QuickAlphabeticBar;
import cn.com.dormetra.ui.layout.RoundImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * 显示好友等联系人表
 * 可指定用于选择分组成员等用途
 */
public class ContactListFragment extends BaseFragment {
    ListView listView;
    //右侧字母导航区域
    QuickAlphabeticBar alphabetBar;
    /**
     * Passed to alphabetBar in initViews as the view that shows the touched letter.
     */
    TextView letterHint;
    //中间联系人列表数据适配器
    ContactListAdapter2 adapter;
    //列表中头部View
    View headerView;
    /**
     * 是否显示团队分组
     */
    boolean showRealNameGroups;
    //搜索输入框
    ClearEditText searchEdit;
    //列表项点击监听器
    ItemClickListener listener;

    //过滤后的联系人数据
    List<Contact> filteredContacts;
    /**
     * Holds the starred contacts when the search is empty and null while searching; it also
     * decides whether the ☆ entry appears in the index bar.
     */
    List<Contact> favoriteContacts;
    //显示好友验证请求的UI信息
    View newRequestView;
    /**
     * 团队联系人分隔头部
     */
    private View groupHeaderView;
    /**
     * Built afresh in each refreshList when team rows are shown. The change listeners reuse its
     * getView to rebind existing header rows in place.
     */
    private RealnameGroupAdapter groupAdapter;

    /**
     * Given to MainActivity in onAttach. Message 1 reloads only when the arguments carry
     * contactChanged set to true.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Bundle arguments = ContactListFragment.this
                            .getArguments();
                    if (arguments != null) {
                        boolean contactChanged = arguments
                                .getBoolean("contactChanged");
                        if (contactChanged) {
                            //刷新列表
                            reloadContacts();
                            adapter.notifyDataSetChanged();
                            // Clearing the flag makes later messages with what 1 do nothing until
                            // the flag is set again.
                            arguments.putBoolean("contactChanged", false);
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Holders of the team rows currently added as list headers. reloadContacts removes their
     * views, and the listeners find rows to rebind by matching holder.group.
     */
    private ArrayList<ContactAdapter.ContactViewHolder> viewHolders = new ArrayList<>();

    /**
     * 几个监听联系人变化事件的监听器 用于更新UI 以实例对象的形式创建
     */
    {
        // Change types 1, 2, 111 and 112 go through scheduleRefresh, so bursts of events collapse
        // into one reload. Types 101 to 103 only update the badge on the new-request entry: radius
        // 6 while CallLog.hasOngoing() is true, else 0.
        contactListener = new BatchedNotifier.Listener<Contact>() {
            @Override
            public void onChanged(
                    Contact contact,
                    int changeType, Object[] args) {
                switch (changeType) {

                    case 1:
                    case 2:
                    case 111:
                    case 112:
                        scheduleRefresh();
                        break;
                    case 101:
                    case 102:
                    case 103:
                        ((RoundImageView) newRequestView
                                .findViewById(R.id.headImage))
                                .setBadgeRadius(CallLog.hasOngoing() ? 6
                                        : 0);
                        break;
                }
            }
        };

        //群组变化事件通知
        groupListener = new BatchedNotifier.Listener<ChatGroup>() {
            @Override
            public void onChanged(ChatGroup chatGroup,
                                  int changeType, Object[] args) {
                ChatGroup group = chatGroup;
                // Events are ignored unless team rows are shown and the group is real-name. Change
                // types 1, 2, 101 and 102 rebuild the whole list. Types 3, 103 and 121 to 123 only
                // rebind the header row whose holder.group is that same group object, reusing its
                // view.
                if (!showRealNameGroups || !group.isRealName()) {
                    return;
                }

                switch (changeType) {
                    case 1:
                    case 2:
                    case 101:
                    case 102:
                        reloadContacts();
                        break;
                    case 3:
                    case 103:
                    case 121:
                    case 122:
                    case 123:
                        for (ContactAdapter.ContactViewHolder holder : viewHolders) {
                            if (holder.group == group) {
                                groupAdapter.getView(
                                        holder.position, holder.view, listView);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        //会话对象变化事件
        peerListener = new BatchedNotifier.Listener<Session>() {
            @Override
            public void onChanged(Session peer, int state,
                                  Object[] args) {
                // Rebinds each team row whose holder.group is the same object as peer.getType();
                // the other rows and the contact list are left as they are.
                for (ContactAdapter.ContactViewHolder holder : viewHolders) {
                    if (holder.group == peer.getType()) {
                        groupAdapter.getView(
                                holder.position, holder.view, listView);
                    }
                }
            }
        };
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a MainActivity host receives the handler, so message-driven reloads happen only
        // there.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setHandler(handler);
        }
    }

    /**
     * Turns team rows on; initViews reads this flag.
     */
    public static ContactListFragment newInstance() {
        ContactListFragment fragment = new ContactListFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("showRealNameGroups", true);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Set by refreshRunnable after each reload, and compared against by scheduleRefresh to
     * throttle. With its starting value of 0, the first scheduleRefresh posts without delay
     * whenever the device has been up for over a second.
     */
    private long lastRefreshTime = 0;
    //用于实现主线程消息调度
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * 刷新列表并记录刷新时间
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            reloadContacts();
            lastRefreshTime = SystemClock.elapsedRealtime();
        }
    };

    @Override
    public final int getLayoutId() {
        return R.layout.fragment_contact_list;
    }

    @Override
    public void initViews(View view) {

        //获取bundle
        Bundle arguments = getArguments();
        // Without arguments showRealNameGroups stays false and no team rows are built.
        if (arguments != null) {
            //是否显示团队列表 true:团队  false:其他
            showRealNameGroups = arguments.getBoolean(
                    "showRealNameGroups", false);
        }
        //获取控件
        alphabetBar = (QuickAlphabeticBar) view.findViewById(R.id.fast_scroller);
        letterHint = (TextView) view
                .findViewById(R.id.fast_scroller_letter_hint);
        listView = (ListView) view.findViewById(R.id.contactListView);
        searchEdit = (ClearEditText) view.findViewById(R.id.location_search);

        alphabetBar.setTextView(letterHint);

        // The first build runs before any adapter is set. Later calls come through reloadContacts,
        // which detaches the adapter first, so refreshList always adds headers before setAdapter.
        refreshList();

    }

    private void refreshList() {
        // A null searchEdit counts as an empty search. Any non-empty text skips all header rows,
        // so a search shows only matching contacts.
        String searchText = searchEdit == null? "" : searchEdit.getText().toString();
        if (TextUtils.isEmpty(searchText)) {
            listView.addHeaderView(
                    headerView = createHeaderView());
            if (showRealNameGroups) {
                groupAdapter = new RealnameGroupAdapter(getActivity());
                // The team separator is added only when there is at least one team.
                if (groupAdapter.getCount() > 0) {
                    groupHeaderView = LayoutInflater.from(getActivity())
                            .inflate(R.layout.contact_listitem_seperator, listView, false);
                    TextView textView = (TextView) groupHeaderView
                            .findViewById(R.id.name);
                    textView.setText("团队联系人");
                    listView.addHeaderView(groupHeaderView);
                }
                viewHolders.clear();
                // Each non-pending team becomes its own header view built directly by
                // groupAdapter. Its holder is kept in viewHolders, and its own click listener
                // opens the team, because the list's item listener ignores header positions.
                for (int i = 0; i < groupAdapter.getCount(); i++) {
                    if (!groupAdapter.isPending(i)) {
                        final View view = groupAdapter.getView(i, null, listView);
                        listView.addHeaderView(view);
                        ContactAdapter.ContactViewHolder tag = (ContactAdapter.ContactViewHolder) view
                                .getTag();
                        if (tag.group.isSelfOwnedWithMembers(true)) {
                            tag.badgeView.setVisibility(View.VISIBLE);
                        }
                        viewHolders.add(tag);
                        final ContactAdapter.ContactViewHolder holder = tag;
                        view.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                ContactListFragment.this.openGroup(holder.group);
                            }
                        });
                    }
                }
            }
        }

        // 更新listview中联系人的数据
        filterContacts();
        // Subclasses override createAdapter to read filteredContacts and favoriteContacts, so
        // filterContacts must run first.
        adapter = createAdapter();
        listView.setAdapter(adapter);
        List<Contact> fav = this.favoriteContacts;
        // The index letters are rebuilt from scratch: ↑ always comes first, ☆ appears only with
        // starred contacts, then each distinct index letter follows in list order.
        alphabetBar.letters.clear();
        //添加上 向上 和 收藏 的提示
        alphabetBar.letters.add("↑");
        if (fav != null && fav.size() > 0) {
            alphabetBar.letters.add("☆");
        }
        String letter;
        // 得到所有列表中联系人拼音首字符的大写 用于右侧导航栏显示
        for (Contact contact : filteredContacts) {
            letter = contact.getIndexLetter().toString();
            if (!alphabetBar.letters.contains(letter)) {
                alphabetBar.letters.add(letter);
            }
        }
        //条目不超过两个的时候就要隐藏导航栏了
        if (alphabetBar.letters.size() <= 2) {
            // For example, ↑ and ☆ with no contacts, or ↑ plus the single letter A, gives two
            // entries and hides the bar; ↑, A and B shows it.
            alphabetBar.setVisibility(View.GONE);
        } else {
            alphabetBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final boolean shouldIntercept(int keyCode) {
        // Back while the search box has focus clears the text, which reloads the full list through
        // the text watcher. It returns true so the key is consumed; any other case lets the key
        // pass on.
        if (keyCode == KeyEvent.KEYCODE_BACK && searchEdit != null && searchEdit.hasFocus()) {
            System.out.println("不居中");
            searchEdit.setText("");
            listView.requestFocus();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // setIsLeft(true) is called only when a search term is still present on return.
        if(!TextUtils.isEmpty(searchEdit.getText())) {
            searchEdit.setIsLeft(true);
        }

    }

    @Override
    public void onDestroy() {
        // Removes the listeners added in onActivityViewCreated, and a refresh they left pending.
        Contact.removeListener(contactListener);
        ChatGroup.removeChangeListener(groupListener);
        Session.removeListener(peerListener);
        mainHandler.removeCallbacks(refreshRunnable);
        super.onDestroy();
    }

    /**
     * Subclasses override this to return a selection adapter over the same lists.
     */
    ContactListAdapter2 createAdapter() {
        return new ContactListAdapter2(getActivity(),
                filteredContacts, favoriteContacts);
    }

    /**
     * 页面创建的时候就显示的头部信息
     */
    View createHeaderView() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Assigns headerView here as well; refreshList assigns the same value again when it adds
        // the header.
        headerView = inflater.inflate(
                R.layout.contact_listview_header, listView, false);

        // 添加"新请求"View
        newRequestView = headerView
                .findViewById(R.id.newRequestView);
        newRequestView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),//上下文
                        NewContactRequestActivity.class);
                getActivity().startActivity(intent);
            }
        });
        //初始化UI信息
        ((RoundImageView) newRequestView.findViewById(R.id.headImage))
                .setBadgeRadius(CallLog.hasOngoing() ? 6 : 0);


        // 添加"群聊"View
        View groupListView = headerView
                .findViewById(R.id.groupListView);
        groupListView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openGroupList();
            }
        });
        return headerView;
    }

    /**
     * 打开团队列表
     */
    void openGroupList() {
        Intent intent = new Intent(getActivity(),
                GroupListActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * 打开团队联系人页面
     */
    protected void openGroup(ChatGroup group) {
        Intent intent = new Intent(getActivity(),
                RealnameGroupContactsActivity.class);
        intent.putExtra("groupid", group.getId());
        getActivity().startActivity(intent);
    }

    /**
     * Subclasses override this to toggle selection instead. Here the view argument is not used and
     * only the contact id is sent.
     */
    void openContactDetail(View view, Contact contact) {
        Intent intent = new Intent(getActivity(),
                ContactDetailActivity.class);
        intent.putExtra("contact_id", contact.getId());
        getActivity().startActivity(intent);

    }

    /**
     * 过滤联系人 并赋值  用于搜索功能
     */
    void filterContacts() {
        // Reads searchEdit without a null check, so this must run after initViews has found the
        // view.
        String keywordText = searchEdit.getText().toString();//得到输入的搜索
        List<Contact> contacts = loadContacts();
        if (!TextUtils.isEmpty(keywordText)) {
            List<Contact> filtered = new ArrayList<>();
            // The keyword is upper-cased with the default locale before matching.
            String keyword = keywordText.toUpperCase(Locale.getDefault());
            Contact contact;
            String name;
            for (Contact contact2 : contacts) {
                contact = contact2;
                name = contact.getNameOrDefault();
                // A contact is kept if its name contains the keyword, its pinyin string starts
                // with it, its pinyin contains it, or its display phone contains it. For example,
                // typing 13 keeps any contact whose display phone contains 13.
                if (name.indexOf(keyword) != -1
                        || PinyinUtils.toPinyinString(name).startsWith(
                        keyword)
                        || PinyinUtils.toPinyin(name).contains(keyword)
                        || contact.getDisplayPhone(true).contains(keyword)) {
                    filtered.add(contact);
                } else {
                    new HashSet<>();
                    contact.isInGroup();

                }
            }
            contacts = filtered;
        }
        //过滤后的联系人数据
        filteredContacts = contacts;
        //没有搜索词时获取星标联系人，否则为null
        favoriteContacts = (TextUtils.isEmpty(keywordText)) ? new ArrayList<>(Contact.getStarred())
                : null;
    }

    /**
     * Sets up the list, index bar and search listeners, then registers the three change listeners
     * last. onDestroy removes those three.
     */
    @Override
    public final void onActivityViewCreated(Activity arg0, View arg1) {
        //点击列表会跳转至列表内容的详情介绍
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                //获取edittext的数据
                Editable text = searchEdit.getText();
                //edittext内容为空
                if (TextUtils.isEmpty(text)) {
                    //隐藏键盘
                    ViewUtils.hideSoftInput(getActivity(), searchEdit);
                    listView.requestFocus();//转移焦点
                }
                // Header rows (the fixed header, the team separator and the team rows) sit below
                // getHeaderViewsCount and handle their own clicks, so they are skipped here.
                if (position < listView.getHeaderViewsCount()) {
                    return;
                }
                Object item = listView.getItemAtPosition(position);
                // Only Contact items open details; the optional ItemClickListener is notified
                // afterwards.
                if (item instanceof Contact) {
                    Contact contact = (Contact) item;

                    openContactDetail(view, contact);

                    if (listener != null) listener.onItemClicked();
                }
            }
        });

        //字母导航栏点击跳转
        alphabetBar.setOnTouchingLetterChangedListener(new QuickAlphabeticBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // i stays 0 for an empty string, so the lookup then uses the character with code
                // 0.
                int i = 0;
                int headerViewsCount = listView.getHeaderViewsCount();

                Editable text = searchEdit.getText();
                if (TextUtils.isEmpty(text)) {
                    ViewUtils.hideSoftInput(getActivity(), searchEdit);
                    listView.requestFocus();
                }
                if (s.equals("↑")) {
                    listView.setSelection(0);//直接把索引设为0表示跳转至顶部
                } else if (s.equals("☆")) {
                    // The ☆ entry jumps to the first adapter row, right after all headers.
                    listView.setSelection(headerViewsCount);//跳转至星标联系人
                } else {
                    if (s.length() != 0) {
                        i = s.charAt(0);//得到第一个字符对应的unicode编码
                    }
                    // Adapter positions exclude headers, so the header count is added. For
                    // example, with 3 header rows and section A at adapter position 5, the list
                    // selects row 8. When the section is not found, the scroll stays where it is.
                    int position = adapter.getSectionPosition(Character.toString((char) i));
                    if (position != -1) {//找到该字母对应的位置时
                        listView.setSelection(position + headerViewsCount);
                    }
                }
            }
        });
        //搜索框内容变化时刷新列表
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Each keystroke rebuilds the whole list, headers included, through
                // reloadContacts.
                reloadContacts();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        Contact.addListener(contactListener);
        ChatGroup.addChangeListener(groupListener);
        Session.addListener(peerListener);
    }

    /**
     * Returns a new list copied from the friends, so the caller owns it. The select subclass
     * overrides this.
     */
    List<Contact> loadContacts() {
        return new ArrayList<>(Contact.getFriends());
    }

    private BatchedNotifier.Listener<Contact> contactListener;
    /**
     * RealnameGroupAdapter加载实名团队数据，然后显示出来
     */
    static final class RealnameGroupAdapter extends ContactAdapter {

        public RealnameGroupAdapter(Context context) {
            super(context, false);
        }

        @Override
        public final void load() {
            // Holds every group returned by getRealNameGroups(true); refreshList turns each
            // non-pending one into a header row.
            groups = new ArrayList<>(ChatGroup.getRealNameGroups(true));
        }

        @Override
        public final View createView(int position, View convertView, ViewGroup parent) {
            // The base view is created first. Its tag holder is then given the team's display name
            // and, for self-owned teams with members, a visible badge.
            convertView = super.createView(position, convertView, parent);
            ContactAdapter.ContactViewHolder holder = (ContactAdapter.ContactViewHolder) convertView
                    .getTag();
            holder.nameView.setText(holder.group.getDisplayName());
            //是否是自己创建且有成员的团队
            if (holder.group.isSelfOwnedWithMembers(true)) {
                holder.badgeView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    /**
     * 团队变化监听器
     */
    private BatchedNotifier.Listener<ChatGroup> groupListener;

    //会话变化监听器
    private BatchedNotifier.Listener<Session> peerListener;

    /**
     * Notified after a contact row has opened its details; set through setListener.
     */
    public static interface ItemClickListener {
        public void onItemClicked();
    }

    /**
     * Posts notifyDataSetChanged to the main thread so callers on any thread can use it. The
     * adapter field is read when the post runs, not when this is called.
     */
    public final void refreshAdapter() {
        MainThread.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    public final void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * 用于刷新这个界面，调用层次有点多， 注意下
     */
    public final void reloadContacts() {
        // Headers are removed and their fields nulled first, then the adapter is detached. This
        // lets refreshList add new headers to an empty list without duplicating the old ones.
        if (headerView != null) {
            listView.removeHeaderView(headerView);
            headerView = null;
        }
        if (groupHeaderView != null) {
            this.listView.removeHeaderView(this.groupHeaderView);
            this.groupHeaderView = null;
        }
        for (ContactAdapter.ContactViewHolder holder1 : viewHolders) {
            this.listView.removeHeaderView(holder1.view);
        }
        this.viewHolders.clear();
        this.listView.setAdapter(null);
        refreshList();
    }

    /**
     * 主线程延迟调度
     */
    final void scheduleRefresh() {
        // Reloads at once when more than 1000 ms have passed since the last reload, or when the
        // clock reads earlier than it; otherwise the reload is delayed 100 ms. Either way, any
        // pending run is cancelled first so only one is queued. For example, with lastRefreshTime
        // 5000, a call at 5600 posts with a 100 ms delay and a call at 6200 posts immediately.
        long currentTime = SystemClock.elapsedRealtime();
        if(currentTime < lastRefreshTime || currentTime - lastRefreshTime > 1000){
            mainHandler.removeCallbacks(refreshRunnable);
            mainHandler.post(refreshRunnable);

        }else {
            mainHandler.removeCallbacks(refreshRunnable);
            mainHandler.postDelayed(refreshRunnable, 100);

        }
    }
}
