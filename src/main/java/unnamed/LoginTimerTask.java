/*
 * Timer task that starts a new login pass when the login retry timer fires.
 */
package unnamed;

import java.util.TimerTask;

final class LoginTimerTask extends TimerTask {
    @Override
    public void run() {
        OpenImAdapter.login();
    }
}
