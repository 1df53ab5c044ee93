/*
 * Delivers an already loaded bitmap to the display listener, but only if the engine still maps the
 * target view to this task's URI; otherwise it reports a cancellation. All inputs are captured
 * from the loading info at construction, and run() makes the decision once.
 */
package unnamed;

import android.graphics.Bitmap;

final class BitmapDisplayTask implements Runnable {
	static final String LOG_DISPLAY_IMAGE_IN_IMAGEAWARE = "Display image in ImageAware (loaded from %1$s) [%2$s]";
	private static final String LOG_TASK_CANCELLED_IMAGEAWARE_REUSED = "ImageAware is reused for another image. Task is cancelled. [%s]";

	private final Bitmap bitmap;
	private final String uri;
	private final ImageAware imageAware;
	private final String cacheKey;
	private final DisplayCallback listener;
	private final ImageDisplayer displayer;
	private final ImageLoaderEngine engine;
	private final LoadedFrom loadedFrom;

	public BitmapDisplayTask(Bitmap bitmap, ImageLoadingInfo loadingInfo, ImageLoaderEngine engine, LoadedFrom loadedFrom) {
		this.bitmap = bitmap;
		this.cacheKey = loadingInfo.cacheKey;
		this.imageAware = loadingInfo.imageAware;
		this.uri = loadingInfo.uri;
		this.displayer = loadingInfo.options.getDisplayer();
		this.listener = loadingInfo.listener;
		this.engine = engine;
		this.loadedFrom = loadedFrom;
	}

	@Override
	public final void run() {
		// A target reused for another image while loading ran now maps to a different URI, so
		// displaying here would show the wrong picture.
		boolean imageAwareWasReused = !uri.equals(engine.getLoadingUri(imageAware));
		if (imageAwareWasReused) {
			FileLogger.debugFormat(LOG_TASK_CANCELLED_IMAGEAWARE_REUSED, uri);
			listener.onDisplayCancelled();
		} else {
			FileLogger.debugFormat(LOG_DISPLAY_IMAGE_IN_IMAGEAWARE, loadedFrom, uri);
			displayer.setLoadedFrom(loadedFrom);
			engine.cancelDisplayTaskFor(imageAware);
			listener.display(bitmap);
		}
	}
}
