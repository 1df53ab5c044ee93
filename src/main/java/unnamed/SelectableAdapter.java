package unnamed;

import android.widget.BaseAdapter;

/**
 * Base adapter that tracks a selected and a focused position. The value -1 means none.
 */
public abstract class SelectableAdapter extends BaseAdapter {
    protected int selectedPosition = -1;
    protected int focusedPosition = -1;
    // The selection before the latest change, so its row can be redrawn unselected.
    private int previousPosition = -1;

    public final int getSelectedIndex() {
        return selectedPosition;
    }

    public final int getPreviousIndex() {
        return previousPosition;
    }

    /** Keeps the current selection as the previous one; select(position) follows. */
    public final void prepareSelection(int position) {
        previousPosition = selectedPosition;
    }

    public final void select(int position) {
        selectedPosition = position;
    }
}
