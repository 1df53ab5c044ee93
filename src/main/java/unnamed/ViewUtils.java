/*
 * Static helpers with no state of their own, in three groups. Toasts go through showToast: the
 * resource and error-code variants build the text and pass it on. Keyboard calls go through
 * InputMethodManager, and hideKeyboard passes the focused view to hideSoftInput. Geometry helpers
 * either compute rectangles in parent or ancestor coordinates, or write size and margin changes
 * back through the view's layout params.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import junit.framework.Assert;

/**
 * View helpers: showing and hiding a view (a null view is ignored), toasts, the soft input, sizes
 * and margins.
 */
public final class ViewUtils {

	public static void show(View view) {
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	/** Hidden views take no layout space (GONE). */
	public static void hide(View view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	
	/**
	 * The toast is posted to the main thread, so this can be called from any thread; a message
	 * over 15 characters gets the long duration, e.g. 20 characters show LONG and exactly 15 show
	 * SHORT.
	 */
	public static void showToast(final String message) {
		MainThread.runOnMainThread(new Runnable() {
			public final void run() {
				FileLogger.debug("showToast", message);
				int duration = (message.length() > 15) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
				Toast.makeText(AppContext.getAppContext(), message, duration).show();
				
			}
		});
	}
	
	public static void showToastRes(int aResID) {
		Context hContext = AppContext.getAppContext();
		
		showToast(hContext.getString(aResID));
	}
	
	/**
	 * The suffix for the error code is joined straight onto the message; no separator is added
	 * here.
	 */
	public static void showToastWithArg(String message, int errorCode) {
		String arg = AppContext.getErrorCodeSuffix(errorCode);
		showToast(message + arg);
	}
	
	public static String getTrimmedText(TextView textView) {
		return textView.getText().toString().trim();
	}
	
	public static String getTextTrimmed(TextView textView) {
		return textView.getText().toString().trim();
	}
	
	/**
	 * The listener is detached while setChecked runs so the change made in code does not fire it,
	 * then the given listener is attached, replacing whatever listener was set before.
	 */
	public static void setCheckedSilently(CompoundButton button, boolean isChecked, CompoundButton.OnCheckedChangeListener listener) {
		button.setOnCheckedChangeListener(null);
		button.setChecked(isChecked);
		button.setOnCheckedChangeListener(listener);
	}
	
	/**
	 * focusedView获取焦点之后显示键盘
	 * 
	 * @param focusedView The view that get focused.
	 */
	public static void showSoftInput2(Activity hActivity, View focusedView) {
		InputMethodManager hImm = (InputMethodManager)hActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		hImm.showSoftInput(focusedView, 0);
	}
	
	/**
	 * 隐藏输入法键盘，一般都是隐藏当前焦点所在View为键盘
	 */
	public static void hideKeyboard(Activity hActivity) {
		// When nothing has focus this is null, and hideSoftInput then does nothing.
		View hCurView = hActivity.getCurrentFocus();
		
		hideSoftInput(hActivity, hCurView);
	}
	
	/**
	 * 隐藏fromView的键盘
	 * 
	 * @see android.view.inputmethod.InputMethodManager#hideSoftInputFromWindow(android.os.IBinder, int)
	 */
	public static void hideSoftInput(Activity hActivity, View fromView) {
		if (fromView != null) {
			InputMethodManager imm = (InputMethodManager)hActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	          
			// Hides only while the input method is active; with HIDE_NOT_ALWAYS a keyboard that
			// was shown with SHOW_FORCED stays up.
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(fromView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
	
	/**
	 * 计算presentView相对于relativeView的矩形区域
	 * 
	 * @param requireSize true时扣除父View的滚动偏移
	 * @return 相对区域；relativeView不是其祖先时返回null
	 */
	public static Rect getRectInAncestor(ViewParent relativeView, View presentView, boolean requireSize) {
		// Starts from the view's frame in its parent's coordinates, then recurses one parent per
		// level, adding each parent's rectangle, until relativeView is the direct parent. For
		// example, a child at (10,20) in a parent at (5,5) whose parent is relativeView gives
		// (15,25).
		final Rect hRect = new Rect(presentView.getLeft(), presentView.getTop(), presentView.getRight(), presentView.getBottom());
		
		final ViewParent hParent= presentView.getParent();
		if (requireSize && hParent != null && hParent instanceof View) {
			View parent = (View)hParent;
			hRect.offset(-parent.getScrollX(), -parent.getScrollY());
		}
		
		// A null or non-View parent reached before relativeView means it is no ancestor, and that
		// null is passed up through every recursion level.
		if (relativeView != hParent) {
			if (hParent == null) {
				return null;
			} else if (hParent instanceof View) {
				Rect parentRect = getRectInAncestor(relativeView, (View)hParent, requireSize);
				if (parentRect == null) return null;
				hRect.offset(parentRect.left, parentRect.top);
			} else {
				return null;
			}
		}
		return hRect;
	}
	
	/**
	 * 指定元素的{@link View#VISIBLE VISIBLE}与{@link View#INVISIBLE INVISIBLE}属性
	 * 
	 * @param bVisible true设定VISIBLE，否则INVISIBLE
	 */
	public static void setVisibleOrHidden(View hVisibleOrHiddenView, boolean bVisible) {
		if (hVisibleOrHiddenView != null) {
			hVisibleOrHiddenView.setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	/**
	 * The view must already have layout params; the new values apply when they are set back on the
	 * view.
	 */
	public static void setSize(View hView, int nWidth, int nHeight) {
		ViewGroup.LayoutParams hLayoutParams = hView.getLayoutParams();
		hLayoutParams.width = nWidth;
		hLayoutParams.height = nHeight;
		hView.setLayoutParams(hLayoutParams);
	}
	

	/**
	 * A null argument leaves that margin as it was; each of the three handled params types gets
	 * the same four assignments.
	 */
	public static void setMargins(View v, Integer left, Integer top, Integer right, Integer bottom) {
		ViewGroup.LayoutParams viewParams = v.getLayoutParams();
		if (viewParams instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewParams;
			if (left != null) lp.leftMargin = left;
			if (top != null) lp.topMargin = top;
			if (right != null) lp.rightMargin = right;
			if (bottom != null) lp.bottomMargin = bottom;
		} else if (viewParams instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewParams;
			if (left != null) lp.leftMargin = left;
			if (top != null) lp.topMargin = top;
			if (right != null) lp.rightMargin = right;
			if (bottom != null) lp.bottomMargin = bottom;
		} else if (viewParams instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) viewParams;
			if (left != null) lp.leftMargin = left;
			if (top != null) lp.topMargin = top;
			if (right != null) lp.rightMargin = right;
			if (bottom != null) lp.bottomMargin = bottom;
		} else {
			// Any other params type fails this assertion, which throws before the params are
			// written back.
			Assert.assertTrue("not support LayoutParams type" + viewParams.getClass().getSimpleName(), false);
		}
		
		v.setLayoutParams(viewParams);
	}
	
	
	/**
	 * 取得view的边界，该边界是与父亲view相关的，区别于position
	 */
	public static Rect getViewBounds(View view) {
		// Measured size offset by the position in the parent: left 10, top 5, width 50, height 30
		// gives (10,5,60,35).
		Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
		rect.offset(view.getLeft(), view.getTop());
		return rect;
	}
	
	public static interface LayoutChangeListener {
		/**
		 * 视图布局变化时的回调处理函数
		 */
		public void onLayoutChanged(boolean changed, int left, int top, int right, int bottom);
	}
}
