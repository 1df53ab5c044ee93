package cn.com.dormetra.phonecall;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;

import cn.com.dormetra.ui.layout.MxConfMemberView;

import unnamed.Conference;
import unnamed.FileLogger;
import unnamed.MediaInfo;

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

	/**
	 * After a camera change the capture restarts on the new device, so the preview window is set
	 * again: the member view that shows self when there is one, else the default preview window.
	 */
	public static void refreshCamera() {
		Conference conf = Conference.getCurrentConf();
		MediaInfo self = conf == null || conf.getSelfMember() == null ? null : conf.getSelfMember().getMediaInfo();
		MxConfMemberView view = self == null ? null : self.getOwner();
		CallManager.getCore().setPreviewWindow(view != null ? view.getSurfaceView(true) : MxConfMemberView.getDefaultPreviewWindow());
	}


	private static CallUpdater instance;
}
