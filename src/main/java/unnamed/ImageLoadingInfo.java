/*
 * Bundles what one load needs (source uri, cache key, target, options and callbacks) into final
 * fields. start fills them once, and both the worker thread and the main thread read them.
 */
package unnamed;

/**
 * What one image load is about.
 */
public final class ImageLoadingInfo {
    final String uri;
    final String cacheKey;
    final ImageAware imageAware;
    final ImageLoader options;
    final DisplayCallback listener;
    final ProgressCallback progressListener;

    public ImageLoadingInfo(String uri, String cacheKey, ImageAware imageAware, ImageLoader options,
                            DisplayCallback listener, ProgressCallback progressListener) {
        this.uri = uri;
        this.cacheKey = cacheKey;
        this.imageAware = imageAware;
        this.options = options;
        this.listener = listener;
        this.progressListener = progressListener;
    }
}
