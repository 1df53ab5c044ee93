/*
 * Shows the devices of the host CheckOrderActivity's order in a sectioned list, one header per
 * model followed by that model's devices, and decides whether the confirm button may be used. The
 * decision rests on the first device of the first group: no devices disables it, a local Contact
 * with an admin id of 0 or more disables it, and otherwise a server query sets it when the reply
 * arrives. Pressing confirm opens the activity's claim dialog, and a confirmed answer disables the
 * button and starts MyDevicesActivity.
 */
package unnamed;

import cn.com.dormetra.R;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.OrderInfo2;
import cn.com.dormetra.ui.activity.CheckOrderActivity;
import cn.com.dormetra.ui.activity.MyDevicesActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class OrderDeviceFragment extends BaseFragment {

    /**
     * Set by casting getActivity(), so hosting in any other activity throws ClassCastException.
     */
    CheckOrderActivity activity;
    ListView deviceListView;
    Button confirmButton;
    DeviceAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_order_device;
    }

    @Override
    public void initViews(View rootView) {
        activity = (CheckOrderActivity) getActivity();

        deviceListView = (ListView) rootView.findViewById(R.id.list_devices);
        confirmButton = (Button) rootView.findViewById(R.id.confirm_order);

        adapter = new DeviceAdapter();
        if (activity.orderInfo != null && activity.orderInfo.devicesByModel != null) {
            LinkedHashMap<String, ArrayList<OrderInfo2.OrderDevice>> modelGroups = activity.orderInfo.devicesByModel;
            // LinkedHashMap keeps insertion order, so sections appear in the order the groups were
            // filled.
            for (String model : modelGroups.keySet()) {
                int section = adapter.addSection("型号：" + model);
                ArrayList<OrderInfo2.OrderDevice> devices = modelGroups.get(model);
                for (OrderInfo2.OrderDevice device : devices) {
                    adapter.addItem(section, device);
                }
            }
        }

        // 没有设备或本地记录已绑过admin的, 按钮禁用
        if (activity.orderInfo == null || activity.orderInfo.devicesByModel == null || activity.orderInfo.devicesByModel.size() == 0) {
            confirmButton.setEnabled(false);
        } else {
            // Only the first group's first device is checked, and its result stands for the whole
            // order.
            Iterator<ArrayList<OrderInfo2.OrderDevice>> iterator = activity.orderInfo.devicesByModel.values().iterator();
            if (!iterator.hasNext()) {
                confirmButton.setEnabled(false);
            } else {
                ArrayList<OrderInfo2.OrderDevice> devices = iterator.next();
                if (devices.size() == 0) {
                    confirmButton.setEnabled(false);
                } else {
                    OrderInfo2.OrderDevice firstDevice = devices.get(0);
                    Contact device = Contact.getById(firstDevice.uniqueId);
                    if (device != null && device.getAdminId() >= 0) {
                        confirmButton.setEnabled(false);
                    } else {
                        // 做check, 看是否真的未被绑定
                        ApiClient.queryDeviceInfo(true, String.valueOf(firstDevice.uniqueId), new ApiClient.JsonCallback() {
                            @Override
                            public void onSuccess(JSONObject data) {
                                // Stays -1 when "admin" is absent or JSON null (isNull is true for
                                // both), or when admin has no "id".
                                long adminId = -1L;
                                if (!data.isNull("admin")) {
                                    JSONObject admin = JsonUtil.getJsonObject(data, "admin");
                                    adminId = JsonUtil.getLong(admin, "id", -1L);
                                }
                                // adminId is reassigned above, so a final copy is needed for the
                                // inner Runnable to capture it.
                                final long uid = adminId;
                                // The callback's thread is not fixed here, so the button change is
                                // posted to the UI thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 查到admin时启用按钮
                                        confirmButton.setEnabled(uid >= 0);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int errorCode, JSONObject errorResponse) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A failed query leaves the button enabled.
                                        confirmButton.setEnabled(true);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        }


        deviceListView.setAdapter(adapter);

        TextView emptyView = (TextView) rootView.findViewById(R.id.empty_text);
        // ListView shows this view in place of the list whenever the adapter has no items.
        deviceListView.setEmptyView(emptyView);
        emptyView.setText("未查询到会议终端");
    }

    final class DeviceAdapter extends SectionedAdapter<OrderInfo2.OrderDevice> {

        private final class ViewHolder {
            int position;
            View rootView;
            TextView serialNumberView;
            TextView modelView;
            TextView ownerView;
            TextView statusView;
            TextView timeView;
            TextView durationView;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates and looks up child views only for a new row; recycled rows reuse the holder
            // stored in the tag.
            if(convertView == null) {
                // attachToRoot false uses the parent for layout params but leaves adding the row
                // to the ListView.
                convertView = LayoutInflater.from(PhoneCallApplication.getInstance()).inflate(R.layout.item_order_device, parent, false);

                holder = new ViewHolder();
                holder.serialNumberView = (TextView) convertView.findViewById(R.id.tv_serial_number);
                holder.modelView = (TextView) convertView.findViewById(R.id.tv_device_model);
                holder.ownerView = (TextView) convertView.findViewById(R.id.tv_owner_name);
                holder.statusView = (TextView) convertView.findViewById(R.id.tv_device_status);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_call_time);
                holder.durationView = (TextView) convertView.findViewById(R.id.tv_duration);

                holder.rootView = convertView;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Updated on every bind because a recycled row shows a different position.
            holder.position = position;
            // The flat list position is turned into section and item indexes before the device is
            // fetched.
            ItemPosition itemInfo = resolvePosition(position);
            OrderInfo2.OrderDevice device = (OrderInfo2.OrderDevice) getItemAt(itemInfo.sectionIndex, itemInfo.itemIndex);

            holder.serialNumberView.setText("SN: " + device.serialNumber);
            holder.modelView.setText(device.device.model);
            holder.ownerView.setText(device.device.receiver);
            holder.statusView.setText(device.device.status);
            holder.timeView.setText(device.device.startTime);
            holder.durationView.setText(device.device.endTime);

            return convertView;
        }
    }

    @Override
    public void onActivityViewCreated(Activity activity, View contentView) {
        // Relies on confirmButton having been assigned in initViews.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The qualified name is needed because the parameter named activity hides the
                // field.
                OrderDeviceFragment.this.activity.showClaimDialog(new AppContext.Consumer() {
                    @Override
                    public void accept(Object obj) {
                        // The dialog must pass a Boolean; null or another type throws while
                        // unboxing or casting.
                        boolean confirmed = (Boolean)obj;
                        if(confirmed) {
                            // Disabled before leaving, so the button is off when the user comes
                            // back to this screen.
                            confirmButton.setEnabled(false);
                            Intent intent = new Intent(getActivity(), MyDevicesActivity.class);
                            startActivity(intent);
                        }
                    }
                });
            }
        });
    }

}
