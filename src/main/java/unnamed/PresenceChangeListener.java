/*
 * Filters events from the Contact notifier: only codes 3 and 103 post a PresenceChangeRunnable to
 * the fragment's UI thread, and every other code is dropped.
 */
package unnamed;

final class PresenceChangeListener implements BatchedNotifier.Listener {
    final SessionListFragment fragment;

    PresenceChangeListener(SessionListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object sender, int event, Object arg[]) {
        switch (event) {
            case 3:
            case 103:
                fragment.getActivity().runOnUiThread(new PresenceChangeRunnable(this));
                break;
        }
    }
}
