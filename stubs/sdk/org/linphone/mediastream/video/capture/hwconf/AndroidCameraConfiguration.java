/*
 * Stand-in for the linphone SDK's
 * org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration: lists the device's
 * cameras through android.hardware.Camera.
 */
package org.linphone.mediastream.video.capture.hwconf;

import android.hardware.Camera;

public class AndroidCameraConfiguration {

    /**
     * Unlike the SDK's class, which also carries each camera's supported resolutions, this one
     * holds only id, facing and orientation.
     */
    public static class AndroidCamera {
        public int id;
        public boolean frontFacing;
        public int orientation;

        public AndroidCamera(int id, boolean frontFacing, int orientation) {
            this.id = id;
            this.frontFacing = frontFacing;
            this.orientation = orientation;
        }
    }

    @SuppressWarnings("deprecation")
    public static AndroidCamera[] retrieveCameras() {
        int count = Camera.getNumberOfCameras();
        AndroidCamera[] cameras = new AndroidCamera[count];
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            cameras[i] = new AndroidCamera(i, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT, info.orientation);
        }
        return cameras;
    }
}
