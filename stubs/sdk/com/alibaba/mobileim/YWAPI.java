/*
 * Stand-in for the Alibaba mobileim (OpenIM) SDK, which cannot be had here: the SDK entry point.
 * Only the members the app calls, written for this project from its callers. The stand-in runs
 * an in-process loopback of IM cores (see conversation/YWLoopback).
 */
package com.alibaba.mobileim;

import android.content.Context;

import com.alibaba.mobileim.conversation.YWLoopback;

public final class YWAPI {
    private YWAPI() {
    }

    /** Remembers the application context; received media are kept in its cache directory. */
    public static void init(Context application, String appKey) {
        YWLoopback.init(application);
    }

    /** A new core for this user. Several cores may live in one process (other devices, other users). */
    public static YWIMCore createIMCore(String userId, String appKey) {
        return new YWIMCore(userId, appKey);
    }
}
