/*
 * Startup screen that prepares the app and then sends the user to the login or main screen.
 * onCreate refreshes the Umeng online parameters and logs "tls_on". On API 19 and above it also
 * makes the status bar translucent, runs Bootstrapper init then start, fixes the orientation from
 * the pad resource flag and sets the layout. onResume waits on a background thread until
 * CallHelper reports the service ready, then picks the next screen on the UI thread and finishes
 * the splash. When the server environment is "public", onResume and onPause are also reported to
 * ActivityHelper.
 */
package cn.com.dormetra.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.CallHelper;

import com.umeng.onlineconfig.OnlineConfigAgent;

import unnamed.ActivityHelper;
import unnamed.AppContext;
import unnamed.Bootstrapper;
import unnamed.FileLogger;
import unnamed.MainThread;
import unnamed.PrefsStore;
import unnamed.ServerEnvironment;

public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //更新友盟在线参数
        OnlineConfigAgent.getInstance().updateOnlineConfig(PhoneCallApplication.getInstance());

        // The value is only written to the log here.
        String value = OnlineConfigAgent.getInstance().getConfigParams(PhoneCallApplication.getInstance(), "tls_on");

        FileLogger.debug("tlson is" + value);

        //透明状态栏
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.setAttributes(attributes);
        }

        // init is called before start on the same instance.
        Bootstrapper bootstrapper = new Bootstrapper(this);
        bootstrapper.init();
        bootstrapper.start();


        //单独配置平板的设置（在平板上的应用锁定为宽屏）
        boolean lockLand = getResources().getBoolean(R.bool.pad);
        if (lockLand) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.splash_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 仅在 public 环境下执行
        if ("public".equals(ServerEnvironment.getEnvName())) {
            ActivityHelper.onResume(this);
        }
        // The delay and the wait for the call service run off the UI thread, so the splash layout
        // stays responsive.
        MainThread.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Short fixed pause of 300 ms before checking whether the service is ready.
                AppContext.sleepQuietly(300L);
                CallHelper.runWhenServiceReady(new AppContext.EmptyCallback() {
                    @Override
                    public void onEmpty() {
                        FileLogger.warn("start linphone service ok");
                        FileLogger.warn("finishSplash()");
                        // Starting activities and finishing are posted to the UI thread, whichever
                        // thread the ready callback runs on.
                        runOnUiThread(new Runnable() { @Override public void run() {
                        // Logged in goes to MainActivity. Not logged in with no saved mobile, or
                        // with a mobile but no token, opens LoginActivity at step 0. With both a
                        // mobile and a token it opens LoginActivity at step 1.
                        Intent intent = new Intent();
                        //检查登录情况
                        if (!PhoneCallApplication.hasLogin()) {
                            //未登录，进入登录页

                            if (PrefsStore.getMobile(null, null) == null) {
                                //没有保存的手机号，显示登录页
                                //需要传入参数，标识去哪一个步骤
                                intent.setClass(SplashActivity.this, LoginActivity.class);
                                intent.putExtra("step", 0);
                                SplashActivity.this.startActivity(intent);
                            } else if (PrefsStore.getLoginToken(null) == null) {
                                //有手机号但没有token，同样从第一步登录
                                intent.setClass(SplashActivity.this, LoginActivity.class);
                                intent.putExtra("step", 0);
                                SplashActivity.this.startActivity(intent);
                            } else {
                                intent.setClass(SplashActivity.this, LoginActivity.class);
                                intent.putExtra("step", 1);
                                SplashActivity.this.startActivity(intent);
                            }
                            // Finishing removes the splash from the back stack, so Back from the
                            // next screen does not return here.
                            finish();
                        } else {
                            //已登录，进入首页
                            intent.setClass(SplashActivity.this, MainActivity.class);
                            SplashActivity.this.startActivity(intent);
                            finish();
                        }
                        }});
                    }
                });
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 仅在 public 环境下执行
        if ("public".equals(ServerEnvironment.getEnvName())) {
            ActivityHelper.onPause(this);
        }
    }
}
