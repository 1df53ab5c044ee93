/*
 * Connects ChatGroup change notifications to a ContactListFragment2. Each onChanged posts a
 * RefreshRunnable to the fragment's activity UI thread, where the adapter is refreshed. The
 * subject, code and items passed with a change are not used.
 */
package unnamed;

import cn.com.dormetra.phonecall.ChatGroup;

final class DataObserver implements BatchedNotifier.Listener<ChatGroup> {
    final ContactListFragment2 fragment;

    DataObserver(ContactListFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(ChatGroup subject, final int what, final Object[] items) {
        FileLogger.verbose("onChanged");
        fragment.getActivity().runOnUiThread(new RefreshRunnable(this));
    }
}
