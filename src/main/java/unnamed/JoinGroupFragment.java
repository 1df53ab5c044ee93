/*
 * Screen offering several ways to reach a group or device: browsing GroupListActivity or
 * RemoteListActivity, scanning a QR code with CaptureActivity, or typing a ten-digit group number.
 * The static methods joinGroup, handleScanResult and loginPcByKey are also called by
 * QrResultCallback, so a scan result can come back here to join a group or log in a PC. All three
 * launched activities use request code 0. Progress is shown through one ProgressHandler, created
 * lazily and reused across requests.
 */
package unnamed;

import cn.com.dormetra.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Conversation;
import cn.com.dormetra.ui.activity.GroupListActivity;
import cn.com.dormetra.ui.activity.PCLoginActivity;
import cn.com.dormetra.ui.activity.RemoteListActivity;
import cn.com.dormetra.ui.activity.SessionActivity;

import com.dtr.zxing.activity.CaptureActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class JoinGroupFragment extends
        BaseFragment {

    /**
     * Created on first use, either by the confirm button of the join dialog or by
     * onActivityResult, and then reused.
     */
    private ProgressHandler progressDialog;

    View.OnClickListener groupListClick = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // Request code 0 is also used for the scan and remote list launches, so an OK result
            // from any of them is handled as a scan result in onActivityResult.
            startActivityForResult(new Intent(getActivity(), GroupListActivity.class), 0);
        }
    };

    View.OnClickListener scanClick = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            startActivityForResult(new Intent(getActivity(), CaptureActivity.class), 0);

        }
    };

    View.OnClickListener joinByNumberClick = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // A new EditText is built on each click, so the dialog always opens empty.
            final EditText editText = new EditText(getActivity());
            // The length filter caps input at ten characters, which matches the exact ten-digit
            // check applied on confirm.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});

            new AlertDialog.Builder(getActivity())
                    .setTitle("请输入会议群号")
                    .setView(editText)
                    .setOnCancelListener(null)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ViewUtils.hideSoftInput(getActivity(), editText);
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The input is trimmed first, so surrounding spaces do not cause an
                            // otherwise valid number to fail the digit check.
                            String text2 = editText.getText().toString().trim();
                            ViewUtils.hideSoftInput(getActivity(), editText);

                            // Both rejected cases show the same invalid-number toast. For example,
                            // "12345" passes the empty check but fails the regex, which needs
                            // exactly ten digits.
                            if (TextUtils.isEmpty(text2)) {
                                ViewUtils.showToast("无效的会议群号");
                            } else if(!text2.matches("^\\d{10}$")) {
                                ViewUtils.showToast("无效的会议群号");
                            } else {
                                /**
                                 *  发送groupid 到服务器申请加入分组
                                 */
                                if (progressDialog == null) {
                                    progressDialog = new ProgressHandler(getActivity(), null);
                                }
                                // Progress is shown before the request starts, and each joinGroup
                                // callback path closes it by posting code 10001.
                                progressDialog.showProgress("正在申请加入会议群");
                                joinGroup(getActivity(), progressDialog, text2);
                            }
                        }
                    }).show();
        }
    };

    @Override
    public final int getLayoutId() {
        return R.layout.group_join_activity;
    }

    @Override
    public final void initViews(View view) {
        setHasOptionsMenu(true);
    }

    @Override
    public final void onActivityViewCreated(Activity activity, View view) {
        view.findViewById(R.id.btnGroupList).setOnClickListener(groupListClick);
        view.findViewById(R.id.btnScan).setOnClickListener(scanClick);
        view.findViewById(R.id.btnJoinNo).setOnClickListener(joinByNumberClick);
        view.findViewById(R.id.btnRemoteList).setOnClickListener(remoteListClick);
    }

    View.OnClickListener remoteListClick = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            startActivityForResult(new Intent(getActivity(), RemoteListActivity.class), 0);
        }
    };

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_join, menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The item id is read and discarded. Every menu item falls through to the default
        // handling.
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the server to add Contact.self to groupid. On success, the group named by the reply's
     * "groupid" is fetched or created and updated from the reply. If self is already a member,
     * SessionActivity opens and a toast reports success, naming the group when it has a name.
     * Otherwise the handler shows that a join application was sent to the group owner. A 409
     * failure opens the group given by the reply's "id" instead. Each callback path ends by
     * posting code 10001 to progressDialog.
     */
    public static void joinGroup(final Activity activity, final ProgressHandler progressDialog, String groupid) {
        ApiClient.joinGroup(Contact.self.getId(), groupid, new ApiClient.ResultCallback() {
            @Override
            public final void onSuccess(JSONObject json) {
                String gid = JsonUtil.getString(json, "groupid", null);
                ChatGroup chatGroup = ChatGroup.getOrCreateGroup(gid);
                ChatGroup.updateGroupFromJson(json);

                // A null group gives the service-error toast and opens no screen.
                if (chatGroup != null) {
                    Conversation conversation = Conversation.findByContact(chatGroup, true);
                    int sessionId = conversation.getSessionId();
                    // Membership of self decides the outcome: open the session now, or only report
                    // that the application was sent.
                    if (chatGroup.containsMember(Contact.self)) {
                        Intent intent = new Intent(activity, SessionActivity.class);
                        intent.putExtra("id", sessionId);
                        activity.startActivity(intent);
                        if (TextUtils.isEmpty(chatGroup.getName())) {
                            ViewUtils.showToast("加入会议群成功");
                        } else {
                            ViewUtils.showToast("加入会议群" + chatGroup.getName() + "成功");
                        }
                        progressDialog.postMessage(10001, null);
                    } else {
                        progressDialog.postMessage(10001, "已向群主发送入群申请");
                    }
                } else {
                    ViewUtils.showToast("服务异常请稍后再试");
                    progressDialog.postMessage(10001, null);
                }
            }

            @Override
            public final void onFailure(int statusCode, JSONObject json) {
                // Status 409 is treated as a way back into an existing group. Its id comes from
                // the "id" key, not from "groupid".
                if (statusCode == 409) {
                    String uid = JsonUtil.getString(json, "id", null);
                    ChatGroup group = ChatGroup.getOrCreateGroup(uid);
                    if (group != null) {
                        Conversation conversation = Conversation.findByContact(group, true);
                        int sessionId = conversation.getSessionId();
                        Intent intent = new Intent(activity, SessionActivity.class);
                        intent.putExtra("id", sessionId);
                        activity.startActivity(intent);
                        ViewUtils.showToast("返回会议群成功");
                    } else {
                        ViewUtils.showToast("服务异常请稍后再试");
                    }
                } else {
                    // Any other failure status shows the same invalid-number toast as a bad entry
                    // in the dialog.
                    ViewUtils.showToast("无效的会议群号");
                }
                progressDialog.postMessage(10001, null);
            }
        });
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored. Only RESULT_OK with request code 0 reaches
        // handleScanResult.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    if (progressDialog == null) {
                        progressDialog = new ProgressHandler(getActivity(), null);
                    }
                    handleScanResult(getActivity(), progressDialog, data);
                    break;
                default:
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public static void handleScanResult(final Activity activity, final ProgressHandler progressDialog, Intent data) {
        String text = data.getStringExtra("text");
        FileLogger.warnFormat("QR Code = %s", text);
        if (text.matches("https?://[^/]+/apps/\\?id=([0-9a-zA-Z_]*)")) {
            text = text.replaceFirst("https?://[^/]+/apps/\\?id=([0-9a-zA-Z_]*)", "$1");
            try {
                JSONObject http = new JSONObject();
                http.put("id",text);
                ApiClient.getQrInfo(http,new QrResultCallback(activity, progressDialog));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // The second pattern also accepts text without a scheme, such as "example.com/x".
            if (text.matches("https?://.*") || text.matches("[a-zA-Z-]+\\.[a-zA-Z-\\./]+.*")) {
                // 包含http的url
                try {
                    Uri uri = Uri.parse(text);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PhoneCallApplication.getInstance().startActivity(it);
                    // Returning here keeps a URL that opened from also being parsed as JSON. If
                    // the start throws, a warning is logged and JSON parsing is tried next.
                    return;
                } catch (Exception e) {
                    FileLogger.warnWithThrowable(e, "handle scaned text failed");
                }
            }

            try {
                JSONObject json = new JSONObject(text);
                String plat = JsonUtil.getString(json, "plat", null);
                String qrKey = JsonUtil.getString(json, "qrkey", null);
                String action = JsonUtil.getString(json, "action", null);
                String type = JsonUtil.getString(json, "type", null);
                String clientId = JsonUtil.getString(json, "client_id", null);
                String path = JsonUtil.getString(json, "path", null);
                // Only plat "PC" with a qrkey and an action equal to "login", ignoring case,
                // starts a login. Any other valid JSON is dropped without a message.
                if (plat != null && plat.equals("PC")
                        && qrKey != null
                        && action != null && action.equalsIgnoreCase("login")) {
                    loginPcByKey(progressDialog, qrKey);
                    // client_id and path are saved right after the login request is sent, before
                    // its reply arrives. Either value is null when the key is missing.
                    PrefsStore.saveString("client_id", clientId);
                    PrefsStore.saveString("path", path);
                }

            } catch (JSONException e2) {
                // Text that matches no URL route and is not valid JSON ends here with only an
                // error log.
                FileLogger.errorWithThrowable(null, e2, "qrscan error.");
            }
        }
    }

    /**
     * Shows the submitting progress message and sends qrKey to the server. On success, the handler
     * is passed to PCLoginActivity.waitForLogin and the key is saved to PrefsStore. On failure,
     * progress closes with the qrscan_login_fail message. The method has package access so that
     * QrResultCallback can call it.
     */
    static void loginPcByKey(final ProgressHandler progressDialog, final String qrKey) {
        progressDialog.showProgressRes(R.string.progress_summiting);
        ApiClient.loginByQrKey(qrKey, new ApiClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                PCLoginActivity.waitForLogin(progressDialog);
                PrefsStore.savePcLoginKey(qrKey);
            }

            @Override
            public void onFailure(int statusCode, JSONObject errorResponse) {
                progressDialog.dismissProgressRes(R.string.qrscan_login_fail);
            }
        });
    }
}
