/*
 * Posts, replaces and removes system notifications for chat sessions, one per session, keyed by
 * the session id. A later message for the same session replaces the earlier notification, and
 * cancelSessionNotification removes exactly that one. Tapping the notification opens
 * SessionActivity with the session id as the "id" extra. Every method reaches the
 * NotificationManager through the application instance, so PhoneCallApplication.onCreate must have
 * run first.
 */
package cn.com.dormetra;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Conversation;
import cn.com.dormetra.ui.activity.SessionActivity;

/**
 * 会话的系统通知：一个会话一条通知（通知id为会话id），点击打开该会话。
 */
public final class NotificationHelper {

	private static NotificationManager getManager() {
		return (NotificationManager) PhoneCallApplication.getInstance()
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * @param sound play the default notification sound
	 * @param vibrate vibrate with the default pattern
	 */
	public static void showSessionNotification(Conversation session, Contact sender, String content,
			boolean sound, boolean vibrate) {
		if (session == null) {
			return;
		}
		Context context = PhoneCallApplication.getInstance();
		// The sender's name is the title when there is a sender; without one the session's display
		// name is used.
		String title = sender != null ? sender.getNameOrDefault() : session.getDisplayName();

		Intent intent = new Intent(context, SessionActivity.class);
		intent.putExtra("id", session.getSessionId());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The session id is also the request code, so each session keeps its own PendingIntent,
		// and FLAG_UPDATE_CURRENT puts the new extras into an existing one.
		PendingIntent pi = PendingIntent.getActivity(context, session.getSessionId(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Zero means no default sound or vibration; for example sound=true and vibrate=false give
		// DEFAULT_SOUND only.
		int defaults = 0;
		if (sound) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (vibrate) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(content)
				.setTicker(content)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.setDefaults(defaults)
				.setWhen(System.currentTimeMillis())
				.build();
		getManager().notify(session.getSessionId(), notification);
	}

	public static void cancelSessionNotification(Conversation session) {
		if (session != null) {
			getManager().cancel(session.getSessionId());
		}
	}

	public static void cancelAllNotifications() {
		getManager().cancelAll();
	}
}
