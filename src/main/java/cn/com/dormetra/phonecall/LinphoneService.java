package cn.com.dormetra.phonecall;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.FileLogger;

/**
 * Keeps the call engine alive in the background. Creating the service starts CallManager's core;
 * the service is ready once both exist.
 */
public class LinphoneService extends Service {

    private static LinphoneService instance;

    public static boolean isReady() {
        return instance != null && CallManager.isCoreReady();
    }

    public static LinphoneService instance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FileLogger.info("LinphoneService onCreate");
        CallManager.start(this);
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Registers the SIP accounts the core holds. */
    public void login() {
        CallManager.getCore().refreshRegisters();
    }

    public void initialize() {
        CallManager.getInstance().initialize();
    }
}
