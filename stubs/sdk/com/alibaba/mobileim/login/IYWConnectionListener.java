/*
 * Stand-in for the Alibaba mobileim (OpenIM) SDK, which cannot be had here: connection events of an IM core (the loopback never disconnects).
 * Only the members the app calls, written for this project from its callers. The stand-in runs
 * an in-process loopback of IM cores (see conversation/YWLoopback).
 */
package com.alibaba.mobileim.login;

public interface IYWConnectionListener {
    void onDisconnect(int code, String info);

    void onReConnecting();

    void onReConnected();
}
