/*
 * Paints the status bar area with the title bar colour when the window draws behind a translucent
 * status bar. The many public entry points all lead to enableTint, which creates the tint view
 * once, and applyTint then colours it. Config reads the status bar height that sizes this view.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.com.dormetra.R;

/**
 * 沉浸式状态栏着色：窗口设置了透明状态栏（FLAG_TRANSLUCENT_STATUS）后，在状态栏位置放一块标题栏颜色的视图。
 * 所有方法都可以重复调用。
 */
public class Bootstrapper {
	private final Activity activity;
	private final Config config;
	/**
	 * Stays null until enableTint adds a view; the null check turns every later call into a no-op,
	 * so only one view is ever added to the decor.
	 */
	private View tintView = null;

	public Bootstrapper(Activity activity) {
		this.activity = activity;
		this.config = new Config(activity.getResources());
	}

	public Config getConfig() {
		return config;
	}

	/** 开启状态栏着色 */
	public void init() {
		enableTint();
	}

	public void load() {
		enableTint();
	}

	public void attach() {
		enableTint();
	}

	public void initStatusBar() {
		enableTint();
	}

	public void initNavigationBar() {
		enableTint();
	}

	public void initTintColor() {
		enableTint();
	}

	/** 用标题栏颜色填充状态栏 */
	public void start() {
		applyTint();
	}

	public void apply() {
		applyTint();
	}

	public void applyTint() {
		enableTint();
		if (tintView != null) {
			tintView.setBackgroundColor(activity.getResources().getColor(R.color.title_bar_color));
		}
	}

	private void enableTint() {
		if (tintView != null) {
			return;
		}
		int flags = activity.getWindow().getAttributes().flags;
		// Without the translucent flag no view is created, and applyTint leaves the window
		// unchanged.
		if ((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) == 0) {
			return;
		}
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		tintView = new View(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, config.getStatusBarHeight());
		params.gravity = Gravity.TOP;
		tintView.setLayoutParams(params);
		decor.addView(tintView);
		// 透明状态栏下窗口内容从顶端排起：让布局留出状态栏和标题栏的位置
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		if (content.getChildCount() > 0) {
			content.getChildAt(0).setFitsSystemWindows(true);
		}
	}

	/** 系统栏尺寸 */
	public static final class Config {
		private final int statusBarHeight;

		Config(Resources res) {
			int id = res.getIdentifier("status_bar_height", "dimen", "android");
			// A missing system dimension gives a height of 0, so the tint view is added but takes
			// no visible space.
			statusBarHeight = id > 0 ? res.getDimensionPixelSize(id) : 0;
		}

		public int getStatusBarHeight() {
			return statusBarHeight;
		}
	}
}
