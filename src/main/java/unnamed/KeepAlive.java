package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import cn.com.dormetra.phonecall.KeepAliveHandler;
import cn.com.dormetra.phonecall.KeepAliveReceiver;

/**
 * Keeps the SIP registration alive: the screen on/off receiver (screen broadcasts reach only
 * receivers registered at run time) and a repeating alarm to the keep-alive handler.
 */
public final class KeepAlive {

    private static final long INTERVAL = 600 * 1000L;
    private static KeepAliveReceiver screenReceiver;

    private KeepAlive() {
    }

    /** Registers once per process; later calls do nothing. */
    public static synchronized void start() {
        if (screenReceiver != null) {
            return;
        }
        Context context = AppHelper.getAppContext();
        screenReceiver = new KeepAliveReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(screenReceiver, filter);

        int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent operation = PendingIntent.getBroadcast(context, 0,
                new Intent(context, KeepAliveHandler.class), flags);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, operation);
    }
}
