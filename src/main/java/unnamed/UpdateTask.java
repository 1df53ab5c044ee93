/*
 * Downloads an update package in the background into the app cache directory, shows percent
 * progress in a ProgressDialog, and on success opens the package installer and ends the process.
 * doInBackground records its outcome in the UpdateInfoFromServer as 0 for failure, 1 for a
 * complete download or 2 for cancellation, and onPostExecute branches on that code. After a
 * failure the update dialog is shown again with the progress already reached.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import cn.com.dormetra.entity.UpdateInfoFromServer;
import cn.com.dormetra.phonecall.UpdateChecker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import junit.framework.Assert;

public final class UpdateTask extends AsyncTask<UpdateInfoFromServer, Integer, Integer>
{
    private String filePath = "";
    private Context context;
    private ProgressDialog progressDialog;
    UpdateInfoFromServer updateInfo = null;

    @Override
    protected final Integer doInBackground(UpdateInfoFromServer... params)
    {
    	FileLogger.info("doInBackground");
    	updateInfo = params[0];
        InputStream is = null;
        RandomAccessFile fos = null;
        HttpURLConnection connection = null;
        
        try
        {
            URL url = new URL(updateInfo.getUrl());
            connection = (HttpURLConnection) url.openConnection();
            // Timeouts are in milliseconds: 200 s to connect and 1000 s between reads.
            connection.setConnectTimeout(200000);
            connection.setReadTimeout(1000000);
            connection.setAllowUserInteraction(true);
            connection.setRequestProperty("User-Agent", "NetFox");
            connection.setRequestProperty("Range", "bytes=0-");
            publishProgress(0);

            is = connection.getInputStream();
            String cacheDirPath = AppContext.getCacheDirPath(true);
            this.filePath = cacheDirPath + updateInfo.getFileName();
            FileLogger.info(filePath);
            
            File file = new File(filePath);
            // Canonical paths reject file names that escape the cache directory, e.g. one
            // beginning with ../ resolves to a parent directory and throws, which is reported as
            // failure.
            String baseDir = new File(cacheDirPath).getCanonicalPath();
            if (!baseDir.endsWith(File.separator)) {
                baseDir = baseDir + File.separator;
            }
            if (!file.getCanonicalPath().startsWith(baseDir)) {
                throw new IOException("file name outside cache directory: " + updateInfo.getFileName());
            }
            // RandomAccessFile in rw mode does not truncate, so an older file is removed first to
            // leave no stale bytes past the new end.
            file.delete();
            
            fos = new RandomAccessFile(file, "rw");

            byte[] buff = new byte[10240];
            int count = 0;
            while(!isCancelled()) {
            	int length = is.read(buff);
            	if (length == -1) {
            		break;
            	}
            	fos.write(buff, 0, length);
            	count += length;
            	// Percent of the announced size, e.g. 5120 of 20480 bytes gives 25.
            	publishProgress((int) (count * 100f / updateInfo.getTotalSize()));
            	// Reading stops at end of stream, on cancellation, or once exactly the announced
            	// size has arrived.
            	if (count == updateInfo.getTotalSize()) {
            		break;
            	}
            }
            
            is.close();
            fos.close();

            connection.disconnect();
            
        	// A cancelled loop leaves a partial file and reports 2, which onPostExecute ignores.
        	if (isCancelled()) {
        		updateInfo.setDownloadResult(2);
        	} else {
        		updateInfo.setDownloadResult(1);
        	}
        }
        catch (Exception e)
        {
            e.printStackTrace();
            updateInfo.setDownloadResult(0);
        } finally {
        	try {
				if (is != null) {
					is.close();
					if (fos != null) {
						fos.close();
					}
					if (connection != null) {
						connection.disconnect();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        
        return updateInfo.getDownloadResult();
    }

	@Override
	protected final void onPostExecute(Integer result)
	{
		FileLogger.warnFormat("onPostExecute() result=%d", result);
		switch (result) {
			case 0:
				// The update dialog is reopened with the progress reached before this progress
				// dialog is cancelled.
				UpdateChecker.showUpdateDialog(updateInfo, progressDialog.getProgress());
				this.progressDialog.cancel();
				break;
			case 1:
				Toast.makeText(context, "下载完成，开始安装更新。", Toast.LENGTH_SHORT).show();

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(new File(this.filePath)), "application/vnd.android.package-archive");
				context.startActivity(intent);
				// The process ends right after handing the file to the installer.
				System.exit(0);
				break;
			case 2:// 已取消,什么都不做
				break;
			default:
				Assert.assertTrue(false);
				break;
		}
	}
	@Override
	protected final void onProgressUpdate(Integer... values) {
		int percent = values[0];
		this.progressDialog.setProgress(percent);
	}

	public UpdateTask(Context context, ProgressDialog progressDialog) {
		this.context = context;
		this.progressDialog = progressDialog;
	}
}
