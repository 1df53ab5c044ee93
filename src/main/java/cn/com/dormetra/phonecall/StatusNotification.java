package cn.com.dormetra.phonecall;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;

/**
 * The app's ongoing notification: in a call, online (SIP registered) or connecting.
 */
public final class StatusNotification {

    private static final String TAG = "status";
    private static final int NOTIFICATION_ID = 1;

    private StatusNotification() {
    }

    /**
     * @param unused not the call state: the main screen passes false at its start and at every
     *               resume, a call up (or ringing) or not; the call state is read here
     */
    public static void update(Context context, boolean unused) {
        Context app = context.getApplicationContext();
        LinphoneCore lc = CallManager.getCore();
        LinphoneProxyConfig cfg = lc == null ? null : lc.getDefaultProxyConfig();
        String text;
        if (CallManager.getCallsNb() > 0) {
            text = "通话中";
        } else if (cfg != null && cfg.isRegistered()) {
            text = "在线";
        } else {
            text = "正在连接...";
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent content = launch == null ? null : PendingIntent.getActivity(app, 0, launch, flags);
        Notification notification = new Notification.Builder(app)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle(app.getApplicationInfo().loadLabel(app.getPackageManager()))
                .setContentText(text)
                .setContentIntent(content)
                .setOngoing(true)
                .build();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(TAG, NOTIFICATION_ID, notification);
    }
}
