package cn.com.dormetra.ui.layout;

import android.content.Context;
import android.util.AttributeSet;

import unnamed.MediaInfo;

/**
 * Member view that shows the screen a member shares instead of the member's camera. The cap is
 * taken from the view's size, since a shared screen is read best as large as it fits.
 */
public class MxConfMemberViewPPT extends MxConfMemberView {

    public MxConfMemberViewPPT(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPreferenceVideoCap(null);
    }

    /**
     * Same owner rule as the camera stream: with select false, the share stream is returned only
     * when this view owns it.
     */
    @Override
    public synchronized MediaInfo getStream2(boolean select) {
        if (confMember == null) {
            return null;
        }
        MediaInfo stream = confMember.ensureShareInfo(select);
        if (select || stream == null || stream.getOwner() == this) {
            return stream;
        }
        return null;
    }
}
