/*
 * Keeps one main-thread Handler and a shared TaskExecutor to move work between the main thread and
 * named background queues, "" being the default queue. mainHandler starts null, so initMainHandler
 * must be called before any post method.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import junit.framework.Assert;

/** 管理应用程序的主线程, 处理所有主线程和后台线程之间的切换. */
public final class MainThread {

	private static Handler mainHandler = null;
	private static TaskExecutor taskRunner = ExecutorHolder.getExecutor();
	
	public static void initMainHandler() {
		// A no-argument Handler binds to the calling thread's Looper, so this must run on the main
		// thread; messages with what 0 run the Runnable in obj, and others are ignored.
		mainHandler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				switch(msg.what) {
				case 0:
					Runnable callback = (Runnable) msg.obj;
					callback.run();
					break;
				default:
					break;
				}
			}
		};
	}

	public static boolean isOnMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static void postToMainDelayed(long delayMillis, Runnable r) {
		mainHandler.postDelayed(r, delayMillis);
	}

	public static void runOnMainThread(Runnable r) {
		if(isOnMainThread()) {
			// Runs inline when already on main, so it happens before any posted work still
			// pending.
			r.run();
		} else {
			mainHandler.post(r);
		}
	}

	public static void runInTaskQueue(String queueName, Runnable r) {
		taskRunner.execute(r, queueName);
	}

	public static void runInBackground(Runnable r) {
		runInTaskQueue("", r);
	}

	/**
	 * Runs inline off the main thread and queues only when called on it.
	 */
	public static void runInBackgroundIfOnMain(Runnable r) {
		if(isOnMainThread()) {
			runInTaskQueue("", r);
		} else {
			r.run();
		}
	}

	public static void sleepQuietly(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}

	public static void assertMainThread() {
		// junit's Assert throws AssertionFailedError when called off the main thread.
		Assert.assertTrue(MainThread.isOnMainThread());
	}

}
