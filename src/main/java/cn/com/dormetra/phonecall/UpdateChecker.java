/*
 * Checks in the background whether the server offers a newer app version and reacts on the thread
 * that called start. start throttles automatic checks to one per two hours, while manual ones
 * always run; CheckTask fetches the update info and sends UpdateHandler a result code from 0 to 3.
 * The handler shows update dialogs or, for manual checks, toasts, and showUpdateDialog drives the
 * download task with a progress dialog. The activity, handler, last check time and checking flag
 * are static and shared by all of these, so each start replaces the activity and handler used by
 * later callbacks.
 */
package cn.com.dormetra.phonecall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.entity.UpdateInfoFromServer;

import java.util.Calendar;

import unnamed.ApiClient;
import unnamed.FileLogger;
import unnamed.MainThread;
import unnamed.NetworkUtils;
import unnamed.UpdateInfoFetcher;
import unnamed.UpdateTask;
import unnamed.ViewUtils;

public final class UpdateChecker {

	private static UpdateHandler handler;
	private static Calendar lastCheckTime = null;
	private static Activity activity;
	private static boolean checking = false;


	public static void start(Activity activity, boolean isManual) {

		UpdateChecker.activity = activity;
		// The no-argument Handler constructor binds to the calling thread's Looper, so start must
		// be called on a thread that has one.
		handler = new UpdateHandler(isManual);

		Calendar mCalendar = Calendar.getInstance();
		long mCurrentTime = mCalendar.getTimeInMillis();
		final long DUR_TWO_HOUR = 2 * 3600 * 1000;
		long lastCheck = mCurrentTime - DUR_TWO_HOUR;

		// With a last check at 10:00 and the time now 11:30, the threshold is 9:30 and no check
		// runs unless manual; at 12:01 the threshold 10:01 lets it run.
		if (isManual || lastCheckTime == null || lastCheckTime.getTimeInMillis() < lastCheck) {
			checking = true;
			MainThread.runInBackground(new CheckTask());
			// Stamped when the task is queued, so a check that fails still delays the next
			// automatic one.
			lastCheckTime = Calendar.getInstance();
		}

	}

	private static final class CheckTask implements Runnable {

		@Override
		public final void run() {
			try {

				FileLogger.info("checkUpdate");
				String status = Environment.getExternalStorageState();

				// Returning here still passes through the finally block, which clears the checking
				// flag.
				if (!status.equals(Environment.MEDIA_MOUNTED)) {
					return;
				}

				boolean online = ApiClient.isOnline(activity);

				// When offline no message is sent, so a manual check shows nothing.
				if (online) {
					UpdateInfoFromServer info = new UpdateInfoFetcher(activity).fetch();

					if (info != null) {
						if ("success".equals(info.getResult())) {
							NetworkUtils netUtils = new NetworkUtils(activity);
							String curVerName = netUtils.getCurrentVersion();
							// Component-wise comparison: the update counts as newer only when the
							// server version is higher, comparing dot-separated parts numerically.
							if (compareVersions(curVerName, info.getVersion()) < 0) {

								handler.obtainMessage(0, info).sendToTarget();
								// Code 0 means newer, 1 not newer, 2 a non-success result and 3 no
								// info; the broadcast goes out for codes 0 to 2 but not 3.
								PhoneCallApplication.currentHost = curVerName;
								activity.sendBroadcast(new Intent("cn.com.homedoorbroadcast.newVersion"));
							} else {
								handler.obtainMessage(1, info).sendToTarget();
								PhoneCallApplication.currentHost = null;
								activity.sendBroadcast(new Intent("cn.com.homedoorbroadcast.newVersion"));
							}
						} else {
							handler.obtainMessage(2, info).sendToTarget();

							FileLogger.warnFormat("info.getResult() = %s", info.getResult());
							PhoneCallApplication.currentHost = null;
							activity.sendBroadcast(new Intent("cn.com.homedoorbroadcast.newVersion"));
						}
					} else {
						handler.obtainMessage(3, info).sendToTarget();
						FileLogger.warn("info is null");
					}
				}

			} catch (Exception t) {
				FileLogger.errorWithThrowable(null, t, "");
			} finally {
				checking = false;
			}
		}

	}

	private static final class UpdateHandler extends Handler {

		/**
		 * Governs only the toasts for codes 1 to 3; the code 0 dialog appears whether or not the
		 * check was manual.
		 */
		boolean isManual;

		public UpdateHandler(boolean runtimeConfig) {
			this.isManual = runtimeConfig;
		}

		@Override
		public final void handleMessage(Message msg) {

			switch (msg.what) {
				case 0:
					final UpdateInfoFromServer info = (UpdateInfoFromServer) msg.obj;

					// A forceUpdate value of 1 offers exit or download, 0 offers dismiss or
					// download, and any other value shows nothing.
					if (info.getForceUpdate() == 1) {
						FileLogger.info("强制更新");

						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle("内容更新");
						builder.setMessage(info.getTips());
						builder.setNegativeButton("退出应用", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								System.exit(0);
							}
						});

						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// -1 tells showUpdateDialog to start the download rather than show
								// the retry layout.
								showUpdateDialog(info, -1);
							}
						});
						builder.setCancelable(false);
						builder.create().show();

					} else if (info.getForceUpdate() == 0) {

						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle("内容更新");
						builder.setMessage(info.getTips());
						builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

							}
						});

						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								showUpdateDialog(info, -1);
							}
						});
						builder.setCancelable(false);
						builder.create().show();
					}
					break;

				case 1:
					if (isManual) {
						ViewUtils.showToast("您当前已是最新版本，无需升级");
					}
					break;

				case 2:
					if (isManual) {
						ViewUtils.showToast("您当前已是最新版本，无需升级...");
					}
					break;

				case 3:
					if (isManual) {
						ViewUtils.showToast("网络错误，请重试");
					}
					break;
			}
		}

	}

	public static boolean isChecking() {
		return checking;
	}

	/**
	 * Compares numerically part by part, padding the shorter string with "0". For example,
	 * "1.2.10" against "1.2.9" gives 1, and "1.2" against "1.2.0" gives 0. A part that does not
	 * parse as a long, such as an empty one from "1..2", falls back to String.compareTo, whose
	 * sign is what counts.
	 */
	static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String x = i < pa.length ? pa[i].trim() : "0";
			String y = i < pb.length ? pb[i].trim() : "0";
			int c;
			try {
				long lx = Long.parseLong(x);
				long ly = Long.parseLong(y);
				c = lx < ly ? -1 : (lx == ly ? 0 : 1);
			} catch (NumberFormatException e) {
				c = x.compareTo(y);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	/**
	 * A non-negative nRetCode shows the failed layout, with that progress value and a retry button
	 * that reopens with -1; a negative one starts the download.
	 */
	public static void showUpdateDialog(final UpdateInfoFromServer info, final int nRetCode) {

		FileLogger.info("updateAPK");
		if (info == null) {
			return;
		}

		ProgressDialog mDownLoadDialog = new ProgressDialog(activity);
		final UpdateTask task = new UpdateTask(activity, mDownLoadDialog);
		mDownLoadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDownLoadDialog.setTitle("下载升级文件...");
		mDownLoadDialog.setMessage(info.getTips());
		mDownLoadDialog.setProgress(100);
		mDownLoadDialog.setIndeterminate(false);
		mDownLoadDialog.setCancelable(false);

		String negativeButtonText = null;
		if (info.getForceUpdate() == 1) {
			negativeButtonText = "取消并退出应用";
		} else if (info.getForceUpdate() == 0) {
			negativeButtonText = "取消";
		}

		mDownLoadDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				negativeButtonText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						// cancel(false) lets a running download finish its current work without
						// interruption.
						if (info.getForceUpdate() == 1) {
							System.exit(0);
						} else if (info.getForceUpdate() == 0) {
							task.cancel(false);
							dialog.cancel();
						}
					}
				});

		if (nRetCode >= 0) {
			mDownLoadDialog.setTitle("下载失败");
			mDownLoadDialog.setProgress(nRetCode);
			mDownLoadDialog.setButton(DialogInterface.BUTTON_POSITIVE, "重试", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UpdateChecker.showUpdateDialog(info, -1);
					dialog.cancel();
				}
			});
		} else {
			// THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead of on
			// the default serial executor.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info);
		}

		mDownLoadDialog.show();
	}

}
