/*
 * Stand-in for the linphone SDK's org.linphone.mediastream.video.display.GL2JNIView, the OpenGL
 * surface the engine renders a video stream into. The engine stand-in has no media, so nothing
 * is drawn; the view takes part in layout like any GLSurfaceView.
 */
package org.linphone.mediastream.video.display;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class GL2JNIView extends GLSurfaceView {

    public GL2JNIView(Context context) {
        super(context);
    }

    public GL2JNIView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
