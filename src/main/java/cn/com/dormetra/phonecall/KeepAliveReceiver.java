/*
 * Handles screen on and off broadcasts once LinphoneService is ready. Both enable keep-alive on
 * the core; screen-on also refreshes registrations and then blocks for 2 seconds.
 */
package cn.com.dormetra.phonecall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.FileLogger;

/**
 * 注册保活接收器
 */
public class KeepAliveReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!LinphoneService.isReady()) {
			FileLogger.info("Keep alive broadcast received while Linphone service not ready");
			return;
		}

		// The action compare ignores case, and any other action does nothing.
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
			CallManager.getCore().enableKeepAlive(true);
			CallManager.getCore().refreshRegisters();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				FileLogger.errorTagged("Cannot sleep for 2s", e);
			}
		} else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
			CallManager.getCore().enableKeepAlive(true);
		}
	}
}
