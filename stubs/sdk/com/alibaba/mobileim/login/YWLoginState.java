/*
 * Stand-in for the Alibaba mobileim (OpenIM) SDK, which cannot be had here: the login state of an IM core.
 * Only the members the app calls, written for this project from its callers. The stand-in runs
 * an in-process loopback of IM cores (see conversation/YWLoopback).
 */
package com.alibaba.mobileim.login;

public enum YWLoginState {
    idle, logining, success, fail
}
