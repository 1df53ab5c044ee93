/*
 * Lists the user's conference devices in a sectioned ListView and opens a detail screen for the
 * one tapped. Rows come from the shared OrderInfo.devices and OrderInfo.usedDevices maps.
 * refreshDeviceList builds a fresh DeviceAdapter from them when the views are created. It runs
 * again each time onResume's OrderInfo.loadDevices call succeeds, after switching to the UI
 * thread. DeviceAdapter fills each row through a DeviceViewHolder kept in the row's tag.
 */
package cn.com.dormetra.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.OrderInfo;

import java.util.Iterator;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.SectionedAdapter;

public class MyDevicesActivity extends BaseActivity {
    private ListView listView;
    /**
     * Replaced by a new instance on every refresh, never updated in place.
     */
    private DeviceAdapter adapter;

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_my_devices;
    }

    @Override
    public final void initViews() {
        super.initViews();
        this.listView = ((ListView) findViewById(R.id.activity_mydevices_listview));
        TextView textView = (TextView) findViewById(R.id.my_devices_empty);
        // AdapterView shows this text in place of the list while no adapter is set or the adapter
        // reports itself empty, for example before the first refresh while OrderInfo.devices is
        // still null.
        this.listView.setEmptyView(textView);
        // Draws whatever device data OrderInfo already holds, before onResume asks for a new copy.
        refreshDeviceList();
    }

    protected void onResume() {
        super.onResume();
        // The device maps are reloaded on every resume; a failed load leaves the list as it was
        // drawn.
        OrderInfo.loadDevices(new ApiClient.ApiCallback() {
            public final void onSuccess(final JSONObject result) {
                // The rebuild touches the ListView, so it is posted to the main thread rather than
                // run in the callback.
                MyDevicesActivity.this.runOnUiThread(new Runnable() {
                    public final void run() {
                        MyDevicesActivity.this.refreshDeviceList();
                    }
                });
            }

            public final void onFailure(int statusCode, JSONObject result) {
            }
        });
    }

    @Override
    public final void initListeners(Activity activity) {
        super.initListeners(activity);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row at the clicked position is cast to Contact, and its id is passed to the
                // detail screen as "contact_id".
                Contact device = (Contact) MyDevicesActivity.this.listView.getItemAtPosition(position);
                Intent intent = new Intent(MyDevicesActivity.this, ContactDetailActivity.class);
                intent.putExtra("contact_id", device.getId());
                MyDevicesActivity.this.startActivity(intent);
            }
        });
        findViewById(R.id.mydevices_buymore).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // Opens the order screen with no extras.
                MyDevicesActivity.this.startActivity(new Intent(MyDevicesActivity.this, CheckOrderActivity.class));
            }
        });
    }

    @SuppressWarnings("unchecked")
	protected final void refreshDeviceList() {
        // Nothing is rebuilt while OrderInfo.devices is null, so the previous adapter, or none,
        // stays in place.
        if (OrderInfo.devices != null) {
            // A new adapter each time keeps sections from piling up across refreshes.
            this.adapter = new DeviceAdapter();
            // A section header is added only for a non-empty map; with both maps empty the adapter
            // gets no sections and no rows.
            if (OrderInfo.devices.size() > 0) {
                int sectionPos = this.adapter.addSection("我管理的会议终端");
                // Only the map keys are shown; the values are not read here.
                Iterator<Contact> devIt = OrderInfo.devices.keySet().iterator();
                while (devIt.hasNext()) {
                    this.adapter.addItem(sectionPos, devIt.next());
                }
            }
            // This section is added after the first, so rows from usedDevices sit below those from
            // devices.
            if (OrderInfo.usedDevices.size() > 0) {
                int sectionPos = this.adapter.addSection("我使用的会议终端");
                Iterator<Contact> devIt = OrderInfo.usedDevices.keySet().iterator();
                while (devIt.hasNext()) {
                    this.adapter.addItem(sectionPos, devIt.next());
                }
            }
            this.listView.setAdapter(this.adapter);
        }
    }

    final class DeviceAdapter extends SectionedAdapter<Contact> {
        DeviceAdapter() {
        }

        /**
         * Binds one device row, reusing convertView and its holder when one is given, so the
         * findViewById lookups run only when a row is first inflated.
         */
        public final View getItemView(final int position, View convertView, ViewGroup parent) {
            DeviceViewHolder deviceViewHolder;
            Contact device = (Contact) getItem(position);
            if (convertView == null) {
                deviceViewHolder = new DeviceViewHolder();
                convertView = LayoutInflater.from(MyDevicesActivity.this).inflate(R.layout.item_my_device, parent, false);
                deviceViewHolder.nameText = ((TextView) convertView.findViewById(R.id.fl_name));
                deviceViewHolder.serialText = ((TextView) convertView.findViewById(R.id.fl_phone));
                deviceViewHolder.subtitleText = ((TextView) convertView.findViewById(R.id.fl_sub));
                deviceViewHolder.avatarImage = ((ImageView) convertView.findViewById(R.id.fl_icon));
                deviceViewHolder.onlineImage = ((ImageView) convertView.findViewById(R.id._img_online));
                convertView.setTag(deviceViewHolder);
            } else {
                deviceViewHolder = (DeviceViewHolder) convertView.getTag();
            }
            // The online icon shows only when isOtherType() is true; it is set on every bind
            // because a reused row may still show the previous device's state.
            deviceViewHolder.onlineImage.setVisibility(device.isOtherType() ? View.VISIBLE : View.GONE);
            String name = device.getNameOrDefault();
            // A name of only spaces counts as empty, so "  " is replaced by the unnamed
            // placeholder.
            if (TextUtils.isEmpty(name.trim())) {
                name = "<未命名>";
            }
            deviceViewHolder.nameText.setText(name);
            deviceViewHolder.serialText.setText("序列号：" + device.getSerialNumber());
            // Cleared on each bind so a reused row never shows stale subtitle text.
            deviceViewHolder.subtitleText.setText("");
            device.showAvatar(false, deviceViewHolder.avatarImage);
            return convertView;
        }
    }


    /**
     * Holds one row's child views; it is stored as the row's tag so a reused row skips the
     * lookups.
     */
    public static final class DeviceViewHolder {
        public ImageView avatarImage;
        public ImageView onlineImage;
        public TextView nameText;
        public TextView serialText;
        public TextView subtitleText;
    }
}
