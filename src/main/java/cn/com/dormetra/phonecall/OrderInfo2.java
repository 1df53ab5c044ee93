/*
 * Parses an order reply into public fields: header fields come from the nested "order" object,
 * while the "devices" array is read from the top level of the same reply and grouped by model.
 * fetchOrder requests an order through ApiClient and hands the parsed result, or null on failure,
 * to the caller.
 */
package cn.com.dormetra.phonecall;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppContext;
import unnamed.JsonUtil;

public final class OrderInfo2 {
    public String amount;
    public String mobile;
    public String orderId;
    public String recAddress;
    public String recName;
    public String recPhone;
    public String userName;
    /**
     * Starts at the current time and is overwritten by fromJson.
     */
    public Calendar createTime = Calendar.getInstance();
    public int deviceCount;
    /**
     * Keyed by model in first-seen order; a device without a model is grouped under the null key.
     */
    public LinkedHashMap<String, ArrayList<OrderDevice>> devicesByModel = new LinkedHashMap<String, ArrayList<OrderDevice>>();

    public static OrderInfo2 fromJson(JSONObject json) {
        OrderInfo2 order = new OrderInfo2();
        JSONObject root = JsonUtil.getJsonObject(json, "order");
        order.orderId = JsonUtil.getString(root, "oid", null);
        order.userName = JsonUtil.getString(root, "user", null);
        order.mobile = JsonUtil.getString(root, "mobile", null);
        order.amount = JsonUtil.getString(root, "amount", null);
        // otime is in seconds, so 1,500 becomes 1,500,000 ms; a missing otime gives 0, the epoch.
        order.createTime.setTimeInMillis(JsonUtil.getLong(root, "otime", 0L) * 1000);
        order.recAddress = JsonUtil.getString(root, "rec_address", null);
        order.recName = JsonUtil.getString(root, "rec_name", null);
        order.recPhone = JsonUtil.getString(root, "rec_phone", null);

        // An entry that raises JSONException is printed and skipped, so deviceCount counts only
        // the devices that were added.
        JSONArray devices = JsonUtil.getJsonArray(json, "devices");
        for (int index = 0; index < devices.length(); index++) {
            try {
                JSONObject deviceJson = (JSONObject)devices.get(index);
                String sn = JsonUtil.getString(deviceJson, "sn", null);
                String model = JsonUtil.getString(deviceJson, "model", null);
                String idString = JsonUtil.getString(deviceJson, "u_id", "");
                OrderInfo device = OrderInfo.fromJson(deviceJson);
                ArrayList<OrderDevice> deviceList = order.devicesByModel.get(model);
                if (deviceList == null) {
                    deviceList = new ArrayList<OrderDevice>();
                    order.devicesByModel.put(model, deviceList);
                }
                deviceList.add(new OrderDevice(sn, idString, device));
                order.deviceCount += 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return order;
    }

    public static final class OrderDevice {
        public OrderInfo device;
        /**
         * Stays -1 unless idString is all digits; the empty default from fromJson and values like
         * "12a" keep -1.
         */
        public long uniqueId = -1;
        public String serialNumber;


        public OrderDevice(String serialNumber, String idString, OrderInfo device) {
            this.serialNumber = serialNumber;
            this.device = device;
            if (idString.matches("[0-9]+"))
                this.uniqueId = Long.valueOf(idString);
        }

    }

    /**
     * A null callback is allowed and simply drops the result.
     */
    public static void fetchOrder(String orderId, final AppContext.Consumer<OrderInfo2> callback) {
        ApiClient.getOrderInfo(orderId, new ApiClient.ResultCallback() {
            @Override
            public final void onSuccess(JSONObject json) {
                OrderInfo2 order = fromJson(json);
                if (callback != null)
                    callback.accept(order);
            }

            @Override
            public final void onFailure(int code, JSONObject json) {
                if (callback != null)
                    callback.accept(null);
            }
        });
    }
}
