/*
 * Stand-in for the Alibaba mobileim (OpenIM) SDK, which cannot be had here: loads a conversation's history.
 * Only the members the app calls, written for this project from its callers. The stand-in runs
 * an in-process loopback of IM cores (see YWLoopback).
 */
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.channel.event.IWxCallback;

import java.util.List;

public interface YWMessageLoader {
    /**
     * Returns a live list, oldest first, which is filled with the last count messages before the
     * callback runs (always later, on the main thread).
     */
    List<YWMessage> loadMessage(int count, IWxCallback callback);

    /** Prepends older messages into the list loadMessage returned, then calls back. */
    void loadMoreMessage(IWxCallback callback);
}
