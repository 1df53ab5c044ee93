/*
 * Member view variant for a small window. It inflates its own layout and points the base class's
 * mic, conference-type, state and status references at that layout's views, hiding each old icon
 * before replacing it. Video placement and the background come from the overlay container rather
 * than from the whole view.
 */
package cn.com.dormetra.ui.layout;

import cn.com.dormetra.R;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.ViewUtils;

public class MxConfMemberSmallWindowView extends MxConfMemberView{
    private View overlayContainer = null;
    /**
     * Outside edit mode, the fetched views replace the base ones: the stub fields are set to null,
     * and the state text also serves as stateOverlay.
     */
    public MxConfMemberSmallWindowView(Context context, AttributeSet attrs){
        super(context,attrs);
        if(!this.isInEditMode()){
            this.setShowConfType(false);
            if(this.micIcon != null){
                this.micIcon.setVisibility(GONE);
            }
            this.micIcon = (ImageView)this.findViewById(R.id.small_mic);
            this.micIcon.setVisibility(GONE);

            if(this.micMutedIcon != null){
                this.micMutedIcon.setVisibility(GONE);
            }
            this.micMutedIcon = (ImageView)this.findViewById(R.id.small_mic_muted);
            this.micMutedIcon.setVisibility(GONE);

            if(this.confTypeIcon != null){
                this.confTypeIcon.setVisibility(GONE);
            }
            this.confTypeIcon = (ImageView)this.findViewById(R.id.small_conftype_icon);
            this.confTypeIcon.setVisibility(GONE);
            this.overlayContainer = this.findViewById(R.id.small_overlay);
            this.stateStub = null;
            this.stateText = (TextView)this.findViewById(R.id.small_state_text);
            this.stateOverlay = this.stateText;
            this.statusStub = null;
            this.statusText = (TextView)this.findViewById(R.id.small_status_text);
        }
    }

    @Override
    final void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.conf_member_view_small, this);
        ((ViewStub)this.findViewById(R.id.small_content_stub)).inflate();
    }
    /**
     * After the base refresh, the secondary icon, when present, always gets the small-window video
     * image.
     */
    @Override
    public final void refreshViews(int changes) {
        super.refreshViews(changes);

        if(this.secondaryIcon != null) {
            this.secondaryIcon.setImageResource(R.drawable.small_window_video_icon);
        }

    }

    /**
     * Screen rectangle of the overlay container: at location (100, 50) with size 320 × 180 it is
     * (100, 50, 420, 230).
     */
    @Override
    protected final Rect getDecoderRect() {
        int[] location = new int[2];
        int width = this.overlayContainer.getWidth();
        int height = this.overlayContainer.getHeight();
        this.overlayContainer.getLocationOnScreen(location);
        int x1 = location[0];
        int y1 = location[1];
        int x2 = location[0] + width;
        int y2 = location[1] + height;
        return new Rect(x1, y1, x2, y2);

    }

    @Override
    protected final Rect getVideoRect() {
        return ViewUtils.getViewBounds(this.overlayContainer);
    }

    /**
     * Opaque black (-16777216 is 0xFF000000) while the member is in video, and transparent
     * otherwise.
     */
    @Override
    final void updateBackground() {
        this.overlayContainer.setBackgroundColor(this.isConfMemberInVideo()?-16777216:0);
    }
}
