/*
 * Sends HTTP requests through the push connection as JSON messages of type http_req, each keyed by
 * a random UUID and held in pendingRequests until a reply handler removes it or the timeout
 * checker expires it. The map is shared state, guarded by synchronizing on itself. The checker
 * runs on the main looper once a second, but only after getInstance has been called once;
 * sendRequest does not start it.
 */
package unnamed;

import android.os.Handler;
import android.os.SystemClock;

import cn.com.dormetra.PhoneCallApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HttpRequestSender {
    /**
     * Bound to the application's main looper, so the timeout checker and the failure callbacks it
     * makes run on the main thread.
     */
    private static Handler mainHandler = new Handler(PhoneCallApplication.getInstance().getMainLooper());
    // checks the pending requests for expiry once a second
    private static Runnable timeoutChecker = new Runnable() {
        @Override // java.lang.Runnable
        public final void run() {
            if (HttpRequestSender.pendingRequests.size() > 0) {
                // Expired entries are taken out under the lock; their callbacks run after it, so a
                // callback may send a new request.
                ArrayList<cn.com.dormetra.ui.entity.TimedRequest> expired = new ArrayList<>();
                synchronized (HttpRequestSender.pendingRequests) {
                    Iterator<cn.com.dormetra.ui.entity.TimedRequest> it = HttpRequestSender.pendingRequests.values().iterator();
                    while (it.hasNext()) {
                        cn.com.dormetra.ui.entity.TimedRequest timedRequest = it.next();
                        if (timedRequest.isExpired()) {
                            expired.add(timedRequest);
                            it.remove();
                        }
                    }
                }
                for (cn.com.dormetra.ui.entity.TimedRequest timedRequest : expired) {
                    ApiClient.ResultCallback callback = timedRequest.getCallback();
                    // A timeout reaches the callback as status -1, the same code used when the
                    // network or push link is down; NoRetryCallback instances are told nothing.
                    if (!(callback instanceof ApiClient.NoRetryCallback)) {
                        callback.onFailure(-1, null);
                    }
                }
            }
            // Reposted on every run, so once started the check keeps repeating; nothing here stops
            // it.
            HttpRequestSender.mainHandler.postDelayed(this, 1000L);
        }
    };
    /**
     * Substituted for a null callback so later code can call it without null checks.
     */
    private static final ApiClient.ResultCallback emptyCallback = new ApiClient.ResultCallback() {
        @Override
        public final void onSuccess(JSONObject json) {
        }

        @Override
        public final void onFailure(int statusCode, JSONObject json) {
        }
    };
    /**
     * UUID to request; each entry carries the callback, the accepted status codes and its start
     * time, read by the checker and the response handler.
     */
    private static HashMap<String, cn.com.dormetra.ui.entity.TimedRequest> pendingRequests = new HashMap<>();
    private static HttpRequestSender instance = null;

    public static HttpRequestSender getInstance() {
        // The first call creates the instance and posts the checker; later calls skip this, so the
        // checker is scheduled once.
        if (instance == null) {
            instance = new HttpRequestSender();
            mainHandler.postDelayed(timeoutChecker, 1000L);
        }
        return instance;
    }

    public static void removeRequest(String id) {
        synchronized (pendingRequests) {
            if (pendingRequests.containsKey(id)) {
                pendingRequests.remove(id);
            }
        }
    }

    public static boolean hasRequest(String id) {
        return pendingRequests.containsKey(id);
    }

    public static cn.com.dormetra.ui.entity.TimedRequest getRequest(String id) {
        synchronized (pendingRequests) {
            if (pendingRequests.containsKey(id)) {
                return pendingRequests.get(id);
            }
            return null;
        }
    }

    /**
     * Failure codes given to the callback: -1 for no network or no push link, -2 for a body that
     * is neither JSONObject nor JSONArray, -3 for an empty Authorization value. successCodes is
     * the set of reply status codes that count as success.
     */
    public static void sendRequest(String method, String server, String url, Object body, ApiClient.ResultCallback resultCallback, Set<Integer> successCodes) {
        if (resultCallback == null) {
            resultCallback = emptyCallback;
        }
        if (!ApiClient.isNetworkConnected(PhoneCallApplication.getInstance())) {
            FileLogger.error("网络不可用");
            PhoneCallApplication.increaseNetworkFailedCount();
            resultCallback.onFailure(-1, null);
        } else if (!PushClient.isOnline()) {
            FileLogger.error("push 连接失败");
            resultCallback.onFailure(-1, null);
        } else if (body == null || (body instanceof JSONObject) || (body instanceof JSONArray)) {
            String uuid = UUID.randomUUID().toString();
            cn.com.dormetra.ui.entity.TimedRequest timedRequest = new cn.com.dormetra.ui.entity.TimedRequest(resultCallback, uuid, successCodes);
            JSONObject message = new JSONObject();
            try {
                message.put("type", "http_req");
                message.put("id", uuid);
                JSONObject request = new JSONObject();
                request.put("url", url);
                // Locale.US keeps the upper-casing independent of the device locale.
                request.put("method", method.toUpperCase(Locale.US));
                JSONObject headers = new JSONObject();
                String host = server.replaceAll("https://", "").replaceAll("http://", "");
                headers.put("Host", host);
                String[] authHeaders = ApiClient.getAuthHeaders();
                // Index 1 holds the Authorization value; if it is empty the call fails with -3
                // before anything is registered.
                if (authHeaders[1] == null || authHeaders[1].length() <= 0) {
                    FileLogger.error("Authorization 错误" + authHeaders[1]);
                    resultCallback.onFailure(-3, null);
                    return;
                }
                headers.put("Authorization", authHeaders[1]);
                headers.put("Accept-Encoding", "gzip");
                headers.put("Content-Type", "application/json;charset=utf-8");
                request.put("headers", headers);
                request.put("body", body);
                message.put("request", request);
                // The request is registered before it is sent, so a reply that arrives at once
                // finds it; expiry is measured from this point.
                timedRequest.setStartTime(SystemClock.elapsedRealtime());
                // host + url is kept as the tag that the reply handler prints in its success and
                // failure logs.
                timedRequest.setTag(host + url);
                synchronized (pendingRequests) {
                    if (!pendingRequests.containsKey(uuid)) {
                        pendingRequests.put(uuid, timedRequest);
                    }
                }
                PushClient.sendRaw(message.toString());
                FileLogger.infoValues("sent: ", uuid, host + url);
            } catch (Exception e) {
                FileLogger.error(e.getMessage());
                e.printStackTrace();
            }
        } else {
            FileLogger.error("请求异常  body 既不是Json对象也不是Json数组  ");
            resultCallback.onFailure(-2, null);
        }
    }
}
