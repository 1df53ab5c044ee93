/*
 * Handles a reply to a request sent by HttpRequestSender. The message id selects the pending
 * request, an optional gzip, Base64-encoded body is decoded into a JSONObject, and the request's
 * set of success codes decides between onSuccess and onFailure. Each path past the id check
 * removes the pending entry; if parsing throws, the entry stays until the timeout checker expires
 * it.
 */
package unnamed;

import android.os.SystemClock;
import android.util.Base64;

import cn.com.dormetra.PhoneCallApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpResponseHandler {
    private static final ApiClient.ResultCallback emptyCallback = new ApiClient.ResultCallback() {
        @Override
        public final void onSuccess(JSONObject json) {
        }

        @Override
        public final void onFailure(int i, JSONObject json) {
        }
    };

    static void handleResponse(JSONObject message) throws JSONException {
        FileLogger.verbose(message);
        String id = JsonUtil.getString(message, "id", null);
        // Makes sure the sender exists and its timeout checker is scheduled.
        HttpRequestSender.getInstance();
        // A reply whose request has already expired or been answered is logged and dropped.
        if (!HttpRequestSender.hasRequest(id)) {
            FileLogger.error("未知http_response1 " + id);
            return;
        }
        // Gateway status: null, empty or "0" means the HTTP call was forwarded; any other value
        // ends in onFailure(-1), with codes 1 to 3 also logged.
        String proxyCode = JsonUtil.getString(message, "proxy_code", null);
        cn.com.dormetra.ui.entity.TimedRequest request = HttpRequestSender.getRequest(id);
        if (request == null) {
            FileLogger.error("未知http_response2 " + id);
            HttpRequestSender.removeRequest(id);
            return;
        }
        ApiClient.ResultCallback callback = request.getCallback();
        if (callback != null) {
            if (proxyCode != null) {
                switch (proxyCode) {
                    case "1":
                        FileLogger.error("网关的错误码 1.请求格式错误");
                        break;
                    case "2":
                        FileLogger.error("网关的错误码 2.服务器不支持该请求");
                        break;
                    case "3":
                        FileLogger.error("网关的错误码3.对应的http服务异常,无法转发该请求");
                        break;
                }
            }
            if (proxyCode == null || proxyCode.length() <= 0 || proxyCode.equals("0")) {
                JSONObject response = JsonUtil.getJsonObject(message, "response");
                String code = JsonUtil.getString(response, "code", null);
                JsonUtil.getString(response, "reason", null);
                JSONObject headers = JsonUtil.getJsonObject(response, "headers");
                long elapsedRealtime = SystemClock.elapsedRealtime();
                String contentEncoding = JsonUtil.getString(headers, "Content-Encoding", null);
                boolean gzipped = contentEncoding != null && contentEncoding.equals("gzip");
                JSONObject body = null;
                if (!response.isNull("body")) {
                    Object bodyValue = response.get("body");
                    if (gzipped) {
                        // a gzipped body arrives Base64-encoded
                        String unzipped = GzipUtils.gunzipToString(Base64.decode(String.valueOf(bodyValue), 0), "UTF-8");
                        FileLogger.debug("unZip time = " + (SystemClock.elapsedRealtime() - elapsedRealtime));
                        // Unzipped text starting with [ becomes a JSONArray; any other text stays
                        // a string and is parsed as an object below.
                        bodyValue = (unzipped != null && unzipped.trim().startsWith("[")) ? new JSONArray(unzipped) : unzipped;
                    }
                    // an array body is wrapped under the key "array"
                    body = (bodyValue == null || !(bodyValue instanceof JSONArray)) ? new JSONObject(String.valueOf(bodyValue)) : new JSONObject().put("array", bodyValue);
                }
                // A missing or non-numeric code throws NumberFormatException here.
                int statusCode = Integer.valueOf(code);
                ApiClient.getAuthHeaders();
                PhoneCallApplication.handleErrorCode(statusCode);
                // Success is decided by the codes passed to sendRequest: with {200}, a 204 reply
                // goes to onFailure(204, body), which is skipped for NoRetryCallback.
                if (request.getIds().contains(statusCode)) {
                    FileLogger.infoFormat("succ: %s, Status Code: %d, json: %s", request.getTag(), Integer.valueOf(statusCode), body);
                    callback.onSuccess(body);
                } else {
                    FileLogger.infoFormat("fail: %s, Status Code: %d, json: %s", request.getTag(), Integer.valueOf(statusCode), body);
                    if (!(callback instanceof ApiClient.NoRetryCallback)) {
                        callback.onFailure(statusCode, body);
                    }
                }
                HttpRequestSender.removeRequest(id);
                return;
            }
            // Gateway errors reach the callback as -1, the same status a timeout gives.
            if (!(callback instanceof ApiClient.NoRetryCallback)) {
                callback.onFailure(-1, null);
            }
        }
        HttpRequestSender.removeRequest(id);
    }
}
