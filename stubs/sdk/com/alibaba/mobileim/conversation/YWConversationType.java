/*
 * Stand-in for the Alibaba mobileim (OpenIM) SDK, which cannot be had here: conversation kinds.
 * Only the members the app calls, written for this project from its callers. The stand-in runs
 * an in-process loopback of IM cores (see YWLoopback).
 */
package com.alibaba.mobileim.conversation;

public enum YWConversationType {
    P2P, Tribe
}
