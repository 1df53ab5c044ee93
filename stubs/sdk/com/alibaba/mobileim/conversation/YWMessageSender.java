/*
 * Stand-in for the Alibaba mobileim (OpenIM) SDK, which cannot be had here: sends messages into a conversation.
 * Only the members the app calls, written for this project from its callers. The stand-in runs
 * an in-process loopback of IM cores (see YWLoopback).
 */
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.channel.event.IWxCallback;

public interface YWMessageSender {
    /** Calls back exactly once, on the main thread. */
    void sendMessage(YWMessage message, long timeoutSeconds, IWxCallback callback);
}
