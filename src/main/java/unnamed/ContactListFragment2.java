/*
 * Shows chat groups in a ListView whose adapter comes from the overridable createAdapter, and
 * opens a session screen when a group is tapped. initViews finds the list and installs the
 * adapter, and onActivityViewCreated then sends item clicks to onItemSelected, which subclasses
 * override. A DataObserver is registered with ChatGroup in onResume and removed in onDestroy. When
 * a group changes, it posts a refresh of this fragment's adapter to the UI thread.
 */
package unnamed;

import cn.com.dormetra.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Conversation;
import cn.com.dormetra.ui.activity.SessionActivity;

public class ContactListFragment2 extends BaseFragment {
    ListView listView;

    ContactAdapter adapter;

    public final ListView getListView() {
        return listView;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.contact_list_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void initViews(View view) {
        listView = (ListView) view.findViewById(R.id.listView);
        setupAdapter();
    }

    @Override
    public final void onActivityViewCreated(Activity activity, View view) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                onItemSelected(view, position);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        ChatGroup.addChangeListener(dataObserver);
    }

    /**
     * Holds this fragment so that, when ChatGroup reports a change, the observer can reach the
     * adapter field.
     */
    BatchedNotifier.Listener<ChatGroup> dataObserver = new DataObserver(ContactListFragment2.this);

    @Override
    public void onDestroy() {
        super.onDestroy();
        ChatGroup.removeChangeListener(dataObserver);
    }

    /**
     * Subclasses may do work before calling this. CreateGroupListFragment adds its header row
     * before setAdapter runs here.
     */
    void setupAdapter() {
        adapter = createAdapter();
        listView.setAdapter(adapter);
    }

    public ContactAdapter createAdapter() {
        return new ContactAdapter(getActivity());
    }

    public void onItemSelected(View view, int position) {
        // The position also counts header rows, so the type check skips headers and any other row
        // that is not a ChatGroup.
        if (listView.getItemAtPosition(position) instanceof ChatGroup) {
            ChatGroup item = (ChatGroup) listView.getItemAtPosition(position);

            // When PrefsStore.isEcKitSdk() returns true, a tap does nothing here.
            if (!PrefsStore.isEcKitSdk()) {
                Conversation conversation = Conversation.findByContact(item, true);
                Intent intent = new Intent(getActivity(), SessionActivity.class);
                // The conversation's session id becomes the "id" extra for SessionActivity.
                intent.putExtra("id", conversation.getSessionId());
                startActivity(intent);
            }
        }
    }
}
