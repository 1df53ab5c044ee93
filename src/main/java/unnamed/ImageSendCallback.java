/*
 * On success, tells the given conversation about the given chat message again; failures are
 * ignored.
 */
package unnamed;

import cn.com.dormetra.phonecall.ChatMessage;
import cn.com.dormetra.phonecall.Conversation;

final class ImageSendCallback implements ApiClient.RequestCallback {
    ImageSendCallback(Conversation conversation, ChatMessage chatMessage) {
        this.conversation = conversation;
        this.chatMessage = chatMessage;
    }

    /**
     * The push listeners pass it to incoming audio downloads, so the stored message is notified
     * again once its file arrives.
     */
    @Override
    public void onSuccess(Object result) {
        conversation.notifyMessage(chatMessage);
    }

    @Override
    public void onFailure(int code, Object result) {
    }

    private final Conversation conversation;
    private final ChatMessage chatMessage;
}
