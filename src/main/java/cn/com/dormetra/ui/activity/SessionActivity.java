/*
 * Shows one conversation (a one-to-one peer or a group) together with its conference, and switches
 * the screen between a chat input view, a waiting view and a live conference view. initViews picks
 * the conversation from the intent, the saved id or the current conference, and every later change
 * goes through refreshSession, which rebuilds the input fragment and re-subscribes to group
 * updates. Broadcasts, model listeners and handler messages delivered to onMessage all lead into
 * updateConfState, which decides the padding, fragments, join button and wake lock from
 * isCurrentConf. Orientation changes go through applyOrientation, which hides chat input in
 * landscape and passes the rotation to the call core.
 */
package cn.com.dormetra.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import cn.com.dormetra.NotificationHelper;
import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.BluetoothManager;
import cn.com.dormetra.phonecall.CallManager;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.ChatMessage;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Conversation;
import cn.com.dormetra.phonecall.InCallActivityWithBox;
import cn.com.dormetra.phonecall.Session;
import cn.com.dormetra.ui.layout.MxConfFrameLayout;
import cn.com.dormetra.ui.layout.MxFitsSystemWindowsFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

import org.json.JSONObject;
import org.linphone.core.LinphoneCall;

import unnamed.AppContext;
import unnamed.AppHelper;
import unnamed.BatchedNotifier;
import unnamed.Bootstrapper;
import unnamed.CallControlFragment;
import unnamed.CallDialogs;
import unnamed.ChatInputFragment;
import unnamed.ConferenceViewFragment;
import unnamed.ConfTimeoutDialogs;
import unnamed.Conference;
import unnamed.DialogUtils;
import unnamed.FileLogger;
import unnamed.ApiClient;
import unnamed.JsonUtil;
import unnamed.Member;
import unnamed.MainThread;
import unnamed.MediaInfo;
import unnamed.PrefsStore;
import unnamed.PushClient;
import unnamed.ViewUtils;

/**
 * Acts as host for the conference view fragment and as callback target for the chat input
 * fragment; both fragments are created here with this activity passed in.
 */
public class SessionActivity extends BaseActivity implements
		ConferenceViewFragment.ConfHost, ChatInputFragment.ChatInputCallback {

	/**
	 * Root layout whose top padding and inset updatePadding sets from the status bar and action
	 * bar heights.
	 */
	MxFitsSystemWindowsFrameLayout fitsWindowsLayout;
	/**
	 * Container for either the waiting fragment or the conference view fragment; its visibility is
	 * treated elsewhere as "conference screen is showing".
	 */
	MxConfFrameLayout confFrameLayout;
	Button joinButton;
	private View groupInviteView;
	private ConferenceViewFragment confFragment;
	private CallControlFragment waitingFragment;
	private ChatInputFragment sessionFragment;
	/**
	 * Kept so a later "timeoutContinue" broadcast or the end of the conference can dismiss the
	 * dialog opened by a "timeout" broadcast.
	 */
	private Dialog timeoutDialog;
	
	/**
	 * The conversation on screen; it is replaced by onNewIntent and by the two-party-to-group
	 * broadcast, and refreshSession must run after each replacement.
	 */
	Conversation session = null;
	
	/**
	 * Shared receiver for all internal broadcasts; initViews registers it for four actions and
	 * initListeners adds the two-party-to-conference action for peer sessions only.
	 */
	private BroadcastReceiver broadcastReceiver =new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
			case "cn.com.homedoorbroadcast.endConf"://结束会议广播
				final String groupid = intent.getStringExtra("groupID");
				// Hides the join button only when the ended conference belongs to the group this
				// screen shows.
				if (session.hasContact() && session.getContact().getId().equals(groupid)) {
					setJoinButtonVisible(false);
				}
				return;
			case Intent.ACTION_HEADSET_PLUG:
				// The headset state is cached so that updateSpeaker can combine it with the
				// speaker toggle and Bluetooth state.
				headsetPlugged = intent.getIntExtra("state", 0) == 1;
				updateSpeaker();
				return;
			case "cn.com.homedoorbroadcast.confTimeOutOrContinue":
				String timeoutAction = intent.getStringExtra("timeoutAction");
				if (timeoutAction == null) {
					return;
				}
				switch (timeoutAction) {
					case "timeout":
						// 弹出超时对话框
						final String confid = intent.getStringExtra("cn.com.dormetra.phonecall.conf.confid");
						final boolean isChairman = intent.getBooleanExtra("cn.com.dormetra.phonecall.conf.isChairMan", false);
						// The dialog is stored so it can be dismissed by the "timeoutContinue"
						// branch or by dialogListener when the conference ends.
						timeoutDialog = ConfTimeoutDialogs.createTimeoutDialog(SessionActivity.this, isChairman, confid);
						break;
					case "timeoutContinue":
						// 删除对话框
						if (timeoutDialog != null) {
							timeoutDialog.dismiss();
						}
						break;
					default:
						break;
				}
				return;
			case "cn.com.homedoorbroadcast.groupdismissed":		//收到群解散广播
				String dismissGroupID = intent.getStringExtra("cn.com.dormetra.phonecall.Group.groupDissMiss");
				ChatGroup mGroup = session.getContact();
				Conference conf = Conference.getCurrentConf();
				// Reacts only when the dismissed group id matches this conversation's group; the
				// dialog's button sends the user to the main screen and closes this one.
				if (mGroup != null && dismissGroupID != null && (dismissGroupID.equals(mGroup.getId()))){
					DialogUtils.showDialog(context, null, "您所在会议团队已被解散，会议结束",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Intent intent = new Intent(SessionActivity.this, MainActivity.class);
									startActivity(intent);
									finish();
								}
							}
					);
				}
				return;
			case "cn.com.homedoorbroadcast.p2p2ConfReceived":
				Conference currentConf = Conference.getCurrentConf();
				// A two-party call that turns into a group conference is only followed when a
				// conference exists.
				if (currentConf == null) {
					return;
				}
				String ConfID = intent.getStringExtra("confID");
				String currentConfId = currentConf.getConfId();
				FileLogger.verboseFormat("confId:%s, currentConfId:%s, p2pRemote:%d, session contact:%d",
						ConfID, currentConfId, currentConf.getPeer().parseUserId(), session.getPeerId());
				// Both the conference id and the remote user id must match this peer session; then
				// the screen switches to the conversation of the conference's new group.
				if (AppContext.equalsSafe(ConfID, currentConfId) &&
						currentConf.getPeer().parseUserId() == session.getPeerId()) {
					ChatGroup newGroup = currentConf.getGroup();
					if (newGroup != null) {
						session = Conversation.findByContact(newGroup, true);
						refreshSession();
					}
				}
				return;
			}
			// Any action not handled above falls through to here; in development, test or
			// internal-upgrade builds it fails an assertion instead of being ignored.
			if (AppHelper.isDevOrTestEnv() || PrefsStore.isInternalUpgrade()) {
				Assert.assertTrue("Unsupport broadcast", false);
			}
		}
		
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The saved session id is copied into the intent, because initViews reads "savedId" from
		// the intent when "id" is absent.
		if (savedInstanceState != null && savedInstanceState.containsKey("savedId")) {
			getIntent().putExtra("savedId", savedInstanceState.getInt("savedId", -1));
		}
		// The superclass is given null, so it restores no saved state; only the id copied into the
		// intent above survives recreation.
		super.onCreate((Bundle)null);
		
		// The hardware volume keys adjust the voice-call stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the conversation id so onCreate can copy it back into the intent after
		// recreation.
		outState.putInt("savedId", session.getSessionId());
	}

	@Override
	public final int getLayoutResId() {
		//If not expect to display action bar in landscape mode
		boolean toShowActionBar = (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
		if (!toShowActionBar) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		return R.layout.activity_session;
	}
	
	/**
	 * Switches to a different conversation when the new intent names one; an intent carrying the
	 * same id keeps the current one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		FileLogger.verbose(intent, intent.getExtras());
		Conversation s = null;
		if (intent != null) {
			int id = intent.getIntExtra("id", -1);
			if (session == null || id != session.getSessionId()) {
				s = Conversation.findById(id);
			}
		}
		//开一个新的会议，session activity切换到会议
		if (s == null && intent.getBooleanExtra("conf", false)) {
			s = findCurrentSession();
		}
		
		// Both conditions are needed: null would make refreshSession finish the activity, and the
		// same object needs no refresh.
		if (session != s && s != null) {
			session = s;
			refreshSession();
		}
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (session != null) {
			// Everything in the conversation is marked read once the screen is no longer visible.
			session.markAllRead();
		}
	}

	@Override
	protected final void initSystemBars() {
		// set a custom windowbackground
		getWindow().setBackgroundDrawableResource(
				R.drawable.session_conference_background);
		// enable status bar tint
		if (Build.VERSION.SDK_INT >= 19){
			setTranslucentStatus(true);
		}
		// systemBarHelper supplies the status bar height that updatePadding adds to the top
		// padding.
		systemBarHelper = new Bootstrapper(this);
	}

	/**
	 * Computes the top padding as status bar height plus action bar height, for example 24 + 56 =
	 * 80 pixels when both are shown. If the action bar is shown but reports height 0, it has not
	 * been laid out yet, so the call retries itself every 100 ms until retries reaches 0. After
	 * the last retry it gives up without touching the padding.
	 */
	private void updatePadding(final boolean showStatusBar, final boolean showActionBar, final int retries) {
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (showActionBar) {
				actionBar.show();
			} else {
				actionBar.hide();
			}
		}
		int padding = 0;
		if (showStatusBar) {
			padding += systemBarHelper.getConfig().getStatusBarHeight();
		}
		
		if (showActionBar && actionBar != null) {
			int actionbarHeight = actionBar.getHeight();
			if (showActionBar && actionbarHeight == 0) {
				FileLogger.debug("actionbar.height == 0");
				// the action bar is not laid out yet, try again shortly
				if (retries > 0) {
					MainThread.postToMainDelayed(100L, new Runnable() {

						@Override
						public void run() {
							updatePadding(showStatusBar, showActionBar, retries-1);
						}
					});
				}
				return;
			}
			padding += actionbarHeight;
		}
		FileLogger.verbose(showStatusBar, showActionBar, padding);
		fitsWindowsLayout.setPadding(0, padding, 0, 0);
		fitsWindowsLayout.setTopInset(padding);
	}

	/**
	 * Entry point with three retries, so up to about 300 ms of waiting for the action bar layout.
	 */
	final void updatePaddingDefault(boolean showStatusBar, boolean showActionBar) {
		updatePadding(showStatusBar, showActionBar, 3);
	}

	@Override
	public final void initViews() {
		super.initViews();
		fitsWindowsLayout = (MxFitsSystemWindowsFrameLayout)findViewById(R.id.fitsWindowsLayout);
		joinButton = (Button) findViewById(R.id.session_join_btn);
		groupInviteView = findViewById(R.id.session_join_groupinvite);
		confFrameLayout = (MxConfFrameLayout) findViewById(R.id.videogroup);

		// register broadcast receiver
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.com.homedoorbroadcast.endConf");
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		intentFilter.addAction("cn.com.homedoorbroadcast.confTimeOutOrContinue");
		intentFilter.addAction("cn.com.homedoorbroadcast.groupdismissed");
		// On API 33 and later the receiver is registered as not exported, so broadcasts from other
		// apps do not reach it.
		registerInternalReceiver(intentFilter);
	
		
		// The button is made non-clickable here, but showJoinButton later attaches a click
		// listener to it.
		if(joinButton!=null)
			joinButton.setClickable(false);
		
		
		Intent intent = getIntent();
		int id = intent.getIntExtra("id", -1);
		//如果创建activity，则重新创建重新createsession
		if (id == -1) {
			id = intent.getIntExtra("savedId", -1);
		}
		FileLogger.verbose(id);
		
		if (id == -1) {
			session = findCurrentSession();
		} else {
			session = Conversation.findById(id);
		}

		// 团队会议重入
		if (session != null && session.hasContact()) {
			ChatGroup group = session.getContact();
			if (group.hasOpenid() && !group.isSelfNotAttacher()) {
				session.getContact().joinOpenGroup("", new ApiClient.ResultCallback() {
					@Override
					public void onSuccess(JSONObject response) {
						requestConfInfo();
					}

					@Override
					public void onFailure(int error, JSONObject response) {
						if (error == -1) {
							activityHelper.showToast("加入会议失败，您可以再试一次");
						} else {
							activityHelper.showToast("加入会议失败");
						}
						finish();
					}
				}, new ApiClient.ResultCallback() {
					@Override
					public void onSuccess(JSONObject response) {
					}

					@Override
					public void onFailure(int error, JSONObject response) {
						if (error != -1) {
							// 会议已结束
							activityHelper.showToast("会议已结束");
							finish();
						}
					}
				});
			}
		}
		// Non-open sessions announce "online" for this session over push, sending the peer id with
		// flag "contact" or the group name with flag "group"; a dismissed group sets map to null,
		// so nothing is published.
		if (session != null && (!session.hasContact() || !session.getContact().hasOpenid())) {
			if (session.hasPeer() || session.hasContact()) {
				HashMap<String, Object> map = new HashMap<>();
				if (session.hasPeer()) {
					map.put("session_id", String.valueOf(session.getPeerId()));
					map.put("flag", "contact");
				} else if (session.hasContact()) {
					if (session.getContact().isDismissed()) {
						map = null;
					} else {
						map.put("session_id", session.getContactName());
						map.put("flag", "group");
					}
				}
				if (map != null) {
					PushClient.publishToUser(
							Contact.self.getId(), "mx.session.update", "online", map);
				}
			}
		}

		refreshSession();
	}
	
	/**
	 * Maps the current conference to its conversation: two-party conferences by their peer
	 * contact, group conferences by their group id. Returns null when there is no conference, no
	 * peer or an empty group id.
	 */
	private static Conversation findCurrentSession() {
		Conference conf = Conference.getCurrentConf();
		FileLogger.verbose(conf);
		if (conf != null) {
			if (conf.isTwoParty()) {
				Contact peer = conf.getPeerContact();
				if (peer != null) {
					return Conversation.findByPeer(peer, true);
				}
			} else {
				String groupid = conf.getGroupId();
				if (!TextUtils.isEmpty(groupid)) {
					return Conversation.findByContact(
							ChatGroup.getOrCreateGroup(groupid), true);
				}
			}
		}
		return null;
	}
	
	
	
	/**
	 * Applies the current session to the screen; a null session shows an error toast and finishes
	 * the activity. The chat input fragment is replaced rather than reused, because each fragment
	 * is built around one conversation.
	 */
	private void refreshSession() {
		if (session == null) {
			FileLogger.warnFormat("mSession == null");
			ViewUtils.showToastRes(R.string.error_session_info);
			finish();
		} else {
			updateTitle();
			invalidateOptionsMenu();
			updateJoinButton();
		
			// The input container is looked up because the layout in use may not have one; without
			// it no input fragment is created.
			if (findViewById(R.id.inputFragment) != null) {
				if (sessionFragment != null) {
					removeFragment(sessionFragment);
				}
				sessionFragment = new ChatInputFragment(session, this);
				addFragment(R.id.inputFragment, sessionFragment, false, null);
			}
		
			// For groups, membership changes are followed through groupMemberListener, and details
			// are reloaded unless the group is open with the user attached. The member-info fetch
			// only logs its result.
			if (session.hasContact()) {
				Session.addListener(groupMemberListener);
				ChatGroup group = session.getContact();
				if (!group.hasOpenid() || group.isSelfNotAttacher()) {
					group.loadDetails(true, false, null);
				}
				session.getContact().fetchMemberInfo(new ApiClient.ResultCallback() {
					@Override
					public void onSuccess(JSONObject response) {
						if (response == null) {
							FileLogger.info("群成员为空..");
						}
						FileLogger.debug("更新群成员名称成功...");
					}

					@Override
					public void onFailure(int error, JSONObject response) {
						FileLogger.error("更新群成员名称失败..." + error);
					}
				});
			}
		}
	}


	@Override
	public final void initListeners(Activity activity)
	{
		// Each listener added here is removed in onDestroy; the anonymous listener fields they
		// refer to are defined further down.
		Conversation.addListener(sessionListener);
		ChatGroup.addChangeListener(callListener);
		Member.addObserver(conferenceListener);
		if (groupInviteView != null) {
			groupInviteView.setOnClickListener(groupInviteClickListener);
		}
		// The two-party-to-conference broadcast is only relevant when the conversation has a
		// single peer.
		if (session != null && session.hasPeer()) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("cn.com.homedoorbroadcast.p2p2ConfReceived");
			registerInternalReceiver(intentFilter);
		}
	}

	private void registerInternalReceiver(IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(broadcastReceiver, intentFilter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// For groups the join button is hidden first and then shown again only if requestConfInfo
		// finds a running conference; the query runs once after 1.5 s on a timer thread, and the
		// timer cancels itself after that single run.
		if (session.hasContact()) {
			setJoinButtonVisible(false);
			if (session.getContact().containsMember(Contact.self))
			{
				final Timer timer = new Timer("get conf info thread");
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						requestConfInfo();
						timer.cancel();
					}
				}, 1500L);
			}
		}
		if (session.hasPeer()) {
			Contact.requestContacts(true, null);
		}
		// Any pending notification for this conversation is cleared, and the conference UI is
		// rebuilt from the current conference.
		NotificationHelper.cancelSessionNotification(session);
		
		updateConfState(Conference.getCurrentConf());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Orientation is re-applied whenever the window gains focus; applyOrientation returns
			// early if nothing changed.
			applyOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileLogger.info(lastConfiguration, newConfig);
		// Only an actual orientation change triggers re-layout; lastConfiguration starts as an
		// empty Configuration, so the first call compares against its default orientation.
		if (newConfig.orientation != lastConfiguration.orientation) {
			applyOrientation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
		}
		lastConfiguration.setTo(newConfig);
	}
	
	@Override
	public final void toggleOrientation() {
		// The orientation is read before the superclass toggles it, and the opposite value is
		// applied, so the current configuration is not relied on to have updated yet.
		boolean wasLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		super.toggleOrientation();
		applyOrientation(!wasLandscape);
	}
	

	/**
	 * Landscape hides the status bar padding, goes full screen and hides the chat input; portrait
	 * reverses this. The action bar is shown only when no conference of this conversation is
	 * running. isLandscape starts null, so the first call always applies, and later calls with the
	 * same value do nothing.
	 */
	private void applyOrientation(boolean forceLandscape) {
		if (isLandscape != null && isLandscape.booleanValue() == forceLandscape) {
			return;
		}
		isLandscape = forceLandscape;
		
		updatePadding(!forceLandscape, !isCurrentConf(Conference.getCurrentConf()), 3);
		
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		int flags = attrs.flags;
		if (forceLandscape) {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		// Window attributes are written back only when the full-screen flag actually changed.
		if (flags != attrs.flags) {
			getWindow().setAttributes(attrs);
		}
		if (forceLandscape) {
			if (sessionFragment != null) {
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.hide(sessionFragment);
				fragmentTransaction.commitAllowingStateLoss();
			}
		} else {
			if (sessionFragment != null) {
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.show(sessionFragment);
				fragmentTransaction.commitAllowingStateLoss();
			}
		}
		if (Build.VERSION.SDK_INT >= 19){
			setTranslucentStatus(forceLandscape?false:true);
		}
		
		// The call core is given a rotation of 90 for landscape and 0 for portrait; an active call
		// is updated again only when its current parameters have video enabled.
		CallManager.getCore().setDeviceRotation(forceLandscape ? 90 : 0);
		LinphoneCall call = CallManager.getCore().getCurrentCall();
		if (call != null && call.getCurrentParamsCopy().getVideoEnabled()) {
			CallManager.getCore().updateCall(call, null);
		}
		
		Conference conf = Conference.getCurrentConf();
		if (conf != null) {
			Member self = conf.getSelfMember();
			if (self != null) {
				MediaInfo mi = self.getMediaInfo();
				if (mi != null && mi.getVideoView() != null) {
					// The local camera preview of the user's own member is also told the new
					// orientation, when there is one.
					mi.getVideoView().setLocalSurfaceViewOrientation(forceLandscape);
				}
			}
		}
		
		if (confFrameLayout != null) {
			confFrameLayout.setFullScreen(forceLandscape);
		}
	}

	/**
	 * Asks the server whether this group has a running conference and sets the join button from
	 * the answer. The callback's thread is not fixed here, so every view change goes through
	 * runOnUiThread.
	 */
	final void requestConfInfo() {

		if (session.hasContact()) {
			session.getContact().queryInConfStatus(true, new AppContext.BiConsumer() {
				@Override
				public void accept(Object arg1, Object arg2) {
					ChatGroup group = (ChatGroup)arg1;
					JSONObject json = (JSONObject)arg2;
					// Only the IN status is treated as running; any other status, or no JSON even
					// after the group's cached copy is tried, falls through to hide the join
					// button.
					if (group.getInConfStatus().getMatchingStatus() == ChatGroup.InConfStatus.IN) {
						if (json == null) {
							json = group.getInConfJson();
						}
						if (json != null) {
							FileLogger.verbose(json);
							boolean started = JsonUtil.getBoolean(json, "start", true);
							String confID = JsonUtil.optString(json, "confID", null);
							// "start" defaults to true when missing. A conference that reports not
							// started but has a confID is finished through the API instead of
							// being offered. Example: {"start":false,"confID":"x"} takes the
							// finishConf branch, and {"start":false} shows the button.
							if (started || confID == null) {
								final boolean videoConf = JsonUtil.getBoolean(json, "videoConf", false);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showJoinButton(videoConf);
									}
								});

								ChatGroup group2 = session.getContact();
								// The button is shown first and then hidden again when the user is
								// not a member of the group.
								if (group2 != null && group2.hasSelfMember()) {
								} else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											setJoinButtonVisible(false);

										}
									});
								}
							} else {
								ApiClient.finishConf(false, confID, null);
							}
							return;
						}
					}
					FileLogger.verbose();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setJoinButtonVisible(false);
						}
					});
				}
			});
		}
	}

	/**
	 * When the conference frame is already visible the button is hidden; otherwise it is shown,
	 * with a click action and text that depend on the call state read at this moment.
	 */
	private void showJoinButton(final boolean videoConf) {
		if (joinButton != null) {
			// 判断当前会议Activity是否可见
			if (confFrameLayout.getVisibility() == View.VISIBLE) {
				setJoinButtonVisible(false);
			} else {
				// 0: idle, 1: in a conference, 2: in a meeting
				final int callState = PhoneCallApplication.getCallState();
				setJoinButtonVisible(true);
				joinButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(
									final View v) {
								// The click branches are tried in order: bring this conversation's
								// conference to the front, open the in-call screen for this
								// group's meeting, refuse while another conference or call is
								// active, and otherwise rejoin when the group is open or contains
								// the user. callState is captured when the button is shown, not
								// when it is clicked.
								if (Conference.getCurrentConf() != null
										&& callState == 1
										&& isSessionConf(Conference.getCurrentConf()))
								{
									postConfState(Conference
											.getCurrentConf());
								}
								else if (Conference.getCurrentConf() != null && callState == 2
										&& Conference.getCurrentGroup() != null
										&& Conference.getCurrentGroup().getId().equals(session.getContactName()))
								{
									startActivity(new Intent(SessionActivity.this,
											InCallActivityWithBox.class).putExtra("mode", "conf"));
								}
								else if (callState != 0) {
									Toast.makeText(
											SessionActivity.this,
											"您已在其他的会议中,请先结束其他会议",
											Toast.LENGTH_SHORT).show();
								}
								else if (PhoneCallApplication.isInCall())
								{
									Toast.makeText(SessionActivity.this, "您已在呼叫中,请先结束呼叫",
											Toast.LENGTH_SHORT).show();
								}
								// open group 点击图标加入
								else if (session.getContact().hasOpenid() || session.getContact().hasSelfMember()) {
									Conference.rejoinConf(
											session.getContact(), activityHelper, videoConf);
								}

							}
						});

				String confType = videoConf?"视频":"音频";
				// "You are in the … meeting" is shown when the current conference group is this
				// conversation's group and the call state is 1 or 2; otherwise the text invites
				// the user to join. confType is the video or the audio label.
				if ((callState == 2 || callState == 1)
						&& Conference.getCurrentGroup() != null
						&& Conference.getCurrentGroup().getId()
								.equals(session.getContactName())) {
					joinButton.setText("您正在" + confType
							+ "会议中");
				} else {
					joinButton.setText("发现" + confType
							+ "会议.点击加入");
				}

			}
		}
	}

	/**
	 * Compares by object identity: the peer contact for two-party conferences, the group
	 * otherwise.
	 */
	private boolean isSessionConf(Conference conf) {
		if (conf != null) {
			if (conf.isTwoParty()) {
				return session.getPeer() == conf.getPeerContact();
			}
			return session.getContact() == conf.getGroup();
		}
		return false;
	}

	@Override
	public void onDestroy() {
		// Undoes every registration made in initViews and initListeners; the wake lock is also
		// released so it cannot outlive the screen.
		unregisterReceiver(broadcastReceiver);
		Conversation.removeListener(sessionListener);
		ChatGroup.removeChangeListener(callListener);
		Member.removeObserver(conferenceListener);
		Session.removeListener(groupMemberListener);
		
		releaseWakeLock();
		
		if (session != null && session.hasContact()) {
			// The user leaves an open group on exit only when the user is attached to it.
			if (session.getContact().isSelfAttacher()) {
				session.getContact().leaveOpenGroup();
			} else {
				FileLogger.debug("not attacher");
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Starts a call or joins a conference for this conversation; enableHold is passed through
	 * unchanged to the call and join helpers. Nothing happens while this conversation's conference
	 * is running or while the input fragment is missing or reports that it cannot send.
	 */
	@Override
	public final void setHoldEnabled(boolean enableHold) {
		if (isCurrentConf(Conference.getCurrentConf())) {
			activityHelper.showToast("您已经在会议中");
			return;
		}

		if (sessionFragment == null ? false : sessionFragment.canSendMessage()) {
			if (session.hasPeer()) {
				CallDialogs.callContact(SessionActivity.this, session.getPeer(), enableHold, activityHelper);
			} else if (session.hasContact()) {
				final ChatGroup group = session.getContact();
				// For open groups the user is attached to, an IN or MAYBE_IN status rejoins the
				// conference, and any other status goes through the group member check.
				if (group.hasOpenid() && !group.isSelfNotAttacher()) {
					ChatGroup.InConfStatus status = group.getInConfStatus();
					if (status == ChatGroup.InConfStatus.IN || status == ChatGroup.InConfStatus.MAYBE_IN)
					{
						activityHelper.showProgress("正在加入会议...");
						Conference.rejoinConf(group, activityHelper, enableHold);
					} else {
						CallDialogs.checkGroupMember(group, activityHelper, null);
					}
				} else {
					// 直接点击重新加入
					if (joinButton != null && joinButton.getVisibility() == View.VISIBLE) {
						activityHelper.showProgress("正在加入会议...");
						Conference.rejoinConf(group, activityHelper, enableHold);
					} else {
						CallDialogs.callGroup(SessionActivity.this, session.getContact(), enableHold, activityHelper);
					}
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		
		super.onCreateOptionsMenu(menu);
		
		// The conversation menu is built only for sessions without address info; otherwise the
		// method returns false.
		if (session != null && !session.hasAddressInfo()) {
			getMenuInflater().inflate(R.menu.conversation, menu);
			result = true;
			
			// The mention item is always disabled, and it stays visible only for groups with real
			// names.
			menu.findItem(R.id.menu_session_at).setEnabled(false);
			
			if (!session.hasContact() || !session.getContact().isRealName()) {
				menu.findItem(R.id.menu_session_at).setVisible(false);
			}
			
			ChatGroup group = session.getContact();
			// hasContact is checked first, so group is only dereferenced when it exists. Group
			// info shows only for a group that is not dismissed and contains the user.
			menu.findItem(R.id.groupinfo).setVisible(session.hasContact() && !group.isDismissed() && group.hasSelfMember());
			
			menu.findItem(R.id.taddrinfo).setVisible(session.hasPeer());

		}
		
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.groupinfo:
		{
			String contactName = session.getContactName();
			if (contactName != null) {
				Intent intent = new Intent(this, GroupInfoActivity.class);
				intent.putExtra("group", contactName);
				startActivity(intent);
			}
			break;
		}
		case R.id.taddrinfo:
		{
			long peerId = session.getPeerId();
			// A negative peer id means there is no contact to open.
			if (peerId >= 0) {
				Intent intent = new Intent(this, ContactDetailActivity.class);
				intent.putExtra("contact_id", peerId);
				startActivity(intent);
			}
			break;
		}
		// Every other item, the home button included, opens the main screen; the method reports
		// every item as handled.
		default:
		{
			startActivity(new Intent(this, MainActivity.class));
			break;
		}
		}
		return true;
	}

	private void updateTitle() {
		if (getActionBar() == null) return;
		if (session.hasContact()) {
			String name = session.getContact().getName();
			// Blank group names fall back to the default conference label, and the member count is
			// appended, for example "Team(5)".
			if (name == null || name.trim().length() == 0) {
				name = "会议";
			}
			getActionBar().setTitle(
					name + "(" + session.getContact().getMemberCount() + ")");
		} else{
			getActionBar().setTitle(session.getDisplayName());
		}
	}

	/**
	 * Despite its name, this controls the group invite entry: it is visible only for a group
	 * conversation with no running conference of its own for which isSelfOwnedWithMembers(false)
	 * holds.
	 */
	private void updateJoinButton() {
		if (groupInviteView != null) {
			if (isCurrentConf(Conference.getCurrentConf()) || !session.hasContact() ||
					!session.getContact().isSelfOwnedWithMembers(false)){
				groupInviteView.setVisibility(View.GONE);
			}else {
				groupInviteView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Returns true only when the current activity shows this conversation and the app is in the
	 * background.
	 */
	public static boolean isSessionActive(Conversation session) {
		boolean result = false;
		Activity activity = PhoneCallApplication.getCurrentActivity();
		if (activity instanceof SessionActivity
				&& ((SessionActivity)activity).session == session)
		{
			result = !PhoneCallApplication.isAppInForeground();
		}
		return result;
	}

	/**
	 * True when the current activity shows this conversation and the app is in the foreground.
	 */
	public static boolean isCurrentConversation(Conversation session) {
		Activity activity = PhoneCallApplication.getCurrentActivity();
		return activity instanceof SessionActivity && ((SessionActivity)activity).session == session
				&& PhoneCallApplication.isAppInForeground();
	}

	/**
	 * Does nothing when the input fragment has not been created.
	 */
	public final void resendMessage(ChatMessage message) {
		if (sessionFragment != null) {
			sessionFragment.dispatchPendingMessage(message);
		}
	}

	/**
	 * Receives messages posted through activityHelper. The waiting view is shown on 50102 and
	 * 50104; 50101 and 50105 report failure status; 50106 joins the conference carried in msg.obj
	 * using its video flag; 50110 removes the waiting view and unlocks input.
	 */
	@Override
	public final void onMessage(Message msg) {
		FileLogger.verbose(msg.what);
		final Conference conf;
		switch (msg.what) {
		case 50102:
			showConfWaiting();
			activityHelper.showStatus("会议即将开始...");
			break;
		
		case 50101:
			String msgStr = (String)msg.obj;
			// A null message text falls back to the default "failed to start conference, please
			// retry" text.
			if (msgStr == null) {
				msgStr = "发起会议失败，请重试";
			}
			activityHelper.showStatus(msgStr);
			if (waitingFragment != null) {
				waitingFragment.sendDelayedMessage(activityHelper);
			}
			break;
		
		case 50106:
			conf = (Conference)msg.obj;
			activityHelper.sendMessage(10001, null);
			Conference.joinConf(session.getContact(), activityHelper, conf.isVideoConf());
			break;
			
		case 50104:
			showConfWaiting();
			activityHelper.showStatus("正在加入...");
			break;
			
		case 50109: {
			activityHelper.sendMessage(10001, null);
			break;
		}
		
		case 50105:
			activityHelper.showStatus("加入会议失败");
			break;
			
		case 50110:
			if (waitingFragment != null) {
				removeFragment(waitingFragment);
				waitingFragment = null;
			}
			confFrameLayout.setVisibility(View.GONE);
			if (sessionFragment != null) {
				sessionFragment.setInputLocked(false);
			}
			updateJoinButton();
			break;
		
		case 50107:
			activityHelper.showStatus("会议已经结束");
			break;
		
		// session state changed, see sessionListener
		case 20101: {
			// flag is the 'what' value forwarded by sessionListener: 2 closes the screen with an
			// error toast, 3 refreshes the title, and other values are ignored.
			int flag = (Integer)msg.obj;
			if (flag == 2) {
				ViewUtils.showToastRes(R.string.error_session_info);
				finish();
			} else if (flag == 3) {
				updateTitle();
			}
			break;
		}
		
		default:
			break;
		}
	}

	/**
	 * Last configuration seen by onConfigurationChanged, used to detect real orientation changes.
	 */
	Configuration lastConfiguration = new Configuration();
	/**
	 * Tri-state: null until applyOrientation runs for the first time, then the last orientation
	 * applied.
	 */
	Boolean isLandscape = null;
	
	/**
	 * Forwards changes of this conversation to the handler as message 20101 so they are processed
	 * in onMessage.
	 */
	BatchedNotifier.Listener<Conversation> sessionListener = new BatchedNotifier.Listener() {
		@Override
		public final void onChanged(Object object, int what, Object[] args) {
			if ((Conversation) object == session) {
				activityHelper.sendMessage(20101,
						Integer.valueOf(what));
			}
		}
	};

	BatchedNotifier.Listener<ChatGroup> callListener = new BatchedNotifier.Listener() {
		@Override
		public final void onChanged(Object entity, int what, Object[] args) {
			ChatGroup mGroup = (ChatGroup) entity;
			// Group events: 2 and 102 close the screen; 122 closes it only when the first argument
			// is the user; 134 shows a video join button; 135 hides it; any other code refreshes
			// the title and menu.
			if (session != null && session.getContact() == mGroup) {
				switch (what) {
				case 2:
				case 102:
					finish();
					break;
				case 122:
					if (args.length > 0 && args[0] == Contact.self) {
						finish(); // 已经被踢不允许再加入
					}
					break;
				case 134:
					showJoinButton(true);
					break;
				case 135:
					setJoinButtonVisible(false);
					break;
				default:
					updateTitle();
					invalidateOptionsMenu();
					break;
				}
			}
		}
	};

	BatchedNotifier.Listener<Member> conferenceListener = new BatchedNotifier.Listener() {
		@Override
		public final void onChanged(Object entity, int what, Object[] args) {
			final Member member = (Member)entity;
			// Only event 102 of the user's own member rebuilds the conference UI, posted to the UI
			// thread.
			if (member.isMyself() && what == 102) {
				postConfState(Conference.getCurrentConf());
			}
		}
	};
	
	View.OnClickListener groupInviteClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			if (session.hasContact()) {
				// Collects the ids of the sessions returned for this group and hands them to the
				// invite application screen as an integer list; the loop variable shadows the
				// activity's session field.
				ArrayList<Session> applications = Session.findByTypeAndStatus(session.getContact(), true);
				ArrayList<Integer> data = new ArrayList<>();
				for (Session session : applications) {
					data.add(Integer.valueOf(session.getId()));
				}
				Intent intent = new Intent(SessionActivity.this, GroupInviteApplicationActivity.class);
				intent.putExtra("application_list", data);
				startActivity(intent);
			}

		}
	};
	
	BatchedNotifier.Listener<Session> groupMemberListener = new BatchedNotifier.Listener() {
		@Override
		public final void onChanged(Object object, int what, Object[] args) {
			Session session = (Session)object;
			// getType() is compared with this conversation's group by identity; a match refreshes
			// the invite entry.
			if (session.getType() == SessionActivity.this.session.getContact()) {
				updateJoinButton();
			}
		}
	};
	
	/**
	 * Attached to the conference by updateConfState and showConfWaiting. A conference end, or a
	 * change to no conference, clears the timeout dialog, tears down the conference UI, forces
	 * portrait, queries conference info again and restores full padding on the UI thread.
	 */
	private Conference.ConfListenerAdapter dialogListener = new Conference.ConfListenerAdapter() {
		@Override
		public final void onConfEnded(){
			FileLogger.info();
			if (timeoutDialog != null) {
				timeoutDialog.dismiss();
				timeoutDialog = null;
			}
			postConfState(null);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			requestConfInfo();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updatePaddingDefault(true, true);
				}
			});
		}

		@Override
		public final void onConfChanged(Conference conf) {
			if (conf == null) {
				FileLogger.info();
				if (timeoutDialog != null) {
					timeoutDialog.dismiss();
					timeoutDialog = null;
				}
				postConfState(null);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				requestConfInfo();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updatePaddingDefault(true, true);
					}
				});
			}
		}
	};
	
	/**
	 * Lets updateConfState be called from any thread, because it asserts that it runs on the main
	 * thread.
	 */
	private void postConfState(final Conference conf) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateConfState(conf);
			}
		});
	}

	/**
	 * Builds the screen for the given conference: if it belongs to this conversation, it shows the
	 * conference view, hides the join button, locks chat input and holds a wake lock; otherwise it
	 * tears all of that down. Finishing or destroyed activities are skipped, so no fragments are
	 * added after teardown.
	 */
	private void updateConfState(Conference conf) {
		MainThread.assertMainThread();
		if (isFinishing() || destroyed) {
			FileLogger.info("isFinishing() || isDestroyed");
			return;
		}
		
		boolean isCurrentConf = isCurrentConf(conf);
		FileLogger.verbose(isCurrentConf);
		// The action bar is hidden while this conversation's conference runs, and the status bar
		// padding follows the orientation.
		updatePadding((getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE), !isCurrentConf, 3);

		if (sessionFragment != null) {
			sessionFragment.setInputLocked(isCurrentConf);
		}
		
		if (!isCurrentConf) {
			confFrameLayout.setVisibility(View.GONE);
			if (confFragment != null) {
				removeFragment(confFragment);
				confFragment = null;
			}
			
			releaseWakeLock();
			updateJoinButton();
		} else {
			if (waitingFragment != null) {
				removeFragment(waitingFragment);
				waitingFragment = null;
			}
			confFrameLayout.setVisibility(View.VISIBLE);
			setJoinButtonVisible(false);
			updateJoinButton();
			
			if (conf != null) {
				// dialogListener is attached here and in showConfWaiting, so the screen hears
				// about this conference ending.
				conf.addListener(dialogListener);
			}

			// The conference fragment is created once and kept until the conference stops being
			// current.
			if (confFragment == null) {
				confFragment = new ConferenceViewFragment(confFrameLayout, this);
				addFragment(confFrameLayout.getId(),
						confFragment, false, null);
			}
			// Audio setup, playback gain and the wake lock happen once per conference, because
			// releaseWakeLock resets wakeLock to null and removes the same audio listener.
			if (wakeLock == null) {
				CallManager.addAudioListener(this, audioListener);
				CallManager.getInstance().prepareAudio();
				CallManager.getCore().setPlaybackGain(4.0f);
				// 32: proximity screen-off wake lock
				wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).
						newWakeLock(32, "Confline");
				wakeLock.acquire();
			}
		}
	}
	
	/**
	 * Two-party conferences (type 1) count when their peer is this conversation's peer. Group
	 * conferences count when the group ids match and the user's own member is in the conference.
	 * In both cases the conference must not be ended.
	 */
	private boolean isCurrentConf(Conference conf) {
		boolean result = false;
		if (conf != null && session != null) {
			// type 1: two-party conference
			if (conf.getType() == 1) {
				Contact peer = session.getPeer();
				if (peer != null && peer == conf.getPeerContact() &&
						!conf.isEnded())
				{
					result = true;
				}
			} else {
				ChatGroup group = session.getContact();
				if (group != null && group.getId().equals(conf.getGroupId()) &&
						conf.getSelfMember() != null &&
						conf.getSelfMember().getInConf() && !conf.isEnded())
				{
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Shows the waiting fragment in the conference frame with the action bar hidden, and attaches
	 * dialogListener so an ended conference clears the screen.
	 */
	private void showConfWaiting() {
		Conference conf = Conference.getCurrentConf();
		if (conf != null) {
			conf.addListener(dialogListener);
		}
		if (confFrameLayout != null) {
			confFrameLayout.setVisibility(View.VISIBLE);
		}
		updatePaddingDefault(true, false);
		setJoinButtonVisible(false);
		waitingFragment = new CallControlFragment();
		addFragment(confFrameLayout.getId(), waitingFragment, false, null);
	}
	
	final void setJoinButtonVisible(boolean visible) {
		if (joinButton != null) {
			joinButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Context-menu listener that offers a single copy item; the text travels in the item's intent,
	 * and onContextItemSelected copies it.
	 */
	final class CopyMenuListener implements View.OnCreateContextMenuListener {
		
		private String text;
		
		public CopyMenuListener(String s) {
			text = s;
		}
		
		@Override
		public final void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			//transit to SessionActivity
			MenuItem item = menu.add(0, Menu.NONE, 0, "复制");
			Intent intent = new Intent();
			intent.putExtra("text", text);
			item.setIntent(intent);
		}
	}
	
	public final View.OnCreateContextMenuListener createCopyMenuListener(String s) {
		return new CopyMenuListener(s);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.NONE: 
		{
			// Reads back the text stored by CopyMenuListener and puts it on the clipboard as plain
			// text.
			String content = item.getIntent().getStringExtra("text");
			ClipboardManager clipboard = (ClipboardManager)getSystemService(
					CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(null, content);
			clipboard.setPrimaryClip(clip);
			break;
		}
		default:
			return false;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    FileLogger.verbose(keyCode);

	    // forward key event 
		if (confFrameLayout.getVisibility() == View.VISIBLE &&
				confFragment != null && confFragment.shouldIntercept(keyCode)) {
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Non-null only while a conference of this conversation is on screen; updateConfState and
	 * releaseWakeLock both depend on that.
	 */
	PowerManager.WakeLock wakeLock = null;
	
	private void releaseWakeLock() {
		if (wakeLock != null) {
			// The audio listener is removed together with the lock because both were added
			// together in updateConfState.
			CallManager.removeAudioListener(this, audioListener);
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLock = null;
		}
	}
	
	/**
	 * Last speaker toggle reported by the call manager's audio listener.
	 */
	boolean speakerEnabled = false;
	
	CallManager.AudioListener audioListener = new CallManager.AudioListener() {
		@Override
		public final void onAudioStateChanged(boolean toggle) {
			FileLogger.verbose(toggle);
			speakerEnabled = toggle;
			updateSpeaker();
		}
	};
	
	boolean headsetPlugged = false;
	
	/**
	 * Acts only during a conference call. The speaker is enabled only when the toggle is off, no
	 * Bluetooth audio is connected and no headset is plugged in; for example, a plugged headset
	 * always turns it off.
	 */
	private void updateSpeaker() {
		if (Conference.getCurrentConf() != null &&
				Conference.getCurrentConfCall() != null) {
			boolean isBluetoothOn = BluetoothManager.getInstance().isAudioConnected();
			FileLogger.verbose(speakerEnabled,
					isBluetoothOn, headsetPlugged);
			CallManager.getCore().enableSpeaker(!speakerEnabled && !isBluetoothOn && !headsetPlugged);
		}
	}

	/**
	 * Reports whether this conversation's conference is the current, still-running conference.
	 */
	@Override
	public final boolean isInMeeting() {
		return isCurrentConf(Conference.getCurrentConf());
	}
}
