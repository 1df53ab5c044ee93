/*
 * Provides a translucent overlay of conference controls for the current Conference. It can switch
 * between video and audio, toggle chair-controlled speech, request or withdraw the right to speak,
 * invite absent members, and open the member network view. onCreate sets each checkbox from the
 * conference state, then registers both as a Conference listener and for the end-conference
 * broadcast. Either the conference ending or that broadcast closes the overlay. All option clicks
 * go through one listener that dispatches by view id, starts the matching conference or ApiClient
 * call, then finishes the overlay; API callbacks report results by toast and member state.
 * Chair-control changes arriving through the listener refresh the speech-control box on the main
 * thread, and onDestroy undoes both registrations.
 */
package cn.com.dormetra.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.HashSet;

import org.json.JSONObject;
import org.linphone.core.LinphoneCall;

import cn.com.dormetra.R;

import unnamed.ApiClient;
import unnamed.Conference;
import unnamed.FileLogger;
import unnamed.MainThread;
import unnamed.Member;
import unnamed.MediaInfo;
import unnamed.ViewUtils;

public class MxControlTranslucentActivity extends Activity implements Conference.ConfListener {
	LinearLayout rootLayout;

	CheckBox videoSwitchBox;
	CheckBox speechControlBox;
	CheckBox requestSpeechBox;
	CheckBox callAllBox;
	CheckBox memberListBox;

	/**
	 * Set to true only after onCreate passes the no-conference early return and registers the
	 * receiver. onDestroy relies on it because unregistering a receiver that was never registered
	 * throws.
	 */
	private boolean receiverRegistered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mxcontrol_translucent);
		Conference conf = Conference.getCurrentConf();
		// With no current conference the layout stays on screen, but nothing is wired and no
		// listener or receiver is registered.
		if (conf == null)
			return;
		rootLayout = (LinearLayout) findViewById(R.id.root_conf_control_small);
		videoSwitchBox = (CheckBox) findViewById(R.id.conf_video_audio_small);
		speechControlBox = (CheckBox) findViewById(R.id.conf_application_speak_small);
		requestSpeechBox = (CheckBox) findViewById(R.id.conf_speak_exit_small);
		callAllBox = (CheckBox) findViewById(R.id.conf_call_all_small);
		memberListBox = (CheckBox) findViewById(R.id.conf_member_list_small);

		if (videoSwitchBox != null) {
			Member member = conf.getSelfMember();
			// Without a self member, video counts as not allowed. The box label then offers the
			// opposite mode to the current one.
			boolean isVideoAllowed = member != null && member.isVideoAllowed();
			videoSwitchBox.setChecked(isVideoAllowed);
			videoSwitchBox.setText(isVideoAllowed ? "切到音频会议" : "切到视频会议");
		}

		// Shared with onChairControlChanged so both paths set the speech-control box the same way.
		updateControlBox(conf);

		if (requestSpeechBox != null) {
			// The request box applies only to a non-chair member of a multi-party conference under
			// chair control. It starts checked when the self member's video is already on.
			boolean requestVisible = !conf.isOneToOne() && !conf.isSelfChairman() && conf.isChairControl();
			boolean requested = conf.getSelfMember() != null && conf.getSelfMember().isVideoOn();
			requestSpeechBox.setVisibility(requestVisible ? View.VISIBLE : View.GONE);
			requestSpeechBox.setChecked(requested);
			requestSpeechBox.setText(requested ? "取消申请" : "申请发言");
		}

		// Registered on the conference that is current at creation. onDestroy removes it from
		// whichever conference is current at that time.
		conf.addListener(this);

		videoSwitchBox.setOnClickListener(optionClickListener);
		speechControlBox.setOnClickListener(optionClickListener);
		requestSpeechBox.setOnClickListener(optionClickListener);
		callAllBox.setOnClickListener(optionClickListener);
		memberListBox.setOnClickListener(optionClickListener);
		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.com.homedoorbroadcast.endConf");
		registerReceiver(endConfReceiver, filter);
		receiverRegistered = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiverRegistered)
			unregisterReceiver(endConfReceiver);
		Conference conf = Conference.getCurrentConf();
		if (conf != null)
			conf.removeListener(this);
	}

	private void updateControlBox(Conference conf) {
		if (speechControlBox != null) {
			// Visible only to the chairman of a multi-party conference. The checked state follows
			// chair control, and the label is chosen from that checked state.
			speechControlBox.setVisibility(!conf.isOneToOne() && conf.isSelfChairman() ? View.VISIBLE : View.GONE);
			speechControlBox.setChecked(conf.isChairControl());
			speechControlBox.setText(speechControlBox.isChecked() ? "自由发言" : "控制发言");
		}
	}

	@Override
	public final void onMemberAdded(Member incomingMember) {
	}

	@Override
	public final void onMemberRemoved(Member exitingMember) {
	}

	/**
	 * Closes the overlay together with the conference; the other callbacks are left empty.
	 */
	@Override
	public final void onConfEnded() {
		finish();
	}

	@Override
	public final void onCallConnected() {
	}

	@Override
	public final void onConfChanged(Conference conf) {
	}

	@Override
	public final void onPptStarted(Member master, Member slave) {
	}

	@Override
	public final void onPptEnded() {
	}

	@Override
	public final void onLabelValue(int value, int flags) {
	}

	@Override
	public final void onStreamLevelChanged(MediaInfo mediaInfo, int oldLevel) {
	}

	@Override
	public final void onStreamUpdated(MediaInfo mediaInfo) {
	}

	@Override
	public final void onQosChanged() {
	}

	@Override
	public final void onStreamValue(int value, int flags) {
	}

	@Override
	public final void onSpeakersChanged(HashSet<Member> speakers) {
	}

	@Override
	public final void onChairControlChanged(boolean chairControlValue) {
		// The refresh is posted to the main thread. The conference is looked up again there, so an
		// end in between skips the update.
		MainThread.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Conference conf = Conference.getCurrentConf();
				if (conf != null)
					updateControlBox(conf);
			}
		});
	}

	@Override
	public final void onNotifyText(String notifyText) {
	}

	@Override
	public final void onCallState(LinphoneCall.State state) {
	}

	/**
	 * Closes on the end-conference broadcast as well; onCreate registers this receiver for that
	 * single action.
	 */
	private BroadcastReceiver endConfReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
			case "cn.com.homedoorbroadcast.endConf":
				finish();
				break;
			}
		}
	};

	View.OnClickListener optionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Conference conf;
			final MxControlTranslucentActivity activity = MxControlTranslucentActivity.this;
			switch (view.getId()) {
			case R.id.conf_video_audio_small:
				// CheckBox flips its checked state before calling the click listener, so isChecked
				// here is the state the user just chose.
				boolean hasMeeting = videoSwitchBox.isChecked();
				conf = Conference.getCurrentConf();
				if (conf != null) {
					// Sends the chosen video state as the middle flag with the other two left
					// null, then pushes the media update with a null payload.
					conf.updateMemberFlags(null, hasMeeting, null);
					conf.updateMss((JSONObject) null);
				}
				break;
			case R.id.conf_application_speak_small:
				// Checked asks ApiClient to enable chair control, and unchecked to disable it.
				// Success is only logged and failure only toasts, so the box is not reset here
				// when the call fails.
				final boolean isChairControl = speechControlBox.isChecked();
				conf = Conference.getCurrentConf();
				if (conf != null && conf.isSelfChairman()) {
					ApiClient.ResultCallback callback = new ApiClient.ResultCallback() {
						@Override
						public void onSuccess(JSONObject jobj) {
							FileLogger.debug();
						}

						@Override
						public void onFailure(int err, JSONObject error) {
							ViewUtils.showToast("操作失败，请重试");
						}
					};
					if (isChairControl) {
						ApiClient.enableChairControl(conf, callback);
					} else {
						ApiClient.disableChairControl(conf, callback);
					}
				}
				break;
			case R.id.conf_speak_exit_small:
				boolean requestVideo = requestSpeechBox.isChecked();
				conf = Conference.getCurrentConf();
				// Same eligibility as the box visibility in onCreate, checked again because the
				// conference may have changed since then.
				if (conf != null && conf.isChairControl() && !conf.isSelfChairman()) {
					final Member member = conf.getSelfMember();
					if (member != null) {
						// On a request, video that is already on gives a pending-request toast and
						// an unmuted member gets a no-request-needed toast. Only a muted member
						// actually sends requestSpeak(true).
						if (requestVideo) {
							if (!member.isVideoOn()) {
								if (member.getMute()) {
									// The video timestamp acts as a state flag: 1 while the
									// request is in flight, promoted to 2 on success only if still
									// 1, and reset to 0 on failure. Example: if it is set to 0
									// before the reply arrives, the success callback leaves it at
									// 0.
									member.setVideoTimestamp(1);
									ApiClient.requestSpeak(conf, true,
											new ApiClient.ResultCallback() {
												@Override
												public void onSuccess(JSONObject jobj) {
													long timeStamp = member.getVideoTimestamp();
													if (timeStamp == 1) {
														member.setVideoTimestamp(2);
													}
												}

												@Override
												public void onFailure(int err, JSONObject error) {
													ViewUtils.showToast("操作失败，请重试");
													member.setVideoTimestamp(0);
												}
											});
								} else {
									ViewUtils.showToast("您未被静音，可直接发言，无需申请");
								}
							} else {
								ViewUtils.showToast("已申请发言，待主席同意");
							}
						} else {
							// Withdrawal applies only when video is on. The timestamp is cleared
							// to 0 before the call and again on success, and set to -1 if the call
							// fails.
							if (member.isVideoOn()) {
								member.setVideoTimestamp(0);
								ApiClient.requestSpeak(conf, false,
										new ApiClient.ResultCallback() {
											@Override
											public void onSuccess(JSONObject jobj) {
												member.setVideoTimestamp(0);
											}

											@Override
											public void onFailure(int err, JSONObject error) {
												ViewUtils.showToast("操作失败，请重试");
												member.setVideoTimestamp(-1);
											}
										});
							}
						}
					}
				}
				break;
			case R.id.conf_call_all_small:
				conf = Conference.getCurrentConf();
				if (conf != null) {
					final Conference callConf = conf;
					final HashSet<Member> members = conf.getNotInConfMembers();
					// When nobody is absent, the overlay only shows a toast and closes.
					if (members.size() == 0) {
						ViewUtils.showToast("所有成员已在会");
						activity.finish();
					} else {
						HashSet<Member> membersToCall = new HashSet<>();
						for (Member member : members) {
							// Members already being invited are skipped. Example: absent {A
							// inviting, B idle} invites only B. If every absent member is already
							// inviting, no request is sent.
							if (member.getStatus() != Member.MemberStatus.INVITING) {
								membersToCall.add(member);
							}
						}
						if (membersToCall.size() <= 0) {
							ViewUtils.showToast("正在呼叫全员");
							activity.finish();
						} else {
							ApiClient.inviteMembers(conf, membersToCall, new ApiClient.ResultCallback() {
								@Override
								public void onSuccess(JSONObject jobj) {
									// The status updates, toast and finish are posted to the main
									// thread.
									MainThread.runOnMainThread(new Runnable() {
										@Override
										public void run() {
											// Every absent member is set to INVITING,
											// including those skipped above as already inviting.
											for (Member member : members) {
												member.setStatus(callConf, Member.MemberStatus.INVITING);
											}
											ViewUtils.showToast("呼叫全员成功");
											activity.finish();
										}
									});
								}

								@Override
								public void onFailure(int err, JSONObject error) {
									FileLogger.error("操作失败..." + err);
									ViewUtils.showToast("呼叫失败.." + err);
								}
							});
						}
					}
				}
				break;
			case R.id.conf_member_list_small:
				// Forwards screen_type (default 3) and detail_currentPage (default 0) from this
				// overlay's own intent to NetworkInfoActivity.
				Intent intent = activity.getIntent();
				Intent toNetworkInfo = new Intent();
				toNetworkInfo.setClass(activity, NetworkInfoActivity.class);
				toNetworkInfo.putExtra("screen_type", intent.getIntExtra("screen_type", 3));
				toNetworkInfo.putExtra("detail_currentPage", intent.getIntExtra("detail_currentPage", 0));
				activity.startActivity(toNetworkInfo);
				break;
			}
			// Every option closes the overlay right after dispatch. Asynchronous replies arrive
			// afterwards and only touch member state and toasts, plus the finish on call-all
			// success.
			activity.finish();
		}
	};
}
