package cn.com.dormetra.ui.activity;

import unnamed.AppContext;
import unnamed.BatchedNotifier;

final class NewContactRequestActivity$2 implements BatchedNotifier.Listener {
    final NewContactRequestActivity activity;

    NewContactRequestActivity$2(NewContactRequestActivity activity) {
        this.activity = activity;
    }

    // Reloads the request list, always on the UI thread
    @Override
    public final void onChanged(Object source, int event, Object[] attrs) {
        // Only events 1 to 3 reload the list. Other event codes are ignored.
        switch(event) {
            case 1:
            case 2:
            case 3:
                // Adapter changes must happen on the UI thread, so calls from other threads are
                // posted there.
                if(AppContext.isMainThread()) {
                    activity.resultAdapter.setContacts(activity.loadContacts(false));
                } else {
                    activity.runOnUiThread(new NewContactRequestActivity$2$1(this));
                }
                break;
            default:
                break;
        }
    }
}
