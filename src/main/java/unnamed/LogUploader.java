/*
 * Uploads exported log archives for a list of pending keyed entries, one at a time. uploadLogs
 * chooses an entry, flagged only during a call and otherwise the first, and starts an UploadTask
 * unless the network type is 0 or 2. The task exports logs and uploads them under the entry's key;
 * on completion the entry is removed, the uploading flag and selectedIndex reset, and uploadLogs
 * runs again for the next entry. The uploading flag and selectedIndex are shared between the
 * singleton and its task.
 */
package unnamed;

import android.os.AsyncTask;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.phonecall.CallManager;
import cn.com.dormetra.ui.entity.KeyedFlag;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class LogUploader {
	/**
	 * 保存当前的，等待上传的id信息
	 */
	public static List<KeyedFlag> pendingLogs = new ArrayList<KeyedFlag>();

	private static LogUploader instance;

	private UploadTask uploadTask;
	private boolean uploading = false;

	public static LogUploader getInstance() {
		if (instance == null) {
			synchronized (LogUploader.class) {
				if (instance == null) {
					instance = new LogUploader();
				}
			}

		}
		return instance;
	}

	private LogUploader() {

	}
	
	/**
	 * -1 means no entry chosen; written by uploadLogs and read by the task.
	 */
	int selectedIndex = -1;

	public final void uploadLogs() {
		// 正在执行或者没有id，直接返回
		if (uploading || pendingLogs == null || pendingLogs.size() == 0) {
			FileLogger.info("LSD", "正在执行或者没有id数据");
			return;
		}

		// During an active call only a flagged entry qualifies; if none is flagged, selectedIndex
		// stays -1 and no task starts.
		if (CallManager.getInstance().getCallsNb() > 0) {
			for (int i = 0; i < LogUploader.pendingLogs.size(); i++) {
				KeyedFlag flag = LogUploader.pendingLogs.get(i);
				if (flag.isFlag()) {
					FileLogger.info("LSD", "list中存在会中优先提交的优先就直接提交。。。。。。");
					selectedIndex = i;
					break;
				}
			}
			FileLogger.info("LSD", "没有会议中的提交日志");
		} else {
			selectedIndex = 0;
			FileLogger.info("LSD", "不在会直接提交");
		}

		// 网络类型为0或2时不上传
		if (NetworkUtils.getNetworkType(PhoneCallApplication
				.getInstance()) != 0
				&& NetworkUtils.getNetworkType(PhoneCallApplication
						.getInstance()) != 2) {
			if (selectedIndex >= 0) {
				uploadTask = new UploadTask();
				uploadTask.executeOnExecutor(Executors.newCachedThreadPool());
			}
		}
	}

	final class UploadTask extends AsyncTask<Void, Void, Boolean> {

		boolean uploadSucceeded = false;

		@Override
		protected final Boolean doInBackground(Void... params) {
			FileLogger.info("LSD", "doInBackground.....");
			// The flag is set only when background work begins, not when the task is created.
			uploading = true;
			if (selectedIndex >= 0) {
				KeyedFlag flag = LogUploader.pendingLogs.get(selectedIndex);
				if (flag != null) {
					final String key = flag.getKey();
					File zipLogFile = FileLogger.exportLogs();
					if (zipLogFile == null) {
						FileLogger.error("zip logs failed.");
						return false;
					}

					// 1 << 20 = 1,048,576 bytes in dev/test or internal-upgrade cases, else 5 * (1
					// << 17) = 655,360 bytes.
					final int maxSize = AppHelper.isDevOrTestEnv()
							|| PrefsStore.isInternalUpgrade() ? 1 << 20 : 5 * (1 << 17);

					ApiClient.uploadFile(zipLogFile, maxSize, key,
							new ApiClient.ResultCallback() {
								@Override
								public final void onSuccess(JSONObject json) {
									FileLogger.info("LSD", "上传成功");
									LogUploader.pendingLogs.remove(selectedIndex);
									uploadSucceeded = true;
								}

								@Override
								public final void onFailure(int errorCode, JSONObject json) {
									FileLogger.info("upload feedback ziplog fail. errorCode is " + errorCode + "json is " + json);
									uploadSucceeded = false;
								}
							});

					if (!uploadSucceeded)
						return false;
				}
			}
			return true;
		}

		@Override
		protected final void onPostExecute(Boolean aBoolean) {
			// Drops a failed entry (a successful one is already removed), clears the state, then
			// chains to the next pending entry.
			if (!aBoolean && selectedIndex >= 0) LogUploader.pendingLogs.remove(selectedIndex);
			uploading = false;
			selectedIndex = -1;

			LogUploader.getInstance().uploadLogs();
			super.onPostExecute(aBoolean);
		}
	}
}
