/*
 * Sets up the process at start: the main-thread handler, file logging, activity tracking and a
 * connectivity receiver, and, when a login is stored, the chat database and the push client. It
 * holds static state the rest of the app reads: the login status, a call state derived from
 * Conference, CallManager and P2pSession, a count of started activities and the last resumed
 * activity. Login and logout go through setHasLogin2 and logout, which keep the stored flag, the
 * database, the push connection and the screens in step. A 401 error code and push start events
 * feed into the same path.
 */
package cn.com.dormetra;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import cn.com.dormetra.phonecall.CallManager;
import cn.com.dormetra.phonecall.ChatDatabase;
import cn.com.dormetra.phonecall.ChatMessage;
import cn.com.dormetra.phonecall.MatchedBoxManager;
import cn.com.dormetra.phonecall.P2pSession;
import cn.com.dormetra.ui.activity.LoginActivity;
import cn.com.dormetra.ui.activity.PCLoginActivity;
import cn.com.dormetra.ui.entity.ConfCallNotify;

import java.util.HashMap;

import unnamed.AppInitializer;
import unnamed.Conference;
import unnamed.FileLogger;
import unnamed.MainThread;
import unnamed.OpenImAdapter;
import unnamed.PrefsStore;
import unnamed.PushClient;

/**
 * 应用程序入口：启动主线程Handler、日志、界面跟踪、网络监听，登录后打开数据库并连接推送。
 */
public class PhoneCallApplication extends Application {
	/**
	 * Set in onCreate; every static method here that uses instance needs onCreate to have run.
	 */
	private static PhoneCallApplication instance = null;

	/** Set by UpdateChecker: the newer version name, or null when there is none. */
	public static String currentHost = null;
	public static boolean sipAccountLoaded = false;
	public static String shareTitle = "扫码加入我的会议群";
	/** Arguments: the sharer's name, then the group share id. */
	public static String smsShareFormat = "%s邀请您加入会议群，群号：%s";
	public static CallManager callManager = null;
	/** The call screen's last video choice, mute state and speaker state (InCallActivity). */
	public static boolean isDebugEnabled = false, isLoggingEnabled = false, isTestMode = false;
	public static boolean isKickedOut = false;
	/** SIP registration succeeded (FsServerManager.registerSip). */
	public static boolean isRegistered = false;

	private static boolean mainStarted = false;
	private static int networkFailedCount = 0;
	private static boolean pushStartedOnce = false;
	private static Activity currentActivity = null;
	private static int startedActivities = 0;

	public static PhoneCallApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first because the static methods of this class read it.
		instance = this;
		MainThread.initMainHandler();
		FileLogger.init(this, "mingxin", ".log");
		registerActivityLifecycleCallbacks(activityTracker);
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		ChatMessage.ImageContent.initResources();
		ChatMessage.AudioContent.ensureDirectory();
		// Without a stored login the database and push are left closed here, and
		// setHasLogin2(true) opens them after login.
		if (PrefsStore.hasLogin()) {
			ChatDatabase.init();
			PushClient.start2();
		}
	}

	public static boolean hasLogin() {
		return PrefsStore.hasLogin();
	}

	/**
	 * Saves the login flag, opens the database and the push connection on login (stops the push
	 * connection on logout), then tells every screen through the logStatusChanged broadcast.
	 */
	public static void setHasLogin2(boolean login) {
		FileLogger.info("setHasLogin2 " + login);
		// Only a change is written to the store; the database and push steps below run either way,
		// so a repeated login call runs PushClient.start2 again.
		if (PrefsStore.hasLogin() != login) {
			PrefsStore.saveHasLogin(login);
		}
		if (login) {
			if (!ChatDatabase.isInitialized()) {
				ChatDatabase.init();
			}
			PushClient.start2();
		} else {
			PushClient.stop();
		}
		instance.sendBroadcast(new Intent("cn.com.homedoorbroadcast.logStatusChanged"));
	}

	public static void logout() {
		FileLogger.warn("logout");
		// Push is stopped first; setHasLogin2(false) below stops it again and broadcasts
		// logStatusChanged once the stored token, Tgt and cookie are cleared.
		PushClient.stop();
		OpenImAdapter.logout2();
		PrefsStore.saveLoginToken(null);
		PrefsStore.saveLoginTgt(null);
		PrefsStore.clearLoginCookie();
		setHasLogin2(false);
		if (MatchedBoxManager.isBound()) {
			MatchedBoxManager.unbindBox();
		}
		if (ChatDatabase.isInitialized()) {
			ChatDatabase.shutdown();
		}
		NotificationHelper.cancelAllNotifications();
		Intent intent = new Intent(instance, LoginActivity.class);
		intent.putExtra("step", 0);
		// NEW_TASK is needed to start an activity from the application context; CLEAR_TASK drops
		// every screen under the login page.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		instance.startActivity(intent);
	}

	public static boolean isInitialized() {
		return ChatDatabase.isInitialized();
	}

	public static void setMainStarted(boolean started) {
		mainStarted = started;
	}

	/**
	 * 0: idle; 1: in a conference; 2: in a conference through the paired box.
	 */
	public static int getCallState() {
		Conference conf = Conference.getCurrentConf();
		if (conf == null) {
			return 0;
		}
		// A conference with no call session of its own while a box is bound counts as a conference
		// through the box (state 2).
		if (conf.getCallSession() == null && MatchedBoxManager.isBound()) {
			return 2;
		}
		return 1;
	}

	public static boolean isInCall() {
		// Any of three sources counts: a conference, a call held by the core, or a current
		// P2pSession.
		return getCallState() != 0
				|| (CallManager.getCore() != null && CallManager.getCore().getCallsNb() > 0)
				|| P2pSession.getCurrent() != null;
	}

	/** The last resumed activity; it stays set while the app is in the background. */
	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * startedActivities goes up on each onActivityStarted and down on each onActivityStopped, so
	 * it is above zero only while a screen is started.
	 */
	public static boolean isAppInForeground() {
		return startedActivities > 0;
	}

	/**
	 * Tells the box over push that this mobile binds to it or leaves it.
	 */
	public static void bindMobile(String boxId, boolean bind) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("bind", bind);
		values.put("mobile", PrefsStore.getMobile("", true));
		// boxId must be a decimal number; Long.parseLong throws NumberFormatException otherwise.
		PushClient.publishToUser(Long.parseLong(boxId), "mx.bindbox.bind_mobile", "online", values);
	}

	/**
	 * Only 401 (logged in elsewhere) matters: it logs out and the welcome page then says why.
	 */
	public static void handleErrorCode(int code) {
		if (code == 401 && hasLogin()) {
			isKickedOut = true;
			// Logout runs on the main thread since it starts an activity; hasLogin is checked
			// again there, so two 401s queued together log out once.
			MainThread.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (hasLogin()) {
						logout();
					}
				}
			});
		}
	}

	public static void onPushClientStarted() {
		// A successful push start resets the failure count that increaseNetworkFailedCount raises.
		networkFailedCount = 0;
		instance.sendBroadcast(new Intent("cn.com.homedoorbroadcast.serverConnectStatus"));
		MainThread.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// pushStartedOnce is read and written only inside this main-thread runnable, so
				// PCLoginActivity.registerListeners runs once per process however often push
				// restarts.
				if (!pushStartedOnce) {
					pushStartedOnce = true;
					PCLoginActivity.registerListeners();
				}
				if (!AppInitializer.loggedIn) {
					OpenImAdapter.login();
				}
			}
		});
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isServerUnreachable() {
		return !PushClient.isOnline();
	}

	public static void increaseNetworkFailedCount() {
		networkFailedCount++;
	}

	/** A conference invitation arrived over push; the SIP INVITE that follows finds it. */
	public void onConfCallNotify(ConfCallNotify notify) {
		Conference.fromNotify(notify);
	}

	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Screens get the availability broadcast on every connectivity change; push is
			// restarted only when a network is connected and a login is stored.
			sendBroadcast(new Intent("cn.com.homedoorbroadcast.availability"));
			if (isNetworkAvailable() && hasLogin()) {
				PushClient.start2();
			}
		}
	};

	private final ActivityLifecycleCallbacks activityTracker = new ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
			startedActivities++;
		}

		@Override
		public void onActivityResumed(Activity activity) {
			currentActivity = activity;
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
			startedActivities--;
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			// Cleared only when the destroyed activity is the one recorded, so a screen resumed
			// since then stays current.
			if (currentActivity == activity) {
				currentActivity = null;
			}
		}
	};
}
