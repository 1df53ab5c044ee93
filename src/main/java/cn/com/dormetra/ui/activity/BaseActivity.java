/*
 * Abstract base for the app's activities that fixes the setup order in onCreate. It creates the
 * ProgressHandler, sets the layout from getLayoutResId, configures the action bar, calls initViews
 * and then initListeners, and registers a login-status receiver. Subclasses that override
 * initViews call super to keep the system-bar setup and the back-stack listener, which keeps
 * currentFragmentTag equal to the top entry's name as set by addFragment. The receiver finishes
 * any non-login activity once the user is logged out, and onDestroy unregisters it.
 */
package cn.com.dormetra.ui.activity;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import unnamed.ActivityHelper;
import unnamed.Bootstrapper;
import unnamed.PrefsStore;
import unnamed.ProgressHandler;
import unnamed.ServerEnvironment;
import unnamed.ViewUtils;

/**
 * 应用中Activity基类，提供统一的方法定义和界面元素初始化。
 */
public abstract class BaseActivity extends Activity
		implements ProgressHandler.MessageCallback {
	Bootstrapper systemBarHelper;
	/**
	 * Built with this activity as its message callback, so its messages reach onMessage; released
	 * in onDestroy.
	 */
	ProgressHandler activityHelper = null;
	/**
	 * Set at the end of onDestroy; once it is set, addFragment adds nothing.
	 */
	boolean destroyed = false;
	
	/** 当前片段的Tag */
	String currentFragmentTag;
	
	public abstract int getLayoutResId();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityHelper = new ProgressHandler(this, this);
		
		int layoutId = getLayoutResId();
		// A layout id of 0 skips setContentView.
		if (layoutId != 0) {
			setContentView(layoutId);
		}
		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setDisplayShowHomeEnabled(false);
			bar.setDisplayHomeAsUpEnabled(true);
		}
		
		// initViews runs first, so listeners can attach to the views that initViews looked up.
		initViews();
		initListeners(this);
		
		// 注册登录状态改变广播接收器
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.com.homedoorbroadcast.logStatusChanged");
		registerReceiver(logStatusReceiver, filter);
	}
	/**
	 * 获得界面对应的ProgressHandler
	 */
	public final ProgressHandler getActivityHelper() {
		return activityHelper;
	}

	@Override
	public void onMessage(Message msg) {
	}
	
	/**
	 * 向界面中添加一个片段（Fragment）。
	 * @param placeRid 界面中用于放置Fragment的ViewGroup
	 * @param frag 片段实例
	 * @param addToBackStack 是否可以回退
	 * @param tag 片段标签。如果此参数为null，则使用类的简单名称
	 */
	public final void addFragment(int placeRid, Fragment frag, boolean addToBackStack, String tag) {
		if (frag == null || destroyed) return;
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(placeRid, frag);
		// A null tag becomes the fragment's simple class name; it serves only as the back-stack
		// entry name, which becomes currentFragmentTag.
		if (tag == null) {
			tag = frag.getClass().getSimpleName();
		}
		if (addToBackStack) {
			ft.addToBackStack(tag);
		}
		// Lets a commit made after the state was saved go through instead of throwing, though that
		// change may be lost on restore.
		ft.commitAllowingStateLoss();
	}
	
	public final void removeFragment(Fragment fragment) {
		if (fragment == null) return;
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.remove(fragment);
		ft.commitAllowingStateLoss();
	}

	@Override
	protected void onDestroy() {
		activityHelper.release();
		// 注销广播接收器
		unregisterReceiver(logStatusReceiver);
		
		super.onDestroy();
		destroyed = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// ActivityHelper is called only in the "public" environment, and onPause checks the same
		// way, so resume and pause calls stay paired.
		boolean locked = "public".equals(ServerEnvironment.getEnvName());
		if (locked) {
			ActivityHelper.onResume(this);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		boolean locked = "public".equals(ServerEnvironment.getEnvName());
		if (locked) {
			ActivityHelper.onPause(this);
		}
		// The keyboard is hidden on every pause, whatever the environment.
		ViewUtils.hideKeyboard(this);
	}

	/**
	 * 初始化沉浸式标题、导航栏的颜色。
	 */
	protected void initSystemBars() {
		// The translucent status flag exists only from API 19, but the Bootstrapper calls below
		// run on every version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { 
			setTranslucentStatus(true);
		}
		
		systemBarHelper = new Bootstrapper(this);
		systemBarHelper.init();
		systemBarHelper.load();
		systemBarHelper.attach();
		systemBarHelper.apply();
	}

	/**
	 * 1、设置窗体的基本特性；2、初始化主控件的事件和逻辑
	 */
	public void initViews() {
		initSystemBars();
		
		// On every back-stack change, sets currentFragmentTag to null when the stack is empty or
		// else to the top entry's name, then reports it through onFragmentChanged.
		getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				FragmentManager manager = BaseActivity.this.getFragmentManager();
				if (manager.getBackStackEntryCount() == 0) {
					currentFragmentTag = null;
				} else {
					currentFragmentTag = manager.getBackStackEntryAt(
							manager.getBackStackEntryCount() - 1)
							.getName();
				}
				onFragmentChanged(currentFragmentTag);
			}
		});
	}
	
	/**
	 * 当前片段改变的回调
	 * @param currentFtag 当前片段Tag，回退栈为空时为null
	 */
	void onFragmentChanged(String currentFtag) {}
	
	/**
	 * 设置沉浸式状态栏的显示状态，只对Android 4.4及以上版本有效。
	 * @param on <br/>{@code true} 开启沉浸式
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	final void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		int oldFlags = winParams.flags;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		if (winParams.flags != oldFlags) {
			win.setAttributes(winParams);
		}
	}
	
	/**
	 * 设置控件的Listener
	 * @param context BaseActivity只能设置Listener监听器，不能直接设置处理代码，需将处理代码放在具体的Activity中
	 */
	public void initListeners(Activity context) {
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Up first pops a fragment if the back stack has one, and only then navigates to the
		// parent activity.
		switch (item.getItemId()) {
		case android.R.id.home:
			FragmentManager fm = getFragmentManager();
			if (fm.getBackStackEntryCount() > 0) {
				fm.popBackStack();
			} else {
				Intent upIntent = NavUtils.getParentActivityIntent(this);
				// With no parent declared the activity just finishes; if the parent needs a new
				// task, a stack is built, and otherwise the parent is reached with CLEAR_TOP.
				if (upIntent == null) {
					finish();
				} else if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
					TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
				} else {
					upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					NavUtils.navigateUpTo(this, upIntent);
				}
			}
			break;
		}
		
		// Returns true for every item, so ids other than home also count as handled.
		return true;
	}

	/**
	 * 根据当前横竖屏状态切换横竖屏
	 */
	public void toggleOrientation() {
		// 当前的方向
		if (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE == getRequestedOrientation()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 横->竖
		} else {
			// Any orientation other than landscape, including an unspecified one, switches to
			// landscape.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 竖->横
		}
	}

	/**
	 * 显示文本消息
	 * @param text 文本消息
	 */
	public static void showToast(String text) {
		ViewUtils.showToast(text);
	}

	/**
	 * 登录状态改变广播接收器
	 */
	BroadcastReceiver logStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("cn.com.homedoorbroadcast.logStatusChanged")) {
				// An activity of type LoginActivity stays open; every other one finishes once
				// PrefsStore reports no login.
				if (! PrefsStore.hasLogin() && ! (BaseActivity.this instanceof LoginActivity)) {
					finish();
				}
			}
		}
	};
}
