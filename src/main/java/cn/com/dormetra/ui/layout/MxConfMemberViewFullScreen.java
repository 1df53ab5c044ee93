/*
 * Full-screen member view that inflates its own layout and repoints the base class's stubs, name,
 * mic and conference-type views to it. It hides the avatar, the secondary icon and the mic icons.
 * It keeps a single surface pool entry, taken from firstPoolEntry on first use and detached by
 * removing it from topContainer. Stream, member and selection changes refresh a resolution label
 * through updateLoadingAnimation. Network quality is shown through hintView visibility rather than
 * status text.
 */
package cn.com.dormetra.ui.layout;

import cn.com.dormetra.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.FileLogger;
import unnamed.MainThread;
import unnamed.MediaInfo;

public class MxConfMemberViewFullScreen extends MxConfMemberView {
  TextView resolutionText;
  ViewGroup contentContainer;
  View hintView;

  /**
   * The stub, name, mic, resolution and conference-type references are swapped for this layout's
   * views. The old mic icons are hidden before being replaced, and the new ones start hidden.
   */
  public MxConfMemberViewFullScreen(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (!this.isInEditMode()) {
      this.setShowConfType(false);
      this.statusStub = null;
      this.statusStub = ((ViewStub) this.findViewById(R.id.fullscreen_status_stub));
      this.stateStub = null;
      this.stateStub = ((ViewStub) this.findViewById(R.id.fullscreen_state_stub));
      this.contentContainer = ((ViewGroup) this.findViewById(R.id.fullscreen_content));
      this.nameText = (TextView) this.findViewById(R.id.fullscreen_name);
      this.confTypeIcon.setVisibility(View.GONE);
      if (this.micIcon != null) {
        this.micIcon.setVisibility(View.GONE);
      }

      this.micIcon = (ImageView) this.findViewById(R.id.fullscreen_mic);
      this.micIcon.setVisibility(View.GONE);
      if (this.micMutedIcon != null) {
        this.micMutedIcon.setVisibility(View.GONE);
      }

      this.micMutedIcon = (ImageView) this.findViewById(R.id.fullscreen_mic_muted);
      this.micMutedIcon.setVisibility(View.GONE);
      this.resolutionText = (TextView) this.findViewById(R.id.fullscreen_resolution);
      this.confTypeText = (TextView) this.findViewById(R.id.fullscreen_conftype_text);
      this.confTypeText.setVisibility(View.GONE);
      this.backgroundIcon.setImageResource(R.drawable.member_fullscreen_background);
      this.hintView = this.findViewById(R.id.fullscreen_hint);
    }

  }

  public void setResolutionText(final String resolution){
    this.resolutionText.setText(resolution);
  }
  /**
   * The content stub is inflated only outside edit mode.
   */
  @Override
  final void initView(Context context) {
    LayoutInflater inflater = LayoutInflater.from(context);
    View root = inflater.inflate(R.layout.conf_member_view_fullscreen, this);
    if (!this.isInEditMode()) {
      ViewStub stub = (ViewStub) root.findViewById(R.id.fullscreen_content_stub);
      stub.inflate();
    }

  }

  @Override
  public final void selectVideoStream() {
    super.selectVideoStream();
    if (!this.isInEditMode()) {
      this.updateLoadingAnimation();
    }

  }

  /**
   * Removes the surface view only when topContainer is its parent, then hides it and drops the
   * entry, so the next acquirePoolEntry attaches firstPoolEntry again.
   */
  @Override
  protected final void detachSurface() {
    FileLogger.debug(new Object[]{this.describe()});
    if (this.currentPoolEntry != null) {
      if (this.currentPoolEntry.view.getParent() == this.topContainer) {
        this.topContainer.removeView(this.currentPoolEntry.view);
      }

      this.currentPoolEntry.view.setVisibility(GONE);
      this.currentPoolEntry = null;
    }

  }

  /**
   * Reuses the current entry; otherwise it takes firstPoolEntry and attaches it, so at most one
   * entry is in use.
   */
  @Override
  protected final PoolEntry acquirePoolEntry() {
    FileLogger.debug(new Object[]{this.describe()});
    PoolEntry entry;
    if (this.currentPoolEntry != null) {
      entry = this.currentPoolEntry;
    } else {
      this.currentPoolEntry = this.firstPoolEntry;
      this.attachSurface();
      entry = this.currentPoolEntry;
    }

    return entry;
  }

  /**
   * After the base refresh, the avatar and secondary icon are always hidden in full screen.
   */
  @Override
  public void refreshViews(int changes) {
    super.refreshViews(changes);
    this.getAvatarContainer().setVisibility(View.GONE);
    if (this.secondaryIcon != null) {
      this.secondaryIcon.setVisibility(View.GONE);
    }

  }

  @Override
  public final TextView getConfTypeText() {
    return this.confTypeText;
  }

  /**
   * The resolution label is refreshed only while the member is in video.
   */
  @Override
  public final void onConfMemberChanged(int changes, int mask) {
    super.onConfMemberChanged(changes, mask);
    if (this.isConfMemberInVideo()) {
      this.updateLoadingAnimation();
    }

  }

  @Override
  public final void onStreamChanged(MediaInfo item, int changes) {
    super.onStreamChanged(item, changes);
    // Only changes to the stream from getStream2(false) update the resolution text.
    if (item == this.getStream2(false)) {
      this.updateLoadingAnimation();
    }

  }

  /**
   * The hint is hidden before the base refresh runs.
   */
  @Override
  protected void refreshNetworkStatus() {
    this.hintView.setVisibility(View.INVISIBLE);
    super.refreshNetworkStatus();
  }

  /**
   * Shows hintView only when another member's stream is poor or stalled; a null stream, this
   * user's own stream or a healthy stream hides it. The returned text is always empty.
   */
  @Override
  protected final Object getNetworkStatusText(MediaInfo stereoMedia) {
    if (stereoMedia == null) {
      this.hintView.setVisibility(View.INVISIBLE);
    } else {
      boolean networkPoor = stereoMedia.isNetworkPoor();
      boolean stalled = stereoMedia.isStreamStalled();
      if (networkPoor || stalled) {
        if (stereoMedia.getMember().isMyself()) {
          this.hintView.setVisibility(View.INVISIBLE);
        } else {
          this.hintView.setVisibility(View.VISIBLE);
        }
      } else {
        this.hintView.setVisibility(View.INVISIBLE);
      }
    }

    return "";
  }

  /**
   * Runs through MainThread. It hides the resolution label when getStream2(false) is null, and
   * otherwise shows that stream's resolution in it.
   */
  private void updateLoadingAnimation() {
    MainThread.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        if (MxConfMemberViewFullScreen.this.getStream2(false) == null) {
          MxConfMemberViewFullScreen.this.resolutionText.setVisibility(View.GONE);
        } else {
          MxConfMemberViewFullScreen.this.resolutionText.setVisibility(View.VISIBLE);
          String resolution = MxConfMemberViewFullScreen.this.getStream2(false).getResolution();
          MxConfMemberViewFullScreen.this.setResolutionText(resolution);
        }
      }
    });
  }

  /**
   * Does nothing in this view.
   */
  @Override
  public void setSurfaceViewZOrderMediaOverlay(boolean overlay) {
  }


}
