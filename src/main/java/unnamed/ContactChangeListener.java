/*
 * Receives every change event from the Conversation notifier, whatever its code or arguments. It
 * posts a ContactChangeRunnable to the fragment's UI thread, where the list refresh runs.
 */
package unnamed;

final class ContactChangeListener implements BatchedNotifier.Listener {
    final SessionListFragment fragment;

    ContactChangeListener(SessionListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object sender, int event, Object arg[]) {
        fragment.getActivity().runOnUiThread(new ContactChangeRunnable(this));
    }
}
