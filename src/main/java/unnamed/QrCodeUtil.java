/*
 * Encodes text into a QR code bitmap with ZXing, painting each module of the bit matrix as an
 * opaque black or white ARGB pixel.
 */
package unnamed;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;

/**
 * 生成二维码图片
 */
public final class QrCodeUtil {
	private static final int SIZE = 400;

	private QrCodeUtil() {
	}

	/**
	 * @return a SIZE x SIZE black-on-white QR code of text (UTF-8), or null if it cannot be encoded.
	 */
	public static Bitmap createQrBitmap(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		HashMap<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// Margin 1 keeps a one-module quiet zone, narrower than the library default.
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
		} catch (WriterException e) {
			FileLogger.warnWithThrowable(e, "encode qr code failed");
			return null;
		}
		// The bitmap takes its dimensions from the matrix rather than from SIZE.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			// Pixels are stored row by row, so pixel (x, y) sits at y*width + x; with width 400,
			// (5, 2) is index 805.
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
