/*
 * Decides whether the device has a usable camera. It first looks for a back or front camera
 * through CameraInfo, then confirms by opening one, and records the answer in a cached Boolean.
 */
package unnamed;

import android.hardware.Camera;
import android.os.Build;

public final class CameraSupport {

	/**
	 * Stays null until detectCamera has run once.
	 */
	private static Boolean supported = null;

	private static boolean canOpenCamera() {
		Camera camera = null;
		try {
			// try open ability
			camera = Camera.open();
			// Falls back to camera 0 when the default open returns no camera.
			if (camera == null && Build.VERSION.SDK_INT >= 9 && Camera.getNumberOfCameras() > 0) {
				camera = Camera.open(0);
			}
			// Writing the camera's own parameters back checks that it accepts configuration. Any
			// exception reports no support, and finally releases the camera in every case.
			camera.setParameters(camera.getParameters());
			return true;
		} catch (Exception e) {
			FileLogger.infoThrowable(e);
			return false;
		} finally {
			if (camera != null) {
				camera.release();
			}
		}
	}

	private static boolean hasCameraFacing(int facing) {
		if (Build.VERSION.SDK_INT >= 9) {
			int cameraCount = Camera.getNumberOfCameras();
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
				Camera.getCameraInfo(camIdx, cameraInfo);
				if (facing == cameraInfo.facing) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 获取设备是否支持摄像头
	 * @return true:支持，false:不支持
	 */
	public static boolean detectCamera() {
		boolean cameraSupport = hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
				|| hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
		if (cameraSupport) {
			cameraSupport = canOpenCamera();
		}
		supported = cameraSupport;
		FileLogger.info(supported);
		return supported;
	}

	public static Boolean getCachedSupport() {
		return supported;
	}
}
