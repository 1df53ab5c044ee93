/*
 * Stand-in for the Alibaba mobileim (OpenIM) SDK, which cannot be had here: the callback of every asynchronous SDK call.
 * Only the members the app calls, written for this project from its callers. The stand-in runs
 * an in-process loopback of IM cores (see conversation/YWLoopback).
 */
package com.alibaba.mobileim.channel.event;

public interface IWxCallback {
    void onSuccess(Object... result);

    void onProgress(int progress);

    void onError(int code, String info);
}
