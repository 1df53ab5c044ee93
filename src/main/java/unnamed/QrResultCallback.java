/*
 * Reads the server's description of a scanned QR code, the "dimension" object, and routes it by
 * its "plat" value. "boxcall" codes either open a bind-and-rename flow or start a box lookup that
 * ContactLookupCallback finishes. "PC" login codes go to JoinGroupFragment.loginPcByKey. "mobile"
 * codes open a contact's details or join a group through JoinGroupFragment.joinGroup. A missing
 * reply, a missing dimension or a failed request posts code 10004 with a retry message.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.ui.activity.BoxReNameActivity;
import cn.com.dormetra.ui.activity.ContactDetailActivity;
import cn.com.dormetra.ui.activity.MxRemoteActivity;
import cn.com.dormetra.ui.activity.RemoteListActivity;
import cn.com.dormetra.ui.entity.ExpiringSession;

import org.json.JSONObject;

final class QrResultCallback implements ApiClient.ResultCallback {

    private final Activity activity;
    private final ProgressHandler progress;

    QrResultCallback(Activity activity, ProgressHandler progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public final void onSuccess(JSONObject response) {
        if (null == response || response.isNull("dimension")) {
            progress.postMessage(10004, "处理二维码失败，请重试");
            return;
        }

        JSONObject object = JsonUtil.getJsonObject(response, "dimension");
        FileLogger.debug(object.toString());
        // A dimension without "plat" returns without posting anything to the handler.
        if (object.isNull("plat")) {
            return;
        }

        String plat = JsonUtil.getString(object, "plat", null);
        if (plat.equals("boxcall")) {
            String type = JsonUtil.getString(object, "type", null);
            if ("bind_modify_name".equals(type)) {// 绑定并设置名称
                String boxId = JsonUtil.getString(object, "boxid", null);
                String boxName = JsonUtil.getString(object, "boxname", null);
                String uuid = JsonUtil.getString(object, "uuid", null);
                // For a RemoteListActivity this follows the same route as ContactLookupCallback:
                // cache the box and open MxRemoteActivity.
                if (activity instanceof RemoteListActivity) {
                    ExpiringSession remote = new ExpiringSession(boxId);
                    remote.setName(boxName);
                    RemoteDeviceCache.getInstance().saveRemote(remote);
                    Intent intent = new Intent(PhoneCallApplication.getInstance(), MxRemoteActivity.class);
                    // boxid must be a numeric string for Long.valueOf to accept it, for example
                    // "1024".
                    intent.putExtra("contact_id", Long.valueOf(boxId));
                    intent.putExtra("scaned_box", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PhoneCallApplication.getInstance().startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, BoxReNameActivity.class);
                    intent.putExtra("boxid", boxId);
                    intent.putExtra("boxname", boxName);
                    intent.putExtra("uuid", uuid);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PhoneCallApplication.getInstance().startActivity(intent);
                }
            } else {// 绑定
                String sn = JsonUtil.getString(object, "sn", null);
                String ver = JsonUtil.getString(object, "ver", null);
                // Code 10000 is posted before the lookup. ContactLookupCallback later posts to the
                // same handler for the result.
                progress.postMessage(10000, null);
                // sn and ver are passed on so that MatchedBoxActivity receives them. The dimension
                // object becomes its QR payload extra.
                ApiClient.queryBoxInfo(true, sn, new ContactLookupCallback(progress, activity, sn, ver, object));
            }
        } else {
            if (plat.equals("PC")) {
                // PC扫码
                String qrKey = JsonUtil.getString(object, "qrkey", null);
                String action = JsonUtil.getString(object, "action", null);
                // A missing key or action, or an action other than login, falls through to the
                // "mobile" check below. That check cannot match "PC", so nothing else happens.
                if (qrKey != null
                        && plat != null
                        && action != null && action.equalsIgnoreCase("login")) {
                    JoinGroupFragment.loginPcByKey(progress, qrKey);
                    return;
                }
            }
            if (plat.equals("mobile")) {
                String valueType = JsonUtil.getString(object, "type", null);
                // A null type is mapped to "" so the switch on a String does not throw. Types
                // other than "contact" and "join" match no case and do nothing.
                switch (valueType == null ? "" : valueType) {
                    case "contact":
                        // An expired contact code shows a toast and opens nothing.
                        if (JsonUtil.getBoolean(object, "expired", false)) {
                            ViewUtils.showToast("二维码已过期");
                        } else {
                            long userId = JsonUtil.getLong(object, "id", -1);
                            // The default of -1 stands for a missing id. Only ids of 0 or more
                            // open ContactDetailActivity.
                            if(userId>=0) {
                                Intent intent = new Intent(activity, ContactDetailActivity.class);
                                intent.putExtra("contact_id", userId);
                                activity.startActivity(intent);
                            }
                        }
                        break;
                    case "join": // 加入群
                        String groupId = JsonUtil.getString(object, "shareid", null);
                        String creator = JsonUtil.getString(object, "id", null);
                        // Progress is shown before joinGroup, and each joinGroup callback path
                        // closes it by posting code 10001.
                        progress.showProgress("正在申请入群");
                        JoinGroupFragment.joinGroup(activity, progress, groupId);
                        break;
                }
            }
        }
    }

    @Override
    public final void onFailure(int statusCode, JSONObject errorResponse) {
        progress.postMessage(10004, "处理二维码失败，请重试");
    }
}
