/*
 * Decompresses gzip bytes into a string and reads whole streams into byte arrays; gunzipToString
 * wraps the data in a GZIPInputStream and hands it to readStreamBytes, which drains and closes it.
 * IO errors are printed and give a null result.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class GzipUtils {
	/** Gzip解压缩byte数组为String */
	public static String gunzipToString(byte[] data, String encoding) {
		// Null or empty input returns null without reading.
		if (data != null && data.length != 0) {
			String result = null;
			InputStream in = new ByteArrayInputStream(data);
			try {
				GZIPInputStream zin = new GZIPInputStream(in);
				byte[] bytes = readStreamBytes(zin);
				result = bytes == null ? null : new String(bytes, encoding);
				return result;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/** 从输入流中读取所有字节*/
	public static byte[] readStreamBytes(InputStream in) {
		byte[] buff = new byte[256];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int readLen;
		try {
			// read returns -1 at end of stream, ending the loop; each pass copies at most 256
			// bytes.
			while ((readLen = in.read(buff)) >= 0) {
				out.write(buff, 0, readLen);
			}
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				out.close();
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
