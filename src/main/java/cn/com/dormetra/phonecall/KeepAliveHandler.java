/*
 * Logs each call. When LinphoneService is ready and CallManager has a core, it refreshes the
 * core's registrations and then blocks the receiving thread for 2 seconds.
 */
package cn.com.dormetra.phonecall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.FileLogger;

/**
 * 注册保活处理器
 * 
 */
public class KeepAliveHandler extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		FileLogger.info("Keep alive handler invoked");

		if (LinphoneService.isReady() && CallManager.getCore() != null) {
			CallManager.getCore().refreshRegisters();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				FileLogger.errorTagged("Cannot sleep for 2s", e);
			}
		}
	}
}
