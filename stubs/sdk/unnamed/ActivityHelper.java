/*
 * Stand-in for the analytics SDK the app reports page visits and events to (the umeng
 * analytics agent, reached here under the name unnamed.ActivityHelper). That SDK is not
 * available; this class keeps what it would have sent: page resume/pause times and custom
 * events are timed here and written to the app's log. Nothing leaves the device.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;

public final class ActivityHelper {

	private static final HashMap<String, Long> resumedAt = new HashMap<String, Long>();

	private ActivityHelper() {
	}

	public static synchronized void init() {
		FileLogger.debug("analytics init");
	}

	public static synchronized void onResume(Activity activity) {
		String page = activity.getClass().getName();
		resumedAt.put(page, System.currentTimeMillis());
		FileLogger.debug("analytics page start", page);
	}

	public static synchronized void onPause(Activity activity) {
		String page = activity.getClass().getName();
		Long start = resumedAt.remove(page);
		long duration = start == null ? 0 : System.currentTimeMillis() - start;
		FileLogger.debug("analytics page end", page, duration);
	}

	/** The context may be null (no activity yet). */
	public static synchronized void sendEvent(Context context, String eventId, HashMap<String, String> params) {
		FileLogger.info("analytics event", eventId, params);
	}
}
