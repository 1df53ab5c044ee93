package unnamed;

import android.graphics.Bitmap;

/**
 * Outcome of an image load, on the main thread. Callers override whichever names they use: each
 * entry the loader calls passes on to the next, so every override fires.
 */
public abstract class DisplayCallback {
    public void onLoadingStarted() {
        onStart();
    }

    public void onLoadingFailed() {
        onFail();
    }

    public void onLoadingComplete(Bitmap bitmap) {
        onSuccess(bitmap);
    }

    public void onLoadingCancelled() {
        onCancel();
    }

    /** The loaded bitmap is to be shown now. */
    public void display(Bitmap bitmap) {
        onLoadingComplete(bitmap);
    }

    /** The target was bound to another image meanwhile; this one is not shown. */
    public void onDisplayCancelled() {
        onLoadingCancelled();
    }

    public void onStart() {
    }

    public void onFail() {
    }

    public void onSuccess(Bitmap bitmap) {
    }

    public void onCancel() {
    }
}
