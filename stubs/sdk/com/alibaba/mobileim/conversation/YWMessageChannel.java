/*
 * Stand-in for the Alibaba mobileim (OpenIM) SDK, which cannot be had here: builds messages to send.
 * Only the members the app calls, written for this project from its callers. The stand-in runs
 * an in-process loopback of IM cores (see YWLoopback).
 */
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.channel.YWEnum;

public final class YWMessageChannel {
    private YWMessageChannel() {
    }

    public static YWMessage createTextMessage(String text) {
        return new YWMessage(0, null, YWMessage.TEXT, null, 0, text, new YWMessageBody(text, text, null));
    }

    /** The files stay local until the message is sent; then they are served over the loopback. */
    public static YWMessage createImageMessage(String path, String thumbPath, int width, int height, int size,
                                               String format, YWEnum.SendImageResolutionType resolution) {
        return new YWMessage(0, null, YWMessage.IMAGE, null, 0, path, new YWMessageBody(thumbPath, "[图片]", null),
                path, thumbPath, width, height, size, 0, format);
    }

    public static YWMessage createAudioMessage(String path, int durationSeconds, int size, String format) {
        return new YWMessage(0, null, YWMessage.AUDIO, null, 0, path, new YWMessageBody(path, "[语音]", null),
                path, null, 0, 0, size, durationSeconds, format);
    }
}
