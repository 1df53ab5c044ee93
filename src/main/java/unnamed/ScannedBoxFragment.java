/*
 * Lists scanned boxes as ExpiringSession rows and opens MxRemoteActivity for a tapped row. Each
 * resume reloads the adapter at once, then reloads it again on the UI thread once
 * OrderInfo.loadDevices succeeds. A tap opens the box directly when the contact is of the other
 * type and is either managed by the user or a key of OrderInfo.usedDevices. Otherwise the row's
 * expiry time must not have passed.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.OrderInfo;
import cn.com.dormetra.ui.activity.MxRemoteActivity;
import cn.com.dormetra.ui.entity.ExpiringSession;

import java.util.Set;

import org.json.JSONObject;

public final class ScannedBoxFragment extends BaseFragment {
    private ListView listView;
    private SelectableListAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.list_view;
    }

    @Override
    public void initViews(View view) {
        listView = view.findViewById(R.id.list_view);

        TextView emptyView = view.findViewById(R.id.tv_empty_view);
        listView.setEmptyView(emptyView);

        adapter = new SelectableListAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows what is already stored before the device request finishes. On failure nothing more
        // happens, so this first reload stands.
        adapter.reload();
        OrderInfo.loadDevices(new ApiClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject jsonResult) {
                // The callback may arrive after the fragment is detached; getActivity is then null
                // and the reload is skipped. runOnUiThread keeps the adapter change on the UI
                // thread.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.reload();
                        }
                    });
                }
            }

            @Override
            public void onFailure(int errorCode, JSONObject jsonResult) {

            }
        });
    }

    @Override
    public void initListeners(Activity activity, View view) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openBox(position);
            }
        });
    }

    public void openBox(int position) {
        Object item = listView.getItemAtPosition(position);
        // Rows that are not ExpiringSession, and ids with no known contact, are ignored without
        // feedback.
        if (!(item instanceof ExpiringSession)) return;
        ExpiringSession deviceItem = (ExpiringSession) item;
        String contactIdStr = deviceItem.getId();
        Contact contact = Contact.findByIdString(contactIdStr);
        if (contact == null) return;

        Set<Contact> activeBoxes = OrderInfo.usedDevices.keySet();
        boolean canOpenBoxDirectly = contact.isOtherType() && (contact.isManagedByMe(false, true)
                || activeBoxes.contains(contact));
        if (!canOpenBoxDirectly) {
            // Expiry only matters for boxes that cannot be opened directly. Example: expiry 1000
            // and now 1500 shows the toast and reloads the list, while an expiry equal to now
            // still opens.
            long boxExpirationTs = deviceItem.getExpiryTime();
            long curTs = System.currentTimeMillis();
            FileLogger.debug(boxExpirationTs, curTs);
            if (boxExpirationTs < curTs) {
                ViewUtils.showToast("已过期.请重新扫描");
                adapter.reload();
                return;
            }
        }

        Intent intent = new Intent(getActivity(), MxRemoteActivity.class);
        // contact_id is the same id string parsed as a Long, so a non-numeric id throws
        // NumberFormatException. scaned_box is always false from here.
        intent.putExtra("contact_id", Long.valueOf(contactIdStr));
        intent.putExtra("scaned_box", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
    }
}
