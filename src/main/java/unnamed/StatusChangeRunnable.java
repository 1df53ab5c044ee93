/*
 * Runs on the UI thread for a matching group status change and refreshes the session list through
 * postNotify, using the fragment's sessionManager.
 */
package unnamed;

final class StatusChangeRunnable implements Runnable {
    final StatusChangeListener listener;

    StatusChangeRunnable(StatusChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.fragment.sessionAdapter.postNotify(listener.fragment.sessionManager);
    }
}
