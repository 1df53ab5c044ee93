/*
 * Runs on the UI thread for a matching presence change and refreshes the session list through the
 * adapter, using the fragment's sessionManager.
 */
package unnamed;

final class PresenceChangeRunnable implements Runnable {
    final PresenceChangeListener listener;

    PresenceChangeRunnable(PresenceChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.fragment.
                sessionAdapter.postNotify(listener.fragment.sessionManager);
    }
}
