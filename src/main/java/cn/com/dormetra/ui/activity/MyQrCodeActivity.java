/*
 * Requests a QR code id for the signed-in contact and draws it as a QR image of a portal URL,
 * under the user's avatar, nickname and signature. initViews sends the request. The ApiClient
 * callbacks post messages 20101 and 20102 to activityHelper. onMessage handles them, either
 * storing the id in qrContent and redrawing or showing a dialog that closes the screen.
 */
package cn.com.dormetra.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.Contact;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.JsonUtil;
import unnamed.QrCodeUtil;

/**
 * Shows the user's QR code. The code id is kept in a static field, so a later visit by the same
 * account shows the last one at once while a new one is requested.
 */
public class MyQrCodeActivity extends BaseActivity {
    /**
     * Id from the last successful request, or null; all instances share it.
     */
    private static String qrContent = null;
    /**
     * String form of the contact id that qrContent was fetched for.
     */
    private static String qrOwnerId = null;
    private ImageView avatarView = null;
    private ProgressBar progressBar = null;
    private ImageView qrCodeView = null;
    private TextView nicknameText = null;
    private TextView signText = null;

    private void showQrCode() {
        // While there is no id, the progress bar stays up and the image is left as it is.
        if (qrContent != null) {
            this.progressBar.setVisibility(4);
            // The id is appended to a fixed URL, and that URL becomes the QR content.
            String str = "http://www.app-portal.example/apps/?id=" + qrContent;
            this.qrCodeView.setImageBitmap(QrCodeUtil.createQrBitmap(str));
        }
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_my_qrcode;
    }

    @Override
    public final void initViews() {
        super.initViews();
        getActionBar().setTitle("我的二维码");
        avatarView = (ImageView) findViewById(R.id.qr_avatar_view);
        nicknameText = (TextView) findViewById(R.id.qr_nickname_text);
        signText = (TextView) findViewById(R.id.qr_sign_text);
        qrCodeView = (ImageView) findViewById(R.id.activity_qrcode_image);
        progressBar = (ProgressBar) findViewById(R.id.activity_qrcode_progressbar);

        Contact.self.showAvatar(true, this.avatarView);
        nicknameText.setText(Contact.self.getNickname());
        signText.setText(Contact.self.getSign());
        // An empty signature hides its line rather than leaving a blank one.
        if (Contact.self.getSign().length() == 0) {
            signText.setVisibility(View.GONE);
        }

        JSONObject params = new JSONObject();
        try {
            params.put("plat", "mobile");
            params.put("type", "contact");
            params.put("id", String.valueOf(Contact.self.getId()));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String selfId = String.valueOf(Contact.self.getId());
        // A different account invalidates the stored code; for example, switching from id 7 to id
        // 9 clears qrContent before showQrCode runs.
        if (!selfId.equals(qrOwnerId)) {
            qrContent = null;
            qrOwnerId = selfId;
        }
        // Show a previously fetched code at once, then request a fresh one
        showQrCode();
        // The contact parameters go along with the strings "365" and "day". The callbacks only
        // post messages, so all view work happens in onMessage.
        ApiClient.requestQrCode(params, "365", "day", new ApiClient.ApiCallback() {
            public final void onSuccess(JSONObject jsonObj) {
                MyQrCodeActivity.this.activityHelper.postMessage(20101, jsonObj);
            }

            public final void onFailure(int code, JSONObject param) {
                MyQrCodeActivity.this.activityHelper.postMessage(20102, null);
            }
        });
    }

    public final void onMessage(Message msg) {
        switch (msg.what) {
            default:
                return;
            case 20101:
                // A reply without "id" sets qrContent to null, so showQrCode draws nothing and the
                // spinner stays.
                qrContent = JsonUtil.getString((JSONObject) msg.obj, "id", null);
                showQrCode();
                return;
            // This case is empty and falls out of the switch into the dialog below; every other
            // code has already returned.
            case 20102:
        }
        // The dialog cannot be cancelled, so its button, which finishes the activity, is the only
        // way out.
        new AlertDialog.Builder(this).setMessage("生成二维码失败，请重试").setCancelable(false).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                MyQrCodeActivity.this.finish();
            }
        }).show();
    }
}
