package unnamed;

import cn.com.dormetra.R;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.com.dormetra.phonecall.ChatMessage;
import cn.com.dormetra.phonecall.Conversation;
import cn.com.dormetra.ui.activity.SessionActivity;

/**
 * The message list of a chat, above the input bar that adds it. New messages of this conversation
 * are appended, status changes refresh the rows, and scrolling to the top pages in older logs.
 * Touching the list closes the input bar's panels.
 */
public final class SessionFragment extends BaseFragment {
    private final Conversation conversation;
    private final ChatInputFragment inputFragment;
    private ListView listView;
    private ChatLogAdapter adapter;
    // Set once paging finds no older logs, so reaching the top again asks no more.
    private boolean allLoaded;

    private final BatchedNotifier.Listener<Conversation> conversationListener = new BatchedNotifier.Listener<Conversation>() {
        @Override
        public void onChanged(Conversation target, int e, Object[] data) {
            if (target != conversation || adapter == null) {
                return;
            }
            switch (e) {
                case 201:
                    // A message the list already loaded (written just before this chat opened)
                    // is not appended a second time.
                    if (data != null && data.length > 0 && data[0] instanceof ChatMessage
                            && !adapter.items.contains(data[0])) {
                        adapter.addItem((ChatMessage) data[0]);
                        listView.setSelection(adapter.getCount() - 1);
                    }
                    break;
                case 204:
                    adapter.clearItems();
                    allLoaded = false;
                    adapter.loadMore();
                    break;
                case 3:
                case 203:
                case 205:
                case 206:
                case 207:
                case 208:
                case 209:
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    public SessionFragment(Conversation conversation, ChatInputFragment inputFragment) {
        this.conversation = conversation;
        this.inputFragment = inputFragment;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.fragment_session;
    }

    @Override
    public final void initViews(View view) {
        listView = (ListView) view.findViewById(R.id.chat_log_list);
        adapter = new ChatLogAdapter((SessionActivity) getActivity(), conversation);
        listView.setAdapter(adapter);
        listView.setSelection(adapter.getCount() - 1);
        Conversation.addListener(conversationListener);
    }

    @Override
    public final void onActivityViewCreated(Activity act, View view) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView v, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // At the top, older logs are put in front and the same row stays in view.
                if (!allLoaded && firstVisibleItem == 0 && visibleItemCount > 0 && visibleItemCount < totalItemCount) {
                    int added = adapter.loadMore();
                    if (added > 0) {
                        listView.setSelection(added);
                    } else {
                        allLoaded = true;
                    }
                }
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && inputFragment != null) {
                    inputFragment.resetToNone();
                }
                return false;
            }
        });
    }

    @Override
    public final void onDestroy() {
        Conversation.removeListener(conversationListener);
        super.onDestroy();
    }
}
