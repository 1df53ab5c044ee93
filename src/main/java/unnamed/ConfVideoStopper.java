/*
 * Runnable that detaches member video rendering. For each member with media info and a video view,
 * a local preview unbinds the core's preview window and a remote stream releases its view's
 * stream; other members are skipped.
 */
package unnamed;

import cn.com.dormetra.phonecall.CallManager;

import org.linphone.core.LinphoneCore;

final class ConfVideoStopper implements Runnable {
    final Conference conference;

    ConfVideoStopper(Conference c) {
        this.conference = c;
    }

    @Override
    public void run() {
        LinphoneCore lc = CallManager.getCore();
        for (Member m : conference.getMembers().values()) {
            MediaInfo stream = m.getMediaInfo();
            if (stream == null) {
                continue;
            }
            if (stream.getVideoView() != null) {
                if (stream.isLocalPreview()) {
                    lc.setPreviewWindow(null);
                } else {
                    stream.getVideoView().releaseVideoStream();
                }
            }
        }
    }
}
