/*
 * Turns messages pushed for group tribes into app chat messages. Each message is handled only
 * while logged in and only for sub types 0, 1, 2, 4, 6 and 8. The conversation id inside the
 * message picks the SDK conversation, which becomes either a ChatGroup, created under a temporary
 * id when unknown, or a peer chat. A message whose SDK id is already logged is dropped. Text,
 * image and audio messages are built, passed to AppInitializer.dispatchMessage, and their media
 * downloads started; sub types 4 and 8 resolve a conversation but dispatch nothing.
 */
package unnamed;

import cn.com.dormetra.phonecall.ChatDatabase;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.ChatMessage;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Conversation;
import cn.com.dormetra.ui.activity.SessionActivity;

import com.alibaba.mobileim.IYWTribePushListener;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageBody;
import com.alibaba.mobileim.conversation.YWP2PConversationBody;
import com.alibaba.mobileim.conversation.YWTribeConversationBody;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;

import java.util.HashMap;
import java.util.List;

final class TribePushListener implements IYWTribePushListener {
    @Override
    public void onPushMessage(YWTribe tribe, List<YWMessage> messageList) {
        // Messages are handled one at a time in list order; any arriving while logged out are
        // skipped rather than held.
        for (YWMessage message : messageList) {
            FileLogger.debug(message.getMsgId());

            if (message != null && AppInitializer.loggedIn) {
                // parseUserId turns the author's SDK id into the numeric id used for the contact,
                // which every built message carries as its author.
                Contact author = Contact.obtain(OpenImAdapter.parseUserId(message.getAuthorUserId()), Contact.TYPE_PERSON);

                boolean willDispatch = false;

                // message sub types handled by this app
                switch (message.getSubType()) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 6:
                    case 8:
                        willDispatch = true;
                        break;
                    default:
                        break;
                }

                Conversation conversation = null;

                // Sub types outside the list above leave conversation null and are not processed
                // further.
                if (willDispatch) {
                    String authorId = message.getAuthorUserId();
                    String conversationId = message.getConversationId();
                    Contact msgAuthor = Contact.obtain(OpenImAdapter.parseUserId(authorId), Contact.TYPE_PERSON);

                    FileLogger.debugFormat("msg authorId:%s conversationId:%s", authorId, conversationId);
                    // Reads the shared imCore, which a login pass must have created. The
                    // conversation's own type chooses group or peer handling, and any other type
                    // leaves conversation null.
                    YWConversation conversation0 = OpenImAdapter.imCore.getConversationService().getConversationByConversationId(conversationId);

                    if (conversation0.getConversationType() == YWConversationType.Tribe) {
                        YWTribeConversationBody tribeBody = (YWTribeConversationBody) conversation0.getConversationBody();
                        long tribeId = tribeBody.getTribe().getTribeId();
                        // The tribe id is tried as a chat id, then as "temp-chatid-" plus the
                        // tribe id, so tribe 77 gives "temp-chatid-77". A new group is saved under
                        // that id; a found one is written back only when setChatid reports a
                        // change.
                        ChatGroup group = ChatGroup.findGroupByChatid(String.valueOf(tribeId));
                        if (group == null) {
                            String tempChatid = "temp-chatid-" + tribeId;
                            group = ChatGroup.findGroupById(tempChatid);
                            if (group == null) {
                                group = new ChatGroup(tempChatid, "");
                                group.setChatid(String.valueOf(tribeId));
                                ChatDatabase.getInstance().saveGroup(group);
                            } else {
                                if (group.setChatid(String.valueOf(tribeId))) {
                                    ChatDatabase.getInstance().updateGroup(group);
                                }
                            }
                            // Every group not found by chat id, new or reused, has its details
                            // refreshed; one found by chat id does not.
                            group.refreshDetails(null);
                        }
                        conversation = Conversation.findByContact(group, true);
                    } else if (conversation0.getConversationType() == YWConversationType.P2P) {
                        YWP2PConversationBody conversationBody2 = (YWP2PConversationBody) conversation0.getConversationBody();
                        // If the current user is the author, the peer is taken from the
                        // conversation's contact; otherwise the author is the peer.
                        if (msgAuthor == Contact.self) {
                            conversation = Conversation.findByPeer(
                                    Contact.obtain(OpenImAdapter.parseUserId(conversationBody2.getContact().getUserId()),
                                            Contact.TYPE_PERSON), true);
                        } else {
                            conversation = Conversation.findByPeer(msgAuthor, true);
                        }
                    }
                }

                if (conversation != null) {
                    long timeMillis = message.getTimeInMillisecond();
                    // Milliseconds from the SDK become seconds for the app: 5000123 gives 5000.
                    long timestamp = timeMillis / 1000;

                    // 12 if SessionActivity currently shows this conversation, 11 otherwise; every
                    // message built below receives it.
                    int msgType = SessionActivity.isCurrentConversation(conversation) ? 12 : 11;

                    // The SDK message id, stored as ex0, is what the duplicate check uses.
                    long ex0 = message.getMsgId();

                    int type = message.getSubType();

                    String content = message.getContent();

                    FileLogger.debugFormat("id=%d", ex0);
                    FileLogger.debugFormat("type=%s", type);
                    FileLogger.debugFormat("msgContent=%s", content);

                    YWMessageBody body = message.getMessageBody();
                    String bodyContent = body.getContent();
                    String bodySummary = body.getSummary();
                    Object bodyAny = body.getExtraData();

                    FileLogger.debugFormat("bodyContent=%s", bodyContent);
                    FileLogger.debugFormat("bodySummary=%s", bodySummary);
                    FileLogger.debugFormat("bodyExtra=%s", bodyAny);

                    // When the chat log already holds this ex0, the push is only logged, so a
                    // repeated delivery creates no second message.
                    boolean dupe = ChatDatabase.getInstance().hasChatLogWithEx0(ex0);
                    if (dupe) {
                        FileLogger.warn("duplicated msg");
                    } else {
                        switch (type) {
                            case 0:
                                if (conversation != null) {
                                    ChatMessage chatMessage =
                                            ChatMessage.createTextMessage(conversation, timestamp, author, content, msgType, ex0);
                                    AppInitializer.dispatchMessage(chatMessage);
                                }
                                break;

                            case 1:
                            case 6: {
                                // The body content is the thumbnail source unless it is null or
                                // empty, in which case the message content is used; the message
                                // content is always passed as the image source.
                                String thumbUrl = bodyContent;
                                if (thumbUrl == null || thumbUrl.equals("")) {
                                    thumbUrl = content;
                                }
                                if (conversation != null) {
                                    ChatMessage chatMessage = ChatMessage.createImageMessageFromUrl(conversation, timestamp, author, content, thumbUrl, msgType, ex0);
                                    // Dispatch happens first; the thumbnail download is then
                                    // started without a callback.
                                    AppInitializer.dispatchMessage(chatMessage);
                                    ((ChatMessage.ImageContent) chatMessage.getContent()).downloadThumbnail(1, null);
                                }
                                break;
                            }

                            case 2: {
                                if (conversation != null) {
                                    // The audio content is read as a query string whose filename,
                                    // suffix, duration and mediaSize parameters may each be
                                    // missing, giving null.
                                    HashMap<String, String> params = AppContext.UrlParams.parseQuery(content);
                                    String filename = params.get("filename");
                                    String filenameExt = params.get("suffix");
                                    String duration = params.get("duration");
                                    String durationS = params.get("mediaSize");

                                    // The extension keeps its dot: "voice.amr" gives ".amr". A
                                    // filename without a dot leaves the extension as it was.
                                    if ((filenameExt == null || filenameExt.length() == 0) && filename != null
                                            && filename.lastIndexOf(".") >= 0) {
                                        filenameExt = filename.substring(filename.lastIndexOf("."), filename.length());
                                    }

                                    // Audio is skipped unless both extension and duration are
                                    // known. Duration is in seconds, so "3" gives 3000 ms. A
                                    // missing mediaSize becomes 0; a non-numeric value skips it.
                                    if (filenameExt != null && duration != null) {
                                        int durationMs;
                                        int mediaSize;
                                        try {
                                            durationMs = Integer.valueOf(duration) * 1000;
                                            mediaSize = durationS == null ? 0 : Integer.valueOf(durationS);
                                        } catch (NumberFormatException e) {
                                            FileLogger.warnFormat("invalid audio params: %s", content);
                                            // Breaking out of the switch here means no audio
                                            // message is built or dispatched.
                                            break;
                                        }
                                        ChatMessage chatMessage = ChatMessage.createAudioMessageFromFile(
                                                conversation, timestamp, author, content,
                                                filenameExt,
                                                durationMs,
                                                mediaSize,
                                                msgType, ex0
                                        );
                                        // Once dispatched, the audio download begins;
                                        // ImageSendCallback notifies the conversation of this
                                        // message again on success and ignores failure.
                                        AppInitializer.dispatchMessage(chatMessage);
                                        ((ChatMessage.AudioContent) chatMessage.getContent()).download(new ImageSendCallback(conversation, chatMessage));
                                    }
                                }
                                break;
                            }

                            // These handled sub types build no message, though a conversation was
                            // resolved and a group may have been created.
                            case 4:
                            case 8:
                                break;

                            default:
                                FileLogger.warnFormat("unknown message type: %d", type);
                                break;
                        }
                    }
                }
            }
        }
    }
}
