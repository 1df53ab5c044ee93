/*
 * Runs on the UI thread after DataObserver posts it. It reaches the fragment through the
 * observer's field and refreshes that fragment's adapter.
 */
package unnamed;

final class RefreshRunnable implements Runnable {
    final DataObserver observer;

    RefreshRunnable(DataObserver observer) {
        this.observer = observer;
    }

    @Override
    public final void run() {
        observer.fragment.adapter.refresh();
    }
}
