/*
 * Runs on the UI thread and asks the fragment's session adapter to refresh, passing the fragment's
 * sessionManager.
 */
package unnamed;

final class ContactChangeRunnable implements Runnable {
    final ContactChangeListener listener;

    ContactChangeRunnable(ContactChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.fragment.sessionAdapter.postNotify(listener.fragment.sessionManager);
    }
}
