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

/**
 * Lists the contacts the user manages and uses, in separate sections, from the device maps cached
 * in OrderInfo. Tapping a row opens that contact's details.
 */
public class MyDevicesActivity extends BaseActivity {
    private ListView listView;
    private DeviceAdapter adapter;

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_my_devices;
    }

    @Override
    public final void initViews() {
        super.initViews();
        this.listView = ((ListView) findViewById(R.id.activity_mydevices_listview));
        TextView localTextView = (TextView) findViewById(R.id.my_devices_empty);
        this.listView.setEmptyView(localTextView);
        // Shows whatever is already cached right away. onResume reloads the maps and rebuilds the
        // list.
        refreshDeviceList();
    }

    protected void onResume() {
        super.onResume();
        // Reloads on every resume so the list catches up after returning from another screen. On
        // failure the list keeps its current contents.
        OrderInfo.loadDevices(new ApiClient.ApiCallback() {
            public final void onSuccess(final JSONObject paramAnonymousJSONObject) {
                // The callback may run off the UI thread, and the adapter and ListView must only
                // be touched on it.
                MyDevicesActivity.this.runOnUiThread(new Runnable() {
                    public final void run() {
                        MyDevicesActivity.this.refreshDeviceList();
                    }
                });
            }

            public final void onFailure(int paramAnonymousInt, JSONObject paramAnonymousJSONObject) {
            }
        });
    }

    @Override
    public final void initListeners(Activity paramActivity) {
        super.initListeners(paramActivity);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong) {
                Contact localContact = (Contact) MyDevicesActivity.this.listView.getItemAtPosition(paramAnonymousInt);
                Intent localIntent = new Intent(MyDevicesActivity.this, ContactDetailActivity.class);
                localIntent.putExtra("contact_id", localContact.getId());
                MyDevicesActivity.this.startActivity(localIntent);
            }
        });
        findViewById(R.id.mydevices_buymore).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View paramAnonymousView) {
                MyDevicesActivity.this.startActivity(new Intent(MyDevicesActivity.this, CheckOrderActivity.class));
            }
        });
    }

    @SuppressWarnings("unchecked")
	protected final void refreshDeviceList() {
        if (OrderInfo.devices != null) {
            this.adapter = new DeviceAdapter();
            if (OrderInfo.devices.size() > 0) {
                int sectionPos = this.adapter.addSection("我管理的会议终端");
                Iterator<Contact> devIt = OrderInfo.devices.keySet().iterator();
                while (devIt.hasNext()) {
                    this.adapter.addItem(sectionPos, devIt.next());
                }
            }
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

        public final View getItemView(final int paramInt, View paramView, ViewGroup paramViewGroup) {
            DeviceViewHolder localDeviceViewHolder;
            Contact localContact = (Contact) getItem(paramInt);
            // Rows are recycled, so every field below is set on each bind. This includes clearing
            // the subtitle, so a reused row never keeps an old value.
            if (paramView == null) {
                localDeviceViewHolder = new DeviceViewHolder();
                paramView = LayoutInflater.from(MyDevicesActivity.this).inflate(R.layout.item_my_device, paramViewGroup, false);
                localDeviceViewHolder.nameText = ((TextView) paramView.findViewById(R.id.fl_name));
                localDeviceViewHolder.serialText = ((TextView) paramView.findViewById(R.id.fl_phone));
                localDeviceViewHolder.subtitleText = ((TextView) paramView.findViewById(R.id.fl_sub));
                localDeviceViewHolder.avatarImage = ((ImageView) paramView.findViewById(R.id.fl_icon));
                localDeviceViewHolder.onlineImage = ((ImageView) paramView.findViewById(R.id._img_online));
                paramView.setTag(localDeviceViewHolder);
            } else {
                localDeviceViewHolder = (DeviceViewHolder) paramView.getTag();
            }
            localDeviceViewHolder.onlineImage.setVisibility(localContact.isOtherType() ? View.VISIBLE : View.GONE);
            String str1 = localContact.getNameOrDefault();
            // getNameOrDefault must not return null here. A name that is blank after trimming gets
            // a placeholder; otherwise the untrimmed name is shown.
            if (TextUtils.isEmpty(str1.trim())) {
                str1 = "<未命名>";
            }
            localDeviceViewHolder.nameText.setText(str1);
            String str2 = "序列号：";
            localDeviceViewHolder.serialText.setText(str2 + localContact.getSerialNumber());
            localDeviceViewHolder.subtitleText.setText("");
            localContact.showAvatar(false, localDeviceViewHolder.avatarImage);
            return paramView;
        }
    }


    public static final class DeviceViewHolder {
        public ImageView avatarImage;
        public ImageView onlineImage;
        public TextView nameText;
        public TextView serialText;
        public TextView subtitleText;
    }
}
