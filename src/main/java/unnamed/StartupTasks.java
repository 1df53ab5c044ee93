package unnamed;

import android.app.Activity;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.phonecall.UpdateChecker;

/**
 * 主界面启动、通话核心就绪后执行的一次性任务。
 */
public final class StartupTasks {
	private StartupTasks() {
	}

	/**
	 * Caches whether the device has a usable camera (read by the conference screen), then runs the
	 * automatic update check (at most once every two hours) on the main thread.
	 */
	public static void runAfterCoreStarted() {
		CameraSupport.detectCamera();
		MainThread.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = PhoneCallApplication.getCurrentActivity();
				if (activity != null) {
					UpdateChecker.start(activity, false);
				}
			}
		});
	}
}
