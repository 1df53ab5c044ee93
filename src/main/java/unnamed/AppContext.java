/*
 * Static helpers used across the app: regex checks for phone numbers, account ids and numeric
 * codes, null-tolerant equality and array search, a cached external files directory path, text
 * baseline math, duration and hex formatting, file copy, number parsing, list and array
 * conversion, clamps, small callback interfaces and URL query parsing. The only shared mutable
 * state is the pair of cache fields read and written by getCacheDirPath; every other method works
 * only on its arguments or on AppHelper.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import junit.framework.Assert;

public final class AppContext {

	/**
	 * Sleeps without throwing; on interruption it prints the trace and sets the interrupt flag
	 * again so callers higher up can still see it.
	 */
	public static void sleepQuietly(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}

    /** 确保字符串是合法的11位手机号. */
    public static boolean isMobileNumber(String mobileNumber) {
		// matches() must cover the whole string, so "13800138000" passes while "03800138000" or
		// any 12-digit string fails; a null argument throws.
		return mobileNumber.matches("[1-9][0-9]{10}");
	}
    /** 确保字符串是合法的5-18位账号. */
    public static boolean isUserId(String userId) {
		// Leading zeros are allowed: "00001" passes, "1234" (4 digits) fails.
		return userId.matches("[0-9]{5,18}");
	}
    /** 确保字符串是由4-16个数字构成的. */
    public static boolean isNumericCode(String key) {
		return key.matches("[0-9]{4,16}");
	}

    /** @see AppContext#indexOfObjectItem */
	public static <T> int indexOfArrayItem(T[] itemArray, T item) {
		return indexOfObjectItem(itemArray, item);
	}

    /** 参数为null或不是数组时返回-1. */
	public static <T> int indexOfObjectItem(Object array, T item) {
		// Uses reflection so primitive arrays work too; Array.get boxes each element, so searching
		// int[]{3,5} for Integer 5 returns 1, but for Long 5 returns -1 because Long never equals
		// Integer.
		if (array == null) return -1;
		if(array.getClass().isArray() == false) return -1;
		for(int i=0; i<Array.getLength(array); i++) {
			Object arrayItem = Array.get(array, i);
			// Returns the first matching index; a null item matches the first null element.
			if (equalsSafe(arrayItem, item))
				return i;
		}
		return -1;
	}

    // 安全的equals, 允许参数为null
    public static boolean equalsSafe(Object o1, Object o2) {
        // The same reference, including both null, counts as equal before equals() is ever called.
        if(o1 == o2) return true;
        if (o1 == null || o2 == null) return false;
        return o1.equals(o2);
    }

    // 安全的equalsIgnoreCase, 允许参数为null
    public static boolean equalsIgnoreCaseSafe(String str1, String str2) {
        if(str1 == str2) return true;
        if (str1 == null) return false;
        // A null str2 with non-null str1 gives false, as String.equalsIgnoreCase does for a null
        // argument.
        return str1.equalsIgnoreCase(str2);
    }

    // 是否是主线程
    public static boolean isMainThread() {
        // Threads without a Looper get null here, which differs from the main looper, so they
        // report false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Time in ms of the last successful lookup; 0 forces the next call to look again.
     */
    private static long lastCacheCheckTime = 0;
    /**
     * Cached path without a trailing slash, or null when the external directory is unavailable.
     */
    private static String cachedSdcardPath = "";

	public static String getCacheDirPath(boolean endsWithSeparator) {

		long curTime = System.currentTimeMillis();
		// Refreshes when the clock went backwards or 60000 ms have passed: last check at 100000
		// reuses the cache at 130000 and refreshes at 160000.
		if(curTime <= lastCacheCheckTime || curTime - lastCacheCheckTime >= 60 * 1000) {
            AppHelper.isDebugBuild();

			File extdir = AppHelper.getAppContext().getExternalFilesDir(null);

			if(extdir == null) {
				// Resetting the time to 0 makes the next call retry at once instead of waiting a
				// minute.
				cachedSdcardPath = null;
				lastCacheCheckTime = 0;
			} else {
				String path = extdir.getAbsolutePath();

				// remove trailing slashes
				Assert.assertNotNull(path);

				int lastPosi;
				// Walks back over trailing '/' characters, so "/a/files//" ends at the 's' and the
				// substring keeps "/a/files".
				for(lastPosi=path.length()-1; path.charAt(lastPosi) == '/' && lastPosi>=0; lastPosi--)
					;

				cachedSdcardPath = path.substring(0, lastPosi + 1);

				lastCacheCheckTime = curTime;

			}
		}

		// && binds tighter than ?:, so the separator is added only to a non-null path; null is
		// returned as is whatever the flag.
		return cachedSdcardPath!=null && endsWithSeparator ? cachedSdcardPath + "/" : cachedSdcardPath;
	}

	/** 返回该字体文字在指定区域中居中绘制时的Y坐标(基线) */
	public static float getTextBaselineY(Paint paint, float yMin, float yMax) {
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// Centers the glyph box between the bounds; Android ascent is negative, so with yMin 0,
		// yMax 100, ascent -30, descent 10 the baseline is 50 - 10 + 20 = 60, and the text spans
		// 30 to 70.
		return (yMin+yMax)/2 - fontMetrics.descent + (fontMetrics.descent - fontMetrics.ascent)/2;
	}

	public static GregorianCalendar newCalendar(long timestamp_ms) {
		// The calendar takes the default time zone, then its instant is replaced by the given
		// timestamp.
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(timestamp_ms);

		return cal;
	}

	public static String formatDuration(long timeSeconds) {
		// 3725 gives h=1, m=2, s=5, printed "1:02:05"; 125 gives "2:05"; hours are not wrapped, so
		// 90000 gives "25:00:00".
		long h = timeSeconds/3600;
		long m = timeSeconds/60%60;
		long s = timeSeconds%60;

		if(h == 0) {
			return String.format(Locale.getDefault(), "%d:%02d", m, s);
		} else {
			return String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s);
		}
	}

	/**
	 * A missing source does nothing; any exception is caught and printed, so the caller cannot
	 * tell whether the copy happened. An existing target file is overwritten.
	 */
	public static void copyFile(String oldPath, String newPath) {
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { //文件存在时
				try (InputStream inStream = new FileInputStream(oldPath); //读入原文件
					 FileOutputStream fs = new FileOutputStream(newPath)) {
				byte[] buffer = new byte[1444];
				while ( (byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread; //字节数 文件大小
					System.out.println(bytesum);
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
				}
			}
		}
		catch (Exception e) {
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();
		}
	}

	public static final String toHexString(byte[] b){
		StringBuffer buffer = new StringBuffer(b.length);
		for (int i = 0; i < b.length; i++){
			// Masking with 0xFF turns negative bytes into 0..255, so (byte)-1 gives "FF" and 10
			// gives "0A"; output is two uppercase chars per byte, and an empty array gives "".
			String str = Integer.toHexString(b[i]&0xFF);
			if(str.length() <2){
				buffer.append(0);
			}
			buffer.append(str.toUpperCase(Locale.getDefault()));
		}
		return buffer.toString();
	}

	public static long parseLongOrDefault(String str) {
		// -1 is returned for null, non-numeric or out-of-range text, so a real "-1" cannot be told
		// apart from failure.
		long value = -1;

		try {
			value = Long.valueOf(str);
		} catch (Exception e) {
		}

		return value;
	}

	public static Context getAppContext() {
		return AppHelper.getAppContext();
	}

	public static Resources getAppResources() {
		return AppHelper.getAppResources();
	}

	public interface Predicate<T> {
		boolean test(T item);
	}

	public static boolean isDigits(String str) {
		// The trim is only for the emptiness check, so " 12" still fails the digit match.
		if(str==null || str.trim().length()==0)
			return false;
		Pattern pattern = Pattern.compile("[0-9]*", Pattern.CASE_INSENSITIVE);
		return pattern.matcher(str).matches();
	}

	public static ArrayList<Long> toLongList(long[] input) {
		ArrayList<Long> result = new ArrayList<>();

		for (long i : input) {
			result.add(i);
		}

		return result;
	}

	public static long[] toLongArray(List<Long> list) {
		long[] result = new long[list.size()];
		for (int i=0 ; i<list.size() ; i++) {
			// Each element is unboxed, so a null entry throws NullPointerException.
			result[i] = list.get(i);
		}
		return result;
	}

	public static String stackTraceToString(Throwable e) {
		StringWriter sw = new StringWriter();
		// Autoflush is on; the stack trace is collected into the StringWriter and returned as
		// text.
		PrintWriter pw = new PrintWriter(sw, true);
		e.printStackTrace(pw);
		pw.flush();
		sw.flush();
		return sw.toString();
	}

	public static int clampInt(int min, int value, int max) {
		// If min exceeds max the result is min; clampInt(0, 15, 10) gives 10 and clampInt(0, -3,
		// 10) gives 0.
		return Math.max(min, Math.min(value, max));
	}

	public static long clampYearSeconds(long input) {
		// Bounds the value to 0..31536000, the number of seconds in 365 days.
		return Math.max(0L, Math.min(input, 365*24*60*60L));
	}

	public static String getErrorCodeSuffix(int code) {
		// Gives a suffix only in dev or test environments and "" otherwise, so callers can append
		// it unconditionally.
		return AppHelper.isDevOrTestEnv()
				? " errorCode=" + code
				: "";
	}

	public interface Consumer<T> {
		void accept(T obj);
	}

	public interface BiConsumer<T1, T2> {
		void accept(T1 obj1, T2 obj2);
	}

	public interface ResultCallback<T_succ, T_fail> {
		void onSuccess(T_succ result);
		void onFailure();
	}

	public static class EmptyCallback {
		public void onEmpty() {}
		public void onEmptyValue(Object param) {}
	}

	public static final class UrlParams {
		public static HashMap<String, String> parseQuery(String url) {
			HashMap<String, String> queries = new HashMap<>();

			String query = null;
			String trimmed = url.trim();
			String[] strMaps = trimmed.split("[?]");
			// With no '?' there is no second part and an empty map is returned.
			if (trimmed.length()>1 && strMaps.length>1 && strMaps[1]!=null) {
				query = strMaps[1];
			}

			if (query != null) {
				String[] kvs = query.split("[&]");

				for (String kv : kvs) {
					String[] kvarray = kv.split("[=]");
					if (kvarray.length > 1) {
						queries.put(kvarray[0], kvarray[1]);
					}else if(!kvarray[0].isEmpty()) queries.put(kvarray[0], "");
				}
			}
			return queries;
		}
	}
}
