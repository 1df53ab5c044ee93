/*
 * Stand-in for the Alibaba mobileim (OpenIM) SDK, which cannot be had here: the body of a one-to-one conversation.
 * Only the members the app calls, written for this project from its callers. The stand-in runs
 * an in-process loopback of IM cores (see YWLoopback).
 */
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.contact.IYWContact;

public class YWP2PConversationBody extends YWConversationBody {
    private final IYWContact contact;

    YWP2PConversationBody(IYWContact contact) {
        this.contact = contact;
    }

    /** The other party of the conversation. */
    public IYWContact getContact() {
        return contact;
    }
}
