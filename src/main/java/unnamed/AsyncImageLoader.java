/*
 * Loads a bitmap for one URL from a process-wide memory cache or the file at cachePath, and
 * otherwise downloads it on a single shared background thread. Each instance holds one request:
 * load() reports a cached hit through the callback at once, and posts itself to the loader thread
 * when nothing is cached or forceAsync is set. On that thread download() fetches the image, the
 * result is stored in the shared map under the URL, and drawables and progress values reach the
 * callback through a per-instance main-thread handler.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AsyncImageLoader {
	/**
	 * 异步加载图片的回调接口
	 */
	public static interface LoadCallback {
		/**
		 * 进度通知
		 * @param percent
		 */
		void onProgress(int percent);
		/**
		 * 加载完成通知
		 * @param drawable 结果
		 * @param url 请求URL
		 * @param downloaded 是否来自下载
		 */
		boolean onLoaded(BitmapDrawable drawable, String url, boolean downloaded);
	}

	/**
	 * Shared by all instances and both threads, hence the synchronized map; soft references let
	 * the VM drop bitmaps under memory pressure, so a key can be present and still yield no image.
	 */
	private static Map<String, SoftReference<BitmapDrawable>> bitmapCache = Collections.synchronizedMap(new HashMap<String, SoftReference<BitmapDrawable>>());
	private static HandlerThread loaderThread = new HandlerThread("AsyncImageLoader");
	private static Handler loaderHandler;
	
	static {
		// The thread must be started before getLooper() so the handler can bind to its looper;
		// downloads then run one after another on this thread.
		loaderThread.start();
		loaderHandler = new Handler(loaderThread.getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					AsyncImageLoader obj = (AsyncImageLoader) msg.obj;
					BitmapDrawable drawable = obj.download();
					// A failed download still stores an entry wrapping null; loadCached treats
					// such entries as misses.
					bitmapCache.put(obj.url, new SoftReference<BitmapDrawable>(drawable));
					break;
				}
				return true;
			}
		});
	}
	
	
	/**
	 * Bound to the main looper so callback methods run on the UI thread; what 0 carries the
	 * finished drawable, what 1 a progress value.
	 */
	final Handler uiHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (callback != null)
					callback.onLoaded((BitmapDrawable) msg.obj, url, true);
				break;
			case 1:
				if (callback != null)
					callback.onProgress((Integer) msg.obj);
				break;
			}
		};
	};
	String url;
	String cachePath;
	Context context;
	LoadCallback callback;
	boolean cacheEnabled;
	boolean cancelled;

	/**
	 * 构造函数，准备工作，但不开始下载
	 * @param context
	 * @param url
	 * @param cachePath
	 * @param callback
	 */
	public AsyncImageLoader(Context context, String url, String cachePath, LoadCallback callback) {
		this.context = context == null ? AppContext.getAppContext() : context;
		this.callback = callback;
		this.url = url;
		this.cachePath = cachePath;
		this.cacheEnabled = false;
		this.cancelled = false;
	}

	public final void cancel() {
		cancelled = true;
	}

	/**
	 * 从磁盘或内存缓存中加载图片
	 * @return 返回图片，或者返回null
	 */
	public final BitmapDrawable loadCached() {
		// Memory first: a key whose soft reference was cleared or holds null falls through to the
		// disk file.
		if (bitmapCache.containsKey(url)) {
			SoftReference<BitmapDrawable> di = bitmapCache.get(url);
			if (di != null && di.get() != null) {
				return di.get();
			}
		}

		// The disk file is read only when external storage is mounted; a missing or undecodable
		// file gives null.
		if (this.prepareCacheDir()) {
			String fileName = cachePath;
			Bitmap bitmap = BitmapUtils2.decodeFile(fileName);
			if (bitmap != null) {
				BitmapDrawable db = new BitmapDrawable(context.getResources(), bitmap);
				return db;
			}
		}
		
		return null;
	}

	/**
	 * 异步加载图片，内存和磁盘缓存优先
	 * @param forceAsync 是否强制使用异步加载
	 * @return 直接返回图片，或者返回null
	 */
	public final BitmapDrawable load(boolean forceAsync) {
		this.cacheEnabled = false;

		BitmapDrawable drawable = loadCached();

		// A cached hit is reported synchronously, with downloaded=false, before any background
		// download.
		if (drawable != null && callback != null) {
			callback.onLoaded(drawable, url, false);
		}
		
		// With forceAsync a download also runs after a hit, so the callback can be called twice:
		// once from cache, then with downloaded=true.
		if (forceAsync || drawable == null) {
			Message msg = loaderHandler.obtainMessage(0, this);
			msg.sendToTarget();
		}

		return drawable;
	}

	private BitmapDrawable download() {
		Drawable drawable = null;
		BitmapDrawable bitmapDrawable = null;
		try {
			// Null, the literal text "null" and the empty string all count as no URL.
			if (this.url == null || this.url.equals("null") || this.url.equals(""))
				return null;

			if (!cancelled) {
				InputStream is = new URL(url).openStream();
				try {
					drawable = Drawable.createFromStream(is, "src");
				} finally {
					is.close();
				}
				
				if (drawable == null) {
					// A stream the platform cannot decode is reported to the callback as progress
					// -1.
					uiHandler.obtainMessage(1, -1).sendToTarget();
				}
			} else {
				final Drawable[] holder = new Drawable[]{null};
				
				HttpUtils.fetchBitmap(url, new HttpUtils.FetchCallback() {
					@Override
					public void onSuccess(Object loaded) {
						Bitmap bitmap = (Bitmap) loaded;
						holder[0] = new BitmapDrawable(context.getResources(), bitmap);
					}
					
					@Override
					public void onFailure(int code, Object result) {
						uiHandler.obtainMessage(1, code).sendToTarget();
					}
				});
				
				drawable = holder[0];
			}

			if (drawable == null) {
				return null;
			}
			
			// Other drawable types are rendered into a bitmap so the result is always a
			// BitmapDrawable.
			if (drawable instanceof BitmapDrawable) {
				bitmapDrawable = (BitmapDrawable) drawable;
			} else {
				Bitmap bitmap = BitmapUtils2.drawableToBitmap(drawable);
				bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
			}

			if (this.cacheEnabled && this.prepareCacheDir()) {
				// 保存文件
				File file = new File(cachePath);
				Bitmap bitmap = bitmapDrawable.getBitmap();
				
				BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.flush();
				os.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs even when the file write throws, so a decoded image still reaches the callback
			// although download() then returns null.
			if (bitmapDrawable != null) {
				uiHandler.obtainMessage(0, bitmapDrawable).sendToTarget();
			}
		}

		return bitmapDrawable;
	}

	/**
	 * Creates the parent directory of cachePath when needed; the result says only whether external
	 * storage is mounted, not whether mkdirs succeeded.
	 */
	private boolean prepareCacheDir() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			File file = new File(this.cachePath);
			File path = file.getParentFile();
			if (!path.exists())
				path.mkdirs();

			return true;
		}

		return false;
	}
}
