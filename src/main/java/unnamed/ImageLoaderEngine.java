package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Which uri each target is loading now, so a result that arrives after its target was bound to
 * another image is dropped.
 */
public final class ImageLoaderEngine {
    private final Map<ImageAware, String> loadingUris = new HashMap<>();

    public synchronized void prepareDisplayTaskFor(ImageAware imageAware, String uri) {
        loadingUris.put(imageAware, uri);
    }

    public synchronized String getLoadingUri(ImageAware imageAware) {
        return loadingUris.get(imageAware);
    }

    public synchronized void cancelDisplayTaskFor(ImageAware imageAware) {
        loadingUris.remove(imageAware);
    }
}
