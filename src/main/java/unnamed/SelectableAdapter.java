package unnamed;

import android.widget.BaseAdapter;

/**
 * Base adapter that tracks a selected and a focused position. The value -1 means none.
 */
public abstract class SelectableAdapter extends BaseAdapter {
    protected int selectedPosition = -1;
    protected int focusedPosition = -1;
}
