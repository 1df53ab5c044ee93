/*
 * Background service that keeps two repeating exact alarms: an hourly one that refreshes the login
 * through a ticket and token exchange, and a 30-second one that calls the SIP core's iterate. The
 * alarms fire broadcasts that KeepAliveReceiver forwards back as onStartCommand calls, each
 * holding a partial wake lock until its branch finishes. The service also listens for SIP
 * registration changes. After a failure with the network reachable, it retries registration 300 ms
 * later on a Timer thread, falling back to a fresh copy of the server list. The two deadline
 * fields stop an alarm from being re-armed while one is still due soon.
 */
package cn.com.dormetra;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import cn.com.dormetra.entity.FsServer;
import cn.com.dormetra.phonecall.CallHelper;
import cn.com.dormetra.phonecall.CallManager;
import cn.com.dormetra.phonecall.PhoneListener;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

import org.linphone.core.LinphoneCore;

import unnamed.AppHelper;
import unnamed.ApiClient;
import unnamed.FsServerManager;
import unnamed.FileLogger;
import unnamed.MainThread;
import unnamed.NetworkUtils;
import unnamed.PrefsStore;
import unnamed.ServerEnvironment;

/**
 * 后台核心服务
 */
public class MxService extends Service implements PhoneListener.RegistrationListener {

    /**
     * These counts are static, so they run across service instances; each is used, via
     * post-increment, only to number the registration log lines.
     */
    private static int registerOkCount = 0, registerProgressCount = 0, registerFailCount = 0;
    /**
     * Wall-clock time in ms when the pending hourly alarm fires; it is 0 on a new instance, so the
     * first scheduleKeepAlive always arms one.
     */
    long keepAliveDeadline = 0;
    /**
     * Same role as keepAliveDeadline, but for the 30-second NAT alarm.
     */
    long sipNatDeadline = 0;
    /**
     * Created lazily on the first retry and cancelled in onDestroy; retry tasks run on its own
     * thread.
     */
    private Timer scheduleTimer;
    /**
     * True while a registration retry is pending, so repeated failures schedule only one retry;
     * the task clears it, and so does an unreachable network.
     */
    private boolean isInSchedule = false;

    @Override
    public void onCreate() {
        FileLogger.info("onCreate");
        // Both alarms are armed on creation, since both deadlines start at 0.
        scheduleSipNatAlive();
        scheduleKeepAlive();
        super.onCreate();

        FileLogger.info(NetworkUtils.getNetworkType(this));
        // Copies the stored login state into the application flag; here it is only ever set to
        // true.
        if (PrefsStore.hasLogin()) {
            PhoneCallApplication.setHasLogin2(true);
        }
        CallHelper.runWhenServiceReady(null);
        CallManager.removeListener(this);
        CallManager.addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FileLogger.debug();
        CallManager.removeListener(this);
        // Cancelling drops any pending registration retry; the null check covers a service that
        // never saw a failure.
        if (scheduleTimer != null) {
            scheduleTimer.cancel();
            scheduleTimer = null;
        }
    }

    @SuppressLint("Wakelock")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FileLogger.info("onStartCommand");
        String action = "";
        if (intent != null && intent.getAction() != null) {
            action = intent.getAction();
        }

        PowerManager powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        // Every branch below releases this lock, and the 90-second timeout frees it if a callback
        // never fires. On the not-logged-in path it is released at once.
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MingXin");
        wakeLock.acquire(90000);
        wakeLock.setReferenceCounted(false);

        // A time change, boot and the hourly alarm all refresh the login ticket and then re-arm
        // the hourly alarm.
        if (action.equals(Intent.ACTION_TIME_CHANGED)
            || action.equals(Intent.ACTION_BOOT_COMPLETED)
            || action.equals("cn.com.dormetra.service.keepAliveTimer")) {
            if (PrefsStore.hasLogin()) {
                MainThread.runInBackground( new Runnable() {
                    @Override
                    public void run() {
                        // The ticket and token exchange runs off the main thread; the lock is
                        // released in whichever callback fires.
                        MxService.fetchServiceTicket(new ApiClient.FetchCallback() {
                            @Override
                            public void onSuccess(Object data) {
                                wakeLock.release();
                            }

                            @Override
                            public void onFailure(int status, Object data) {
                                // A 404 from the ticket or token request marks the user as logged
                                // out.
                                if (status == 404) {
                                    PhoneCallApplication.setHasLogin2(false);
                                }
                                wakeLock.release();
                            }
                        });
                    }
                });

            } else {
                FileLogger.info("has not login");
                wakeLock.release();
            }

            // After a time change the old deadline may be far off. With the clock set back 2
            // hours, deadline minus now is about 3 hours, which is over the one-hour limit, so a
            // new alarm is armed.
            scheduleKeepAlive();
        } else if (action.equals("cn.com.homedoorbroadcast.logStatusChanged")) {
            wakeLock.release();
        } else if (action.equals("cn.com.dormetra.service.keepSipNatAliveTimer")) {
            // Records the time of this NAT tick before any work, whether or not the core is ready.
            PrefsStore.saveLastSipAliveTime();

            // When the core is not ready, only the alarm is re-armed, so NAT ticks keep coming
            // until it is.
            if (CallManager.isCoreReady()) {
                MainThread.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CallManager.getCore().iterate();
                            Thread.sleep(2000);
                            // The next NAT alarm is armed only after iterate and the 2-second
                            // wait. If the sleep is interrupted, this path sets no new alarm.
                            scheduleSipNatAlive();
                        } catch (InterruptedException e) {
                            FileLogger.error("Cannot sleep for 2s", e);
                        } finally {
                            wakeLock.release();
                        }
                    }
                });
            } else {
                scheduleSipNatAlive();
                wakeLock.release();
            }

        } else {
            // Only the empty action is expected here, as with a null intent or an intent without
            // an action.
            Assert.assertTrue(action.length() == 0);
            wakeLock.release();
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return Service.START_NOT_STICKY;
    }

    public IBinder onBind(Intent intent) {
        FileLogger.info("onBind");
        return new MxBinder();
    }

    /**
     * Empty binder: a client that binds gets a connection but no methods.
     */
    public final class MxBinder extends Binder {
    }

    /**
     * Arms the hourly alarm unless one is already due within the hour. For example, with the
     * deadline 20 minutes away it returns; with the deadline passed or more than an hour away, it
     * re-arms.
     */
    private void scheduleKeepAlive() {
        long now = System.currentTimeMillis();
        // an alarm within the next hour is already pending
        boolean hasScheduled = (now < keepAliveDeadline && keepAliveDeadline - now < 3600000L);
        if (hasScheduled) {
            return;
        }
        // FLAG_CANCEL_CURRENT cancels any pending intent for this action, so the old alarm is
        // replaced rather than doubled.
        PendingIntent pOperation = PendingIntent.getBroadcast(this, 0,
            new Intent("cn.com.dormetra.service.keepAliveTimer"), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        keepAliveDeadline = now + 3600000L;
        setAlarm(am, keepAliveDeadline, pOperation);
    }

    /**
     * Same scheme with a 30-second window. A NAT tick calls this after its 2-second wait, when the
     * old deadline has passed, so the next alarm is set 30 s later.
     */
    private void scheduleSipNatAlive() {
        long now = System.currentTimeMillis();
        // an alarm within the next 30 seconds is already pending
        boolean hasScheduled = (now < sipNatDeadline && sipNatDeadline - now < 30000L);
        if (hasScheduled) {
            return;
        }
        PendingIntent pOperation = PendingIntent.getBroadcast(this, 0,
            new Intent("cn.com.dormetra.service.keepSipNatAliveTimer"), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        sipNatDeadline = now + 30000L;
        setAlarm(am, sipNatDeadline, pOperation);
    }

    @SuppressLint("NewApi")
    private static void setAlarm(AlarmManager am, long tsTriggerTime, PendingIntent pOperation) {
        // From API 19, plain set alarms may be batched and delayed, so setExact keeps the
        // intervals.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            am.setExact(AlarmManager.RTC_WAKEUP, tsTriggerTime, pOperation);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, tsTriggerTime, pOperation);
        }
    }

    /**
     * Trades the stored ticket-granting ticket for a service ticket, then the service ticket for
     * user info, then logs in with the third field. The callback may be null; it receives the
     * status and data of the first failure.
     */
    public static void fetchServiceTicket(final ApiClient.FetchCallback callback) {
        // The path follows the CAS REST ticket layout, with the stored TGT appended.
        final String url = ServerEnvironment.getCurrent().getLoginUrl() + "/cas/v1/tickets/" + PrefsStore.getLoginTgt("");
        ApiClient.fetch(url, new ApiClient.FetchCallback() {
            @Override
            public void onSuccess(Object data) {
                // The first response is taken as the service ticket string.
                String st = (String) data;
                ApiClient.fetchToken(st, new ApiClient.FetchCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        // Index 2 of the token response goes to login, and the full array is
                        // passed on to callback.onSuccess.
                        String[] userInfo = (String[]) data;
                        ApiClient.login(userInfo[2], null);
                        if (callback != null) {
                            callback.onSuccess(data);
                        }
                    }

                    @Override
                    public void onFailure(int status, Object data) {
                        FileLogger.warn("获取token失败");
                        if (callback != null) {
                            callback.onFailure(status, data);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int status, Object data) {
                FileLogger.warn("获取业务票据失败");
                if (callback != null) {
                    callback.onFailure(status, data);
                }
            }
        });

    }

    @Override
    public void onRegistrationChanged(LinphoneCore.RegistrationState status) {
        FileLogger.debug(new Object[]{"注册回调 "});
        LinphoneCore lc = CallManager.getCore();
        // With no core or no default proxy, there is nothing to check.
        if (lc == null || lc.getDefaultProxyConfig() == null) {
            return;
        }

        // Success counts only when the proxy itself also reports that it is registered.
        boolean isReg = lc.getDefaultProxyConfig().isRegistered();
        if(status == LinphoneCore.RegistrationState.RegistrationOk && isReg){     //注册成功
            FileLogger.debug(new Object[]{"已注册" + registerOkCount++});
            PhoneCallApplication.isRegistered = true;
        }else if(status == LinphoneCore.RegistrationState.RegistrationProgress){  //注册中
            FileLogger.debug(new Object[]{"正在注册" + registerProgressCount++});
        }else if(status == LinphoneCore.RegistrationState.RegistrationFailed){    //注册失败
            FileLogger.debug(new Object[]{"注册失败" + registerFailCount++});
            // An unreachable network clears the flag and skips the retry, so the first failure
            // after the network returns can schedule one.
            if (!lc.isNetworkReachable()) {
                isInSchedule = false;
            } else if (!isInSchedule) {
                isInSchedule = true;
                FileLogger.debug(new Object[]{"注册isInSchedule" + isInSchedule});
                if (scheduleTimer == null) {
                    scheduleTimer =  new Timer();
                }
                // The task runs once, 300 ms later, on the Timer thread.
                scheduleTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // Marks the current server disabled before a new one is picked from
                        // definedServerList.
                        if (FsServer.selectedServer != null) {
                            FsServer.selectedServer.enabled = false;
                        }
                        if (!FsServerManager.registerSip(FsServerManager.pickWeightedServer(FsServer.definedServerList))) {
                            // If registration with the pick fails, definedServerList is replaced
                            // by copies of serverList and one more attempt is made; that attempt's
                            // result is not checked.
                            FsServer.definedServerList = new ArrayList<FsServer>();
                            if (FsServer.serverList != null && FsServer.serverList.size() > 0) {
                                for (FsServer thsfs : FsServer.serverList) {
                                    FsServer.definedServerList.add(thsfs.copyServer());
                                }
                                FsServerManager.registerSip(FsServerManager.pickWeightedServer(FsServer.definedServerList));
                                // Events are reported only on the change from registered to not
                                // registered, so repeated failures report once until the next
                                // success.
                                if (PhoneCallApplication.isRegistered) {
                                    AppHelper.reportEvent("sip_register_faile_count");
                                    AppHelper.reportEventWithParam("sip_register_faile_reason",
                                        "reason", "fs为空，启用备份list，重新开始注册");
                                    PhoneCallApplication.isRegistered = false;
                                }
                            } else {
                                // With no backup list, registration stops here, and the event is
                                // again reported only on the first loss.
                                if (PhoneCallApplication.isRegistered) {
                                    AppHelper.reportEvent("sip_register_faile_count");
                                    AppHelper.reportEventWithParam("sip_register_faile_reason",
                                        "reason", "FsServer.thsFSsCopyed 列表为空");
                                    PhoneCallApplication.isRegistered = false;
                                }
                                FileLogger.info("FsServer.thsFSsCopyed 列表为空");
                            }

                        }

                        // Clearing the flag after the attempt lets the next failure schedule a new
                        // retry.
                        isInSchedule = false;
                    }
                }, 300);
            }
        }else if(status == LinphoneCore.RegistrationState.RegistrationNone){      //未注册
            FileLogger.debug(new Object[]{"未连接"});
        }else{
            FileLogger.debug(new Object[]{"获取的注册状态： " + status.toString()});
        }
    }
}
