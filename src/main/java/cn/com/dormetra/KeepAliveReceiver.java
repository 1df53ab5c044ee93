/*
 * Forwards each received broadcast to MxService: it logs the intent, then starts the service with
 * the same action and extras, so onStartCommand can branch on that action.
 */
package cn.com.dormetra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.FileLogger;

/**
 * 定时 alarm 等
 */
public class KeepAliveReceiver extends BroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {
    	FileLogger.info(intent.toString());
    	Intent keepAliveService = new Intent(context, MxService.class);
    	keepAliveService.setAction(intent.getAction());
    	keepAliveService.putExtras(intent);
		context.startService(keepAliveService);
    }
}
