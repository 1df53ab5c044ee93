/*
 * Logs a debug entry for each connection event the IM core reports (disconnect, reconnecting and
 * reconnected) and changes no state.
 */
package unnamed;

import com.alibaba.mobileim.login.IYWConnectionListener;

final class ConnectionListener implements IYWConnectionListener {
    @Override
    public void onDisconnect(int code, String info) {
        FileLogger.debug();
    }

    @Override
    public void onReConnecting() {
        FileLogger.debug();
    }

    @Override
    public void onReConnected() {
        FileLogger.debug();
    }
}
