/*
 * Shows the screen for an incoming conference call and lets the user answer or decline it.
 * onCreate adds lock-screen window flags. initViews wires the buttons and registers a group
 * listener and an end-of-conference receiver. onResume finds the ringing call and sets the video
 * parameters from what the caller offers. It then shows the conference, first from local data and
 * then from an async lookup that can end the call if the conference is over or has no members. The
 * accept buttons answer only when the fetched conference is the current one, and reject, back and
 * call-end close the screen.
 */
package cn.com.dormetra.ui.activity;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.CallHelper;
import cn.com.dormetra.phonecall.CallManager;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.PhoneListener;

import java.io.IOException;
import java.io.InputStream;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallParams;

import unnamed.ActivityHelper;
import unnamed.AppContext;
import unnamed.AppHelper;
import unnamed.AsyncImageLoader;
import unnamed.BatchedNotifier;
import unnamed.BitmapUtils2;
import unnamed.Conference;
import unnamed.FileLogger;
import unnamed.ServerEnvironment;
import unnamed.ViewUtils;

public class CallIncommingActivity extends BaseActivity implements PhoneListener.CallStateListener {

	private TextView tipView;
	ImageView backgroundView, avatarView;
	private ImageButton acceptButton, videoButton, rejectButton;
	/**
	 * Set by onResume to the first call found in IncomingReceived state; the buttons, the decline
	 * path and the call-state filter all act on this call.
	 */
	LinphoneCall currentCall = null;
	/**
	 * Built in onResume from the core's default parameters, with video enabled only when the
	 * caller offers video; both accept buttons pass these same parameters.
	 */
	LinphoneCallParams callParams = null;
	/**
	 * Stays null until the async conference lookup in onResume returns; the group listener and
	 * end-of-conference receiver ignore events while it is null.
	 */
	Conference conference = null;
	long startTime;


	@Override
	public int getLayoutResId() {
		return R.layout.activity_call_incomming;
	}

	 @SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 // Window flags are added only when the keyguard restricts input, and this happens before
		 // super.onCreate runs.
		 KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		 if(km.inKeyguardRestrictedInputMode()){
		 //解锁屏幕
		     FileLogger.debug("inKeyguardRestrictedInputMode=true");
		         getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
		                 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
		                 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
		                 WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
		                 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initViews() {
		tipView = (TextView) findViewById(R.id.text_view);

		tipView.setText("会议来电...");

		acceptButton = (ImageButton) findViewById(R.id.btn_accept);		// 接听
		videoButton = (ImageButton) findViewById(R.id.btn_accept_with_video); // 视频
		rejectButton = (ImageButton) findViewById(R.id.btn_reject); 	// 挂断

		backgroundView = (ImageView) findViewById(R.id.background_view);
		avatarView = (ImageView) findViewById(R.id.avatar);

		startTime = System.currentTimeMillis();

		acceptButton.setOnClickListener(clickListener);
		videoButton.setOnClickListener(clickListener);
		rejectButton.setOnClickListener(clickListener);

		// important 可以让来电在锁屏状态前提下正常显示
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// The group listener and the end-of-conference receiver registered here are removed again
		// in onDestroy.
		ChatGroup.addChangeListener(confListener);

		IntentFilter filter = new IntentFilter();
		// The broadcast carries the ended conference id in the confID extra, which endConfReceiver
		// compares with the resolved conference.
		filter.addAction("cn.com.homedoorbroadcast.endConf");
		registerReceiver(endConfReceiver, filter);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Both accept cases run the same steps; whether video is sent depends on callParams
			// from onResume, not on which button was pressed.
			case R.id.btn_accept_with_video:
				FileLogger.info();
				// The caller's display name is the conference lookup key, the same key that
				// onResume uses.
				final String callId1 = currentCall.getRemoteAddress().getDisplayName();
				Conference.getConfAsync(callId1, new AppContext.Consumer<Conference>() {
					@Override
					public void accept(Conference conf) {
						// Answering requires the fetched conference to be the very instance that
						// onResume made current; a tap before that callback has run stops here
						// with an error, and the call is not terminated.
						if (conf == null || conf != Conference.getCurrentConf()) {
							FileLogger.error("conf == null || conf != Conf.getCurrentConf()", conf, callId1);
							activityHelper.showError("获取会议信息失败，无法接听");
							return;
						}

						// Only a successful accept registers the conference with CallManager and
						// opens the session screen, after which this screen finishes.
						boolean result = CallManager.getController()
								.acceptCall(currentCall, callParams);
						if(result){
							CallManager.register(conf);
							Intent intent=new Intent(CallIncommingActivity.this,SessionActivity.class);
							startActivity(intent);
							finish();
						}else{
							activityHelper.showError("无法接听");
						}

					}
				});

				break;
			case R.id.btn_accept:
				FileLogger.info();
				final String callId = currentCall.getRemoteAddress().getDisplayName();
				Conference.getConfAsync(callId, new AppContext.Consumer<Conference>() {
					@Override
					public void accept(Conference conf) {
						if (conf == null || conf != Conference.getCurrentConf()) {
							FileLogger.error("conf == null || conf != Conf.getCurrentConf()", conf, callId);
							activityHelper.showError("获取会议信息失败，无法接听");
							return;
						}

						boolean result = CallManager.getController()
								.acceptCall(currentCall, callParams);
						if(result){
							CallManager.register(conf);
							Intent intent=new Intent(CallIncommingActivity.this,SessionActivity.class);
							startActivity(intent);
							finish();
						}else{
							activityHelper.showError("无法接听");
						}

					}
				});


				break;
			case R.id.btn_reject:
				declineCall();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Called once with the locally known conference and again with the fetched one, so repeated
	 * calls simply overwrite the avatar, background and caption.
	 */
	private void showConfInfo(Conference conf) {
		if (conf == null) {
			FileLogger.error("conf == null");
			return;
		}

		int type = conf.getType();

		// Type 2 gets the group placeholder avatar, type 1 gets the peer contact's avatar with a
		// blurred copy as background, and any other type gets a blurred bg_main image; type 1
		// without a peer contact changes neither image.
		if (type == 2) {
			avatarView.setImageResource(R.drawable.ic_group_default_avatar);
		}
		else if (type == 1) {
			final Contact contact = conf.getPeerContact();
			if (contact != null) {
				contact.loadAvatar(CallIncommingActivity.this, new AsyncImageLoader.LoadCallback() {
					@Override
					public boolean onLoaded(BitmapDrawable drawable, String wtf, boolean online) {
						FileLogger.debug();

						Bitmap bitmap; // 背景大图
						avatarView.setImageDrawable(drawable);

						// With no avatar loaded, the background falls back to the bg_main
						// resource; the stream is closed after the BitmapDrawable constructor has
						// decoded it.
						if (drawable == null) {
							InputStream is =  getResources().openRawResource(R.drawable.bg_main);
							BitmapDrawable bd = new BitmapDrawable(getResources(), is);
							try { is.close(); } catch (IOException ignored) { }
							bitmap = BitmapUtils2.copyBitmapThroughFile(bd.getBitmap());
						} else {
							bitmap = BitmapUtils2.copyBitmapThroughFile(BitmapUtils2.drawableToBitmap(drawable));
						}
						bitmap = BitmapUtils2.blurBitmap(bitmap, 1); 	// 模糊
						backgroundView.setImageBitmap(bitmap);

						return false;
					}

					@Override
					public void onProgress(int state) {
						FileLogger.debug();

						Resources resources = getResources();
						// While loading, the avatar shows the contact's call-state icon and the
						// background is a blurred copy of that icon.
						Drawable drawable = resources.getDrawable(AppHelper.getCallStateIcon(contact)); // 只是图标

						avatarView.setImageDrawable(drawable);

						Bitmap bitmap; // 背景大图

						if (drawable == null) {
							InputStream is =  getResources().openRawResource(R.drawable.bg_main);
							BitmapDrawable bd = new BitmapDrawable(getResources(), is);
							try { is.close(); } catch (IOException ignored) { }
							bitmap = BitmapUtils2.copyBitmapThroughFile(bd.getBitmap());
						} else {
							bitmap = BitmapUtils2.copyBitmapThroughFile(BitmapUtils2.drawableToBitmap(drawable));
						}

						bitmap = BitmapUtils2.blurBitmap(bitmap, 1); 	// 模糊
						backgroundView.setImageBitmap(bitmap);
					}
				});
			}
		}
		else {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_main);
			bitmap = BitmapUtils2.copyBitmapThroughFile(bitmap);
			// The blur argument here is 20, against 1 for the avatar-based backgrounds above.
			bitmap = BitmapUtils2.blurBitmap(bitmap, 20); 	// 模糊
			backgroundView.setImageBitmap(bitmap);
		}

		// The caption follows isOneToOne, independently of the type checked above: the peer's name
		// or an invitation line naming the group, with fallback text when either is missing.
		if (conf.isOneToOne()) {
			Contact contact = conf.getPeerContact();
			String callId = contact != null ? contact.getNameOrDefault() : "未知联系人";
			tipView.setText(callId);
		} else {
			ChatGroup group = ChatGroup.getOrCreateGroup(conf.getGroupId());
			String callId = group != null ? "群<" + group.getDisplayName() + ">邀请您参加会议" : "未知会议来电";
			tipView.setText(callId);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// ActivityHelper's resume and pause hooks run only when the environment name is "public".
		if ("public".equals(ServerEnvironment.getEnvName()))
			ActivityHelper.onResume(this);

		// Registered so that onCallStateChanged can close the screen when the call ends; removed
		// in onDestroy.
		CallManager.addListener(this);

		// 查找当前最新来电
		if (CallManager.getCurrentCall() != null)
		for (LinphoneCall call : CallHelper.listCalls(CallManager.getCore()))
			if (State.IncomingReceived == call.getState()) {
				// The first call in IncomingReceived state is taken, and the search runs only
				// while CallManager reports a current call.
				currentCall = call; // 接收状态对象
				break;
			}

		// If no incoming call is found, the screen closes at once without showing any conference
		// data.
		if (currentCall == null) {
			FileLogger.error("Couldn't find incoming call");
			finish();
		} else {
			callParams = CallManager.getCore().createDefaultCallParameters();

			// 对方开启视频时才允许视频接听
			if (currentCall != null
					&& currentCall.getRemoteParams() != null
					&& currentCall.getRemoteParams().getVideoEnabled()) {
				callParams.setVideoEnabled(true);
				videoButton.setVisibility(View.VISIBLE);
			} else {
				callParams.setVideoEnabled(false);
				videoButton.setVisibility(View.INVISIBLE);
			}


			// Exactly one accept button is visible: if the caller offers video, the video button
			// is VISIBLE and plain accept INVISIBLE; without video it is the reverse.
			acceptButton.setVisibility(videoButton.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);

			final String callId = currentCall.getRemoteAddress().getDisplayName();
			// A conference already known locally (second argument false) is shown at once; the
			// async lookup below then refreshes the display.
			Conference conf = Conference.getOrCreateConf(callId, false);
			if (conf != null) showConfInfo(conf);

			Conference.getConfAsync(callId, new AppContext.Consumer<Conference>() {
				@Override
				public void accept(final Conference conf) {
					// The result is handled on the UI thread because showConfInfo and the steps
					// after it touch views and finish the activity.
					runOnUiThread(new Runnable() {
						@Override public void run() {
							showConfInfo(conf);
							conference = conf;

							// An unknown or ended conference closes the screen and terminates the
							// call without answering it.
							if (conf == null || conf.isEnded()) {
								ViewUtils.showToast("会议已结束");
								finish();
								CallManager.getCore().terminateCall(currentCall); // 不接听

								return;
							}

							// 会议记录
							Conference.setCurrentConf(conf);

							// An empty member list triggers one refresh; if the count is still
							// zero afterwards, the call is terminated with an error.
							if (conf.getMemberCount() == 0)
								conf.refreshConf();

							if (conf.getMemberCount() == 0) {
								activityHelper.showError("获取会议信息失败，未能加入会议");
								finish();
								CallManager.getCore().terminateCall(currentCall); // 不接听
							}
						}
					});
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if ("public".equals(ServerEnvironment.getEnvName()))
			ActivityHelper.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		activityHelper.sendMessage(10001, null);
		// Undoes the registrations made in onResume and initViews.
		CallManager.removeListener(this);

		unregisterReceiver(endConfReceiver);
		ChatGroup.removeChangeListener(confListener);
	}

	// 群状态更改
	BatchedNotifier.Listener<ChatGroup>
			confListener = new BatchedNotifier.Listener<ChatGroup>() {
		@Override
		public void onChanged(ChatGroup group, int type, Object[] args) {
			// Only changes to the group of the resolved conference update the caption; before the
			// async lookup sets conference, nothing matches.
			ChatGroup conf = conference == null ? null : conference.getGroup();

			if (conf == group && conf != null) {
				FileLogger.debug();
				ChatGroup g = conf;
				FileLogger.debug();

				String callId = conf != null ? "群<" + g.getDisplayName() + ">\r\n邀请您参加会议"
						: getResources().getString(R.string.default_call_id);
				tipView.setText(callId);
			}
		}
	};

	private BroadcastReceiver endConfReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			// A screen that is already finishing ignores the broadcast; otherwise it closes when
			// confID equals the resolved conference's id.
			if (isFinishing())
				return;

			if (intent.getAction().equals("cn.com.homedoorbroadcast.endConf")) {
				String confId = intent.getStringExtra("confID");

				if (conference != null
						&& conference.getConfId().equals(confId))
					finish();
			}
		}
	};

	@Override
	public void onCallStateChanged(LinphoneCall call, State state, String message) {
		// The video-accept and reject buttons are made unclickable before finish, so neither can
		// be tapped for a call that has ended.
		if (call == currentCall
				&& (State.CallEnd == state || State.CallReleased == state)) {
			videoButton.setClickable(false);
			rejectButton.setClickable(false);
			finish();
		}
		// For any call that reaches StreamsRunning, the core's current speaker state is applied
		// again unchanged.
		if (state == State.StreamsRunning) {
			CallManager.getCore().enableSpeaker(
					CallManager.getCore().isSpeakerEnabled());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		switch (keyCode) {



			// Back declines the call and consumes the key (result stays true) rather than only
			// closing the screen.
			case KeyEvent.KEYCODE_BACK: {
				declineCall();

				break;
			}


			default: {
				result = super.onKeyDown(keyCode, event);
				break;
			}
		}
		return result;

	}

	private void declineCall() {
		FileLogger.info();

		// The current conference, if any, gets state 102; then the call is terminated and the
		// current conference is cleared before the screen closes.
		if (Conference.getCurrentConf() != null) {
			Conference.getCurrentConf().setConfState(102);
		}

		CallManager.getCore().terminateCall(currentCall); // 不接听
		Conference.setCurrentConf((Conference) null); // 标记当前无会议

		finish();
	}
}
