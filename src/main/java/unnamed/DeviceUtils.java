/*
 * Derives a stable device identifier by MD5-hashing the Android settings id and hex-encoding the
 * digest.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 设备信息
 */
public final class DeviceUtils {
	private DeviceUtils() {
	}

	/**
	 * MD5 (hex) of the device's Android id, or null when the device has none.
	 */
	public static String getDeviceIdMd5(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0) {
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Hashing the UTF-8 bytes makes the same id give the same digest on every call.
			return AppContext.toHexString(digest.digest(id.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			FileLogger.warnWithThrowable(e, "md5");
		} catch (java.io.UnsupportedEncodingException e) {
			FileLogger.warnWithThrowable(e, "md5");
		}
		// Reached only after an exception is logged, so callers see null, as they do for a missing
		// id.
		return null;
	}
}
