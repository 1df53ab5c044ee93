/*
 * Stand-in for the Alibaba mobileim (OpenIM) SDK, which cannot be had here: a message. Sent and received messages are immutable; each receiving core gets its own copy.
 * Only the members the app calls, written for this project from its callers. The stand-in runs
 * an in-process loopback of IM cores (see YWLoopback).
 */
package com.alibaba.mobileim.conversation;

public class YWMessage {
    /** Sub types: 0 text, 1 image, 2 audio. */
    static final int TEXT = 0, IMAGE = 1, AUDIO = 2;

    private final long msgId;
    private final String authorUserId;
    private final int subType;
    private final String conversationId;
    private final long timeInMillisecond;
    private final String content;
    private final YWMessageBody messageBody;

    // Only set on a message not yet sent: the local media it carries.
    final String localPath;
    final String localThumbPath;
    final int width, height, size, durationSeconds;
    final String format;

    YWMessage(long msgId, String authorUserId, int subType, String conversationId, long timeInMillisecond,
              String content, YWMessageBody messageBody) {
        this(msgId, authorUserId, subType, conversationId, timeInMillisecond, content, messageBody,
                null, null, 0, 0, 0, 0, null);
    }

    YWMessage(long msgId, String authorUserId, int subType, String conversationId, long timeInMillisecond,
              String content, YWMessageBody messageBody, String localPath, String localThumbPath,
              int width, int height, int size, int durationSeconds, String format) {
        this.msgId = msgId;
        this.authorUserId = authorUserId;
        this.subType = subType;
        this.conversationId = conversationId;
        this.timeInMillisecond = timeInMillisecond;
        this.content = content;
        this.messageBody = messageBody;
        this.localPath = localPath;
        this.localThumbPath = localThumbPath;
        this.width = width;
        this.height = height;
        this.size = size;
        this.durationSeconds = durationSeconds;
        this.format = format;
    }

    /** The same message as seen in another conversation (another core's view of it). */
    YWMessage inConversation(String otherConversationId) {
        return new YWMessage(msgId, authorUserId, subType, otherConversationId, timeInMillisecond, content, messageBody);
    }

    public long getMsgId() {
        return msgId;
    }

    public String getAuthorUserId() {
        return authorUserId;
    }

    public int getSubType() {
        return subType;
    }

    public String getConversationId() {
        return conversationId;
    }

    public long getTimeInMillisecond() {
        return timeInMillisecond;
    }

    public String getContent() {
        return content;
    }

    public YWMessageBody getMessageBody() {
        return messageBody;
    }
}
