/*
 * Stand-in for the Alibaba mobileim (OpenIM) SDK, which cannot be had here: SDK enums.
 * Only the members the app calls, written for this project from its callers. The stand-in runs
 * an in-process loopback of IM cores (see conversation/YWLoopback).
 */
package com.alibaba.mobileim.channel;

public final class YWEnum {
    private YWEnum() {
    }

    public enum SendImageResolutionType {
        ORIGINAL_IMAGE, BIG_IMAGE
    }
}
