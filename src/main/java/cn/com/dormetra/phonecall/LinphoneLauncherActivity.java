/*
 * Launch screen. It sets up the window and the Bootstrapper, fixes the orientation and waits for
 * LinphoneService. If the service is already ready it goes straight to jumpToMain. Otherwise it
 * starts the service, and WaitForServiceThread polls readiness every 30 ms and posts jumpToMain to
 * the UI handler. jumpToMain initializes the service and, one second later, opens MainActivity and
 * finishes.
 */
package cn.com.dormetra.phonecall;

import cn.com.dormetra.R;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import cn.com.dormetra.ui.activity.MainActivity;

import unnamed.Bootstrapper;
import unnamed.FileLogger;

public class LinphoneLauncherActivity extends Activity {
	private Handler handler;
	private WaitForServiceThread waitThread;
	
	@TargetApi(19)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT >= 19) {
			Window window = getWindow();
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			window.setAttributes(layoutParams); 
		}
		
		Bootstrapper bootstrapper = new Bootstrapper(this);
		// init is called before start on the same Bootstrapper.
		bootstrapper.init();
		bootstrapper.start();
		
		//设置手机固定为竖屏
		if (getResources().getBoolean(R.bool.only_tablet_support_landscape)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.launcher);
		
		DisplayMetrics metrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		int densityDpi = metrics.densityDpi;
		float density = metrics.density;
		FileLogger.error(width+"*"+height+"---"+densityDpi+"---"+density, 1);

		// Created on the UI thread in onCreate, before the wait thread starts, so the wait
		// thread's post and the delayed start both run on the UI thread.
		handler = new Handler();

		if (LinphoneService.isReady()) {
			jumpToMain();
		} else {
			startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
			waitThread = new WaitForServiceThread();
			waitThread.start();
		}
	}

	/** 等待LinphoneService就绪后跳转到主界面 */
	private final class WaitForServiceThread extends Thread {
		@Override
		public void run() {
			while (!LinphoneService.isReady()) {
				try {
					sleep(30);
				} catch (InterruptedException e) {
					// An interrupt ends the thread with an exception, and jumpToMain is then never
					// posted.
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					jumpToMain();
				}
			});
			waitThread = null;
		}
	}

	protected final void jumpToMain() {
		// Runs on the UI thread before the one-second delay, so the service is initialized before
		// MainActivity starts.
		LinphoneService.instance().initialize();
		final Class<? extends Activity> mainActivityClazz = MainActivity.class;
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				startActivity(new Intent().setClass(LinphoneLauncherActivity.this, mainActivityClazz)
						.setData(getIntent().getData()));
				finish();
			}
		}, 1000);
	};
}
