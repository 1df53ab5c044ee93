/*
 * Handles the server reply to a box lookup started from a scanned QR code. It reads the box's
 * userID and commName and then opens the next screen. If the scanning activity is a
 * RemoteListActivity, the box is cached as an ExpiringSession and MxRemoteActivity opens for it.
 * Any other activity leads to MatchedBoxActivity, which gets the serial number, version and QR
 * payload held since construction. Each path leaves a message on the ProgressHandler.
 */
package unnamed;

import cn.com.dormetra.R;
import android.app.Activity;
import android.content.Intent;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.ui.activity.MatchedBoxActivity;
import cn.com.dormetra.ui.activity.MxRemoteActivity;
import cn.com.dormetra.ui.activity.RemoteListActivity;
import cn.com.dormetra.ui.entity.ExpiringSession;

import org.json.JSONObject;

final class ContactLookupCallback implements ApiClient.ResultCallback {

    private final ProgressHandler progress;
    private final Activity activity;
    private final String serialNumber;
    private final String version;
    private final JSONObject dimension;

    ContactLookupCallback(ProgressHandler progress, Activity activity, String serialNumber, String version, JSONObject dimension) {
        this.progress = progress;
        this.activity = activity;
        this.serialNumber = serialNumber;
        this.version = version;
        this.dimension = dimension;
    }

    @Override
    public final void onSuccess(JSONObject response) {
        try {
            // Code 10001 is posted before any parsing. If the reply turns out to be malformed, the
            // catch below then posts 10004.
            progress.postMessage(10001, null);

            String userID = response.getString("userID");
            String commName = response.getString("commName");

            // A non-numeric userID such as "abc" makes Long.valueOf throw. The catch then reports
            // contact_unknown and no screen opens.
            long id = Long.valueOf(userID);
            if (activity instanceof RemoteListActivity) {
                ExpiringSession remote = new ExpiringSession(userID);
                remote.setName(commName);
                RemoteDeviceCache.getInstance().saveRemote(remote);
                // The activity is started from the application context rather than an Activity, so
                // FLAG_ACTIVITY_NEW_TASK is required.
                Intent intent = new Intent(PhoneCallApplication.getInstance(), MxRemoteActivity.class);
                intent.putExtra("contact_id", id);
                intent.putExtra("scaned_box", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PhoneCallApplication.getInstance().startActivity(intent);
            } else {
                Intent intent = new Intent(PhoneCallApplication.getInstance(), MatchedBoxActivity.class);
                intent.putExtra("scanedBoxId", id);
                intent.putExtra("scanedBoxSN", serialNumber);
                intent.putExtra("scanedBoxVer", version);
                intent.putExtra("scanedBoxName", commName);
                // dimension is the QR payload object that QrResultCallback passed in, sent on as a
                // JSON string.
                intent.putExtra("scanedQRString", dimension.toString());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PhoneCallApplication.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            // This single catch handles missing JSON keys, a bad id and a failed activity start in
            // the same way.
            FileLogger.errorWithThrowable(null, e, "");
            progress.postMessage(10004, R.string.contact_unknown);
        }
    }

    @Override
    public final void onFailure(int statusCode, JSONObject errorResponse) {
        progress.dismissProgressRes(R.string.contact_unknown);
    }
}
