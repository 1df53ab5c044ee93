/*
 * Stand-in for the linphone SDK's org.linphone.core.LinphoneCallParams: the media parameters of a
 * call (only the video flag exists here, since the stand-in carries no media).
 */
package org.linphone.core;

public final class LinphoneCallParams {

    private boolean videoEnabled;

    public LinphoneCallParams(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        this.videoEnabled = enabled;
    }

    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    public LinphoneCallParams copy() {
        return new LinphoneCallParams(videoEnabled);
    }
}
