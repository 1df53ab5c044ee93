/*
 * Runs image loads for a view or for no view. start records the target's uri with the engine and
 * serves a memory-cache hit at once; otherwise it hands the load to a pool of three daemon
 * threads, which read the disk cache, the network, a content uri or a file path, fill the memory
 * cache and post the outcome to the main thread. show sets the bitmap on the view only while this
 * load is still the view's latest, then runs BitmapDisplayTask either way. The getInstance
 * singleton owns the engine, cache and pool, so all callers share them.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The image loader: loads http(s), content: and file: images on background threads, with an
 * optional memory and disk cache, and reports on the main thread (start, progress, the bitmap
 * through BitmapDisplayTask, or failure).
 */
public final class ImageLoaderHolder {
    private static ImageLoaderHolder instance;

    private final ImageLoaderEngine engine = new ImageLoaderEngine();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The budget is one eighth of the maximum heap, counted in bytes because sizeOf returns each
     * bitmap's byte count. For example, a 256 MB heap allows 32 MB of bitmaps before the least
     * recently used ones are evicted.
     */
    private final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    /**
     * At most three loads run at once and the rest queue. Daemon threads do not hold the process
     * open.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ImageLoader");
            t.setDaemon(true);
            return t;
        }
    });

    private ImageLoaderHolder() {
    }

    public static synchronized ImageLoaderHolder getInstance() {
        if (instance == null) {
            instance = new ImageLoaderHolder();
        }
        return instance;
    }

    /** Loads with default options; the view may be null. */
    public void displayImage(String uri, ImageView view, DisplayCallback callback, ProgressCallback progress) {
        start(uri, view, new ImageLoader.Builder().build(), callback, progress);
    }

    /** Loads for no view. */
    public void loadImage(String uri, ImageLoader options, DisplayCallback callback) {
        start(uri, null, options, callback, null);
    }

    private void start(final String uri, final ImageView view, ImageLoader options, DisplayCallback callback,
                       ProgressCallback progress) {
        final ImageAware imageAware = new ImageAware(view, uri);
        final ImageLoadingInfo info = new ImageLoadingInfo(uri, uri, imageAware,
                options == null ? new ImageLoader.Builder().build() : options,
                callback == null ? new DisplayCallback() {
                } : callback, progress);
        // Registered before any result, including a cache hit, so show's uri check treats this as
        // the current load. A later start on the same view overwrites the entry, because
        // ImageAware compares by view.
        engine.prepareDisplayTaskFor(imageAware, uri);
        if (view != null && info.options.isResetViewBeforeLoading()) {
            view.setImageDrawable(null);
        }
        // Called on the caller's thread, before the cache lookup.
        info.listener.onLoadingStarted();

        Bitmap cached = info.options.isCacheInMemory() ? memoryCache.get(info.cacheKey) : null;
        if (cached != null) {
            show(cached, info, LoadedFrom.MEMORY_CACHE);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A one-element array lets load report where the bitmap came from, alongside the
                // bitmap it returns.
                LoadedFrom[] from = {LoadedFrom.NETWORK};
                Bitmap bitmap = null;
                try {
                    bitmap = load(info, from);
                } catch (Exception e) {
                    // Any exception, such as an HTTP error status or an unreadable path, ends as a
                    // null bitmap and is reported through onLoadingFailed.
                    FileLogger.warnFormat("load image failed: %s %s", uri, e);
                }
                if (bitmap != null && info.options.isCacheInMemory()) {
                    memoryCache.put(info.cacheKey, bitmap);
                }
                final Bitmap result = bitmap;
                final LoadedFrom source = from[0];
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            // The engine entry is cleared only if no newer load has claimed the
                            // target meanwhile.
                            if (info.uri.equals(engine.getLoadingUri(imageAware))) {
                                engine.cancelDisplayTaskFor(imageAware);
                            }
                            info.listener.onLoadingFailed();
                        } else {
                            show(result, info, source);
                        }
                    }
                });
            }
        });
    }

    private void show(Bitmap bitmap, ImageLoadingInfo info, LoadedFrom from) {
        ImageView view = info.imageAware.getView();
        // A stale result leaves the view alone, but BitmapDisplayTask still runs with this load's
        // info.
        if (view != null && info.uri.equals(engine.getLoadingUri(info.imageAware))) {
            view.setImageBitmap(bitmap);
        }
        new BitmapDisplayTask(bitmap, info, engine, from).run();
    }

    private Bitmap load(final ImageLoadingInfo info, LoadedFrom[] from) throws IOException {
        String uri = info.uri;
        // A bare path has no scheme and is opened as a file. Any scheme other than http or https
        // goes through the ContentResolver and is labelled DISC_CACHE.
        String scheme = Uri.parse(uri).getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            File diskFile = info.options.isCacheOnDisk() ? diskCacheFile(info.cacheKey) : null;
            // A cached file skips the network. If it no longer decodes, decodeFile returns null
            // and the load is reported as failed.
            if (diskFile != null && diskFile.isFile()) {
                from[0] = LoadedFrom.DISC_CACHE;
                return BitmapFactory.decodeFile(diskFile.getAbsolutePath());
            }
            byte[] data = download(uri, info.progressListener);
            // The raw downloaded bytes are stored before decoding, so the next load with disk
            // caching reads them from disk.
            if (diskFile != null) {
                diskFile.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(diskFile)) {
                    out.write(data);
                }
            }
            from[0] = LoadedFrom.NETWORK;
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        from[0] = LoadedFrom.DISC_CACHE;
        InputStream in;
        if (scheme == null) {
            in = new FileInputStream(uri);
        } else {
            in = AppHelper.getAppContext().getContentResolver().openInputStream(Uri.parse(uri));
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    private byte[] download(String uri, final ProgressCallback progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status outside 200–299 throws, which start turns into a failure.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            final int total = connection.getContentLength();
            // Presized from Content-Length. The length is -1 when unknown, in which case the
            // buffer starts at 8192.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(total, 8192));
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                int lastPercent = -1;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    final int current = out.size();
                    // Progress is posted only when the whole percentage changes. For example, with
                    // total 100000, the first 8192 bytes give 8 and the next chunk gives 16. An
                    // unknown length posts no progress at all.
                    int percent = total > 0 ? current * 100 / total : -1;
                    if (progress != null && total > 0 && percent != lastPercent) {
                        lastPercent = percent;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progress.onProgressUpdate(current, total);
                            }
                        });
                    }
                }
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The file is named by the hex of the key's hashCode under image-cache in the app cache
     * directory. In start, the key is the uri.
     */
    private static File diskCacheFile(String key) {
        return new File(AppContext.getCacheDirPath(true) + "image-cache/" + Integer.toHexString(key.hashCode()));
    }
}
