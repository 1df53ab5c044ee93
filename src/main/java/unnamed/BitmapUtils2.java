package unnamed;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap helpers: decoding, bounds, scaling and saving to files.
 */
public class BitmapUtils2 {

    /** Reads only the size of the image behind uri; null when it cannot be opened. */
    public static BitmapFactory.Options decodeBounds(ContentResolver resolver, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            FileLogger.warnFormat("decodeBounds failed: %s", e);
            return null;
        }
        return options;
    }

    /** Reads only the size of the image file; outWidth/outHeight are -1 when unreadable. */
    public static BitmapFactory.Options readBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    public static Bitmap decodeFile(String path) {
        if (path == null) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /** The bitmap of the file, or null when it does not exist. */
    public static Bitmap loadBitmap(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /** Saves as JPEG, making the parent directories. */
    public static void saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            FileLogger.warnFormat("saveBitmap failed: %s %s", path, e);
        }
    }

    /** Scales down to fit maxWidth x maxHeight, keeping the ratio; a fitting bitmap is returned as is. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= maxWidth && h <= maxHeight) {
            return bitmap;
        }
        float ratio = Math.min((float) maxWidth / w, (float) maxHeight / h);
        int nw = Math.max(1, Math.round(w * ratio));
        int nh = Math.max(1, Math.round(h * ratio));
        return Bitmap.createScaledBitmap(bitmap, nw, nh, true);
    }

    public static Bitmap scale(Bitmap bitmap, int maxWidth, int maxHeight) {
        return scaleBitmap(bitmap, maxWidth, maxHeight);
    }

    /** Decodes src, scales it to fit and saves it as dst; returns the scaled bitmap or null. */
    public static Bitmap scaleAndSave(String src, String dst, int maxWidth, int maxHeight) {
        BitmapFactory.Options bounds = readBounds(src);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= maxWidth && bounds.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        Bitmap scaled = scaleBitmap(BitmapFactory.decodeFile(src, options), maxWidth, maxHeight);
        saveBitmap(scaled, dst);
        return scaled;
    }

    public static Bitmap toBitmap(BitmapDrawable drawable) {
        return drawable == null ? null : drawable.getBitmap();
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A mutable ARGB_8888 copy of the bitmap, made by writing it to a PNG in the cache folder and
     * reading it back (so a cached or resource bitmap can then be blurred in place).
     */
    public static Bitmap copyBitmapThroughFile(Bitmap bitmap) {
        File file = null;
        try {
            file = File.createTempFile("copy", ".png", AppContext.getAppContext().getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (IOException e) {
            FileLogger.errorTagged(null, e);
            return bitmap.copy(Bitmap.Config.ARGB_8888, true);
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * Blurs the mutable bitmap in place with a box blur of the given radius, run twice in each
     * direction, and returns it. A radius below 1 leaves it as it is.
     */
    public static Bitmap blurBitmap(Bitmap bitmap, int radius) {
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, tmp, w, h, radius, true);
            boxBlur(tmp, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** One box-blur pass over the rows (horizontal) or the columns, from src into dst. */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        int div = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * w : line;
            long a = 0, r = 0, g = 0, b = 0;
            // running sums over the window [i - radius, i + radius], edges repeated
            for (int k = -radius; k <= radius; k++) {
                int p = src[start + clampIndex(k, len) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                dst[start + i * step] = (int) (((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div));
                int out = src[start + clampIndex(i - radius, len) * step];
                int in = src[start + clampIndex(i + radius + 1, len) * step];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clampIndex(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
