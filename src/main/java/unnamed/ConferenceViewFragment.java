/*
 * Runs the in-call conference screen: a three-page ViewPager (PPT, MAIN, GRID), each page backed
 * by its own controller, plus top and bottom control bars that hide themselves five seconds after
 * the last interaction. initViews binds the views, creates the controllers and registers the
 * conference listener. onActivityViewCreated wires the click handlers, the call and member
 * observers and a broadcast receiver, and onDestroy removes those registrations. Control taps
 * become LinphoneCore calls, ApiClient requests or child activities, and most steps re-read and
 * null-check Conference.getCurrentConf(). currentMode follows the pager and is assigned only in
 * onPageSelected. Member events are forwarded to the current page's controller and also refresh
 * the speaker count and the request-to-speak toggle.
 */
package unnamed;

import cn.com.dormetra.R;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.dormetra.phonecall.CallManager;
import cn.com.dormetra.phonecall.CallUpdater;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Listener;
import cn.com.dormetra.ui.activity.ContactSelectActivity;
import cn.com.dormetra.ui.activity.GroupContactsToPickActivity;
import cn.com.dormetra.ui.activity.MxControlTranslucentActivity;
import cn.com.dormetra.ui.layout.MxConfFrameLayout;
import cn.com.dormetra.ui.layout.MxConfMemberView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreImpl;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;
import org.linphone.mediastream.video.display.GL2JNIView;

/**
 * Implements OnMenuActionListener so a menu action from a member page can pin that member to the
 * main view and return to MAIN.
 */
public final class ConferenceViewFragment extends BaseFragment implements ConfMemberPagerFragment.OnMenuActionListener {
    /**
     * The frame receives layoutListener in onActivityViewCreated, which finishes the orientation
     * switch started in toggleOrientation.
     */
    public ConferenceViewFragment(MxConfFrameLayout mxConfFrameLayout, ConfHost host) {
        this.layoutFrame = mxConfFrameLayout;
        this.host = host;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflation is left to the base class, which calls createContentView; this override only
        // adds a debug log.
        View myFrag = super.onCreateView(layoutInflater, viewGroup, bundle);
        FileLogger.debug();
        return myFrag;
    }

    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.layout_conference_view, viewGroup, false);
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_conference_view;
    }

    /**
     * Must run before onResume and onActivityViewCreated, because both use the views bound here
     * and the grid controller created below.
     */
    @Override
    public void initViews(View contentView) {
        
        topBar = (ViewGroup)contentView.findViewById(R.id.top_bar);
        bottomBar = (ViewGroup)contentView.findViewById(R.id.bottom_bar);
        mainPanel = (ViewGroup)contentView.findViewById(R.id.main_panel);
        controlModeText = (TextView)contentView.findViewById(R.id.control_mode_text);
        confIdText = (TextView)contentView.findViewById(R.id.conf_id_text);
        micToggle = (CheckBox)contentView.findViewById(R.id.mic_toggle);
        inviteButton = (CheckBox)contentView.findViewById(R.id.invite_button);
        screenButton = (CheckBox)contentView.findViewById(R.id.screen_button);
        hangupButton = (CheckBox)contentView.findViewById(R.id.hangup_button);
        gridToggle = (CheckBox)contentView.findViewById(R.id.grid_toggle);
        addMemberButton = (ImageView)contentView.findViewById(R.id.add_member_button);
        cameraSwitchButton = (ImageView)contentView.findViewById(R.id.camera_switch_button);
        fullscreenButton = (ImageView)contentView.findViewById(R.id.fullscreen_button);
        gridContainer = (ViewGroup)contentView.findViewById(R.id.grid_button_container);
        recIndicator = (ImageView)contentView.findViewById(R.id.rec_indicator);
        durationText = (TextView)contentView.findViewById(R.id.mc_time);
        gridButton = (ImageView)contentView.findViewById(R.id.grid_button);
        mainButton = (ImageView)contentView.findViewById(R.id.main_button);
        pager = (ViewPager)contentView.findViewById(R.id.main_view_pager);
        // Fills all ten slots of memberViews, whose length is fixed at 10, from ten video child
        // views in the layout.
        memberViews[0] = (GL2JNIView)contentView.findViewById(R.id.video_child_1);
        memberViews[1] = (GL2JNIView)contentView.findViewById(R.id.video_child_2);
        memberViews[2] = (GL2JNIView)contentView.findViewById(R.id.video_child_3);
        memberViews[3] = (GL2JNIView)contentView.findViewById(R.id.video_child_4);
        memberViews[4] = (GL2JNIView)contentView.findViewById(R.id.video_child_5);
        memberViews[5] = (GL2JNIView)contentView.findViewById(R.id.video_child_6);
        memberViews[6] = (GL2JNIView)contentView.findViewById(R.id.video_child_7);
        memberViews[7] = (GL2JNIView)contentView.findViewById(R.id.video_child_8);
        memberViews[8] = (GL2JNIView)contentView.findViewById(R.id.video_child_9);
        memberViews[9] = (GL2JNIView)contentView.findViewById(R.id.video_child_10);
        // Hands the ten GL views to MxConfMemberView as a shared pool and passes the first view's
        // parent as the pool's container.
        MxConfMemberView.setGL2JNIViewPool(memberViews, memberViews[0].getParent());
        previewView = (SurfaceView)contentView.findViewById(R.id.preview_view);
        // Sets the local camera preview surface used by default; onResume points the core's
        // preview at the same surface when the self member has no view of its own.
        MxConfMemberView.setDefaultPreviewWindow(previewView);
        // With three pages, a limit of 2 keeps every page attached, so swiping from PPT to GRID
        // does not tear down and rebuild the middle page.
        pager.setOffscreenPageLimit(2);
        // Both bars are raised above the pager and the video surfaces that share the frame, so
        // they stay visible over the video.
        topBar.bringToFront();
        bottomBar.bringToFront();
        // A checked mic toggle means muted, taken from the core rather than from any saved state.
        micToggle.setChecked(CallManager.getCore().isMicMuted());

        Conference conf = Conference.getCurrentConf();
        // Without a current conference nothing below runs, so the controllers, the timer and the
        // listener stay unset.
        if (conf == null) {
            FileLogger.error("conf is null,exiting..");
        } else {
            
            ChatGroup chatGroup= conf.getGroup();
            // Real-name groups cannot be extended through the contact picker, so the invite button
            // is removed.
            if(chatGroup != null && chatGroup.isRealName())
            {
                inviteButton.setVisibility(View.GONE);
            }

            // The conference id appears only in development or test environments and is hidden
            // otherwise.
            if(AppHelper.isDevOrTestEnv()){
                confIdText.setText("会议ID:" + conf.getConfId());
            } else {
                confIdText.setVisibility(View.GONE);
            }

            // The bars start hidden, and the speak-mode label is set without a toast because
            // notify is false.
            setControlsVisible(false);
            showSpeakMode(conf.isChairControl(), false);
            refreshConfState();
            // Any earlier timer is cancelled first so that repeated initViews calls never leave
            // two timers running.
            cancelRefreshTimer();
            durationTimer = new Timer("refresh conf duration");
            TimerTask timerTask = new TimerTask() {
                public final void run() {
                    MainThread.runOnMainThread(new Runnable() {
                        public final void run() {

                        }
                    });
                }
            };
            // The task starts at once and repeats every 1000 ms until cancelRefreshTimer runs from
            // onDestroy.
            durationTimer.schedule(timerTask, 0, 1000);
            // Each controller gets the hosting activity and this fragment; getControllerFor maps
            // each ViewMode to one of these three fields.
            pptController = new ConfCameraPageFragment(getBaseActivity(), this);
            mainController = new ScreenFragment(getBaseActivity(), this);
            gridController = new ConfMemberPagerFragment(getBaseActivity(), this, this);
            Conference conf2 = Conference.getCurrentConf();
            if (conf2 == null) {
                FileLogger.error("conf is null,exiting..");
            } else {
                // conferenceListener stays registered until onDestroy removes it from whichever
                // conference is current then.
                conf2.addListener(conferenceListener);
                if (conf2.getCallSession() == null) {
                    FileLogger.error("conf call is null,exiting..");
                }
            }
            // Reports whether a camera was detected as the first flag; the second flag is the same
            // one the video/audio option later sets from its checkbox.
            conf.updateMemberFlags(CameraSupport.detectCamera(), Boolean.valueOf(true), null);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        FileLogger.debug(new Object[]{});
    }

    @Override
    public void onResume() {
        super.onResume();
        FileLogger.debug(new Object[]{});
        // Runs on every resume, but the adapter and the initial mode below are set up only once.
        Conference conf = Conference.getCurrentConf();
        if (conf == null) {
            FileLogger.error("conf is null,exiting..");
            return;
        }
        if (pagerAdapter == null) {
            // getChildFragmentManager exists from API 17, so older devices fall back to the
            // fragment manager of the activity.
            pagerAdapter = new TabPagerAdapter(this, Build.VERSION.SDK_INT >= 17 ?
                    getChildFragmentManager() : getFragmentManager());
            pager.setAdapter(pagerAdapter);
            // Position 1 is MAIN in pageModes, so the pager opens on the main view.
            pager.setCurrentItem(1);
        }
        // currentMode is assigned only when onPageSelected fires, so if no page has been selected
        // yet, MAIN is requested again through the pager.
        if (currentMode == null) {
            switchMode(ConferenceViewFragment.ViewMode.MAIN);
        }
        if (conf.getSelfMember() != null) {
            MediaInfo mediaInfo = conf.getSelfMember().ensureMediaInfo(false);
            // When the self member's media info has no member view, the local preview goes to the
            // fragment's own preview surface.
            if (mediaInfo != null && mediaInfo.getMemberView() == null) {
                CallManager.getCore().setPreviewWindow(previewView);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        FileLogger.debug(new Object[]{});
        // Closes any options popup so it does not outlive the paused screen.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FileLogger.debug(new Object[]{});
        if (Conference.getCurrentConf() != null) {
            Conference.getCurrentConf().removeListener(conferenceListener);
        }
        LinphoneCoreImpl.removeListener(callListener);
        Member.removeObserver(eventListener);
        resetAutoHide();
        cancelRefreshTimer();
        stopBlink();
        // Pairs with registerReceiver in onActivityViewCreated; getActivity() must still be
        // attached at this point.
        getActivity().unregisterReceiver(this.confReceiver);
    }

    @Override
    public void onActivityViewCreated(Activity activity, View rootView) {
        micToggle.setOnClickListener(micClickListener);
        inviteButton.setOnClickListener(micClickListener);
        screenButton.setOnClickListener(micClickListener);
        hangupButton.setOnClickListener(micClickListener);
        // The grid toggle shows or hides the control bars; setControlsVisible updates it silently
        // so this listener does not fire again.
        gridToggle.setOnCheckedChangeListener(controlCheckListener);
        cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                ConferenceViewFragment.this.switchCamera();
            }
        });
        addMemberButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // Opens the group picker only while the grid controller accepts more members; its
                // result comes back as request code 1 in onActivityResult.
                if (ConferenceViewFragment.this.gridController.canAddMember()) {
                    Intent intent = new Intent(ConferenceViewFragment.this.getActivity(), GroupContactsToPickActivity.class);

                    ChatGroup group=Conference.getCurrentConf().getGroup();

                    // The group id extra is added only when the conference belongs to a group.
                    if(group!=null)
                        intent.putExtra("groupid", group.getId());

                    ConferenceViewFragment.this.startActivityForResult(intent, 1);
                }
            }
        });
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                ConferenceViewFragment.this.toggleOrientation();
            }
        });
        gridContainer.setOnClickListener(gridClickListener);
        LinphoneCoreImpl.addListener(callListener);
        Member.addObserver(eventListener);
        this.pager.setOnPageChangeListener(pageChangeListener);
        this.pager.setOnTouchListener(touchListener);
        this.layoutFrame.setOnLayoutListener(layoutListener);
        IntentFilter filter = new IntentFilter();
        // onReceive checks the action again and also requires the broadcast's confID to match the
        // current conference.
        filter.addAction("cn.com.homedoorbroadcast.p2p2ConfReceived");
        getActivity().registerReceiver(confReceiver, filter);
    }

    /**
     * Dispatches bar buttons by view id; screenType and currentPage are only used by the screen
     * button.
     */
    protected final void onControlClick(View view) {
        int screenType = 0;
        int currentPage = 0;
        switch (view.getId()) {
            case R.id.mic_toggle:
                boolean mute;
                LinphoneCore core = CallManager.getCore();
                // Inverts the core's current mute state instead of reading the checkbox, so the
                // core stays the source of truth.
                if (CallManager.getCore().isMicMuted()) {
                    mute = false;
                } else {
                    mute = true;
                }
                core.muteMic(mute);
                // Refreshes the main controller's member views so the local mute indicator follows
                // the change.
                if (mainController != null) {
                    mainController.refreshMemberViews();
                    return;
                }
                return;
            case R.id.invite_button:
                Intent intent = new Intent(getActivity(), ContactSelectActivity.class);
                Conference conf = Conference.getCurrentConf();
                // Invites only when a conference exists and the group check passes.
                if (conf != null && CallDialogs.checkGroupMember(conf.getGroup(), getBaseActivity().getActivityHelper(), "")) {
                    // The array is sized to all members, but members outside the group are
                    // skipped, so unused slots at the end stay 0; five members with two outside
                    // the group give three ids followed by 0, 0.
                    long[] memberIds = new long[conf.getMemberCount()];
                    int count = 0;
                    ChatGroup group=conf.getGroup();
                    for (Map.Entry next : conf.getMembers().entrySet()) {
                        if(group!=null && !group.containsMember(Contact.getById(((Member) next.getValue()).parseUserId())))
                            continue;
                        memberIds[count] = ((Member) next.getValue()).parseUserId();
                        count++;
                    }
                    // The same id array is sent both as the selection and as the fixed selection;
                    // the picker's result is handled as request code 0.
                    intent.putExtra("cn.com.dormetra.selected_contact_ids", memberIds);
                    intent.putExtra("cn.com.dormetra.selected_contact_ids_fixed", memberIds);
                    startActivityForResult(intent, 0);
                    return;
                }
                return;
            case R.id.screen_button:
                // Hides the bars first, then opens the translucent control screen with screen_type
                // 1, 2 or 3 for PPT, MAIN or GRID.
                setControlsVisible(false);
                Intent intent2 = new Intent(getActivity(), MxControlTranslucentActivity.class);
                switch (this.currentMode) {
                    case PPT:
                        screenType = 1;
                        break;
                    case MAIN:
                        screenType = 2;
                        break;
                    case GRID:
                        // Only GRID passes the grid controller's current page; the other modes
                        // send page 0.
                        currentPage = ((ConfMemberPagerFragment) getControllerFor(ViewMode.GRID)).getCurrentPage();
                        screenType = 3;
                        break;
                }
                intent2.putExtra("screen_type", screenType);
                intent2.putExtra("detail_currentPage", currentPage);
                startActivity(intent2);
                return;
            case R.id.hangup_button:
                // With no conference every call is ended directly; two-party calls and calls
                // without a group end without any dialog.
                Conference conf2 = Conference.getCurrentConf();
                if (conf2 == null) {
                    CallManager.getCore().terminateAllCalls();
                } else if (conf2.isTwoParty()) {
                    // A self-chaired two-party conference still in state 0 with no pending refresh
                    // is moved to state 200 before it is ended.
                    if (conf2.getConfState() == 0 && conf2.isSelfChairman() && !conf2.isRefreshNeeded()) {
                        conf2.setConfState(200);
                    }
                    endConference();
                    CallManager.getCore().terminateAllCalls();
                } else if (conf2.getGroup() == null) {
                    CallManager.getCore().terminateAllCalls();
                } else {
                    boolean isSelfAttacher = conf2.getGroup().isSelfAttacher();
                    Member chairman = conf2.getChairman();
                    // The condition reduces to: the self member is the group's attacher, or the
                    // self member is not chairman and a chairman exists and is in the conference.
                    // The leave-or-end choice is shown only when that is false. A plain member
                    // whose chairman is present gets the leave-only confirmation below.
                    if ((isSelfAttacher || !conf2.isSelfChairman() && (chairman == null || chairman.getInConf().booleanValue()) && chairman != null) ?
                            false : true) {
                        DialogUtils.showChoiceDialog(getActivity(), "退出会议", "您想离开会议还是结束当前会议？",
                                "离开会议", new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface arg0, int arg1) {
                                        CallManager.getCore().terminateAllCalls();
                                    }
                                }, "结束会议", new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface arg0, int arg1) {
                                        // Checked again when tapped, since the chairman may have
                                        // joined while the dialog was open; a non-chairman then
                                        // cannot end the conference.
                                        if (Conference.getCurrentConf() != null && !Conference.getCurrentConf().isSelfChairman() &&
                                                Conference.getCurrentConf().isChairmanInConf()) {
                                            ViewUtils.showToast("主席已入会，无法结束会议");
                                        } else {
                                            ConferenceViewFragment.this.endConference();
                                        }
                                    }
                                });
                        return;
                    }
                    DialogUtils.postDialog(getActivity(), "退出会议", "您确认要离开当前会议？",
                            new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface arg0, int arg1) {
                                    CallManager.getCore().terminateAllCalls();
                                }
                            }
                    );
                }
                return;
            default:
        }
    }

    /**
     * Handles the popup option views through popupDismissListener; each branch first re-reads the
     * current conference.
     */
    protected final void onOptionClick(View view) {
        switch (view.getId()) {
            case R.id.video_audio_toggle:
                boolean isChecked = this.videoAudioToggle.isChecked();
                Conference conf = Conference.getCurrentConf();
                if (conf != null) {
                    // Sends the checkbox state as the second member flag, then pushes the change
                    // with updateMss(null).
                    conf.updateMemberFlags(null, Boolean.valueOf(isChecked), null);
                    conf.updateMss((JSONObject)null);
                    return;
                }
                return;
            case R.id.control_toggle:
                boolean isChecked2 = this.controlToggle.isChecked();
                final Conference conf2 = Conference.getCurrentConf();
                // Only the chairman can switch speak mode: checked asks for free speaking and
                // unchecked asks for chair control.
                if (conf2 != null && conf2.isSelfChairman()) {
                    ApiClient.ResultCallback callback = new ApiClient.ResultCallback() {
                        public final void onSuccess(JSONObject response) {
                            FileLogger.debug(new Object[0]);
                        }

                        public final void onFailure(int code, JSONObject data) {
                            ConferenceViewFragment.this.showToast("操作失败，请重试");
                            ConferenceViewFragment.this.runOnUiThread2(new Runnable() {
                                public final void run() {
                                    // On failure the checkbox returns to the conference's actual
                                    // mode, where checked means free speaking, that is not chair
                                    // control; this runs through runOnUiThread2 because it touches
                                    // views.
                                    ConferenceViewFragment.this.controlToggle.setChecked(!conf2.isChairControl());
                                    CheckBox textView = ConferenceViewFragment.this.controlToggle;
                                    String str = "";
                                    if (ConferenceViewFragment.this.controlToggle.isChecked()) {
                                        str = "自由发言";
                                    } else {
                                        str = "控制发言";
                                    }
                                    textView.setText(str);
                                }
                            });
                        }
                    };
                    if (isChecked2) {
                        ApiClient.switchToFreeSpeak(conf2, callback);
                        return;
                    } else {
                        ApiClient.switchToControlSpeak(conf2, callback);
                        return;
                    }
                } else {
                    return;
                }
            case R.id.request_speak_toggle:
                boolean isChecked3 = this.requestSpeakToggle.isChecked();
                Conference conf3 = Conference.getCurrentConf();
                // Requests to speak only make sense under chair control and only for a member who
                // is not chairman.
                if (conf3 != null && conf3.isChairControl() && !conf3.isSelfChairman()) {
                    final Member selfMember = conf3.getSelfMember();
                    if (selfMember == null) {
                        return;
                    }
                    if (isChecked3) {
                        // This code treats isVideoOn as meaning a request is already outstanding,
                        // so no second request is sent.
                        if (selfMember.isVideoOn()) {
                            showToast("已申请发言，待主席同意");
                        } else if (!selfMember.getMute()) {
                            showToast("您未被静音，可直接发言，无需申请");
                        } else {
                            // videoTimestamp serves as the request marker: 1 while the request is
                            // in flight, 2 after success, 0 when cleared, and -1 after a failed
                            // cancellation.
                            selfMember.setVideoTimestamp(1L);
                            final Conference conf4 = conf3;
                            ApiClient.ResultCallback applyCallback = new ApiClient.ResultCallback() {
                                public final void onSuccess(JSONObject response) {
                                    // Moves from 1 to 2 only if the marker is still 1, so a reset
                                    // that happened in the meantime is not overwritten.
                                    if (selfMember.getVideoTimestamp() == 1) {
                                        selfMember.setVideoTimestamp(2L);
                                    }
                                    // Under chair control with no chairman present, the floor is
                                    // taken locally and the marker cleared instead of waiting for
                                    // approval.
                                    if (conf4.isChairControl() && !conf4.isChairmanInConf()) {
                                        selfMember.setFloorTaken(true);
                                        selfMember.setVideoTimestamp(0L);
                                    }
                                }

                                public final void onFailure(int code, JSONObject data) {
                                    ConferenceViewFragment.this.showToast("操作失败，请重试");
                                    selfMember.setVideoTimestamp(0L);
                                }
                            };
                            ApiClient.applySpeak(conf3, true, applyCallback);
                        }
                        return;
                    } else if (selfMember.isVideoOn()) {
                        selfMember.setVideoTimestamp(0L);
                        ApiClient.ResultCallback cancelCallback = new ApiClient.ResultCallback() {
                            public final void onSuccess(JSONObject response) {
                                selfMember.setVideoTimestamp(0L);
                            }

                            public final void onFailure(int code, JSONObject data) {
                                ConferenceViewFragment.this.showToast("操作失败，请重试");
                                selfMember.setVideoTimestamp(-1L);
                            }
                        };
                        ApiClient.applySpeak(conf3, false, cancelCallback);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            default:
        }
    }

    @Override
    public final boolean shouldIntercept(int keyCode) {
        FileLogger.debug(Integer.valueOf(keyCode));
        boolean intercepted = true;
        resetAutoHide();
        switch (keyCode) {
            // Key code 4 is Android's BACK. Visible bars are hidden first; otherwise a requested
            // orientation of 0 (landscape) is switched back. Only when neither applies is BACK
            // passed on.
            case 4:
                if (!isControlsVisible()) {
                    if (this.getBaseActivity().getRequestedOrientation() == 0) {
                        this.toggleOrientation();
                        break;
                    }
                } else {
                    this.setControlsVisible(false);
                    break;
                }
                intercepted = false;
                break;
            // Key code 82 is MENU, which flips the visibility of the bars.
            case 82:
                this.setControlsVisible(!isControlsVisible());
                break;
            default:
                intercepted = false;
                break;
        }
        return intercepted;
    }

    final boolean isControlsVisible() {
        // 0 is View.VISIBLE; a null top bar counts as hidden.
        return this.topBar != null && this.topBar.getVisibility() == 0;
    }

    public final void setControlsVisible(boolean visible) {
        this.topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Sets the grid toggle while its listener is suppressed, because that listener calls this
        // method and would recurse.
        ViewUtils.setCheckedSilently(this.gridToggle, visible, this.controlCheckListener);
        if (visible) {
            this.micToggle.requestFocus();
            Conference conf = Conference.getCurrentConf();
            if (conf != null) {
                LinphoneCore core = CallManager.getCore();
                this.micToggle.setChecked(core.isMicMuted());
            }
            // The add-member button appears only when the grid controller allows additions and the
            // conference is not two-party; in the two-party case its visibility is left unchanged.
            if (this.gridController.canAddMember()) {
                if (conf != null && !conf.isTwoParty()) {
                    this.addMemberButton.setVisibility(View.VISIBLE);
                }
            } else {
                this.addMemberButton.setVisibility(View.INVISIBLE);
            }
        }
        // The current page controller is told about the new state whether the bars were shown or
        // hidden.
        BaseFragment2 currentController = getCurrentController();
        if (currentController != null) {
            currentController.onEnabledChanged(visible);
        }
        resetAutoHide();
    }

    /**
     * Cancels any pending hide on the title bar's handler, then posts a new one 5000 ms ahead only
     * while the bars are visible and the activity is not finishing; with no handler there is no
     * auto-hide.
     */
    private void resetAutoHide() {
        ProgressHandler handler = getTitleBar();
        if (handler != null) {
            handler.removeCallbacks(this.autoHideTask);
        }
        if (isControlsVisible() && !getActivity().isFinishing()) {
            ProgressHandler handler2 = getTitleBar();
            if (handler2 == null)
                return;
            handler2.postDelayed(this.autoHideTask,5000);
        }
    }

    /**
     * Without a conference id the conference is ended locally and all calls are dropped at once;
     * otherwise the server is asked to end it.
     */
    final void endConference() {
        Conference conf = Conference.getCurrentConf();
        if (conf != null) {
            if (conf.getConfId() == null) {
                conf.endConfRemote(true, null);
                CallManager.getCore().terminateAllCalls();
                return;
            }
            // The session is captured before the request so a failure ends the call that was
            // active when the request was made.
            final LinphoneCall session = conf.getCallSession();
            ApiClient.ResultCallback callback = new ApiClient.ResultCallback() {
                public final void onSuccess(JSONObject response) {
                }

                public final void onFailure(int code, JSONObject data) {
                    // Code -1 keeps the call and asks the user to retry; any other failure ends
                    // the captured session if there is one.
                    if (code == -1) {
                        ViewUtils.showToast("结束会议失败，请重试");
                    } else if (session != null) {
                        CallManager.getCore().terminateCall(session);
                    }
                }
            };
            conf.endConfRemote(false, callback);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Conference lConf;
        super.onActivityResult(requestCode, resultCode, data);
        lConf = Conference.getCurrentConf();
        // Request 0 comes from the invite picker, request 1 from the group member picker.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                if (lConf != null) {
                    long[] selectedIds = data.getLongArrayExtra("cn.com.dormetra.selected_contact_ids");
                    final boolean twoParty = lConf.isTwoParty();
                    HashSet<Contact> set = new HashSet<>();
                    HashSet<Member> memberContactSet = new HashSet<>();
                    Map<String, Member> currentMembers = lConf.getMembers();
                    // Member keys are user ids as strings, so already present ids are skipped;
                    // choosing ids 7 and 9 when 7 is already a member adds only 9.
                    for (long id : selectedIds) {
                        Contact contact = Contact.getById(id);
                        if (!currentMembers.containsKey(String.valueOf(id))) {
                            Member member = contact.toContactRecord();
                            memberContactSet.add(member);
                            // New members are added to the conference before the invite request,
                            // whether or not it succeeds.
                            lConf.addMember(member);
                            set.add(contact);
                        }
                    }
                    if (memberContactSet.size() == 0) {
                        showToast("未选择新的会议成员");
                    } else if (twoParty) {
                        FileLogger.debug(memberContactSet);
                        getTitleBar().showProgress("正在添加与会人...");
                        ApiClient.ResultCallback callback = new ApiClient.ResultCallback() {
                            @Override
                            public final void onSuccess(JSONObject jsonObject) {
                                FileLogger.debug("add extra member success" + jsonObject);
                                getTitleBar().dismissProgress("已发送邀请");
                            }

                            @Override
                            public final void onFailure(int status, JSONObject response) {
                                FileLogger.debug(new Object[]{"add extra member failed"});
                                getTitleBar().dismissProgress("添加失败，请重试");
                            }
                        };
                        ApiClient.inviteMembers(Conference.getCurrentConf(), memberContactSet, callback);
                    } else {

                        ChatGroup group = ChatGroup.findGroupById(lConf.getGroupId());
                        if(group!=null)
                        {
                            if(!group.isRealName()){
                                group.addMembers(set, null);
                            }
                        }

                        ApiClient.inviteMembers(Conference.getCurrentConf(), memberContactSet, null);
                        BaseFragment2 controller = getCurrentController();
                        if (controller != null) {
                            controller.onSelectionChanged(memberContactSet);
                        }
                    }
                }
            } else if (requestCode == 1 && lConf != null) {
                setControlsVisible(false);
                // Reads contact_id with a default of 0 and asks the grid controller to select the
                // matching member after hiding the bars.
                Member recordByUserId = lConf.getMemberById(data.getLongExtra("contact_id", 0L));
                gridController.selectMember(recordByUserId);
            }
        }
    }

    private void cancelRefreshTimer() {
        if (durationTimer != null) {
            durationTimer.cancel();
            // The field is cleared so a second call does nothing.
            durationTimer = null;
        }
    }

    protected final void switchCamera() {
        resetAutoHide();
        try {
            // Moves to the next camera index and wraps around: device 1 with two cameras becomes
            // 0.
            int device = (CallManager.getCore().getVideoDevice() + 1)
                    % AndroidCameraConfiguration.retrieveCameras().length;
            CallManager.getCore().setVideoDevice(device);
            // Refreshes the camera and updates the current call so the newly chosen device is
            // used.
            CallUpdater.refreshCamera();
            CallUpdater.updateCurrentCall();
        } catch (ArithmeticException e) {
            // thrown by the modulo when no camera is available
            FileLogger.error("Cannot swtich camera : no camera");
        }
    }

    protected final void toggleOrientation() {
        FileLogger.debug(new Object[0]);
        setControlsVisible(false);
        Conference conf = Conference.getCurrentConf();
        if (conf != null) {
            // Orientation 2 is landscape; the icon and description describe the state after the
            // toggle, so leaving landscape shows the fullscreen icon.
            boolean landscape = getResources().getConfiguration().orientation == 2;
            if (landscape) {
                fullscreenButton.setImageResource(R.drawable.conf_btn_fullscreen);
                fullscreenButton.setContentDescription("全屏");
            } else {
                fullscreenButton.setImageResource(R.drawable.conf_btn_exit_fullscreen);
                fullscreenButton.setContentDescription("退出全屏");
            }
            // pending and the expected portrait flag are read by layoutListener, which brings the
            // pager back once the frame reports the new position.
            layoutState.pending = true;
            layoutState.portrait = !landscape;
            // The pager and each controller's content stay hidden until layoutListener calls
            // showDelayed on every controller.
            pager.setVisibility(View.GONE);
            for (ViewMode mode : pageModes) {
                getControllerFor(mode).hideContent();
            }
            // member videos stay paused until their views are laid out again
            for (Member member : conf.getMembers().values()) {
                MediaInfo mediaInfo = member.getMediaInfo();
                if (mediaInfo != null && mediaInfo.getMemberView() != null && !member.isMyself()) {
                    final MxConfMemberView memberView = mediaInfo.getMemberView();
                    memberView.setPause(true);
                    // A one-shot listener: it removes itself after the first layout pass that
                    // reports a change.
                    memberView.setOnLayoutListener(new ViewUtils.LayoutChangeListener() {
                        public final void onLayoutChanged(boolean changed, int left, int top, int right, int bottom) {
                            if (changed) {
                                FileLogger.debug(Boolean.valueOf(changed), Integer.valueOf(left), Integer.valueOf(top),
                                        Integer.valueOf(right), Integer.valueOf(bottom));
                                memberView.setPause(false);
                                memberView.setOnLayoutListener(null);
                            }
                        }
                    });
                }
            }
            // The activity performs the actual rotation, after all the hiding steps above.
            getBaseActivity().toggleOrientation();
        }
    }

    // Pauses or resumes the remote member videos
    private void setMemberVideosResumed(boolean resumed) {
        // controlsEnabled holds the last applied state, so repeated move events do not walk the
        // member list again; the self member is left alone.
        if (controlsEnabled != resumed) {
            controlsEnabled = resumed;
            Conference conf = Conference.getCurrentConf();
            if (conf != null) {
                for (Member mbr : conf.getMembers().values()) {
                    MediaInfo mediaInfo = mbr.getMediaInfo();
                    if (mediaInfo != null && mediaInfo.getMemberView() != null && !mbr.isMyself()) {
                        mediaInfo.getMemberView().setPause(!resumed);
                    }
                }
            }
        }
    }

    private void refreshConfState() {
        Conference conf = Conference.getCurrentConf();
        if (conf != null) {
            // The count comes from countVideoOn; zero hides the container and stops the blink, any
            // other value shows it in durationText and starts the blink.
            int pendingCount = conf.countVideoOn();
            if (pendingCount == 0) {
                gridContainer.setVisibility(View.GONE);
                stopBlink();
            } else {
                // Any running blink timer is stopped before a new one starts, so at most one blink
                // timer exists at a time.
                stopBlink();
                recIndicator.setVisibility(View.VISIBLE);
                blinkTimer = new Timer();
                // The indicator alternates between visible and invisible each second, starting one
                // second after it is first shown.
                blinkTimer.schedule(new TimerTask() {
                    public final void run() {
                        runOnUiThread2(new Runnable() {
                            public final void run() {
                                boolean shown = recIndicator.getVisibility() == View.VISIBLE;
                                recIndicator.setVisibility(shown ? View.INVISIBLE : View.VISIBLE);
                            }
                        });
                    }
                }, 1000L, 1000L);
                gridContainer.setVisibility(View.VISIBLE);
                durationText.setText(String.valueOf(pendingCount));
            }
            if (requestSpeakToggle != null) {
                // The request toggle is shown only when requests are enabled, the self member is
                // not chairman and the conference is under chair control; its checked state and
                // label follow the self member's isVideoOn.
                boolean canRequest = !conf.isSpeakRequestDisabled() && !conf.isSelfChairman() && conf.isChairControl();
                boolean requested = conf.getSelfMember() != null && conf.getSelfMember().isVideoOn();
                requestSpeakToggle.setVisibility(canRequest ? View.VISIBLE : View.GONE);
                requestSpeakToggle.setChecked(requested);
                requestSpeakToggle.setText(requested ? "取消申请" : "申请发言");
            }
        }
    }

    private void stopBlink() {
        // Leaves the indicator invisible whether or not a timer was running.
        recIndicator.setVisibility(View.INVISIBLE);
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer = null;
        }
    }

    /**
     * Always updates the label; a toast naming the new mode appears only when notify is true, as
     * it is for listener changes but not at setup.
     */
    private void showSpeakMode(final boolean chairControl, final boolean notify) {
        runOnUiThread2(new Runnable() {
            public final void run() {
                controlModeText.setText(chairControl ? "控制发言" : "自由发言");
                if (notify) {
                    if (chairControl) {
                        showToast("会议已切换为控制发言模式");
                    } else {
                        showToast("会议已切换为自由发言模式");
                    }
                }
            }
        });
    }

    /**
     * Pager positions follow pageModes: PPT 0, MAIN 1, GRID 2.
     */
    public enum ViewMode {
        PPT,
        MAIN,
        GRID;

        
    }

    public interface ConfHost {
    }

    /**
     * pending is set by toggleOrientation and cleared by layoutListener; portrait is the
     * orientation that the next layout is expected to show.
     */
    final class LayoutState {
        boolean pending = false;
        boolean portrait = false;

        LayoutState() {
        }
    }

    /**
     * Always 3, the number of entries in pageModes.
     */
    public static final int pageCount() {
        return pageModes.size();
    }

    public final ViewMode getCurrentMode() {
        return this.currentMode;
    }

    /**
     * Returns null for a null mode, and a null controller before initViews creates them.
     */
    public final BaseFragment2 getControllerFor(ViewMode mode) {
        BaseFragment2 controller = null;
        if (mode != null) {
            switch (mode) {
                case PPT:
                    controller = pptController;
                    break;
                case MAIN:
                    controller = mainController;
                    break;
                case GRID:
                    controller = gridController;
                    break;
                default:
                    break;
            }
        }
        return controller;
    }

    public final BaseFragment2 getCurrentController() {
        return getControllerFor(this.currentMode);
    }

    /**
     * Does not set currentMode; it posts setCurrentItem, and onPageSelected records the mode when
     * the pager moves. Requesting GRID selects position 2, and requests for null or the current
     * mode are ignored.
     */
    public final void switchMode(final ViewMode mode) {
        if (mode != this.currentMode && mode != null) {
            FileLogger.debug(mode);
            MainThread.runOnMainThread(new Runnable() {
                public final void run() {
                    ConferenceViewFragment.this.pager.setCurrentItem(pageModes.indexOf(mode));
                }
            });
        }
    }

    public final BaseFragment2 getControllerAt(int i) {
        FileLogger.debug(Integer.valueOf(i));
        // Maps a pager position to its controller; a position outside 0 to 2 makes ArrayList.get
        // throw.
        return getControllerFor(pageModes.get(i));
    }

    /**
     * Posted by resetAutoHide and removed again there before each repost.
     */
    private Runnable autoHideTask = new Runnable() {
        public final void run() {
            ConferenceViewFragment.this.setControlsVisible(false);
        }
    };

    public final void toggleControls() {
        setControlsVisible(!isControlsVisible());
    }

    public final void toggleControlsVisibility() {
        this.setControlsVisible(!this.isControlsVisible());
    }

    public final void hideControls() {
        // Acts only when the bars are visible, so an already hidden state neither restarts
        // auto-hide nor notifies the controller.
        if (isControlsVisible()) {
            setControlsVisible(false);
        }
    }

    public final void flipControls() {
        setControlsVisible(!isControlsVisible());
    }

    /**
     * Index in this list is the pager position, used by switchMode, getControllerAt and
     * onPageSelected.
     */
    static ArrayList<ViewMode> pageModes = new ArrayList<>();

    static {
        pageModes.add(ViewMode.PPT);
        pageModes.add(ViewMode.MAIN);
        pageModes.add(ViewMode.GRID);
    }

    Timer durationTimer;
    private ConferenceViewFragment.ViewMode currentMode = null;
    MxConfFrameLayout layoutFrame;
    ConferenceViewFragment.ConfHost host;
    ViewGroup topBar;
    ViewGroup bottomBar;
    ViewGroup mainPanel;
    TextView controlModeText;
    TextView confIdText;
    CheckBox micToggle;
    CheckBox inviteButton;
    CheckBox screenButton;
    CheckBox hangupButton;
    CheckBox gridToggle;
    PopupWindow popupWindow;
    CheckBox videoAudioToggle;
    CheckBox controlToggle;
    CheckBox requestSpeakToggle;
    ImageView cameraSwitchButton;
    ImageView addMemberButton;
    ImageView fullscreenButton;
    ViewGroup gridContainer;
    ImageView recIndicator;
    TextView durationText;
    ImageView gridButton;
    ImageView mainButton;
    private ViewPager pager;
    private TabPagerAdapter pagerAdapter;
    ConfCameraPageFragment pptController;
    ScreenFragment mainController;
    ConfMemberPagerFragment gridController;
    GL2JNIView[] memberViews=new GL2JNIView[10];
    private SurfaceView previewView;
    /**
     * True while remote member videos are running; only setMemberVideosResumed reads or writes it.
     */
    private boolean controlsEnabled = true;
    Timer blinkTimer = null;
    /**
     * Restarts the auto-hide delay before dispatching, so each button tap keeps the bars up for
     * another five seconds.
     */
    View.OnClickListener micClickListener = new View.OnClickListener() {
        public final void onClick(View view) {
            resetAutoHide();
            onControlClick(view);
        }
    };
    View.OnClickListener popupDismissListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // The option is handled immediately; the popup closes 300 ms later, and only if it
            // still exists then.
            MainThread.postToMainDelayed(300, new Runnable() {
                public final void run() {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            });
            onOptionClick(v);
        }
    };
    Conference.ConfListenerAdapter conferenceListener = new Conference.ConfListenerAdapter() {
        public final void onMemberAdded(Member member) {
            if (member.isMyself() || Conference.getCurrentConf() != null) {
            }
        }

        // Stream labels of the removed member's media and share info are reset to -1.
        public final void onMemberRemoved(Member member) {
            FileLogger.debug("deleting member: " + member.getDisplayName());
            if (member.getMediaInfo() != null) {
                member.getMediaInfo().setStreamLabel(-1);
            }
            if (member.getShareInfo() != null) {
                member.getShareInfo().setStreamLabel(-1);
            }
        }

        public final void onPptStarted(final Member sharer, final Member viewer) {
            FileLogger.debug(new Object[0]);
            // Switches to PPT when a share starts, with a toast naming the sharer, unless PPT is
            // already showing.
            if (getCurrentMode() != ViewMode.PPT) {
                MainThread.runOnMainThread(new Runnable() {
                    public final void run() {
                        ViewUtils.showToast(String.valueOf(sharer.getDisplayName()) + " 已开始共享屏幕,为您自动切换");
                    }
                });
                switchMode(ViewMode.PPT);
            }
        }

        public final void onPptEnded() {
            // Returns to MAIN only if the user is still on PPT when sharing ends.
            if (getCurrentMode() == ViewMode.PPT) {
                switchMode(ViewMode.MAIN);
            }
        }

        public final void onLabelValue(final int oldVal, final int newVal) {
            if (oldVal != newVal) {
                Conference conf = Conference.getCurrentConf();
                if (conf != null && conf.getSelfMember() != null && conf.getSelfMember().getMediaInfo() != null) {
                    final String qualityText = conf.getSelfMember().getMediaInfo().getQualityText();
                    runOnUiThread2(new Runnable() {
                        public final void run() {
                            // Only a decrease produces a toast: 3 to 1 reports the new quality
                            // text, 1 to 0 reports the video turned off, and 1 to 3 shows nothing.
                            if (oldVal > newVal) {
                                if (newVal != 0) {
                                    ViewUtils.showToast("上传带宽不足，您的画质被调整为：" + qualityText);
                                } else {
                                    ViewUtils.showToast("上传带宽不足，为保证通话质量，您的视频已被关闭");
                                }
                            }
                        }
                    });
                }
            }
        }

        public final void onStreamValue(int label, int value) {
            // Only label -1 is reported: value 2 means quality was lowered, and any other value
            // means it was raised.
            if (label == -1) {
                if (value == 2) {
                    MainThread.runOnMainThread(new Runnable() {
                        public final void run() {
                            ViewUtils.showToast("已根据网络情况下调视频质量");
                        }
                    });
                } else {
                    MainThread.runOnMainThread(new Runnable() {
                        public final void run() {
                            ViewUtils.showToast("已根据网络情况上调视频质量");
                        }
                    });
                }
            }
        }

        public final void onChairControlChanged(boolean chairControl) {
            showSpeakMode(chairControl, true);
        }
    };
    /**
     * Registered in onActivityViewCreated and removed in onDestroy.
     */
    Listener callListener = new Listener() {
    };
    BatchedNotifier.Listener<Member> eventListener = new BatchedNotifier.Listener<Member>() {
        // Every event goes to the current controller first; this fragment then handles event 103
        // (speaker state) and event 106 for the self member (video/audio toggle).
        public final void onChanged(Member member, int event, Object... params) {
            BaseFragment2 controller = getCurrentController();
            if (controller != null) {
                controller.onNotify(member, event, params);
            }
            Conference conf = Conference.getCurrentConf();
            if (conf != null) {
                boolean isAudioChecked = true;
                switch (event) {
                    case 103:
                        refreshConfState();
                        return;
                    case 106:
                        if (member.isMyself() && videoAudioToggle != null) {
                            Member selfMember = conf.getSelfMember();
                            // The toggle is checked only when a self member exists whose audio is
                            // enabled and whose video is allowed.
                            if (selfMember == null || !selfMember.isAudioEnabled() || !selfMember.isVideoAllowed()) {
                                isAudioChecked = false;
                            }
                            CheckBox checkBox = videoAudioToggle;
                            if(checkBox!= null)
                                checkBox.setChecked(isAudioChecked);
                            videoAudioToggle.setText(isAudioChecked ? "切到音频会议" : "切到视频会议");
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        }
    };
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        public final void onPageScrollStateChanged(int position) {
        }

        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixel) {
        }

        // Hides the outgoing controller using the old mode before currentMode changes, then shows
        // the controller for the new position.
        public final void onPageSelected(int position) {
            boolean showPanel = true;
            FileLogger.debug(Integer.valueOf(position));
            BaseFragment2 currentController = getCurrentController();
            if (currentController != null) {
                currentController.hide();
            }
            currentMode = pageModes.get(position);
            BaseFragment2 controllerAt = getControllerAt(position);
            if (controllerAt != null) {
                controllerAt.show2();
            }
            // Position 2 (GRID) shows the grid button and grid toggle and hides the main button
            // and main panel; the main panel is visible only on MAIN.
            gridButton.setVisibility(currentMode != ViewMode.PPT ? View.VISIBLE : View.GONE);
            mainButton.setVisibility(currentMode != ViewMode.GRID ? View.VISIBLE : View.GONE);
            gridToggle.setVisibility(currentMode != ViewMode.GRID ? View.GONE : View.VISIBLE);
            ViewGroup panel = mainPanel;
            if (currentMode != ViewMode.MAIN) {
                showPanel = false;
            }
            if (panel != null) {
                panel.setVisibility(showPanel ? View.VISIBLE : View.GONE);
            }
        }
    };
    CompoundButton.OnCheckedChangeListener controlCheckListener = new CompoundButton.OnCheckedChangeListener() {
        // Ties the grid toggle to the bars; setControlsVisible updates the toggle silently to
        // avoid re-entry.
        public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            setControlsVisible(isChecked);
        }
    };
    LayoutState layoutState = new LayoutState();
    ViewUtils.LayoutChangeListener layoutListener = new ViewUtils.LayoutChangeListener() {
        public final void onLayoutChanged(boolean changed, int left, int top, int right, int bottom) {
            for (ViewMode next : pageModes) {
                getControllerFor(next);
            }
            // Acts only while a rotation is pending and the layout actually changed.
            if (layoutState.pending && changed) {
                int[] location = new int[2];
                layoutFrame.getLocationOnScreen(location);
                FileLogger.debug(Boolean.valueOf(changed), Integer.valueOf(left), Integer.valueOf(top), Integer.valueOf(right), Integer.valueOf(bottom), Boolean.valueOf(layoutState.portrait), Integer.valueOf(location[0]), Integer.valueOf(location[1]));
                // Finishes when the frame's screen y matches the expected orientation: y 0 for
                // portrait, any other y for landscape; otherwise it waits for a later layout pass.
                if (layoutState.portrait && location[1] == 0 || !layoutState.portrait && location[1] != 0) {

                    pager.setVisibility(View.VISIBLE);
                    for (ViewMode controllerFor : pageModes) {
                        getControllerFor(controllerFor).showDelayed();
                    }
                    layoutState.pending = false;
                }
            }
        }
    };
    private BroadcastReceiver confReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            Conference currentConf;
            // Ignores other actions, a missing conference, and broadcasts whose confID differs
            // from the current conference id.
            if (intent.getAction().equals("cn.com.homedoorbroadcast.p2p2ConfReceived") && (currentConf = Conference.getCurrentConf()) != null && AppContext.equalsSafe(intent.getStringExtra("confID"), currentConf.getConfId())) {
                Collection<Member> values = Conference.getCurrentConf().getMembers().values();
                HashSet<Member> hashSet = new HashSet<>();
                Iterator<Member> it = values.iterator();
                while (it.hasNext()) {
                    Member mbr = it.next();
                    // Collects every member except the peer and the self member and passes the set
                    // to the current controller.
                    if (mbr != currentConf.getPeer() && !mbr.isMyself()) {
                        hashSet.add(mbr);
                    }
                }
                BaseFragment2 controller = getCurrentController();
                if (controller != null) {
                    controller.onSelectionChanged(hashSet);
                }
            }
        }
    };
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Always returns false so the pager still receives the touch and can swipe.
        public final boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // Actions 1 and 3 are UP and CANCEL and resume remote videos; action 2 is MOVE,
                // which hides the bars and pauses remote videos while dragging.
                case 1:
                case 3:
                    setMemberVideosResumed(true);
                    return false;
                case 2:
                    setControlsVisible(false);
                    setMemberVideosResumed(false);
                    return false;
                default:
                    return false;
            }
        }
    };
    private View.OnClickListener gridClickListener = new View.OnClickListener() {
        // Tapping the count container opens the grid page.
        public final void onClick(View view) {
            switchMode(ViewMode.GRID);
        }
    };

    @Override
    public final void onMenuAction(final Conference conf, final Member member) {
        // Pins the member and switches to MAIN on the UI thread, because the call can arrive from
        // a controller's callback.
        this.runOnUiThread2(new Runnable() {
            public final void run() {
                conf.pinMainMember(member);
                switchMode(ConferenceViewFragment.ViewMode.MAIN);
            }
        });
    }
}
