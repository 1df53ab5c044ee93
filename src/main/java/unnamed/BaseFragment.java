/*
 * Gives fragments a fixed setup sequence: onCreateView inflates the layout and hands the root to
 * initViews, then onActivityCreated passes the host and that same root to onActivityViewCreated
 * and initListeners in turn. Subclasses supply getLayoutId, override only the hooks they need, and
 * reach host services through getBaseActivity and getTitleBar.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.dormetra.ui.activity.BaseActivity;

/**
 * 片段基类：创建视图时调用initViews，所在Activity创建完成后依次调用onActivityViewCreated和initListeners。
 */
public abstract class BaseFragment extends Fragment {

	/** 片段的布局资源id */
	public abstract int getLayoutId();

	/** 视图创建后初始化控件，此时已可调用getActivity() */
	public void initViews(View root) {
	}

	/** 所在Activity创建完成后调用 */
	public void onActivityViewCreated(Activity activity, View root) {
	}

	/** 设置控件的Listener，在onActivityViewCreated之后调用 */
	public void initListeners(Activity activity, View root) {
	}

	/**
	 * attachToRoot is false because the fragment system adds the returned view to the container
	 * itself; subclasses may override this to build the view another way.
	 */
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(getLayoutId(), container, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = createContentView(inflater, container);
		initViews(root);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView here returns the root made by onCreateView, so both hooks receive the view that
		// initViews already set up.
		onActivityViewCreated(getActivity(), getView());
		initListeners(getActivity(), getView());
	}

	/**
	 * 按键先交给当前片段处理
	 * @return true if the key was consumed
	 */
	public boolean shouldIntercept(int keyCode) {
		// By default the fragment consumes no key, so every key passes on to the host.
		return false;
	}

	/** 所在的BaseActivity，所在Activity不是BaseActivity时为null */
	public BaseActivity getBaseActivity() {
		Activity activity = getActivity();
		return (activity instanceof BaseActivity) ? (BaseActivity) activity : null;
	}

	/** 所在界面的ProgressHandler，片段不在BaseActivity中（如已离开Activity）时为null */
	public ProgressHandler getTitleBar() {
		BaseActivity activity = getBaseActivity();
		return activity == null ? null : activity.getActivityHelper();
	}

	public void showToast(String text) {
		ViewUtils.showToast(text);
	}

	public void runOnUiThread2(Runnable r) {
		MainThread.runOnMainThread(r);
	}
}
