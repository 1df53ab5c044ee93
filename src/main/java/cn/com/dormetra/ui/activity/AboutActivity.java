/*
 * About screen that shows the app version and hides several tap-triggered maintenance actions.
 * Eight taps within two seconds on the dev-host area offer to switch the server environment, then
 * log out, save the choice and exit the process. The same gesture on the upgrade area toggles the
 * internal upgrade line. Every fifth logo tap toggles the internal-version flag, and the fifteenth
 * also copies the chat database to the cache directory; in internal mode, the tenth version tap
 * reveals the tail of the log files. refreshVersion rebuilds the version label after each change.
 */
package cn.com.dormetra.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.ChatDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.AppContext;
import unnamed.AppHelper;
import unnamed.FileLogger;
import unnamed.NetworkUtils;
import unnamed.PrefsStore;
import unnamed.ServerEnvironment;

public class AboutActivity extends BaseActivity {
	private ImageView logoView;
	private TextView versionView;
	private WebView logView;
	
	private int logoTapCount = 0;
	private int versionTapCount = 0;
	/**
	 * 20480 bytes: how much readTail reads from the end of a log, and the size below which the
	 * previous log file is shown as well.
	 */
	private final static int MAX_BUFFER_SIZE = 1024 * 20;
	
	private ArrayList<Long> envTapTimes = new ArrayList<Long>();
	private ArrayList<Long> upgradeTapTimes = new ArrayList<Long>();
	
	/** 是否正在切换环境, true为是 */
	boolean switchingEnv = false;
	
	@Override
	public int getLayoutResId() {
		return R.layout.activity_about;
	}

	@Override
	public void initViews() {
		super.initViews();
		
		logoView = (ImageView)findViewById(R.id.about_logo);
		versionView = (TextView)findViewById(R.id.about_version);
		logView = (WebView)findViewById(R.id.about_log_webview);
		logView.getSettings().setDefaultTextEncodingName("utf-8");
		
		refreshVersion();
	}

	@Override
	public void initListeners(Activity activity) {
		super.initListeners(activity);
		
		logoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLogoClick();
			}
		});
		
		versionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onVersionClick();
			}
		});
		
		findViewById(R.id.layout_dev_host).setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				envTapTimes.add(System.currentTimeMillis());
				final int size = envTapTimes.size();
				final int needTaps = 8;
				if (size < needTaps) return;
				// switchingEnv is shared by both hidden dialogs: it is set once a dialog is shown
				// and cleared by any of its buttons, so more taps cannot stack a second dialog.
				if (switchingEnv) return;
				
				// The eighth most recent tap must be under 2000 ms old; taps at 0, 200, ..., 1400
				// ms give 1400 ms on the eighth tap and open the dialog.
				long firstTapTime = envTapTimes.get(size - needTaps);
				if (System.currentTimeMillis() - firstTapTime < 2000) {
					final String currentEnv = ServerEnvironment.getEnvName();
					final String nextEnv = ServerEnvironment.getNextEnvironmentName();
					final String nextNextEnv = ServerEnvironment.nextEnvironment(nextEnv);
					String envDesc = ServerEnvironment.getEnvDisplayName(currentEnv);
					String msg = String.format(
							"当前为%s环境，"
							+ "您想切换为其他环境吗？\n"
							+ "注：切换后需重新启动程序", envDesc);
					new AlertDialog.Builder(AboutActivity.this)
							.setTitle("切换环境")
							.setMessage(msg)
							.setCancelable(false)
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switchingEnv = false;
								}
							})
							.setNeutralButton(
									"切为" + ServerEnvironment.getEnvDisplayName(nextEnv) + "环境",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											switchingEnv = false;
											// Picking the environment that is already current only
											// clears the flag.
											if (! AppContext.equalsSafe(currentEnv, nextEnv)) {
												// Logs out before saving the new host type and host,
												// so the old session does not carry over.
												PhoneCallApplication.logout();
												PrefsStore.saveServerHostType(nextEnv);
												PrefsStore.savePgmHost(ServerEnvironment.getCurrent().getHost());
												
												// 为了能重新启动进程，需要彻底退出
												finish();
												// Exiting the process after finishing makes the next
												// launch start with the saved environment, as the
												// dialog text warns.
												System.exit(0);
											}
										}
							})
							.setPositiveButton(
									"切为" + ServerEnvironment.getEnvDisplayName(nextNextEnv) + "环境",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											switchingEnv = false;
											if (! AppContext.equalsSafe(currentEnv, nextNextEnv)) {
												PhoneCallApplication.logout();
												PrefsStore.saveServerHostType(nextNextEnv);
												PrefsStore.savePgmHost(ServerEnvironment.getCurrent().getHost());
												
												// 为了能重新启动进程，需要彻底退出
												finish();
												System.exit(0);
											}
										}
							})
							.show();
					
					// Set after show, so later taps return at the switchingEnv check until a
					// button clears it.
					switchingEnv = true;
				}
			}
		});
		
		findViewById(R.id.layout_internal_upgrade).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upgradeTapTimes.add(System.currentTimeMillis());
				
				final int size = upgradeTapTimes.size();
				final int needTaps = 8;
				if (size < needTaps) return;
				if (switchingEnv) return;
				
				long firstTapTime = upgradeTapTimes.get(size - needTaps);
				if (System.currentTimeMillis() - firstTapTime < 2000) {
					// Captured before the dialog, so OK writes the opposite of the value named in
					// its message.
					final boolean isInternalUpgrade = PrefsStore.isInternalUpgrade();
					final String currentUpgrade = (isInternalUpgrade ? "【内部】" : "【发布】");
					final String nextUpgrade = (isInternalUpgrade ? "【发布】" : "【内部】");
					String msg = String.format(
							"当前为%s版本升级路线，"
							+ "您想切换为%s版本升级路线吗？", currentUpgrade, nextUpgrade);
					new AlertDialog.Builder(AboutActivity.this)
							.setTitle("切换升级路线")
							.setMessage(msg)
							.setCancelable(false)
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switchingEnv = false;
								}
							})
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											switchingEnv = false;
											PrefsStore.setInternalUpgrade(! isInternalUpgrade);
											refreshVersion();
										}
							})
							.show();
					
					switchingEnv = true;
				}
			}
		});
	}
	
	protected void onLogoClick() {
		logoTapCount += 1;
		
		// Taps 5, 10 and 15 each flip the flag, so after 15 taps it has flipped an odd number of
		// times.
		if (logoTapCount % 5 == 0) {
			boolean internal = PrefsStore.isInternalVersion();
			PrefsStore.setInternalVersion(! internal);
			refreshVersion();
		}
		
		// Only the fifteenth tap copies the database file into the cache directory under the same
		// name; the counter never resets, so later taps do not copy again.
		if (logoTapCount == 15) {
			String dbName = ChatDatabase.getInstance().getDatabaseName();
			File oldFile = this.getDatabasePath(dbName);
			AppContext.copyFile(oldFile.getAbsolutePath(), AppContext.getCacheDirPath(true) + dbName);
		}
	}
	
	protected void onVersionClick() {
		// Taps count only while the internal flag is on.
		if (PrefsStore.isInternalVersion()) {
			versionTapCount += 1;
			
			if (versionTapCount == 10) {
				logView.setVisibility(View.VISIBLE);
				String log = "";
				
				File writableLogFile = FileLogger.getWritableLogFile(0);
				// When the current log is missing or under 20480 bytes, the tail of the previous
				// log file goes in front of it to show more history.
				if (writableLogFile == null || writableLogFile.length() < MAX_BUFFER_SIZE) {
					// The previous index is one below the current one and wraps from 0 to the last
					// index.
					int fileIndex = FileLogger.getFileIndex() - 1;
					if (fileIndex < 0) {
						// 索引回绕到最后一个日志文件
						fileIndex = FileLogger.getLastIndex();
					}
					File logFile2 = FileLogger.getLogFile(fileIndex);
					if (logFile2 != null && logFile2.exists()) {
						log = readTail(logFile2);
					}
				}
				// readTail returns "" for a null file, so a missing current log adds nothing.
				log += readTail(writableLogFile);
				logView.loadData(log, "text/plain", "UTF-8");
			}
		}
    }

	/**
	 * 刷新显示的版本号
	 */
	final void refreshVersion() {
		String version = new NetworkUtils(this).getVersionName();
		if (! PrefsStore.isInternalVersion()) {
			version = version.replaceFirst("([0-9]+\\.[0-9]+\\.[0-9]+)\\..+", "$1");
		}
		if (AppHelper.isDevOrTestEnv()) {
			String currentEnv = ServerEnvironment.getEnvName();
			String envDesc = ServerEnvironment.getEnvDisplayName(currentEnv);
			String text = String.format(Locale.getDefault(), "（%s环境）", envDesc);
			version += text;
		}
		if (PrefsStore.isInternalUpgrade()) {
			version += "-（内部升级线）";
		}
		versionView.setText(version);
	}
	
	/**
	 * Returns up to the last MAX_BUFFER_SIZE bytes decoded as UTF-8, or "" for a null file or a
	 * failed read.
	 */
	private static String readTail(File file) {
		if (file == null) return "";
		
		int length = MAX_BUFFER_SIZE;
		// A 30000-byte file gives skip 9520, so its last 20480 bytes are read; a smaller file
		// gives a negative value, clamped to 0.
		long skip = file.length() - length;
		if (skip < 0) {
			skip = 0;
		}
		
		String content = "";
		
		try {
			byte[] buffer = new byte[length];
			int count;
			try (FileInputStream fis = new FileInputStream(file)) {
				fis.skip((int) skip);
				// A single read fills at most the buffer; an empty file returns -1, which Math.max
				// below turns into an empty string.
				count = fis.read(buffer);
			}
			content = new String(buffer, 0, Math.max(count, 0), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return content;
	}

}
