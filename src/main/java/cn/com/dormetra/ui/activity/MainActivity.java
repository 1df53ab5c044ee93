/*
 * Hosts the main tabbed screen: a pager of up to four fragments with matching radio-button tabs, a
 * call bar for returning to an ongoing conference or point-to-point call, and a bar showing a
 * paired box. onCreate builds the pages, registers a broadcast receiver and two change listeners,
 * and waits until the call service is ready before setting up the core. It then starts a
 * background thread that loads contacts, groups and the SIP account. Broadcasts, call-state
 * changes and onResume all lead to updateCallBar, which keeps the two bars current. Registrations
 * made in onCreate are undone in onDestroy, and the call-state listener is added in onResume and
 * removed in onPause.
 */
package cn.com.dormetra.ui.activity;

import cn.com.dormetra.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.dormetra.MxService;
import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.entity.FsServer;
import cn.com.dormetra.phonecall.MatchedBoxManager;
import cn.com.dormetra.phonecall.PhoneListener;
import cn.com.dormetra.phonecall.Conversation;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.CallLog;
import cn.com.dormetra.phonecall.CallHelper;
import cn.com.dormetra.phonecall.InCallActivityWithBox;
import cn.com.dormetra.phonecall.LinphoneService;
import cn.com.dormetra.phonecall.P2pSession;
import cn.com.dormetra.phonecall.CallManager;
import cn.com.dormetra.phonecall.StatusNotification;
import cn.com.dormetra.phonecall.SettingsManager;
import cn.com.dormetra.ui.layout.RadioButtonWithBadge;

import com.dtr.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.LinphoneCall;

import unnamed.ActivityHelper;
import unnamed.ApiClient;
import unnamed.AppContext;
import unnamed.AppHelper;
import unnamed.BaseFragment;
import unnamed.Bootstrapper;
import unnamed.BatchedNotifier;
import unnamed.Conference;
import unnamed.ContactListFragment;
import unnamed.FragmentListPagerAdapter;
import unnamed.JoinGroupFragment;
import unnamed.KeepAlive;
import unnamed.FileLogger;
import unnamed.MainMenuFragment;
import unnamed.PrefsStore;
import unnamed.ProgressHandler;
import unnamed.FsServerManager;
import unnamed.SipStats;
import unnamed.StartupTasks;
import unnamed.ServerEnvironment;
import unnamed.SessionListFragment;

/**
 * Implements the call-state callback so that ended or failed calls refresh the call bar.
 */
public class MainActivity extends Activity implements PhoneListener.CallStateListener {
	private RadioButton[] tabButtons;
	private View matchedBoxBar;
	private View callBar;
	private TextView matchedBoxText;
	private Button returnToCallButton;
	/**
	 * Stays null until the first page change, because onPageSelected is the only place that sets
	 * it; onKeyDown checks for that.
	 */
	private BaseFragment currentFragment;
	/**
	 * Holds three or four pages: the session list page is left out in box mode, so the list is
	 * shorter than tabButtons and every tab-to-page conversion subtracts the difference.
	 */
	private List<Fragment> fragments;
	/**
	 * Set through setHandler; onPageSelected sends to it without a null check, so it must be set
	 * before the contacts page is selected.
	 */
	private Handler contactsHandler;
	private ViewPager viewPager = null;
	private FragmentListPagerAdapter pagerAdapter = null;
	/**
	 * Four tab buttons in display order; a button's position in this array, less the number of
	 * omitted pages, is the pager position its click selects.
	 */
	private int[] tabIds = {R.id.main_tab_calls, R.id.main_tab_contacts, R.id.main_tab_groups, R.id.main_tab_mine};
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public final void onPageSelected(int position) {
			// The page position indexes the fragment list; omitted pages shift it against the tab
			// buttons.
			currentFragment = (BaseFragment) fragments.get(position);
			// Maps back from page to tab by adding the number of omitted pages. Example in box
			// mode with three pages: page 0 gives 0 + 4 - 3 = tab 1, the contacts tab.
			int tab = position + tabButtons.length - fragments.size();
			tabButtons[tab].setChecked(true);
			setTitle(tabButtons[tab].getText());
			// 切换到联系人页时通知其刷新
			if (currentFragment instanceof ContactListFragment) {
				Message message = new Message();
				message.what = 1;
				contactsHandler.sendMessage(message);
			}
		}

		@Override
		public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public final void onPageScrollStateChanged(int state) {
		}
	};
	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			// index is the tab's slot in tabIds, or -1 when the id is not found. Example in box
			// mode: the calls tab has index 0, so page is 0 - 1 = -1 and the click is ignored
			// because no page exists for it.
			int index = AppContext.indexOfObjectItem(tabIds, Integer.valueOf(view.getId()));
			int page = index - (tabButtons.length - fragments.size());
			if (index != -1 && page >= 0) {
				viewPager.setCurrentItem(page);
			}
		}
	};
	private int lastIndex = -1;
	/**
	 * Handles the app's own broadcasts plus connectivity changes; registered in onCreate with a
	 * matching filter and unregistered in onDestroy.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("cn.com.homedoorbroadcast.logStatusChanged")) {
				// A login status change closes this screen only when the stored state is now
				// logged out.
				if (!PrefsStore.hasLogin()) {
					finish();
				}
			} else if (action.equals("cn.com.homedoorbroadcast.matchedBox")) {
				updateCallBar();
			} else if (action.equals("cn.com.homedoorbroadcast.newVersion")) {
				String newVersion = PhoneCallApplication.currentHost;
				if (pagerAdapter != null) {
					// The last page is the Mine page; the adapter may not have created it yet, hence the
					// null check.
					MainMenuFragment mine = (MainMenuFragment) pagerAdapter.getFragment(fragments.size() - 1);
					if (mine != null) {
						mine.updateBadge(newVersion);
					}
				}
				// The tab badge is set separately from the Mine page: radius 6 when a value is
				// present, 0 otherwise.
				RadioButtonWithBadge badge = (RadioButtonWithBadge) findViewById(R.id.main_tab_mine);
				if (newVersion != null) {
					badge.setRadius(6.0F);
				} else {
					badge.setRadius(0.0F);
				}
			} else if (action.equals("cn.com.homedoorbroadcast.p2p.endcall")) {
				updateCallBar();
			} else if (action.equals("cn.com.homedoorbroadcast.callerror")) {
				String error = intent.getStringExtra("error");
				int errorCode = intent.getIntExtra("errorcode", 0);
				int resId = R.string.call_error_default;
				// 根据SIP错误码选择提示文字
				if (errorCode == 480) {
					if (!error.contains("NORMAL_CLEARING") && !error.contains("NO_ANSWER")) {
						if (error.contains("NO_USER_RESPONSE")) {
							resId = R.string.call_error_no_user_response;
						}
					} else {
						resId = R.string.call_error_no_answer;
					}
				} else if (errorCode == 603) {
					resId = R.string.call_error_declined;
				} else if (errorCode == 486) {
					resId = R.string.call_error_busy;
				}
				final int messageId = resId;
				// messageId is a final copy of resId because resId is reassigned and the anonymous
				// Runnable can only capture final values; the toast is shown on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						Toast.makeText(MainActivity.this, messageId, Toast.LENGTH_SHORT).show();
					}
				});
			} else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")
					&& !intent.getBooleanExtra("noConnectivity", false)
					&& CallManager.getCore() != null) {
				// Runs only when the broadcast does not report lost connectivity and the core
				// exists, so registrations are refreshed once a connection is present.
				CallManager.getCore().refreshRegisters();
			}
		}
	};
	/**
	 * Events 101 to 103 from contacts all recompute the contacts-tab badge from
	 * CallLog.hasOngoing(); other events are ignored.
	 */
	BatchedNotifier.Listener<Contact> contactListener = new BatchedNotifier.Listener() {
		@Override
		public final void onChanged(Object source, int event, Object[] args) {
			switch (event) {
			case 101:
			case 102:
			case 103:
				((RadioButtonWithBadge) findViewById(R.id.main_tab_contacts)).setRadius(CallLog.hasOngoing() ? 6 : 0);
				break;
			default:
				break;
			}
		}
	};
	BatchedNotifier.Listener<Conversation> callRecordListener = new BatchedNotifier.Listener() {
		@Override
		public final void onChanged(Object source, int event, Object[] args) {
			// Only event 101 updates the calls-tab badge, which gets radius 6 while any
			// conversation has unread items.
			if (event == 101) {
				((RadioButtonWithBadge) findViewById(R.id.main_tab_calls)).setRadius(Conversation.getTotalUnread() > 0 ? 6 : 0);
			}
		}
	};
	/**
	 * Message 4657 is posted from onCallStateChanged, so the call bar is refreshed through this
	 * handler rather than inside the call callback.
	 */
	private ProgressHandler handler = new ProgressHandler(this, new ProgressHandler.MessageCallback() {
		@Override
		public final void onMessage(Message message) {
			switch (message.what) {
			case 4657:
				updateCallBar();
				break;
			default:
				break;
			}
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FileLogger.debug(new Object[]{"in main activity oncreate"});
		setContentView(R.layout.activity_main);
		matchedBoxBar = findViewById(R.id.main_matched_box_bar);
		matchedBoxText = (TextView) findViewById(R.id.main_matched_box_text);
		matchedBoxBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				startActivity(new Intent(MainActivity.this, MatchedBoxActivity.class));
			}
		});
		callBar = findViewById(R.id.main_call_bar);
		returnToCallButton = (Button) findViewById(R.id.main_return_to_call);
		returnToCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				// Checks in priority order. Calls in the core open the session screen with conf
				// set. Otherwise a current conference, and then a current point-to-point session,
				// open the box in-call screen, but only while a box is bound. With no core calls
				// and no box bound, the click does nothing.
				if (CallManager.getCore().getCallsNb() > 0) {
					Intent intent = new Intent(MainActivity.this, SessionActivity.class);
					intent.putExtra("conf", true);
					startActivity(intent);
				} else if (Conference.getCurrentConf() != null) {
					if (MatchedBoxManager.isBound()) {
						startActivity(new Intent(MainActivity.this, InCallActivityWithBox.class)
								.putExtra("mode", "conf"));
					}
				} else if (P2pSession.getCurrent() != null && MatchedBoxManager.isBound()) {
					startActivity(new Intent(MainActivity.this, InCallActivityWithBox.class)
							.putExtra("mode", "p2p"));
				}
			}
		});
		// Precondition: the application must already be initialized, otherwise the assertion
		// throws and the activity fails to start.
		Assert.assertTrue(PhoneCallApplication.isInitialized());
		PhoneCallApplication.setMainStarted(true);
		viewPager = (ViewPager) findViewById(R.id.main_view_pager);
		tabButtons = new RadioButton[4];
		for (int i = 0; i < 4; i++) {
			tabButtons[i] = (RadioButton) findViewById(tabIds[i]);
			tabButtons[i].setOnClickListener(tabClickListener);
		}
		fragments = new ArrayList<>();
		if (!PrefsStore.isBoxMode()) {
			fragments.add(new SessionListFragment());
		}
		fragments.add(ContactListFragment.newInstance());
		fragments.add(new JoinGroupFragment());
		fragments.add(new MainMenuFragment());
		pagerAdapter = new FragmentListPagerAdapter(getFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		// Checks the tab for page 0 directly, since the page-change listener is attached only on
		// the next line and does not run for this first selection. Four pages check tab 0; three
		// pages check tab 1.
		tabButtons[tabButtons.length - fragments.size()].setChecked(true);
		viewPager.setOnPageChangeListener(pageChangeListener);
		// Deferred until the core is ready, because getCore is used inside.
		CallHelper.runWhenServiceReady(new AppContext.EmptyCallback() {
			@Override
			public final void onEmpty() {
				SettingsManager.getInstance();
				// After both calls, auto-initiate and auto-accept are both on: the second call
				// reads the initiate value back and changes only the accept flag.
				CallManager.getCore().setVideoPolicy(true, SettingsManager.isAutoAcceptVideo());
				SettingsManager.getInstance();
				CallManager.getCore().setVideoPolicy(CallManager.getCore().getVideoAutoInitiatePolicy(), true);
				CallManager.getCore().setStaticPicture(getFilesDir().getAbsolutePath() + "/nowebcamCIF.jpg");
				CallManager.getInstance().initialize();
				// Background sync starts only after the core is ready and CallManager is
				// initialized.
				startBackgroundSync();
				StartupTasks.runAfterCoreStarted();
			}
		});
		if (Build.VERSION.SDK_INT >= 19) {
			// 透明状态栏
			Window window = getWindow();
			WindowManager.LayoutParams attributes = window.getAttributes();
			// OR-ing keeps the window's other flags intact.
			attributes.flags |= 0x4000000;
			window.setAttributes(attributes);
		}
		Bootstrapper agent = new Bootstrapper(this);
		agent.init();
		agent.start();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.com.homedoorbroadcast.logStatusChanged");
		filter.addAction("cn.com.homedoorbroadcast.newVersion");
		filter.addAction("cn.com.homedoorbroadcast.matchedBox");
		filter.addAction("cn.com.homedoorbroadcast.p2p.endcall");
		filter.addAction("cn.com.homedoorbroadcast.callerror");
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// The actions here match the branches in receiver; an action added here without a branch
		// there is ignored.
		registerReceiver(receiver, filter);
		Contact.addListener(contactListener);
		Conversation.addListener(callRecordListener);
		startService(new Intent(this, MxService.class));
		StatusNotification.update(this, false);
		PrefsStore.isBoxMode();
		KeepAlive.start();
		// ActivityHelper is set up only in the environment named "public"; onPause and onResume
		// apply the same test.
		if ("public".equals(ServerEnvironment.getEnvName())) {
			ActivityHelper.init();
		}
		// 应用可能被系统禁止后台驻留时提示用户加入白名单
		if (!PrefsStore.isIgnoredAlertSipAlive()) {
			long lastTime = PrefsStore.getLastSipAliveTime();
			long currentTimeMillis = System.currentTimeMillis();
			// A zero last time means none was recorded, so no alert is shown. Otherwise the alert
			// shows when the gap exceeds 3,600,000 ms, one hour: with a last time T and now T plus
			// 90 minutes, it shows.
			if (lastTime != 0L && currentTimeMillis - lastTime > 3600000L) {
				new AlertDialog.Builder(this).setTitle("\u6ce8\u610f")
						.setMessage("\u60a8\u7684\u624b\u673a\u53ef\u80fd\u5df2\u7981\u6b62\u672cAPP\u9a7b\u7559\u5728\u540e\u53f0\uff0c\u53ef\u80fd\u4f1a\u5bfc\u81f4\u60a8\u65e0\u6cd5\u53ca\u65f6\u63a5\u542c\u547c\u53eb\u548c\u53c2\u52a0\u4f1a\u8bae\u3002\u5f3a\u70c8\u5efa\u8bae\u60a8\u5728\u624b\u673a\u7684\u5b89\u5168\u8bbe\u7f6e\u4e2d\u5c06\u672cAPP\u6dfb\u52a0\u81f3\u767d\u540d\u5355\uff08\u4e0d\u540c\u673a\u578b\u7684\u624b\u673a\u8bbe\u7f6e\u65b9\u6cd5\u4e0d\u4e00\u6837\uff09\u3002")
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton("\u77e5\u9053\u4e86\uff0c\u4e0d\u518d\u63d0\u9192",
								new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Only the positive button stores the opt-out; cancel just closes,
								// and the alert can appear again on a later create.
								PrefsStore.setIgnoredAlertSipAlive();
							}
						}).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes the receiver and listener registrations made in onCreate; these calls must stay
		// paired with them.
		unregisterReceiver(receiver);
		Contact.removeListener(contactListener);
		Conversation.removeListener(callRecordListener);
		PrefsStore.isBoxMode();
		super.onDestroy();
	}

	/**
	 * Stores the handler that onPageSelected notifies, with what set to 1, when the contacts page
	 * is selected.
	 */
	public final void setHandler(Handler contactsHandler) {
		this.contactsHandler = contactsHandler;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if ("public".equals(ServerEnvironment.getEnvName())) {
			ActivityHelper.onPause(this);
		}
		// Paired with the add in onResume, so call-state callbacks reach this activity only
		// between resume and pause.
		CallManager.removeListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		StatusNotification.update(this, false);
		updateCallBar();
		// Starts the service if it is not ready; runWhenServiceReady below then waits for it
		// before touching the core.
		if (!LinphoneService.isReady()) {
			startService(new Intent("android.intent.action.MAIN").setClass(this, LinphoneService.class));
		}
		// Removing first keeps a single registration across repeated resumes, whatever addListener
		// does with duplicates.
		CallManager.removeListener(this);
		CallManager.addListener(this);
		CallHelper.runWhenServiceReady(new AppContext.EmptyCallback() {
			@Override
			public final void onEmpty() {
				CallManager.getInstance();
				CallManager.ensureRunning();
				// 有未接听的来电时打开来电界面
				if (CallManager.getCore().getCalls().length > 0
						&& CallManager.getCore().getCalls()[0].getState() == LinphoneCall.State.IncomingReceived) {
					startActivity(new Intent(MainActivity.this, CallIncommingActivity.class));
				}
			}
		});
		if ("public".equals(ServerEnvironment.getEnvName())) {
			ActivityHelper.onResume(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// A fragment may claim a key first. Otherwise Back moves the whole task to the background
		// instead of finishing, so this activity and its pages stay alive. Other keys go to the
		// default handling.
		if (currentFragment == null || !currentFragment.shouldIntercept(keyCode)) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				moveTaskToBack(true);
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.main_menu_scan:
			// onActivityResult matches request code 0 and passes the scan result to the join-group
			// page.
			startActivityForResult(new Intent(this, CaptureActivity.class), 0);
			break;
		case R.id.main_menu_create_group:
			startActivity(new Intent(this, GroupCreatingActivity.class));
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public final void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
		FileLogger.info("onCallStateChanged state=" + state + "--" + message);
		// Refreshes the bar when a call ends, fails or is released; other states are only logged.
		if (state != LinphoneCall.State.OutgoingInit && (state == LinphoneCall.State.CallEnd
				|| state == LinphoneCall.State.Error || state == LinphoneCall.State.CallReleased)) {
			handler.sendEmptyMessage(4657);
		}
	}

	private void fetchSipAccountIfNeeded() {
		// Skips the request once a SIP account has been loaded in this process.
		if (!PhoneCallApplication.sipAccountLoaded) {
			requestSipAccount(2);
		}
	}

	// 获取SIP账号和服务器列表，失败时重试
	private void requestSipAccount(final int retries) {
		// retries counts the remaining attempts. fetchSipAccountIfNeeded passes 2, so a first
		// failure waits 1000 ms and tries again with 1. A second failure goes straight to 0, which
		// marks the account as not loaded and stops.
		if (retries <= 0) {
			PhoneCallApplication.sipAccountLoaded = false;
		} else {
			ApiClient.requestSipAccount(new ApiClient.Callback() {
				@Override
				public final void onFailure(int code, JSONObject object) {
					// Failures are reported as registration events only after an account has been
					// fetched once.
					if (SipStats.accountFetched) {
						AppHelper.reportEvent("sip_register_faile_count");
						AppHelper.reportEventWithParam("sip_register_faile_reason", "errCode", String.valueOf(code));
						PhoneCallApplication.isRegistered = false;
					}
					if (retries > 1) {
						AppContext.sleepQuietly(1000L);
					}
					requestSipAccount(retries - 1);
				}

				@Override
				public final void onSuccess(JSONObject object) {
					FsServer server = null;
					SipStats.accountFetched = true;
					PhoneCallApplication.sipAccountLoaded = true;
					String password = null;
					String username = null;
					try {
						username = object.getString("username");
						password = object.getString("password");
						String host = object.has("host") ? object.getString("host") : null;
						if (object.has("domain")) {
							object.getString("domain");
						}
						// nodes is required, so a response without it raises JSONException. An
						// empty array passes null to updateServerList together with the optional
						// host.
						JSONArray nodes = object.getJSONArray("nodes");
						int length = nodes.length();
						List<FsServer> list;
						if (length > 0) {
							list = new ArrayList<>();
							for (int i = 0; i < length; i++) {
								JSONObject node = nodes.getJSONObject(i);
								FsServer node1 = new FsServer();
								node1.host = node.getString("host");
								node1.domain = node.getString("domain");
								node1.weight = Integer.valueOf(node.getString("weight"));
								node1.type = node.getString("type");
								list.add(node1);
							}
						} else {
							list = null;
						}
						// pickWeightedServer chooses one server from the updated list, and
						// serverUrls is rebuilt from scratch from that list each time.
						FsServer.serverList = FsServerManager.updateServerList(list, host);
						server = FsServerManager.pickWeightedServer(FsServer.serverList);
						FsServer.serverUrls = new ArrayList<>();
						for (FsServer item : FsServer.serverList) {
							FsServer.serverUrls.add(item.toUrl());
						}
					} catch (JSONException e) {
						// On a parse failure the account is marked not loaded, but the finally
						// block still runs.
						FileLogger.error(null, e);
						PhoneCallApplication.sipAccountLoaded = false;
					} finally {
						// Runs on success and parse failure alike. The defaults take whatever was
						// read, possibly null, and registration is attempted with server, which
						// stays null if parsing failed before a server was picked.
						FsServer.defaultUsername = username;
						FsServer.defaultPassword = password;
						FsServerManager.registerSip(server);
					}
				}
			});
		}
	}

	private void startBackgroundSync() {
		// Runs on a new thread; any exception is logged and ends the thread without a retry.
		new Thread(new Runnable() {
			@Override
			public final void run() {
				try {
					reloadContacts();
					requestGroupList();
					refreshGroups();
					fetchSipAccountIfNeeded();
					// After refreshGroups, loads details again for each group whose masked
					// FLAG_REALNAME value is at most 1.
					for (ChatGroup group : ChatGroup.getAllGroups()) {
						if ((group.getFlags() & ChatGroup.FLAG_REALNAME) <= 1) {
							group.loadDetails(false, true, null);
						}
					}
				} catch (Exception e) {
					FileLogger.errorWithThrowable(null, e, "", new Object[0]);
				}
			}
		}).start();
	}

	private static void reloadContacts() {
		Contact.requestContacts(false, null);
	}

	private void requestGroupList() {
		ApiClient.requestGroupList(new ApiClient.Callback() {
			@Override
			public final void onSuccess(JSONObject object) {
				ChatGroup.syncGroups(object);
			}

			@Override
			public final void onFailure(int code, JSONObject object) {
				FileLogger.warn("requestGroup_list failed.");
			}
		});
	}

	private static void refreshGroups() {
		for (ChatGroup group : ChatGroup.getAllGroups()) {
			// Skips groups that have the FLAG_REALNAME bit and already have members; every other
			// group loads its details.
			if ((group.getFlags() & ChatGroup.FLAG_REALNAME) != 0 && group.getMemberCount() > 0) {
				continue;
			}
			group.loadDetails(false, true, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled; super is called for every result.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				JoinGroupFragment.handleScanResult(this, handler, data);
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns true only when a conference with a self member exists and either self is in it or,
	 * with includeP2p, a point-to-point session is current. Without a conference it returns false
	 * even if a point-to-point session exists.
	 */
	private static boolean hasOngoingCall(boolean includeP2p) {
		boolean ongoing = true;
		Conference conference = Conference.getCurrentConf();
		if (conference != null && conference.getSelfMember() != null) {
			if (!conference.getSelfMember().getInConf() && (!includeP2p || P2pSession.getCurrent() == null)) {
				ongoing = false;
			}
		} else {
			ongoing = false;
		}
		return ongoing;
	}

	// 根据当前通话和配对状态刷新顶部提示栏
	private void updateCallBar() {
		// If the first test is true and the second false, the conference exists, self is not in it
		// and a point-to-point session is current, so the button offers a return to that call. The
		// chairman check runs only when self is in the conference.
		if (hasOngoingCall(true)) {
			if (hasOngoingCall(false)) {
				if (Conference.getCurrentConf().isSelfChairman()) {
					returnToCallButton.setText(R.string.main_return_to_conf_host);
				} else {
					returnToCallButton.setText(R.string.main_return_to_conf);
				}
			} else if (P2pSession.getCurrent() != null) {
				returnToCallButton.setText(R.string.main_return_to_call);
			}
			callBar.setVisibility(View.VISIBLE);
			matchedBoxBar.setVisibility(View.GONE);
		} else if (MatchedBoxManager.isBound()) {
			callBar.setVisibility(View.GONE);
			matchedBoxBar.setVisibility(View.VISIBLE);
			Contact box = MatchedBoxManager.boundBox;
			// Uses the box's name when it is non-empty, otherwise a fixed text.
			if (box != null && box.getName().length() != 0) {
				matchedBoxText.setText("\u5df2\u7ecf\u4e0e" + box.getName() + "\u914d\u5bf9");
			} else {
				matchedBoxText.setText("\u5df2\u7ecf\u4e0e\u89c6\u9891\u7ec8\u7aef\u914d\u5bf9");
			}
		} else {
			callBar.setVisibility(View.GONE);
			matchedBoxBar.setVisibility(View.GONE);
		}
	}
}
