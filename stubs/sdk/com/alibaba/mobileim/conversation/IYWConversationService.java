/*
 * Stand-in for the Alibaba mobileim (OpenIM) SDK, which cannot be had here: the conversations of one core.
 * Only the members the app calls, written for this project from its callers. The stand-in runs
 * an in-process loopback of IM cores (see YWLoopback).
 */
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.IYWP2PPushListener;
import com.alibaba.mobileim.IYWTribePushListener;

public interface IYWConversationService {
    void addP2PPushListener(IYWP2PPushListener listener);

    void addTribePushListener(IYWTribePushListener listener);

    YWConversationCreater getConversationCreater();

    /** The P2P conversation with this user, created if absent. */
    YWConversation getConversationByUserId(String userId);

    /** The conversation of this tribe, created if absent. */
    YWConversation getTribeConversation(long tribeId);

    YWConversation getConversationByConversationId(String conversationId);
}
