/*
 * Reads a named column from the cursor's current row and maps SQL NULL to a per-type default: the
 * caller's value for int, -1 for long, null for String and Calendar, and false for boolean. A
 * missing column throws from getColumnIndexOrThrow.
 */
package unnamed;

import android.database.Cursor;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class CursorUtils {

	public static int getInt(Cursor cursor, String name, int dflt) {
		final int col = cursor.getColumnIndexOrThrow(name);
		return cursor.isNull(col) ? dflt : cursor.getInt(col);
	}

	public static long getLong(Cursor cursor, String name) {
		final int col = cursor.getColumnIndexOrThrow(name);
		return cursor.isNull(col) ? -1 : cursor.getLong(col);
	}

	public static String getString(Cursor cursor, String name) {
		final int col = cursor.getColumnIndexOrThrow(name);
		return cursor.isNull(col) ? null : cursor.getString(col);
	}

	public static boolean getBoolean(Cursor cursor, String name) {
		final int col = cursor.getColumnIndexOrThrow(name);
		return !cursor.isNull(col) && cursor.getInt(col) != 0;
	}

	public static Calendar getCalendar(Cursor cursor, String name) {
		final int col = cursor.getColumnIndexOrThrow(name);
		if (cursor.isNull(col)) return null;
		long time = cursor.getLong(col);
		GregorianCalendar cal = new GregorianCalendar();
		// The column holds seconds, so a stored 90 becomes 90,000 ms.
		cal.setTimeInMillis(time * 1000);
		return cal;
	}
}
