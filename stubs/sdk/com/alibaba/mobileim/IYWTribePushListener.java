/*
 * Stand-in for the Alibaba mobileim (OpenIM) SDK, which cannot be had here: receives tribe (group) messages pushed to a core.
 * Only the members the app calls, written for this project from its callers. The stand-in runs
 * an in-process loopback of IM cores (see conversation/YWLoopback).
 */
package com.alibaba.mobileim;

import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;

import java.util.List;

public interface IYWTribePushListener {
    void onPushMessage(YWTribe tribe, List<YWMessage> messages);
}
