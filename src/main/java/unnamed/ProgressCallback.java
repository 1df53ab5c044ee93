package unnamed;

/**
 * Download progress of an image, in bytes, on the main thread.
 */
public interface ProgressCallback {
    void onProgressUpdate(int current, int total);
}
