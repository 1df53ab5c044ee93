/*
 * Stand-in for the linphone SDK's org.linphone.mediastream.video.AndroidVideoWindowImpl: binds a
 * rendering surface (and optionally a preview surface) for the engine; it is handed to
 * LinphoneCore.setRemoteWindowId.
 */
package org.linphone.mediastream.video;

import android.view.SurfaceView;

public class AndroidVideoWindowImpl {

    /** Surface events for the owner; no member is needed by the app. */
    public interface VideoWindowListener {
    }

    private final SurfaceView renderingView;
    private final SurfaceView previewView;
    private final VideoWindowListener listener;

    public AndroidVideoWindowImpl(SurfaceView renderingView, SurfaceView previewView, VideoWindowListener listener) {
        this.renderingView = renderingView;
        this.previewView = previewView;
        this.listener = listener;
    }

    public SurfaceView getRenderingView() {
        return renderingView;
    }

    public SurfaceView getPreviewView() {
        return previewView;
    }
}
