package cn.com.dormetra.phonecall;

import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;

/**
 * Applies the engine's settings to the parameters of a call about to be updated.
 */
public final class CallParamsManager {

    private static CallParamsManager instance;

    private CallParamsManager() {
    }

    public static synchronized CallParamsManager getInstance() {
        if (instance == null) {
            instance = new CallParamsManager();
        }
        return instance;
    }

    /** Video stays on only while the core has video enabled. */
    public void applySettings(LinphoneCallParams params) {
        LinphoneCore lc = CallManager.getCore();
        if (!lc.isVideoEnabled()) {
            params.setVideoEnabled(false);
        }
    }
}
