/*
 * Formats a message timestamp as a date part chosen by how far it lies from now, followed by the
 * short time of day.
 */
package unnamed;

import android.text.format.DateUtils;
import android.text.format.Time;

import java.text.DateFormat;
import java.util.Date;

/**
 * App中各种时间显示的格式化
 */
public final class TimeFormatter {
	
	/**格式化成消息显示时间*/
	public static String formatTimestamp(long timestamp) {
		Time now = new Time();
		now.set(timestamp);
		
		new Time().setToNow();
		Date today = new Date(timestamp);

		Time time = new Time();
		time.set(timestamp);
		Time nowTime = new Time();
		nowTime.setToNow();

		String time_tip = "";

		// Future timestamps and other years get a medium date; within the year, over 6 days back
		// shows the date, 2 to 6 days the weekday, 1 day a relative string, and today nothing,
		// e.g. 3 days ago gives weekday plus time.
		if (timestamp > nowTime.toMillis(false)) {
			time_tip = DateFormat.getDateInstance(DateFormat.MEDIUM).format(today);
		} else {
			if (time.year != nowTime.year) {
				time_tip = DateFormat.getDateInstance(DateFormat.MEDIUM).format(today);
			} else if (nowTime.yearDay - time.yearDay > 6) {
				time_tip = DateUtils.formatDateTime(AppContext.getAppContext(),
						timestamp, DateUtils.FORMAT_SHOW_DATE);
			} else if (nowTime.yearDay - time.yearDay > 1) {
				time_tip = DateUtils.formatDateTime(AppContext.getAppContext(),
						timestamp, DateUtils.FORMAT_SHOW_WEEKDAY);
			} else if (nowTime.yearDay - time.yearDay == 1) {
				time_tip = DateUtils.getRelativeTimeSpanString(timestamp,
						nowTime.toMillis(false), DateUtils.DAY_IN_MILLIS)
						.toString();
			}
		}

		String timeText = DateFormat.getTimeInstance(DateFormat.SHORT).format(
				new Date(timestamp));
		// An empty date part leaves only the time; otherwise a space joins them.
		return ((time_tip.length() == 0) ? "" : time_tip + " ").concat(timeText);
	}

	
}
