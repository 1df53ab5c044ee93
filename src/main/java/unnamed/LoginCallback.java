/*
 * Receives the IM login result: every outcome cancels the pending retry timer, success sets
 * AppInitializer.loggedIn and an error clears it.
 */
package unnamed;

import cn.com.dormetra.phonecall.ChatDatabase;

import com.alibaba.mobileim.channel.event.IWxCallback;

final class LoginCallback implements IWxCallback {
    @Override
    public void onSuccess(Object... objects) {
        FileLogger.debug();

        if (OpenImAdapter.loginTimer != null) {
            OpenImAdapter.loginTimer.cancel();
        }

        AppInitializer.loggedIn = true;
    }

    @Override
    public void onProgress(int i) {
        FileLogger.debug();

        // Progress also cancels the timer, so a login already under way is not restarted by the
        // 18-second retry.
        if (OpenImAdapter.loginTimer != null) {
            OpenImAdapter.loginTimer.cancel();
        }
    }

    @Override
    public void onError(int i, String s) {
        FileLogger.warnFormat("%d, %s", i, s);

        if (OpenImAdapter.loginTimer != null) {
            OpenImAdapter.loginTimer.cancel();
        }

        AppInitializer.loggedIn = false;

        // Code 2 waits 3 seconds and clears the stored account before retrying, so loadCredentials
        // requests a new one; -2 retries at once; other codes stop here.
        switch (i) {
            case 2:
                AppContext.sleepQuietly(3000);
                ChatDatabase.getInstance().putSetting("openimu", null);
                ChatDatabase.getInstance().putSetting("openimp", null);
                // falls through to retry the login
            case -2:
                OpenImAdapter.login();
                break;
            default:
                break;
        }
    }
}
