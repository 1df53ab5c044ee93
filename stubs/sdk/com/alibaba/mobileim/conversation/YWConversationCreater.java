/*
 * Stand-in for the Alibaba mobileim (OpenIM) SDK, which cannot be had here: get-or-create of conversations.
 * Only the members the app calls, written for this project from its callers. The stand-in runs
 * an in-process loopback of IM cores (see YWLoopback).
 */
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.contact.IYWContact;

public interface YWConversationCreater {
    YWConversation createConversationIfNotExist(IYWContact contact);

    YWConversation createTribeConversation(long tribeId);
}
