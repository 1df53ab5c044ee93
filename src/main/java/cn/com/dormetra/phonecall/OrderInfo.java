/*
 * Fetches a device list from the server and pairs each device with an order record parsed from the
 * same JSON object. loadDevices asks ApiClient for the list, refills the static maps devices and
 * usedDevices from the "devices" and "usedevices" arrays, and then passes the raw result or
 * failure to the caller's callback. parseDevices turns each array entry into a Contact, fills in
 * its fields, and pairs it with an OrderInfo built by fromJson. Both maps are public and shared,
 * so anyone reading them sees them emptied and refilled on each successful load.
 */
package cn.com.dormetra.phonecall;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.FileLogger;
import unnamed.JsonUtil;
import unnamed.ApiClient;

public final class OrderInfo {
	/**
	 * Keyed by the Contact from Contact.obtain. Insertion order follows the server array.
	 */
	public static LinkedHashMap<Contact, OrderInfo> devices = new LinkedHashMap<Contact, OrderInfo>();
	public static LinkedHashMap<Contact, OrderInfo> usedDevices = new LinkedHashMap<Contact, OrderInfo>();

	public String address;
	public String receiver;
	public String receiverPhone;
	public String startTime;
	public String endTime;
	public String comboId;
	public String comboName;
	public String oid;
	public String expressId;
	public String expressName;
	public String boxCode;
	public String expressTel;
	public String pickTime;
	public String pickTel;
	public String deliveryNumber;
	public String model;
	public String status;

	/**
	 * Each field is null when its key is absent or null. Only address, receiver and receiverPhone
	 * have fallback keys, so a JSON with just rec_name still yields a receiver.
	 */
	public static OrderInfo fromJson(JSONObject json) {
		OrderInfo info = new OrderInfo();
		info.address = JsonUtil.getString(json, "address", null);
		info.receiver = JsonUtil.getString(json, "receiver", null);
		info.receiverPhone = JsonUtil.getString(json, "receiver_phone", null);
		info.startTime = JsonUtil.getString(json, "st_time", null);
		info.endTime = JsonUtil.getString(json, "end_time", null);
		info.comboId = JsonUtil.getString(json, "combo_id", null);
		info.comboName = JsonUtil.getString(json, "combo_name", null);
		info.oid = JsonUtil.getString(json, "oid", null);
		info.expressId = JsonUtil.getString(json, "express_id", null);
		info.expressName = JsonUtil.getString(json, "express_name", null);
		info.boxCode = JsonUtil.getString(json, "box_code", null);
		info.expressTel = JsonUtil.getString(json, "express_tel", null);
		info.pickTime = JsonUtil.getString(json, "pick_time", null);
		info.pickTel = JsonUtil.getString(json, "pick_tel", null);
		info.deliveryNumber = JsonUtil.getString(json, "delivery_number", null);
		info.model = JsonUtil.getString(json, "model", null);
		info.status = JsonUtil.getString(json, "status", null);

		//⬇️ fall back to the rec_* keys
		if (info.address == null) info.address = JsonUtil.getString(json, "rec_address", null);
		if (info.receiver == null) info.receiver = JsonUtil.getString(json, "rec_name", null);
		if (info.receiverPhone == null) info.receiverPhone = JsonUtil.getString(json, "rec_phone", null);

		return info;
	}

	//get device
	public static void loadDevices(final ApiClient.ResultCallback cb) {
		// Both maps are rebuilt before cb.onSuccess runs, so the callback sees the new contents.
		// cb may be null, and on failure the maps are left untouched.
		ApiClient.fetchDevices(new ApiClient.ResultCallback() {
			@Override
			public void onSuccess(JSONObject result) {
				//devices
				devices.clear();
				// Each map is cleared before its null check, so a result that lacks the key leaves
				// that map empty rather than stale.
				if (!result.isNull("devices")) {
					JSONArray devices_array = JsonUtil.getJsonArray(result, "devices");
					devices.putAll(parseDevices(devices_array));
				}

				//useddevices
				usedDevices.clear();
				if (!result.isNull("usedevices")) {
					JSONArray usedDevices_array = JsonUtil.getJsonArray(result, "usedevices");
					usedDevices.putAll(parseDevices(usedDevices_array));
				}

				//callback
				if (cb != null) cb.onSuccess(result);
			}

			@Override
			public void onFailure(int resultCode, JSONObject result) {
				//callback
				if (cb != null) cb.onFailure(resultCode, result);
			}
		});
	}

	private static LinkedHashMap<Contact, OrderInfo> parseDevices(JSONArray jr) {
		LinkedHashMap<Contact, OrderInfo> devices = new LinkedHashMap<Contact, OrderInfo>();
		// A JSONException on any entry ends the loop. Entries parsed before it are kept and
		// returned.
		try {
			for (int i = 0; i < jr.length(); i++) {
				JSONObject jc = jr.getJSONObject(i);

				//id & type
				long id = JsonUtil.getLong(jc, "id", -1l);
				// A missing id reaches obtain as -1. An entry whose contact is not of the other
				// type is skipped and gets no OrderInfo.
				Contact d = Contact.obtain(id, Contact.TYPE_OTHER);
				if (!d.isOtherType()) continue;

				//content
				if (!jc.isNull("name")) {
					// Only keys that are present and non-null overwrite the contact's fields, so
					// existing values survive a partial entry.
					d.setName(jc.getString("name"));
				}
				if (!jc.isNull("nickname")) {
					d.setNickname(jc.getString("nickname"));
				}
				if (!jc.isNull("sn")) {
					d.setSerialNumber(jc.getString("sn"));
				}
				if (!jc.isNull("model")) {
					d.setDeviceModel(jc.getString("model"));
				}
				// An equal Contact appearing twice keeps its first position but takes the later
				// entry's order info.
				devices.put(d, OrderInfo.fromJson(jc));
			}
		} catch (JSONException e) {
			FileLogger.errorWithThrowable(null, e, "retrieveMyDevicesByJson error", new Object[0]);
		}

		return devices;
	}
}
