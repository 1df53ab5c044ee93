/*
 * Call control panel fragment: initViews binds the mute checkbox to the call core's microphone
 * state and gives the hang-up button a branch that either ends the conference remotely or drops
 * local calls. Every hang-up path ends by posting message 50110 through the host activity's
 * helper. createdTime, taken when the instance is built, lets sendDelayedMessage hold that message
 * back until at least one second after creation.
 */
package unnamed;

import cn.com.dormetra.R;
import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import cn.com.dormetra.phonecall.CallManager;

import org.json.JSONObject;

/** 通话操作栏 */
public final class CallControlFragment extends BaseFragment {

	private View headerView;
	private View actionPanel;
	private View hangupButton;

	private CheckBox muteCheckBox;
	/**
	 * elapsedRealtime is monotonic, so wall-clock changes do not affect the one-second delay.
	 */
	private long createdTime = SystemClock.elapsedRealtime();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_control;
	}

	@Override
	public void initViews(View rootView) {
		headerView = rootView.findViewById(R.id.header);
		actionPanel = rootView.findViewById(R.id.panel_action_bar);

		hangupButton = rootView.findViewById(R.id.iv_hangup);

		muteCheckBox = (CheckBox) rootView.findViewById(R.id.check_mute);
		// Seeds the checkbox from the core so a mute set before this view existed shows correctly.
		boolean muteValue = CallManager.getCore().isMicMuted();
		muteCheckBox.setChecked(muteValue);
		muteCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The CheckBox has already toggled itself by the time onClick runs, so isChecked
				// is the new wanted mute state.
				boolean isMuted = muteCheckBox.isChecked();
				CallManager.getCore().muteMic(isMuted);
			}
		});

		hangupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Conference conf = Conference.getCurrentConf();
				if(conf != null) {
					// INVISIBLE hides the panel but keeps its layout space.
					actionPanel.setVisibility(View.INVISIBLE);

					// A remote end is requested only for a one-to-one call, or when self is
					// chairman and countInConf(false) returns 0; every other case just terminates
					// local calls.
					if(conf.isOneToOne()) {
						hangUpCall(conf);
					} else if(conf.isSelfChairman() && conf.countInConf(false) == 0) {
						hangUpCall(conf);
					} else {
						CallManager.getCore().terminateAllCalls();
						sendRefreshMessage();	// 主动离开
					}
				} else {
					CallManager.getCore().terminateAllCalls();
					sendRefreshMessage();		// 主动离开
				}
			}
		});
	}

	@Override
	public void onActivityViewCreated(Activity activity, View rootView) {

	}

	public void sendDelayedMessage(final ProgressHandler handler) {
		MainThread.runInBackground(new Runnable() {
			@Override
			public void run() {
				// Called 300 ms after creation it sleeps 700 ms; after one second there is no
				// wait. It sleeps on a background queue, so the UI thread is not held.
				long changingTooQuickly = 1000 - (SystemClock.elapsedRealtime() - createdTime);	// 距创建不足1秒时等待补足
				if (changingTooQuickly > 0) {
					MainThread.sleepQuietly(changingTooQuickly);
				}
				handler.sendEmptyMessage(50110);
			}
		});
	}

	private void hangUpCall(Conference conf) {
		// A null conference does nothing, not even a refresh.
		if(conf != null) {
			conf.endConfRemote(true, new ApiClient.JsonCallback() {
				@Override
				public void onSuccess(JSONObject successResponse) {
					sendRefreshMessage();	// 离开成功
				}

				@Override
				public void onFailure(int errorCode, JSONObject errorResponse) {
					sendRefreshMessage();	// 离开失败按离开处理
				}
			});
		}
	}

	final void sendRefreshMessage() {
		// A detached fragment has no activity, so the message is dropped.
		if(getBaseActivity() != null) {
			getBaseActivity().getActivityHelper().postMessage(50110, null);
		}
	}
}
