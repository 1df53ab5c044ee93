/*
 * Announces a successful continue-conference request by broadcasting an intent whose timeoutAction
 * extra is "timeoutContinue"; a failed request is ignored.
 */
package unnamed;

import android.content.Intent;

import cn.com.dormetra.PhoneCallApplication;

import org.json.JSONObject;

/****************************************************
 * 会议超时继续会议接口回调
 ****************************************************/
final class TimeoutContinueListener implements ApiClient.ResultCallback {

    /**
     * 接口请求成功，后续的处理在此
     */
    @Override
    public final void onSuccess(JSONObject result) {
        // 发送会议继续的广播
        Intent intent = new Intent();
        intent.setAction("cn.com.homedoorbroadcast.confTimeOutOrContinue");
        intent.putExtra("timeoutAction", "timeoutContinue");
        PhoneCallApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * A failure sends no broadcast, so receivers get no notice when the request fails.
     */
    @Override
    public final void onFailure(int errorCode, JSONObject errorData) {

    }
}
