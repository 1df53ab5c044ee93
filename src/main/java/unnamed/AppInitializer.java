package unnamed;

import cn.com.dormetra.NotificationHelper;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.ChatMessage;
import cn.com.dormetra.phonecall.Conversation;

/**
 * The IM state and the app's entry points into it: the logged-in flag set by LoginCallback, the
 * sends of the chat screen, and the notification for a received message.
 */
public final class AppInitializer {
    /** True while the IM core is logged in. Pushes arriving while false are dropped. */
    public static volatile boolean loggedIn = false;

    private AppInitializer() {
    }

    /**
     * A received message has already been saved and posted to its conversation when it comes
     * here; only a remote unread one raises the system notification, unless its group is set to
     * do-not-disturb.
     */
    public static void dispatchMessage(ChatMessage message) {
        if (message == null || !message.isRemote() || !message.isUnread()) {
            return;
        }
        Conversation session = message.getSession();
        if (session.hasContact() && session.getContact().hasFlag(ChatGroup.FLAG_DND)) {
            return;
        }
        NotificationHelper.showSessionNotification(session, message.getSender(), message.getDisplayText(false), false, false);
    }

    public static void sendText(String text, Conversation conversation, ApiClient.RequestCallback callback) {
        OpenImAdapter.sendTextMessage(conversation, text, callback);
    }

    public static void sendImage(String path, Conversation conversation, ApiClient.RequestCallback callback) {
        OpenImAdapter.sendImageMessage("image_thumb", path, conversation, callback);
    }

    public static void sendAudio(String path, int durationMillis, Conversation conversation, ApiClient.RequestCallback callback) {
        OpenImAdapter.sendAudioMessage(path, durationMillis, conversation, callback);
    }
}
