package cn.com.dormetra.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * A two-state call button (mute, speaker...). setCheckedWithoutEvent shows a state that came from
 * elsewhere (the far side, the engine) without running the change listener again.
 */
public class CheckableButton extends CompoundButton {
    private OnCheckedChangeListener checkedChangeListener;

    public CheckableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    public void setCheckedWithoutEvent(boolean checked) {
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        super.setOnCheckedChangeListener(checkedChangeListener);
    }
}
