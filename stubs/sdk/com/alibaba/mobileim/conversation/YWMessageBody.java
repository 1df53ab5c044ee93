/*
 * Stand-in for the Alibaba mobileim (OpenIM) SDK, which cannot be had here: the body of a message.
 * Only the members the app calls, written for this project from its callers. The stand-in runs
 * an in-process loopback of IM cores (see YWLoopback).
 */
package com.alibaba.mobileim.conversation;

public class YWMessageBody {
    private final String content;
    private final String summary;
    private final Object extraData;

    YWMessageBody(String content, String summary, Object extraData) {
        this.content = content;
        this.summary = summary;
        this.extraData = extraData;
    }

    public String getContent() {
        return content;
    }

    public String getSummary() {
        return summary;
    }

    public Object getExtraData() {
        return extraData;
    }
}
