/*
 * Filters events from the ChatGroup notifier: only codes 121, 122 and 123 post a
 * StatusChangeRunnable to the fragment's UI thread, and every other code is ignored.
 */
package unnamed;

final class StatusChangeListener implements BatchedNotifier.Listener {
    final SessionListFragment fragment;

    StatusChangeListener(SessionListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object sender, int event, Object arg[]) {
        switch (event) {
            case 121:
            case 122:
            case 123:
                fragment.getActivity().runOnUiThread(new StatusChangeRunnable(this));
                break;
        }
    }
}
