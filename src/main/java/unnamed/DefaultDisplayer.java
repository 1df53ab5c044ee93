package unnamed;

/**
 * The plain displayer: the callback shows the bitmap as it is; only the source is kept.
 */
public class DefaultDisplayer implements ImageDisplayer {
    private LoadedFrom loadedFrom;

    public DefaultDisplayer() {
    }

    @Override
    public void setLoadedFrom(LoadedFrom loadedFrom) {
        this.loadedFrom = loadedFrom;
    }

    public LoadedFrom getLoadedFrom() {
        return loadedFrom;
    }
}
