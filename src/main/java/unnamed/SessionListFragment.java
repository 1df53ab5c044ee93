/*
 * Shows the conversation list under a header row that reports network, server and SIP registration
 * state, with a link that opens PCLoginActivity in kick mode. initViews builds the views and
 * registers three notifier listeners plus a broadcast receiver. Each listener moves to the UI
 * thread and calls sessionAdapter.postNotify, and onDestroy removes them all. Row clicks open
 * SessionActivity, long presses offer deletion, and a selection redraws the old and new rows
 * directly. CallManager registration callbacks set the registered flag that updateHeaderStatus
 * reads.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.CallManager;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Conversation;
import cn.com.dormetra.phonecall.PhoneListener;
import cn.com.dormetra.ui.activity.PCLoginActivity;
import cn.com.dormetra.ui.activity.SessionActivity;

import org.linphone.core.LinphoneCore;

/**
 * Lists the chat sessions, with a header showing the connection state.
 */
public final class SessionListFragment extends BaseFragment implements PhoneListener.RegistrationListener {
    private ListView listView = null;
    private View headerView = null;
    /**
     * Created in initViews. The listener runnables and the time-tick receiver call postNotify on
     * it, so it must exist before they are registered.
     */
    ConversationAdapter sessionAdapter;

    /**
     * Starts true, so the status row stays hidden until onRegistrationChanged sees a failed
     * registration.
     */
    private boolean registered = true;

    ProgressHandler sessionManager = null;
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                long id) {
            FileLogger.debugTagged("bluelynx", null, "onItemSelected:" + sessionAdapter.getPreviousIndex() + "--" + sessionAdapter.getSelectedIndex() + "---" + parent.getClass().getName());
            // The list counts the header row (position 0, as in onItemClick); the adapter does not.
            if (position == 0) return;
            // Converts to the adapter's own index: with one header, list position 3 becomes
            // adapter index 2.
            position -= listView.getHeaderViewsCount();
            // 取消旧的选择
            sessionAdapter.prepareSelection(position);
            int preIndex = sessionAdapter.getPreviousIndex();
            if (preIndex != AdapterView.INVALID_POSITION) {
                // Redraws the earlier row if there was one. Child index = adapter index + headers
                // - first visible position; for example, index 4 with one header and first visible
                // 2 gives child 3.
                int firstVisiblePosition = listView.getFirstVisiblePosition();
                View preSelectView = listView.getChildAt(preIndex + listView.getHeaderViewsCount() - firstVisiblePosition);
                sessionAdapter.getView(preIndex, preSelectView, listView);
            }

            sessionAdapter.select(position);
            // Passing the row's existing view rebinds it in place with the new selection, without
            // a full list refresh.
            sessionAdapter.getView(position, view, parent);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {
                return;
            }
            // No header offset is subtracted here, because getItemAtPosition takes the raw list
            // position and maps it past the header itself.
            Conversation conversation = (Conversation) listView.getItemAtPosition(position);
            // 为了健壮性.在第一次获取到联系人列表时可能尚未获取到联系人的状态,当用户点击该列表项时需要更新该状态
            ChatGroup chatGroup = conversation.getContact();
            if (chatGroup != null) {
                boolean statusNotFetched = !chatGroup.isStatusLoaded();
                if (statusNotFetched) {
                    chatGroup.loadDetails(true, false, null);
                }
            }

            Intent sessionIntent = new Intent(getActivity(), SessionActivity.class);
            sessionIntent.putExtra("id", conversation.getSessionId());

            startActivity(sessionIntent);
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        // 滚动时一直回调
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Field initialisers run when the fragment is constructed, so each listener holds this
     * fragment. They are added to their notifiers in initViews and removed in onDestroy.
     */
    BatchedNotifier.Listener<Conversation> contactListener = new ContactChangeListener(this);
    BatchedNotifier.Listener<ChatGroup> statusListener = new StatusChangeListener(this);
    BatchedNotifier.Listener<Contact> presenceListener = new PresenceChangeListener(this);

    /**
     * Minute ticks refresh the adapter, while the three app status broadcasts only redraw the
     * header. Any other action is ignored.
     */
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileLogger.warn(intent.toString());
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_TIME_TICK)) {
                sessionAdapter.postNotify(sessionManager);
            } else if (action.equals("cn.com.homedoorbroadcast.pcLoginStatus")) {
                updateHeaderStatus();
            } else if (action.equals("cn.com.homedoorbroadcast.availability")) {
                updateHeaderStatus();
            } else if (action.equals("cn.com.homedoorbroadcast.serverConnectStatus")) {
                updateHeaderStatus();
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.am_common_list;
    }

    @Override
    public void initViews(View mainView) {
        // Both sessionManager and sessionAdapter are built before the listeners and receiver below
        // are registered, since their callbacks use both fields.
        sessionManager = new ProgressHandler(getActivity(), null);

        listView = mainView.findViewById(R.id.common_list_view);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemSelectedListener(itemSelectedListener);
        listView.setOnScrollListener(scrollListener);

        TextView defaultEmptyView = mainView.findViewById(R.id.tv_empty_view);
        listView.setEmptyView(defaultEmptyView);
        defaultEmptyView.setText("欢迎使用动信服务");

        // Inflating against the list with attachToRoot false keeps the list's layout params
        // without attaching the view. The header is added before setAdapter.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout
                .session_list_header, listView, false);
        listView.addHeaderView(headerView);
        // Gives the header its current state before any broadcast or registration callback
        // arrives.
        updateHeaderStatus();

        sessionAdapter = new ConversationAdapter(getActivity());
        listView.setAdapter(sessionAdapter);
        listView.setOnCreateContextMenuListener(contextMenuListener);

        Conversation.addListener(contactListener);
        ChatGroup.addChangeListener(statusListener);
        Contact.addListener(presenceListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.com.homedoorbroadcast.pcLoginStatus");
        filter.addAction("cn.com.homedoorbroadcast.availability");
        filter.addAction("cn.com.homedoorbroadcast.serverConnectStatus");
        filter.addAction(Intent.ACTION_TIME_TICK);
        getActivity().registerReceiver(statusReceiver, filter);
    }

    @Override
    public void initListeners(Activity activity, View view) {
        headerView.findViewById(R.id.tv_kick_pc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PCLoginActivity.class);
                intent.putExtra("kick", true);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added on every resume and removed only in onDestroy.
        CallManager.addListener(this);
    }

    @Override
    public void onDestroy() {
        // Undoes each registration made in initViews and onResume before the base class tears
        // down.
        Conversation.removeListener(contactListener);
        ChatGroup.removeChangeListener(statusListener);
        Contact.removeListener(presenceListener);
        getActivity().unregisterReceiver(statusReceiver);
        CallManager.removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)
                    menuInfo;
            // info.position is a raw list position, as in onItemClick. The header never gets this
            // menu, so the item here is a conversation.
            Conversation conversation = (Conversation) listView.getItemAtPosition(info.position);
            switch (item.getItemId()) {
                // Removes the whole chat group when the conversation has one that is removable or
                // whose status is not yet loaded; otherwise only the conversation is deleted.
                case CONTEXT_MENU_DEL:
                    ChatGroup chatGroup = conversation.getContact();
                    if (conversation.hasContact() && (chatGroup.isRemovable() || !chatGroup.isStatusLoaded())) {
                        ChatGroup.removeGroup(chatGroup);
                    } else {
                        Conversation.delete(conversation);
                    }
            }
        }
        // Returns true for every item, so the menu selection is always reported as handled.
        return true;
    }

    private static final int CONTEXT_MENU_DEL = 1;

    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)
                        menuInfo;
                Conversation conversation = (Conversation) listView.getItemAtPosition(info
                        .position);
                // A long press on the header yields its list data, which addHeaderView without
                // data leaves null, so no menu is built.
                if (conversation == null) {
                    return;
                }

                menu.setHeaderTitle(conversation.getDisplayName());
                menu.add(0, CONTEXT_MENU_DEL, 0, "删除此聊天");
            }
        }
    };

    /**
     * No network shows 网络异常 with the spinner hidden. With network, an unreachable server shows the
     * connecting text with the spinner. A reachable server with registered false shows the
     * connecting text and leaves the spinner as it was. Otherwise the status row is hidden. The
     * kick link follows PrefsStore.isPcLoggedIn separately.
     */
    public void updateHeaderStatus() {
        // Broadcasts can arrive before initViews inflates the header; in that case nothing is
        // drawn.
        if (headerView == null) {
            return;
        }
        View loginStatusView = headerView.findViewById(R.id.ll_pc_login_status);
        TextView tvLoginTip = (TextView) headerView.findViewById(R.id.tv_login_tip);
        ProgressBar progressBar = (ProgressBar) headerView.findViewById(R.id.pb_connecting);
        View tvKickPc = headerView.findViewById(R.id.tv_kick_pc);

        if (PhoneCallApplication.isNetworkAvailable()) {
            if (PhoneCallApplication.isServerUnreachable()) {
                loginStatusView.setVisibility(View.VISIBLE);
                tvLoginTip.setText("正在连接...");
                progressBar.setVisibility(View.VISIBLE);
            } else if (!this.registered) {
                CallManager.getCore();
                loginStatusView.setVisibility(View.VISIBLE);
                tvLoginTip.setText("正在连接..");
            } else {
                loginStatusView.setVisibility(View.GONE);
            }
        } else {
            loginStatusView.setVisibility(View.VISIBLE);
            tvLoginTip.setText("网络异常");
            progressBar.setVisibility(View.INVISIBLE);
        }

        // findViewById returns null when the header layout has no such view.
        if (tvKickPc != null) {
            tvKickPc.setVisibility(PrefsStore.isPcLoggedIn() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onRegistrationChanged(LinphoneCore.RegistrationState state) {
        // The state argument is not read; the default proxy's current state decides instead. With
        // no core or no default proxy, registered keeps its old value and the header is not
        // redrawn.
        LinphoneCore linphoneCore = CallManager.getCore();
        if (linphoneCore == null || linphoneCore.getDefaultProxyConfig() == null) {
            return;
        }
        if (!linphoneCore.getDefaultProxyConfig().getState().equals(LinphoneCore.RegistrationState.RegistrationOk)) {
            FileLogger.error("sip registration failed");
            registered = false;
        } else {
            FileLogger.debug("sip registration success");
            registered = true;
        }
        updateHeaderStatus();
    }
}
