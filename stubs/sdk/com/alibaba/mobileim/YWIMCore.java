/*
 * Stand-in for the Alibaba mobileim (OpenIM) SDK, which cannot be had here: one IM client (a signed-in user on one device).
 * Only the members the app calls, written for this project from its callers. The stand-in runs
 * an in-process loopback of IM cores (see conversation/YWLoopback).
 */
package com.alibaba.mobileim;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.IYWConversationService;
import com.alibaba.mobileim.conversation.YWLoopback;
import com.alibaba.mobileim.login.IYWConnectionListener;
import com.alibaba.mobileim.login.YWLoginState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class YWIMCore {
    private final String userId;
    private volatile YWLoginState loginState = YWLoginState.idle;
    private final List<IYWConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final IYWConversationService conversationService;

    private final IYWLoginService loginService = new IYWLoginService() {
        @Override
        public void login(final YWLoginParam param, final IWxCallback callback) {
            // The loopback keeps no accounts, so any password passes; a user id is required.
            final boolean ok = param != null && !TextUtils.isEmpty(param.userId);
            if (ok) {
                YWLoopback.signIn(conversationService, param.userId);
            }
            loginState = ok ? YWLoginState.success : YWLoginState.fail;
            post(new Runnable() {
                @Override
                public void run() {
                    if (ok) {
                        YWLoopback.handOver(conversationService); // its pushes follow this callback
                    }
                    if (callback == null) {
                        return;
                    }
                    if (ok) {
                        callback.onSuccess();
                    } else {
                        callback.onError(1, "no user");
                    }
                }
            });
        }

        @Override
        public void logout(final IWxCallback callback) {
            loginState = YWLoginState.idle;
            post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            });
        }
    };

    YWIMCore(String userId, String appKey) {
        this.userId = userId;
        this.conversationService = YWLoopback.attach(this, userId, appKey);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void addConnectionListener(IYWConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public IYWConversationService getConversationService() {
        return conversationService;
    }

    public IYWLoginService getLoginService() {
        return loginService;
    }

    public YWLoginState getLoginState() {
        return loginState;
    }

    @Override
    public String toString() {
        return "YWIMCore[" + userId + "]";
    }
}
