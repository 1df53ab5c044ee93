/*
 * Drives the rest of the login sequence once the first step succeeds. That step's string result
 * goes to fetchServiceTicket, its result goes to fetchToken, and the third element of the token
 * result goes to confirmLogin, whose result reaches the wrapped callback. Any failing step logs
 * which step failed and passes its error code and detail straight to callback, which may be null.
 */
package unnamed;

final class LoginFlow implements ApiClient.FetchCallback {
    private final ApiClient.FetchCallback callback;
    private final String oldAccount;

    LoginFlow(ApiClient.FetchCallback callback, String oldAccount) {
        this.callback = callback;
        this.oldAccount = oldAccount;
    }

    @Override
    public final void onSuccess(Object t) {
        // A non-empty previous account is logged out in parallel. Its outcome is only logged and
        // never holds up or fails the new login.
        if (oldAccount != null && oldAccount.length() > 0) {
            ApiClient.FetchCallback cb = new ApiClient.FetchCallback() {
                @Override
                public final void onSuccess(Object t) {
                    FileLogger.info("退出上次的登录成功");
                }

                @Override
                public final void onFailure(int errorCode, Object errorDetail) {
                    FileLogger.error("退出上次的登录失败" + errorCode);
                }
            };
            ApiClient.logoutUser(oldAccount, false, cb);
        }

        ApiClient.fetchServiceTicket((String) t, new ApiClient.FetchCallback() {
            @Override
            public final void onSuccess(Object t) {
                ApiClient.fetchToken((String) t, new ApiClient.FetchCallback() {
                    @Override
                    public final void onSuccess(Object t) {
                        // The token result must be a String array of at least three elements; only
                        // index 2 is passed on.
                        ApiClient.confirmLogin(((String[]) t)[2], new ApiClient.FetchCallback() {
                            @Override
                            public final void onSuccess(Object t) {
                                if (callback != null) callback.onSuccess(t);
                            }

                            @Override
                            public final void onFailure(int errorCode, Object errorDetail) {
                                FileLogger.error("确认登录失败");
                                if (callback != null) callback.onFailure(errorCode, errorDetail);
                            }
                        });
                    }

                    @Override
                    public final void onFailure(int errorCode, Object errorDetail) {
                        FileLogger.error("获取token失败");
                        if (callback != null) callback.onFailure(errorCode, errorDetail);
                    }
                });
            }

            @Override
            public final void onFailure(int errorCode, Object errorDetail) {
                FileLogger.error("获取业务票据失败");
                if (callback != null) callback.onFailure(errorCode, errorDetail);
            }
        });
    }

    @Override
    public final void onFailure(int errorCode, Object errorDetail) {
        // Reached when the first step fails, which is logged as the TGT fetch; nothing else in the
        // chain runs.
        FileLogger.error("获取TGT失败");
        if (callback != null) callback.onFailure(errorCode, errorDetail);
    }
}
