/*
 * Handles a PC client's request to log in through this phone. A static push listener saves the
 * login key and request path from each login request, opens this screen, and releases any caller
 * waiting in waitForLogin. The screen offers confirm and cancel buttons, or only a retry button
 * when it is started with the "kick" extra. Each outcome is stored in the PC logged-in flag in
 * PrefsStore. registerListeners installs the push listeners and a broadcast receiver, which
 * rechecks the PC status every 5 minutes while logged in and sends unbind data when the box is
 * unmatched. The wait timer and callback are shared across threads under the class lock.
 */
package cn.com.dormetra.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.MatchedBoxManager;

import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.AppContext;
import unnamed.FileLogger;
import unnamed.JsonUtil;
import unnamed.PrefsStore;
import unnamed.ProgressHandler;
import unnamed.PushClient;
import unnamed.ViewUtils;

//当有PC端发起登录请求的时候弹出这个界面让用户选择是否同意登录
public class PCLoginActivity extends BaseActivity {
    /**
     * Process-wide listener that registerListeners adds for the login request key and the PC
     * logout status key. It is static, so it works with no PCLoginActivity on screen, and it
     * starts the screen itself.
     */
    private static PushClient.EventListener loginReqListener = new PushClient.EventListener() {

        @Override
        public boolean onEvent(String key, JSONObject msg, String attachment) {
            if (key.equals("mx.login.login_req")) {
                // "ext_paras" holds a JSON string inside the message, so it is parsed separately
                // to read "req_url".
                String ext = JsonUtil.getString(msg, "ext_paras", "");
                JSONObject extJson = JsonUtil.parseJson(ext);
                String loginKey = JsonUtil.getString(msg, "loginkey", "");
                PrefsStore.savePcLoginKey(loginKey);
                String pcUserId = JsonUtil.getString(msg, "userid", "");

                String req_url = JsonUtil.getString(extJson, "req_url", "");
                PrefsStore.savePcLoginPath(req_url);
                // The log masks the login key as "***" when it is non-empty and prints nothing in
                // its place when it is empty.
                FileLogger.info("拿到Push通知loginkey", (loginKey.length() > 0 ? "***" : "") + ";;;;授权PC登录url" + req_url
                        + "SharePreferenceUtil.getPCLoginPath" + PrefsStore.getPcLoginPath(""));
                Intent intent = new Intent(PhoneCallApplication.getInstance(), PCLoginActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context, not from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PhoneCallApplication.getInstance().startActivity(intent);

                ProgressHandler pending;
                // Under the class lock, this cancels the 5-second wait and takes the callback,
                // nulling the field. The timer task in waitForLogin then sees loginCallback differ
                // from its own callback and skips the failure report. The callback is posted after
                // the lock is released.
                synchronized (PCLoginActivity.class) {
                    if (waitLoginTimer != null) {
                        waitLoginTimer.cancel();
                        waitLoginTimer = null;
                    }
                    pending = loginCallback;
                    loginCallback = null;
                }
                if (pending != null) {
                    // Posts message code 10001, the same code the cancel handler posts through
                    // activityHelper.
                    pending.postMessage(10001, null);
                }
            } else if (key.equals("mx.userdefined.pclogout_status_req")) {
                // A logout status push only clears the flag and opens no screen.
                PrefsStore.setPcLoggedIn(false);
            }
            return false;
        }
    };

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_pc_login;
    }

    @Override
    public final void initViews() {
        FileLogger.warn("initLayout()");
        // The "kick" extra switches the screen from the confirm/cancel mode to the retry mode.
        PCLoginActivity.this.kicked = getIntent().getBooleanExtra("kick", false);
        confirmButton = (Button) findViewById(R.id.confirm_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        retryButton = (Button) findViewById(R.id.retry_button);

        // The two modes are exclusive: with kicked set, confirm and cancel are hidden and retry is
        // shown, and the reverse otherwise.
        confirmButton.setVisibility(PCLoginActivity.this.kicked ? View.INVISIBLE : View.VISIBLE);
        cancelButton.setVisibility(PCLoginActivity.this.kicked ? View.INVISIBLE : View.VISIBLE);
        retryButton.setVisibility(PCLoginActivity.this.kicked ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public final void initListeners(Activity act) {
        confirmButton.setOnClickListener(confirmClickListener);
        cancelButton.setOnClickListener(cancelClickListener);
        retryButton.setOnClickListener(retryClickListener);
        // Ties a second listener for the login request key to this instance, so any further login
        // request push finishes this screen while loginReqListener opens a new one.
        PushClient.addListener(logoutReqListener, "mx.login.login_req");
    }

    @Override
    protected void onDestroy() {
        // Removing the listener here keeps the push client from holding, and later finishing, a
        // destroyed activity.
        PushClient.removeListener(logoutReqListener);
        super.onDestroy();
    }

    /**
     * Bind payload built by saveBindInfo. sendUnbind resends it with bind=false, and the confirm
     * button passes it to loginPc. Confirm sets it to null when no box is bound.
     */
    private static JSONObject pcLoginInfo = null;

    /**
     * Installs the process-wide hooks. The logged-in flag is reset to false first, then a status
     * query runs on the thread pool and sets the flag from whether the PC answers.
     */
    public static void registerListeners() {
        PushClient.addListener(loginReqListener, "mx.login.login_req");
        PushClient.addListener(loginReqListener, "mx.userdefined.pclogout_status_req");
        PrefsStore.setPcLoggedIn(false);
        new PCLoginStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.com.homedoorbroadcast.pcLoginStatus");
        filter.addAction("cn.com.homedoorbroadcast.matchedBox");
        PhoneCallApplication.getInstance().registerReceiver(pcStatusReceiver, filter);
    }

    private PushClient.EventListener logoutReqListener = new PushClient.EventListener() {

        @Override
        public boolean onEvent(String key, JSONObject msg, String attachment) {
            // The assertion holds because initListeners registers this listener only for the login
            // request key.
            Assert.assertTrue(key.equals("mx.login.login_req"));
            PCLoginActivity.this.finish();
            return false;
        }
    };

    /**
     * Builds the bind payload from the box data: "sn", "plat" (default "boxcall"), and "ssid" and
     * "key" from the nested "ap" object. If any of sn, ssid or key is missing, it returns early
     * and the previous pcLoginInfo stays in place.
     */
    public static void saveBindInfo(JSONObject data, String deviceId, String name) {
        JSONObject ap = JsonUtil.getJsonObject(data, "ap");
        String sn = JsonUtil.getString(data, "sn", null);
        String plat = JsonUtil.getString(data, "plat", "boxcall");
        String apssid = JsonUtil.getString(ap, "ssid", null);
        String apkey = JsonUtil.getString(ap, "key", null);
        if (apssid == null || apkey == null || sn == null || plat == null)
            return;
        // A new object replaces the previous payload, so the last complete call wins.
        pcLoginInfo = new JSONObject();
        try {
            pcLoginInfo.put("apkey", apkey);
            pcLoginInfo.put("apssid", apssid);
            pcLoginInfo.put("name", name);
            pcLoginInfo.put("plat", plat);
            pcLoginInfo.put("sn", sn);
            pcLoginInfo.put("userid", deviceId);
            pcLoginInfo.put("bind", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The payload is sent now only while a PC is logged in. Otherwise it waits and goes out
        // with the next confirmed login through loginPc.
        if (PrefsStore.isPcLoggedIn())
            ApiClient.sendBindInfo(pcLoginInfo.toString());
    }

    /**
     * Flips "bind" to false on the stored payload in place. That object stays false until
     * saveBindInfo builds a new one.
     */
    public static void sendUnbind() {
        if (pcLoginInfo != null && PrefsStore.isPcLoggedIn()) {
            try {
                pcLoginInfo.put("bind", false);
                ApiClient.sendBindInfo(pcLoginInfo.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static Timer pcCheckTimer = null;

    /**
     * PC登录状态变化时，已登录则每5分钟检查一次PC登录状态，未登录则停止检查；盒子解除配对时发送解绑信息
     */
    private static BroadcastReceiver pcStatusReceiver = new BroadcastReceiver() {
        // Broadcasts reach this receiver only after registerListeners has registered it with the
        // application context.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "cn.com.homedoorbroadcast.pcLoginStatus":
                    // Both branches cancel first, so at most one periodic check exists. When
                    // logged in, the new timer first fires after 300000 ms (5 minutes) and then
                    // every 5 minutes, each run starting a fresh PCLoginStatusTask.
                    if (!PrefsStore.isPcLoggedIn()) {
                        cancelPcCheckTimer();
                    } else {
                        cancelPcCheckTimer();
                        pcCheckTimer = new Timer(
                                "sTimer_scheduleCheckPC");
                        pcCheckTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                new PCLoginStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }, 300000L, 300000L);
                    }
                    break;
                case "cn.com.homedoorbroadcast.matchedBox":
                    String mode = intent.getStringExtra("mode");
                    // Only the "unmatch" mode triggers sending the unbind payload.
                    if (mode.equals("unmatch")) {
                        sendUnbind();
                    }
                    break;
            }
        }
    };

    /**
     * Timer.cancel stops future runs, and nulling the field lets the logged-in branch know it must
     * create a new timer.
     */
    private static void cancelPcCheckTimer() {
        if (pcCheckTimer != null) {
            pcCheckTimer.cancel();
            pcCheckTimer = null;
        }
    }

    /**
     * waitLoginTimer and loginCallback are shared by waitForLogin, its timer thread and
     * loginReqListener. Each of them reads and writes both fields only while holding the
     * PCLoginActivity.class lock.
     */
    static Timer waitLoginTimer = null;
    static ProgressHandler loginCallback = null;

    // 等待PC的登录请求，5秒内没有收到则提示获取失败
    public static void waitForLogin(final ProgressHandler callback) {
        // A second call replaces the stored callback and cancels the earlier timer. The earlier
        // callback then gets neither the 10001 message nor the failure message.
        synchronized (PCLoginActivity.class) {
            loginCallback = callback;
            if (waitLoginTimer != null) {
                waitLoginTimer.cancel();
            }
            waitLoginTimer = new Timer("sWaitPCLoginReqTimer");
            waitLoginTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (PCLoginActivity.class) {
                        // The identity check makes the timeout a no-op in two cases. One is a
                        // login request that already arrived and cleared the field. The other is a
                        // newer waitForLogin call that stored a different callback.
                        if (loginCallback != callback) {
                            return;
                        }
                        loginCallback = null;
                        if (waitLoginTimer != null) {
                            waitLoginTimer.cancel();
                            waitLoginTimer = null;
                        }
                    }
                    // The failure is reported outside the lock, after the shared state has been
                    // cleared.
                    callback.dismissProgressRes(R.string.fail_fetch_login_key);
                }
            }, 5000L);
        }
    }

    Button confirmButton;

    Button cancelButton;

    Button retryButton;

    boolean kicked = false;

    /**
     * Asks the user's own PC endpoint, through a push publish, whether it is online. It waits up
     * to 15 seconds for a status reply and stores whether one arrived as the logged-in flag.
     */
    static final class PCLoginStatusTask extends AsyncTask<Integer, Void, Boolean> {
        private boolean running = false;
        /**
         * volatile because the push listener thread writes this flag while the loop in
         * doInBackground reads it on the executor thread.
         */
        private volatile boolean statusReceived = false;

        private PushClient.EventListener statusListener = new PushClient.EventListener() {

            @Override
            public boolean onEvent(String key, JSONObject msg,
                                   String attachment) {
                if (key.equals("mx.userdefined.pclogin_status_rsp")) {
                    statusReceived = true;
                }
                return false;
            }

        };

        @Override
        protected final Boolean doInBackground(Integer... params) {
            if (running) {
                return null;
            }
            running = true;
            // Blocks the pool thread, checking once a second, until the push client reports it is
            // running, so the request is never published before that.
            while (!PushClient.isRunning()) { // 等待代理运行
                AppContext.sleepQuietly(1000L);
            }
            statusReceived = false;
            // The listener is added before publishing, so a reply that arrives right away is still
            // seen.
            PushClient.addListener(statusListener, "mx.userdefined.pclogin_status_");
            PushClient.publishToUser(Contact.self.getId(),
                    "mx.userdefined.pclogin_status_req", "online", null);
            // 最多等待15秒
            long startTm = System.currentTimeMillis();
            // Polls every 100 ms and stops on a reply, on cancellation, or after 15000 ms. For
            // example, a reply at 2.3 s ends the loop by about 2.4 s with the result true. No
            // reply ends it after about 15 s with the result false.
            while ((!statusReceived) && (!isCancelled()) && (System.currentTimeMillis() - startTm < 15000L)) {
                AppContext.sleepQuietly(100L);
            }
            running = false;
            PushClient.markForRemoval(statusListener);
            // A task that is cancelled before any reply stores false.
            PrefsStore.setPcLoggedIn(statusReceived);
            return statusReceived;
        }

    }

    View.OnClickListener confirmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final String loginKey = PrefsStore.getPcLoginKey();
            // Without a stored login key there is nothing to confirm, so the screen shows a
            // failure toast and closes.
            if (loginKey == null) {
                ViewUtils.showToastRes(R.string.login_pc_fail);
                PCLoginActivity.this.finish();
            } else {
                activityHelper.showProgressRes(R.string.login_pc);
                // With no bound box, the bind payload is dropped, so loginPc receives null for it.
                if (!MatchedBoxManager.isBound()) {
                    pcLoginInfo = null;
                }
                ApiClient.fetchLoginInfo(new ApiClient.FetchCallback() {

                    @Override
                    public void onSuccess(Object context) {
                        // The fetch result is a String array. Its element at index 1 is the first
                        // argument to loginPc.
                        String[] info = (String[]) context;
                        ApiClient.loginPc(info[1], loginKey, pcLoginInfo, new ApiClient.ResultCallback() {

                            @Override
                            public void onSuccess(JSONObject data) {
                                activityHelper.dismissProgressRes(R.string.login_pc_done);
                                PrefsStore.setPcLoggedIn(true);
                                PCLoginActivity.this.finish();
                            }

                            @Override
                            public void onFailure(int errorCode, JSONObject data) {
                                // On failure the screen stays open with the progress dismissed, so
                                // the user can press confirm or cancel again.
                                activityHelper.dismissProgressRes(R.string.login_pc_fail);
                                PrefsStore.setPcLoggedIn(false);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int errCode, Object errMsg) {
                        activityHelper.dismissProgressRes(R.string.login_pc_fail);
                        PrefsStore.setPcLoggedIn(false);
                    }
                });
            }
        }
    };

    View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final String loginKey = PrefsStore.getPcLoginKey();
            // Every cancel path clears the logged-in flag and closes the screen, whether
            // cancelLogin succeeds or fails.
            if (loginKey == null) {
                ViewUtils.showToastRes(R.string.login_pc_fail);
                PrefsStore.setPcLoggedIn(false);
                PCLoginActivity.this.finish();
            } else {
                activityHelper.showProgressRes(R.string.login_pc);
                ApiClient.cancelLogin(loginKey, new ApiClient.ResultCallback() {

                    @Override
                    public void onSuccess(JSONObject data) {
                        activityHelper.postMessage(10001, null);
                        PrefsStore.setPcLoggedIn(false);
                        PCLoginActivity.this.finish();
                    }

                    @Override
                    public void onFailure(int errorCode, JSONObject data) {
                        activityHelper.postMessage(10001, null);
                        PrefsStore.setPcLoggedIn(false);
                        PCLoginActivity.this.finish();
                    }
                });
            }
        }

    };

    View.OnClickListener retryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // When no PC is logged in, the screen closes instead of retrying.
            if (!PrefsStore.isPcLoggedIn()){
                PCLoginActivity.this.finish();
                return;
            }
            activityHelper.showProgressRes(R.string.retry_login_pc);
            ApiClient.retryPcLogin(new ApiClient.ResultCallback() {

                @Override
                public void onSuccess(JSONObject data) {
                    activityHelper.dismissProgressRes(R.string.retry_login_pc_done);
                    // A successful retry clears the logged-in flag and closes. A failed retry
                    // leaves the screen open and the flag unchanged.
                    PrefsStore.setPcLoggedIn(false);
                    PCLoginActivity.this.finish();
                }

                @Override
                public void onFailure(int errorCode, JSONObject data) {
                    activityHelper.dismissProgressRes(R.string.retry_login_pc_fail);
                }
            });
        }
    };

}
