/*
 * Shows the call screen while a call runs through a matched box and keeps it in step with push
 * events and local broadcasts. ConfEventListener and BoxStateListener are registered with
 * PushClient in onCreate, and endCallReceiver is registered for three broadcast actions; all three
 * are removed in onDestroy. Box pushes set startTime when the call connects and toggle the mute
 * button. A 200 ms timer reads startTime and endTime to show the elapsed time. Ending a call,
 * whether from a broadcast or from hangup, writes a call record with ChatMessage.createCall,
 * clears the Conference and P2pSession globals and finishes the activity.
 */
package cn.com.dormetra.phonecall;

import cn.com.dormetra.R;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.ui.activity.BaseActivity;
import cn.com.dormetra.ui.activity.SessionActivity;
import cn.com.dormetra.ui.layout.CheckableButton;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ApiClient.ApiCallback;
import unnamed.AppContext;
import unnamed.Conference;
import unnamed.FileLogger;
import unnamed.PrefsStore;
import unnamed.PushClient;

/**
 * 通话界面(带物理Box)
 *
 */
public class InCallActivityWithBox extends BaseActivity {

	
	/**
	 * Box mute and unmute pushes update this button with setCheckedWithoutEvent, so
	 * muteChangeListener does not send the same state back to the box.
	 */
	CheckableButton muteButton = null;
	private ImageButton sessionButton;
	private ImageButton hangupButton = null;
	private TextView statusText;
	private TextView durationText;
	private LinearLayout panel = null;
	private long startTime = -1; // 盒子通话接通后设置为当前时间
	/**
	 * Stays 0 while the call runs. It is stamped when the call ends, which freezes the duration
	 * shown, and reset to 0 if the box hangup fails.
	 */
	private long endTime;
	private BoxStateListener boxStateListener;
	private ConfEventListener confListener;
	/**
	 * Created and started in initViews and cancelled in onDestroy.
	 */
	private Timer durationRefresher;
	
	private boolean isIncoming;   // 用户用该字段判断是否是呼入。
	private boolean recordEnabled = true;
	
	/**
	 * Handles end-of-call broadcasts for both conference calls and direct box calls, and closes
	 * the screen when the box is unmatched.
	 */
	private BroadcastReceiver endCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			
			if( action.equals("cn.com.homedoorbroadcast.endConf") ||
				action.equals("cn.com.homedoorbroadcast.p2p.endcall")){

					Log.d("incallactivitywithbox","box released call");

					// Stamped before the early return, so the duration display stops even when the
					// call was already ended elsewhere.
					endTime = System.currentTimeMillis();

					// currentConf(user) 或 P2pSession(box)为空,则表示已经在其它
					// 地方处理过结束了,回到如前的界面
					if ((action.equals("cn.com.homedoorbroadcast.endConf") &&
							Conference.getCurrentConf() == null) ||
							(action.equals("cn.com.homedoorbroadcast.p2p.endcall") &&
									P2pSession.getCurrent() == null)) {
						return;
					}


					// A null sessionId marks a direct box call, logged under the box contact
					// id; otherwise the call is logged against the conference group.
					if(P2pSession.getCurrent() != null && P2pSession.getCurrent().sessionId == null){
						ChatMessage.createCall(String.valueOf(P2pSession.getBox().getId()),
								endTime,startTime,recordEnabled,isIncoming,
								0,true);
					}else if(Conference.getCurrentConf() != null) {					
						ChatMessage.createCall(Conference.getCurrentConf().getGroupId(),
								endTime,startTime,recordEnabled,isIncoming,
								0,false);
					}

					// Clearing both globals after logging means a repeated end broadcast for the
					// same call hits the early return above and is not logged twice.
					Conference.setCurrentConf(null);
					// 重置P2pSession状态
					P2pSession.setCurrent(null);  //断开电话后P2pSesssions被重置

					
					Log.d("incallactivitywithbox","box released call and finish");
					InCallActivityWithBox.this.finish();
				
				
			}else if (action.equals("cn.com.homedoorbroadcast.matchedBox")) {
				// An "unmatch" mode only closes the screen; no call is logged and no session state
				// is cleared.
				String mode = intent.getStringExtra("mode");
				if(mode.equals("unmatch")){
					InCallActivityWithBox.this.finish();
				}
			}
		}
	};
    
	/**
	 * 会控事件
	 *
	 */
	private final class ConfEventListener implements PushClient.EventListener{
		@Override
		public boolean onEvent(String event, JSONObject json, String toId) {
			// A push whose event.id differs from the current session id is ignored. A JSON error,
			// such as a missing event object, also drops the push.
			try {
				JSONObject ev= json.getJSONObject("event");
				if(ev != null){
					String id = ev.getString("id");
					if (!id.equals(P2pSession.getCurrent().sessionId)) {
						return false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			if (event.equals("mx.conf.add_member_notify")) {

			}else if (event.equals("mx.conf.del_member_notify")) {
				
			}else if (event.equals("mx.conf.end_conf_notify")) {
				// The conference was already ended on this side, so no broadcast is sent.
				if (Conference.getCurrentConf() == null) {
					return false;
				}
				
				// Ending is routed through the broadcast, so endCallReceiver does the logging and
				// clearing in one place.
				PhoneCallApplication.getInstance().sendBroadcast(new Intent("cn.com.homedoorbroadcast.endConf"));
				
			}else if (event.equals("mx.conf.add_control")||
					event.equals("mx.conf.del_control")) {
				
			}else if (event.equals("mx.conf.change_video_notify")) {

			}else if (event.equals("mx.conf.mute_member")) {
				
			}
			// Every path returns false, whether or not the event was used.
			return false;
		}
	}
	
	/**
	 * Applies box state pushes to this screen. A push for a box id that is not bound is dropped
	 * after that id is passed to PhoneCallApplication.bindMobile.
	 */
	private final class BoxStateListener implements PushClient.EventListener {
		@Override
		public boolean onEvent(String event, JSONObject json, String toId) {
			if(!MatchedBoxManager.isBoundBoxId(toId)){
				PhoneCallApplication.bindMobile(toId, false);
				return false;
			}
			
			if (event.equals("mx.box.state.push")) {
				String state = null;
				try {
					state = json.getString("state");
				} catch (JSONException e) {
					FileLogger.errorWithThrowable(null, e, "");
				}
				
				// Null when the push has no readable state field.
				if (state == null) {
					return false;
				}
				
				// A released call is not handled here; the screen is closed by the end broadcasts.
				if (state.equals("CallReleased")) {
					 // 会议不在这里处理
					return false;
					
				}else if(state.equals("StreamsRunning")){
					Log.d("incallactivitywithbox","box call connected");
					// Set only when the box reports streaming. From then on the duration timer
					// shows elapsed time, and refreshTitle shows the box name instead of the
					// calling text. View work is posted with runOnUiThread.
					startTime = System.currentTimeMillis();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshTitle();
						}
					});

				}else if (state.equals("mute")) {
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							muteButton.setCheckedWithoutEvent(true);
						}
					});
					
				}else if (state.equals("unmute")) {
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							muteButton.setCheckedWithoutEvent(false);
						}
					});
				}
			}else if(event.equals("mx.box.state.res")){

			}
			return false;
		}
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // 会议事件监听
        confListener = new ConfEventListener();
        // Both push listeners and the receiver are registered here and undone in onDestroy. The
        // box listener is also removed and re-added by the hangup flow.
        PushClient.addListener(confListener, "mx.conf");
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.com.homedoorbroadcast.endConf");
        intentFilter.addAction("cn.com.homedoorbroadcast.p2p.endcall");
        intentFilter.addAction("cn.com.homedoorbroadcast.matchedBox");
        registerReceiver(endCallReceiver, intentFilter);
        
		boxStateListener = new BoxStateListener();
		PushClient.addListener(boxStateListener, "mx.box.state");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		PushClient.removeListener(boxStateListener);
		PushClient.removeListener(confListener);
		if (durationRefresher != null) {
			// Cancelled so that no further duration updates are posted to a destroyed screen.
			durationRefresher.cancel();
		}
		
		unregisterReceiver(endCallReceiver);
		Log.i("incallactivitywithbox","on destroy");
		
	}

	@Override
	public final int getLayoutResId() {
		return R.layout.incall;
	}
	
	@Override
	public final void initViews() {
		muteButton = (CheckableButton) findViewById(R.id.micro);
		hangupButton = (ImageButton) findViewById(R.id.hangup);
		
		panel = (LinearLayout) findViewById(R.id.incall_panel);

		// The microphone and speaker buttons share one listener, which tells them apart by view
		// id.
		muteButton.setOnCheckedChangeListener(muteChangeListener);
		((CheckableButton) findViewById(R.id.speaker)).setOnCheckedChangeListener(muteChangeListener);
		hangupButton.setOnClickListener(hangupClickListener);

        sessionButton = (ImageButton)findViewById(R.id.to_session);
        
        statusText = (TextView)findViewById(R.id.status);
        durationText = (TextView)findViewById(R.id.duration);
        // Hidden until startTime is set; durationTask makes it visible.
        durationText.setVisibility(View.INVISIBLE);
        
        durationRefresher = new Timer("call duration refresher");
        // Runs first after 200 ms and then every 200 ms. durationTask is one TimerTask instance,
        // so scheduling it a second time would throw IllegalStateException; initViews must run
        // only once.
        durationRefresher.schedule(durationTask, 200, 200);
        
    	// The session button shows only while a P2P session exists. A tap opens SessionActivity
    	// only when a conference is current; otherwise it shows a toast.
    	if (P2pSession.hasSession()) {
    		sessionButton.setVisibility(View.VISIBLE);
 
    		sessionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PrefsStore.isDefaultConfWithIm();
					Intent intent = new Intent(InCallActivityWithBox.this,SessionActivity.class);
					if(Conference.getCurrentConf() != null){
						startActivity(intent);
					}else{
						Toast.makeText(InCallActivityWithBox.this, "\u521b\u5efa\u6216\u52a0\u5165\u4f1a\u8bae\u5931\u8d25,\u8bf7\u6302\u65ad\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
					}
				}
			});
    	}else{
    		sessionButton.setVisibility(View.GONE);
    	}
        
        refreshTitle();
	}

	private CompoundButton.OnCheckedChangeListener muteChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			switch (button.getId()) {
			case R.id.micro:
				// The first argument tells the box whether the call is a conference.
				if (Conference.getCurrentConf() != null) {//会议中
					setMuteState(true, isChecked);
				}else{
					setMuteState(false, isChecked);
				}
				break;

			case R.id.speaker:

				final boolean checked = isChecked;
				final InCallActivityWithBox box = InCallActivityWithBox.this;
				// The button is already toggled when this runs. If the box rejects the change, the
				// button is set back to the old state without firing the listener again; success
				// leaves it as toggled.
				MatchedBoxManager.setSpeaker(isChecked, new ApiCallback() {

					@Override
					public void onSuccess(JSONObject json) {

					}

					@Override
					public void onFailure(int statusCode, JSONObject errorJson) {
						box.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((CheckableButton) findViewById(R.id.speaker)).setCheckedWithoutEvent(!checked);
							}
						});
					}
				});


				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Sends the microphone state to the box and, only on failure, reverts muteButton on the UI
	 * thread. The button is never changed here on success.
	 */
	public final void setMuteState(boolean isInConf,boolean isMute){
		final boolean checked = isMute;
		
		MatchedBoxManager.setMicrophone(isInConf,isMute,new ApiCallback() {
			@Override
			public void onSuccess(JSONObject json) {
				
			}
			
			@Override
			public void onFailure(int statusCode, JSONObject errorJson) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						muteButton.setCheckedWithoutEvent(!checked);
					}
				});
			}
		});
	}

	
	private View.OnClickListener hangupClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// Box pushes stop updating this screen once hangup is pressed; they are listened to
			// again if the end dialog is cancelled or the hangup fails.
			PushClient.removeListener(boxStateListener);
			
			// A chairman in a conference with a session id must confirm before the conference is
			// ended for everyone. Any other case hangs up the box directly.
			if(P2pSession.getSessionId() != null  &&
					Conference.getCurrentConf() != null &&
					Conference.getCurrentConf().isSelfChairman()){
				final InCallActivityWithBox box = InCallActivityWithBox.this;
				
				new AlertDialog.Builder(box)
				.setTitle("\u7ed3\u675f\u4f1a\u8bae")
				.setMessage("\u786e\u5b9a\u8981\u7ed3\u675f\u4f1a\u8bae\u5417\uff1f\u6240\u6709\u53c2\u4f1a\u4eba\u5c06\u79bb\u7ebf")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						endTime = System.currentTimeMillis();

						Conference conf = Conference.getCurrentConf();						
						if(conf != null ){
							// On confirmation the call is logged against the conference's call
							// target before anything is torn down.
							ChatMessage.createCall(conf.getCallTargetId(),
								endTime,startTime,recordEnabled,isIncoming,
								0,conf.isTwoParty());
							
							// Without a P2P session, the call is logged and the screen closes, but
							// no end-conference request is sent.
							if(P2pSession.getCurrent() == null){
								box.finish();
								return;
							}
							
							///结束会议
							ApiClient.endConference(true, Conference.getCurrentConf().getConfId(), new ApiCallback() {
								@Override
								public void onSuccess(JSONObject json) {
									FileLogger.debug("conference ended succ");
									box.finish();
								}
								
								@Override
								public void onFailure(int statusCode, JSONObject errorJson) {
									FileLogger.debug("conference ended fail");
									box.finish();
								}
							});
							
							// The globals are cleared and the screen finished right after the
							// request is sent, without waiting for the callback. A later endConf
							// broadcast then returns early instead of logging the call again.
							Conference.setCurrentConf(null);
							// 重置P2pSession状态
							P2pSession.setCurrent(null);
							
							box.finish();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both dismiss paths, the cancel button and back or outside tap, re-add
						// the box listener that was removed at the start of the click.
						PushClient.addListener(boxStateListener, "mx.box.state");
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						PushClient.addListener(boxStateListener, "mx.box.state");
					}
				})
				.show();
				
			} //操作Box
			else{
				endTime = System.currentTimeMillis();
				// With neither a P2P session nor a conference there is nothing to tear down. The
				// box is told to hang up with no callback, and the screen closes at once.
				if (P2pSession.getCurrent() == null && Conference.getCurrentConf() == null) {
					Conference.setCurrentConf(null);
					// 重置P2pSession状态
					P2pSession.setCurrent(null);
					MatchedBoxManager.hangUp(null);
					
					InCallActivityWithBox.this.finish();
					return;
				}

				// This path does not finish the screen itself; it closes later through
				// endCallReceiver or the unmatch broadcast.
				MatchedBoxManager.hangUp(new ApiCallback() {
					@Override
					public void onSuccess(JSONObject json) {

					}
					
					@Override
					public void onFailure(int statusCode, final JSONObject json) {
						FileLogger.debug("hangup box failed. json is"+json);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Resetting endTime to 0 lets durationTask count live time again,
								// and box pushes are listened to once more.
								endTime = 0;
								PushClient.addListener(boxStateListener, "mx.box.state");
							}
						});
					}
				});
			}
		}
	};

	/**
	 * Example: with startTime 10000 and the clock at 75500 while the call runs, (75500 - 10000) /
	 * 1000 gives 65 seconds, which is passed to formatDuration.
	 */
	private TimerTask durationTask = new TimerTask() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A negative startTime means the box has not reported streaming yet.
					if (startTime < 0) {
						durationText.setVisibility(View.INVISIBLE);
						
					}else {
						// Once endTime is set, the shown value stays at endTime - startTime. The
						// difference is cast to int before the division by 1000.
						int sec = endTime > 0 ? (int) (endTime - startTime) / 1000 : (int) (System.currentTimeMillis() - startTime) / 1000;
						durationText.setVisibility(View.VISIBLE);
						durationText.setText(AppContext.formatDuration(sec));
					}	
				}
			});
		}
	};
	
	
	/**
	 * With a session id, the title shows the group name, or "..." if no group is found. Without a
	 * session but with a box, it shows the calling text until connected and then only the box
	 * name. In any other case the text is left unchanged.
	 */
	private void refreshTitle() {
		if (P2pSession.hasSession()) {
			if (P2pSession.getSessionId() != null) {
				ChatGroup group = ChatGroup.findGroupById(
						ChatGroup.stripTempGroupPrefix(P2pSession.getSessionId()));
				String title = null;
				if (group == null) {
					title = "...";
				}else {
					title = group.getDisplayName();
				}
				statusText.setText("\u6b63\u5728\u7fa4<" + title + ">\u7684\u4f1a\u8bae\u4e2d");
			}
		}else if (P2pSession.getBox() != null){
			String title = null;
			title = P2pSession.getBox().getName();
			if (startTime < 0) {
				statusText.setText("\u6b63\u5728\u547c\u53eb " + title);
			} else {
				statusText.setText(title);
			}
		}
	}
}
