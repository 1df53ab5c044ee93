/*
 * Fetches a patch descriptor through a caller-supplied DataFetcher, then downloads, verifies and
 * loads the patch file. It keeps the patch state in the default SharedPreferences so that later
 * starts can reload the patch without the network. updateAsync is the usual entry point: on a
 * worker thread it first tries the stored patch through startLocalPatch, and it asks the server
 * through checkAndUpdate only when that returns false. The download path and the reload path share
 * the preference entries for path, main version, patch version and the use-support flag, plus an
 * MD5 stored under the patch path itself. setDataFetcher must be called before a check, or no
 * descriptor is fetched and the check only logs and returns.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.openim.android.dexposed.XposedBridge;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public final class HotPatchManager {
	private DataFetcher dataFetcher;
	/**
	 * Eagerly created shared instance, the same object getInstance returns.
	 */
	public static HotPatchManager instance = new HotPatchManager();
	private PatchCallback callback;

	public final void setCallback(PatchCallback aCallback)
	{
		this.callback = aCallback;
	}

	public static HotPatchManager getInstance()
	{
		return instance;
	}

	public final void setDataFetcher(DataFetcher fetcher)
	{
		this.dataFetcher = fetcher;
	}

	/**
	 * Runs synchronously, including network fetches and file writes, so it belongs on a worker
	 * thread, as updateAsync arranges. The format argument is the app's main version: it is stored
	 * with a new patch and compared by startLocalPatch on later starts.
	 */
	public final void checkAndUpdate(Context context, String detectUrl, Map<String, String> params, String format)
    {
		// Without a fetcher, downloadData stays null and the method ends at the empty-result log
		// below.
		byte[] downloadData = (this.dataFetcher != null)?this.dataFetcher.fetchData(detectUrl, params):null;
		PatchInfo patchInfo = null;
		if (downloadData != null&&downloadData.length > 0
                )
		{
			PatchInfoParser patchInfoParser = new PatchInfoParser();
			// The parser returns 0 only after a successful JSON parse; any other result leaves
			// patchInfo null.
			if (patchInfoParser.parsePatchInfo(downloadData) == 0)
				patchInfo = patchInfoParser.getPatchInfo();
		}

		if (patchInfo == null)
		{
			Log.i("HotPatchPackageManager", "fetch url:" + detectUrl + " is empty! pls check!");
			return;
		}

		String file_name;
		String output;
		// retcode 1 downloads a new patch, 0 and any unknown code reload the local patch, and 2
		// unloads and deletes the stored file; only the unknown-code branch skips the callback.
		switch (patchInfo.retCode)
		{
		case 1: //下载patch
			String downloadUrl = patchInfo.url;
			Log.i("HotPatchPackageManager", "begin download apk:" + downloadUrl);
			downloadData = this.dataFetcher.fetchData(downloadUrl, null);
			if (downloadData != null&&downloadData.length > 0)
            {
				// Named from the current milliseconds, so each download gets its own file in the
				// app's files directory.
				String tempFileName = String.valueOf(System.currentTimeMillis()) + ".apk";
				output = context.getFilesDir().getAbsolutePath();
                if (downloadData != null&&downloadData.length > 0)
                {
                    File saveDir = new File(output); //目录
                    if (!saveDir.exists()) {
                        saveDir.mkdirs();
                    }

                    File saveFile = new File(output, String.valueOf(tempFileName));
                    if (saveFile.exists()) {
                        saveFile.delete();
                    }

                    FileOutputStream fos = null;
                    // A write failure is only logged; the partial or missing file then fails the
                    // MD5 check below and is deleted there.
                    try {
                        fos = new FileOutputStream(saveFile);
                        fos.write(downloadData);
                        fos.flush();
                    } catch (FileNotFoundException ex) {
                        Log.w("WxException", ex);
                        Log.e("WxException", ex.getMessage(), ex);
                    } catch (IOException ex) {
                        Log.w("WxException", ex);
                        Log.e("WxException", ex.getMessage(), ex);
                    }finally {
                        try {
                            if (fos != null)
                                fos.close();
                        } catch (IOException ex) {
                            Log.e("WxException", ex.getMessage(), ex);
                        }
                    }
                }

				file_name = output + File.separator + tempFileName;
				Log.d("HotPatchPackageManager", "onDownloadFinsh+" + file_name);
                String md5 = patchInfo.md5;
				// Checks the written file against the descriptor's MD5 before anything is loaded.
				if (FileVerifier.verify(file_name, md5))
				{
					Log.i("HotPatchPackageManager", "download and valid package:" + file_name + " is success!");
					boolean useSupport = loadPatch(context, file_name);
					if (useSupport)
					{
						Log.i("HotPatchPackageManager", "delete old file");
						// The stored path still names the previous patch at this point, because
						// the new path is only written below, so this removes the old file and not
						// the one just loaded.
						deleteFile(getPatchPath(context));
					}

					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					editor.putString("im_package_path", file_name);
					editor.putString("im_package_main_version", format);
					editor.putInt("im_package_patch_version", patchInfo.patchVer);
					editor.putBoolean("openim_use_support", useSupport);
					// The MD5 is stored with the file path as its key; startLocalPatch reads it
					// back by the same path to verify the file again on later starts.
					editor.putString(file_name, md5);
					// commit writes synchronously, so the state is persisted before onComplete
					// runs.
					editor.commit();
					if (this.callback != null)
						this.callback.onComplete();
				}
				else
				{
					Log.i("HotPatchPackageManager", "package valid fails for apk:" + file_name + " delete file");
					deleteFile(file_name);
				}
			}
			break;
		case 0:
			startPatchInBackground(context, format);
			if (this.callback != null)
				this.callback.onComplete();
			break;
		case 2: //unload
			// XposedBridge.a() runs before the stored patch file is deleted; the preference
			// entries are left as they are.
			XposedBridge.a();
			deleteFile(getPatchPath(context));
			if (this.callback != null)
				this.callback.onComplete();
			break;
		default:
			startPatchInBackground(context, format);
		}
	}

	/**
	 * Ignores empty paths and anything that is not a regular file, so an empty stored path (the
	 * default) does nothing.
	 */
	private static void deleteFile(String filePath)
	{
		if (!(TextUtils.isEmpty(filePath))) {
			File file = new File(filePath);
			if ((file.isFile()) && (file.exists())) {
				file.delete();
				Log.d("HotPatchPackageManager", "deleteHotPatchFile " + filePath);
			}
		}
	}

	/**
	 * Keeps the load off the main thread: on the main looper's thread it starts a new thread,
	 * otherwise it runs inline on the caller's thread. The boolean from startLocalPatch is
	 * discarded here.
	 */
	private void startPatchInBackground(Context context, String format) {
		Looper mainLooper = Looper.getMainLooper();
		if (mainLooper.getThread() == Thread.currentThread())
			new Thread(new Runnable()
			{
				public void run()
				{
					HotPatchManager.startLocalPatch(context, format);
				}
			}).start();
		else
			startLocalPatch(context, format);
	}

	/**
	 * Reloads the stored patch and returns true only if it loaded. It returns false early when
	 * PatchSupport reports no support. It also returns false when the stored use-support flag is
	 * false, after calling XposedBridge.a(). A stored main version that differs from mainVersion
	 * also ends it, and the stale patch file is deleted first. The flag defaults to true, so a
	 * first run goes on to the path lookup.
	 */
	private static boolean startLocalPatch(Context context, String mainVersion) {
		Log.d("HotPatchPackageManager", "startLocalHotPatch!");
		boolean flag_support = false;
		boolean result =  PatchSupport.isSupported();
		if (!result) {
			return false;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		result = prefs.getBoolean("openim_use_support", true);
		if(!result) {
			XposedBridge.a();
			return flag_support;
		}

		String last_mainVersion = prefs.getString("im_package_main_version", "");
		if (!mainVersion.equals(last_mainVersion)) {
			deleteFile(getPatchPath(context));
			flag_support = false;
			return flag_support;
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String path = getPatchPath(context);
		// Reads the MD5 that checkAndUpdate saved under this path; if verification fails, path is
		// cleared and nothing is loaded.
		String md5_value = settings.getString(path, "");
		result = FileVerifier.verify(path, md5_value);
		if(!result) {
			path = null;
		}

		if (TextUtils.isEmpty(path)) {
			Log.d("HotPatchPackageManager", "not find LocalHotPatch!");
			flag_support = false;
		} else {
			flag_support = loadPatch(context, path);
			SharedPreferences.Editor editor = prefs.edit();
			// Stores the load result, so after a failed load later calls return false before
			// trying the file again.
			editor.putBoolean("openim_use_support", flag_support);
			editor.commit();

		}

		return flag_support;
	}

	private static String getPatchPath(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("im_package_path", "");
	}

	/**
	 * Calls XposedBridge.a() before PatchLoader.load and returns whether the load succeeded,
	 * logging the loader's error otherwise.
	 */
	private static boolean loadPatch(Context context, String path) {
		PatchResult result = null;
		Log.d("HotPatchPackageManager", "loadPatch+" + path);
		XposedBridge.a();
		result = PatchLoader.load(context, path);
		if (result.isSuccess()) {
			Log.d("HotPatchPackageManager", "patch success!");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String patchVersion = String.valueOf(prefs.getInt("im_package_patch_version", 0));
			String mainVersion = prefs.getString("im_package_main_version", "");
			Properties properties = new Properties();
			properties.setProperty("mainVersion", mainVersion);
			properties.setProperty("patchVersion", patchVersion);
			properties.setProperty("time", String.valueOf(System.currentTimeMillis()));
		} else {
			Log.d("HotPatchPackageManager", "patch error is " + result.getError());
		}

		return result.isSuccess();
	}

	/**
	 * Starts a new thread on each call: the local patch is tried first, and the server is queried,
	 * with no extra parameters, only when that returns false.
	 */
	public final void updateAsync(final Context context, final String detectUrl, final String main_version)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				if (!HotPatchManager.startLocalPatch(context, main_version))
					checkAndUpdate(context, detectUrl, null, main_version);
			}
		}).start();
	}
}
