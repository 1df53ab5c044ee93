/*
 * Stand-in for the Alibaba mobileim (OpenIM) SDK, which cannot be had here: makes contact values.
 * Only the members the app calls, written for this project from its callers. The stand-in runs
 * an in-process loopback of IM cores (see conversation/YWLoopback).
 */
package com.alibaba.mobileim.contact;

public final class YWContactFactory {
    private YWContactFactory() {
    }

    public static IYWContact createAPPContactImpl(final String userId, final String appKey) {
        return new IYWContact() {
            @Override
            public String getUserId() {
                return userId;
            }

            @Override
            public String getAppKey() {
                return appKey;
            }

            @Override
            public String toString() {
                return userId;
            }
        };
    }
}
