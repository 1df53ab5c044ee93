/*
 * On any broadcast it receives, reads the linphonerc config in the app's files directory and
 * starts LinphoneService only when app/auto_start is true. The intent's action is not checked.
 */
package cn.com.dormetra.phonecall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.linphone.core.LinphoneCoreFactoryImpl;
import org.linphone.core.LpConfig;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String filesPath = context.getFilesDir().getAbsolutePath();
		String rcFile = filesPath + "/.linphonerc";
		LpConfig lconfig = LinphoneCoreFactoryImpl.instance().createLpConfig(rcFile);

		// App设置了自启时启动服务
        boolean isAutoStart = lconfig.getBool("app", "auto_start", false);

		if (isAutoStart){
			Intent intentService = new Intent("android.intent.action.MAIN");
            intentService.setClass(context, LinphoneService.class);
            context.startService(intentService);
		}
	}
}
