package cn.com.dormetra.ui.activity;

final class NewContactRequestActivity$2$1 implements Runnable {
    final NewContactRequestActivity$2 outer;

    NewContactRequestActivity$2$1(NewContactRequestActivity$2 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Runs on the UI thread. The list is reloaded unsorted and handed to the adapter.
        outer.activity.resultAdapter.setContacts(outer.activity.loadContacts(false));
    }
}
