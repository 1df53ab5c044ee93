package unnamed;

/**
 * Shows a loaded bitmap; told where the bitmap came from before the display.
 */
public interface ImageDisplayer {
    void setLoadedFrom(LoadedFrom loadedFrom);
}
