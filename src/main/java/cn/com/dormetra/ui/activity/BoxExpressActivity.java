/*
 * Reads the boxid extra, finds that Contact and fills six text views from its OrderInfo.devices
 * entry. When the cache has no entry, OrderInfo.loadDevices fetches it and the views are filled
 * afterwards on the UI thread. A failed load leaves the fields empty.
 */
package cn.com.dormetra.ui.activity;

import android.content.Intent;
import android.widget.TextView;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.OrderInfo;

import org.json.JSONObject;

import unnamed.ApiClient;

/**
 * Shows the delivery details of a box, looked up in OrderInfo.devices with the box Contact as key.
 */
public class BoxExpressActivity extends BaseActivity {

    private Contact box;
    
    @Override
    public final int getLayoutResId() {
        return R.layout.activity_box_express;
    }
    
    @Override
    public final void initViews() {
        super.initViews();
        
        Intent intent = getIntent();
        long boxId = intent.getLongExtra("boxid", -1);

        this.box = Contact.getById(boxId);
        if (this.box == null) {
            // An unknown box leaves the screen open with empty fields.
            return;
        }
        
        if (OrderInfo.devices.get(box) == null) {
            OrderInfo.loadDevices(new ApiClient.ResultCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    // The view updates are posted to the UI thread, because views may only be
                    // changed there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBoxInfo();
                        }
                    });
                }
                @Override
                public void onFailure(int statusCode, JSONObject result) {}
            });
        }
        else {
            showBoxInfo();
        }
    }
    
    private void showBoxInfo() {
        OrderInfo gjDevice = OrderInfo.devices.get(this.box);
        // Checked again because the loaded devices may still not contain this box.
        if (gjDevice == null) {
            return;
        }
        ((TextView) this.findViewById(R.id.box_express_box_code)).setText(gjDevice.boxCode);
        ((TextView) this.findViewById(R.id.box_express_express_name)).setText(gjDevice.expressName);
        ((TextView) this.findViewById(R.id.box_express_express_tel)).setText(gjDevice.expressTel);
        ((TextView) this.findViewById(R.id.box_express_pick_time)).setText(gjDevice.pickTime);
        ((TextView) this.findViewById(R.id.box_express_pick_tel)).setText(gjDevice.pickTel);
        ((TextView) this.findViewById(R.id.box_express_delivery_number)).setText(gjDevice.deliveryNumber);
    }
}
