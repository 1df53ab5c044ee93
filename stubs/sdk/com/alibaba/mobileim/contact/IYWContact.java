/*
 * Stand-in for the Alibaba mobileim (OpenIM) SDK, which cannot be had here: an IM contact.
 * Only the members the app calls, written for this project from its callers. The stand-in runs
 * an in-process loopback of IM cores (see conversation/YWLoopback).
 */
package com.alibaba.mobileim.contact;

public interface IYWContact {
    String getUserId();

    String getAppKey();
}
