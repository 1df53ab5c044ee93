/*
 * Checks a file's integrity by streaming it through MD5 and comparing the hex digest with an
 * expected string.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 校验文件的MD5
 */
public final class FileVerifier {
	private FileVerifier() {
	}

	/**
	 * @return true only if the file exists and its MD5 equals md5 (hex, any case).
	 */
	public static boolean verify(String path, String md5) {
		// Missing or empty arguments fail at once, before the file is touched.
		if (path == null || path.length() == 0 || md5 == null || md5.length() == 0) {
			return false;
		}
		File file = new File(path);
		if (!file.isFile()) {
			return false;
		}
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			// Reading in 8 KB chunks keeps memory use flat for large files.
			while ((n = in.read(buffer)) > 0) {
				digest.update(buffer, 0, n);
			}
			// Ignoring case accepts expected digests written in upper or lower case.
			return AppContext.toHexString(digest.digest()).equalsIgnoreCase(md5);
		} catch (IOException e) {
			FileLogger.warnWithThrowable(e, "verify %s failed", path);
			return false;
		} catch (NoSuchAlgorithmException e) {
			FileLogger.warnWithThrowable(e, "verify %s failed", path);
			return false;
		} finally {
			// The stream is closed on every path, including after a read error.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
