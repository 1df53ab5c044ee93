/*
 * Handles UI messages for one activity on the thread whose looper the handler is bound to: showing
 * and hiding a single modal progress dialog, showing toasts and running posted tasks. Every public
 * helper only posts a message code with a String or a string resource id, so it can be called from
 * any thread, and handleMessage does the work later. After each message, handled or not, the
 * optional MessageCallback receives it.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import junit.framework.Assert;

/*********************************************
 * 该类为Window的Handler, 负责处理Request的显示
 *********************************************/
public final class ProgressHandler extends Handler {
	
	/**
	 * 接收Message的回调对象
	 *
	 */
	public interface MessageCallback{
		void onMessage(Message msg);
	}
	
	// 当前的前端Activity
	private Activity activity;
	
	// 用于Progress显示
	private ProgressDialog progressDialog;

	private MessageCallback callback = null;

	private static int messageBase = 1000000;
	
	/**
	 * 构建Handler
	 * @param theActivity 显示进度框和Toast的Activity
	 * @param cb 接收Message的回调对象，可为null
	 */
	public ProgressHandler(Activity theActivity, MessageCallback cb){
		Assert.assertNotNull(theActivity);
		activity = theActivity;
		callback = cb;
	}
	
	@Override
	public void handleMessage(Message msg) {
		try{
			// Once the activity is finishing, or release has cleared it, UI work is skipped but
			// the callback below still runs.
			if(activity != null && !activity.isFinishing()){
				String text = "";
				switch(msg.what)
				{
				case 10000: //显示Progress
					// The text comes from a String or a string resource id; any other object
					// leaves it empty.
					if(msg.obj instanceof String){
						text = (String)msg.obj;
					}else if(msg.obj instanceof Integer){
						text = activity.getString((Integer)msg.obj);
					}
					// Only one progress dialog is kept: a new show replaces any dialog that is
					// still open.
					if(progressDialog != null){
						progressDialog.dismiss();
					}
					// The dialog cannot be cancelled by the user, so it stays until a 10001
					// message or release.
					progressDialog = ProgressDialog.show(activity, "", text, true, false);
					break;
				case 10001: //取消Progress					
					if(progressDialog != null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					progressDialog = null;
					// A non-null message becomes a toast after the dialog closes. This is how the
					// error, failure and status helpers report.
					if(msg.obj != null){
						if(msg.obj instanceof String){
							text = (String)msg.obj;
						}else if(msg.obj instanceof Integer){
							text = activity.getString((Integer)msg.obj);
						}
						ViewUtils.showToast(text);
					}
					break;
				case 10004: // 显示Toast信息
					if(msg.obj instanceof String){
						text = (String)msg.obj;
					}else if(msg.obj instanceof Integer){
						text = activity.getString((Integer)msg.obj);
					}
					ViewUtils.showToast(text);
					break;
				case 10005: // 执行Runnable任务
					// The object must be a Runnable; anything else fails the cast, which the catch
					// below only prints.
					Runnable task = (Runnable) msg.obj;
					task.run();
					break;
				case 10002:
				case 10003:
					if(msg.obj != null){
						if(msg.obj instanceof String){
							text = (String)msg.obj;
						}else if(msg.obj instanceof Integer){
							text = activity.getString((Integer)msg.obj);
						}
						ViewUtils.showToast(text);
					}
					break;				
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}		

		if(callback != null)
			callback.onMessage(msg);
	}

	public void postMessage(int what, Object obj){
		Message msg = obtainMessage(what, obj);
		msg.sendToTarget();
	}

	// 显示加载进度条线程
	public void showProgress(String msg){
		postMessage(10000, msg);
	}

	public void showProgressRes(int resId){
		postMessage(10000, resId);
	}

	// 隐藏进度条线程
	public void dismissProgress(String msg){
		postMessage(10001, msg);
	}

	public void dismissProgressRes(int resId){
		postMessage(10001, resId);
	}

	// 弹出toast
	public void showToast(String msg){
		postMessage(10004, msg);
	}

	/**
	 * Int overloads go through 10001, so showing this toast also closes any open progress dialog,
	 * unlike showToast(String).
	 */
	public void showToast(int resId){ dismissProgressRes(resId); }
	public void showToastRes(int resId){ dismissProgressRes(resId); }
	public void showTip(String msg){ showToast(msg); }
	public void showStatus(String msg){ dismissProgress(msg); }
	public void sendMessage(int what, Object obj){ postMessage(what, obj); }
	public void sendUiMessage(int what, Object obj){ postMessage(what, obj); }
	public void showProgress(int resId){ showProgressRes(resId); }
	public void showProgressDialog(String msg){ showProgress(msg); }
	public void showProgressDialog(int resId){ showProgressRes(resId); }
	public void dismissProgressDialog(String msg){ dismissProgress(msg); }
	public void dismissProgressDialog(int resId){ dismissProgressRes(resId); }
	public void showError(String msg){ dismissProgress(msg); }
	public void showError(int resId){ dismissProgressRes(resId); }
	public void showFailure(String msg){ dismissProgress(msg); }
	public void showFailureRes(int resId){ dismissProgressRes(resId); }

	// 释放资源
	public void release(){
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		activity = null;
	}
}
