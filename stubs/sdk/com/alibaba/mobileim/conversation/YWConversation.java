/*
 * Stand-in for the Alibaba mobileim (OpenIM) SDK, which cannot be had here: a conversation of one core.
 * Only the members the app calls, written for this project from its callers. The stand-in runs
 * an in-process loopback of IM cores (see YWLoopback).
 */
package com.alibaba.mobileim.conversation;

public abstract class YWConversation {
    public abstract YWMessageSender getMessageSender();

    public abstract YWMessageLoader getMessageLoader();

    public abstract YWConversationType getConversationType();

    public abstract YWConversationBody getConversationBody();

    public abstract String getConversationId();
}
