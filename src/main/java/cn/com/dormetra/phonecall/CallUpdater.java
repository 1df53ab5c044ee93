package cn.com.dormetra.phonecall;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;

import unnamed.FileLogger;

public final class CallUpdater {
	private CallUpdater() {
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static final synchronized CallUpdater getInstance() {
		if (instance == null) {
			instance = new CallUpdater();
		}
		return instance;
	}

	/**
	 * Needs an active call. Without one it only logs and returns.
	 */
	public static void updateCurrentCall() {
		LinphoneCore lc = CallManager.getCore();
		LinphoneCall currentCall = lc.getCurrentCall();
		if (currentCall == null) {
			FileLogger.error("Trying to updateCall while not in call: doing nothing");
			return;
		}

		LinphoneCallParams params = currentCall.getCurrentParamsCopy();
		CallParamsManager.getInstance().applySettings(params);
		lc.updateCall(currentCall, null);
	}


	private static CallUpdater instance;
}
