/*
 * Shows the full-screen UI for the current call and runs it on the Linphone core held by
 * CallManager. onCreate reads the current call and decides from intent extras or negotiated
 * parameters whether it is a video call. It then wires the buttons, loads a blurred avatar, sets
 * audio gains and starts a 200 ms timer that refreshes the duration label. While the activity is
 * resumed, call state changes arrive through onCallStateChanged, which swaps the audio and video
 * fragments, answers remote video updates and closes the screen when no call remains. A static
 * instance and a static remoteName are shared with other code, and mute and speaker choices pass
 * between instances through static fields of PhoneCallApplication.
 */
package cn.com.dormetra.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.CallHelper;
import cn.com.dormetra.phonecall.CallManager;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.PhoneListener;
import cn.com.dormetra.phonecall.SettingsManager;
import cn.com.dormetra.ui.layout.CheckableButton;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

import unnamed.ApiClient;
import unnamed.AppContext;
import unnamed.AsyncImageLoader;
import unnamed.BitmapUtils2;
import unnamed.CallButtonFragment;
import unnamed.Conference;
import unnamed.FileLogger;
import unnamed.MainThread;
import unnamed.ServerEnvironment;
import unnamed.VideoCallFragment;
import unnamed.ActivityHelper;

public class InCallActivity extends Activity implements PhoneListener.CallFlagListener, PhoneListener.CallStateListener {

    /**
     * Returns the activity last stored by onCreate, so other code can reach the running call
     * screen without holding a reference.
     */
    public static InCallActivity getInstance() {
        return instance;
    }

    /**
     * True once onCreate has stored an instance; this class itself never clears it.
     */
    public static boolean isActive() {
        return instance != null;
    }

    private static InCallActivity instance;
    /**
     * Answers a pending call update from the remote side by echoing the call's current parameters.
     * Video is turned on in those parameters and in the core only when video is true; with false
     * the parameters go back unchanged. It does nothing when there is no current call, and a
     * LinphoneCoreException is only printed.
     */
    private static void acceptVideoUpdate(boolean video) {
        LinphoneCall call = CallManager.getCore().getCurrentCall();
        if (call != null) {
            LinphoneCallParams params = call.getCurrentParamsCopy();
            if (video) {
                params.setVideoEnabled(true);
                CallManager.getCore().enableVideo(true, true);
            }
            try {
                CallManager.getCore().acceptCallUpdate(call, params);
            } catch (LinphoneCoreException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Whether the screen runs in video mode. It is set in onCreate and recomputed in
     * onCallStateChanged on Connected, and it decides which fragment is installed and whether
     * controls hide on their own.
     */
    private boolean isVideo;
    private CallButtonFragment audioCallFragment;
    private VideoCallFragment videoCallFragment;
    /**
     * Static, so a name given by one launch stays for later launches whose intent has no
     * "remotename" extra.
     */
    static String remoteName;
    private ImageView avatarView;
    private ImageView backgroundView;
    /**
     * Number of cameras found at creation; the switch-camera button is only managed when there is
     * more than one.
     */
    private int cameraCount;
    private TextView durationText;
    private Timer durationTimer;
    /**
     * Pending hide runnable posted on uiHandler; it is kept so that the next scheduleHideControls
     * can cancel it.
     */
    private Runnable hideControlsTask;
    private Animation buttonHideAnimation;
    private Animation hideAnimation;
    /**
     * When true, controls appear and disappear at once instead of through animations.
     */
    private boolean instantControls;
    private ImageButton extraButton;
    private LinearLayout controlLayout;
    /**
     * Time in milliseconds of the last control interaction, updated by camera switching and each
     * scheduleHideControls call.
     */
    private long lastTouchTime;
    /**
     * Makes the first video fragment install skip the call update, so only later switches ask the
     * core to renegotiate video.
     */
    private boolean isFirstLaunch = true;
    private CheckableButton muteButton = null;
    private CheckableButton speakerButton = null;
    private CheckableButton transferButton = null;
    private ImageButton hangupButton = null;
    private ImageButton switchButton;
    private Animation showAnimation;
    private TextView statusText;
    /**
     * Handles only message code 291, which is sent on the UI thread when a call is found to be
     * video. It shows the controls and hides the status text, which otherwise holds the remote
     * name.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            if (msg.what == 291) {
                showControls();
                statusText.setVisibility(View.INVISIBLE);
            }
        }
    };
    private View controlsView = null;
    private RelativeLayout controlsContainer = null;
    /**
     * Each click first shows the controls again (and restarts the hide timer for video) before it
     * handles the button.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            showControls();
            switch (view.getId()) {
            case R.id.hangupButton:
                LinphoneCore lpc = CallManager.getCore();
                LinphoneCall currentCall = lpc.getCurrentCall();
                if (currentCall != null) {
                    // Only a multi-party conference whose chairman id equals the local contact's
                    // id as a string is also ended on the server. The request is fire-and-forget:
                    // both callbacks only log, and the local call is terminated right away without
                    // waiting for them.
                    if(!Conference.isCurrentTwoParty()
                            && Conference.getCurrentConf() != null
                            && Conference.getCurrentConf().getChairmanId() != null
                            && Conference.getCurrentConf().getChairmanId().equals(String.valueOf(Contact.self.getId()))){
                        ApiClient.endConference(true, Conference.getCurrentConf().getConfId(), new ApiClient.ResultCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                FileLogger.debug("conference ended succ");
                            }

                            @Override
                            public void onFailure(int errorCode, JSONObject response) {
                                FileLogger.error("conference ended fail");
                            }
                        });
                    }
                    lpc.terminateCall(currentCall);
                }
                else if (lpc.isInConference())
                        lpc.terminateConference();
                else lpc.terminateAllCalls();

                // The screen closes after any hangup, whichever branch ran.
                finish();
                return;

            case R.id.switchCamButton:
                // Counts as an interaction, so the hide timing treats the switch as recent
                // activity.
                lastTouchTime = System.currentTimeMillis();
                if(videoCallFragment != null){
                    videoCallFragment.switchCamera();
                }
                return;

            default:
                return;
            }
        }
    };
    /**
     * Ignores changes when there is no current call. Once media is flowing (StreamsRunning), any
     * toggle restarts the auto-hide countdown.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
            if (CallManager.getCore().getCurrentCall() != null) {
                if (CallManager.getCore().getCurrentCall().getState() == LinphoneCall.State.StreamsRunning) {
                    scheduleHideControls();
                }
                switch (view.getId()) {
                case R.id.muteButton:
                    CallManager.getCore().muteMic(isChecked);
                    return;

                case R.id.speakerButton:
                    // The audio route is updated before the speaker flag is applied to the core.
                    CallManager.getAudioRouter().updateRoute();
                    CallManager.getCore().enableSpeaker(isChecked);
                    return;

                // The transfer toggle has no call action here; it only logs.
                case R.id.transferButton:
                    FileLogger.warn("on checked transfer is called");
                    return;

                default:
                    return;
                }
            }
        }
    };
    /**
     * Runs on the timer thread every 200 ms and forwards its work to the UI thread, because the
     * TextView may only be touched there.
     */
    private TimerTask durationTask = new TimerTask() {
        // Latches to true the first time the call is seen in StreamsRunning. After that, later
        // ticks in other states leave the label visible with its last value instead of hiding it.
        boolean started = false;

        @Override
        public final void run() {
            InCallActivity.this.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    LinphoneCall call = CallHelper.getCurrentCall2();
                    if (call != null && call.getState() == LinphoneCall.State.StreamsRunning) {
                        started = true;
                        durationText.setVisibility(View.VISIBLE);
                        // call.getDuration() is passed to AppContext.formatDuration for display
                        // and refreshed five times a second.
                        durationText.setText(AppContext.formatDuration(call.getDuration()));
                        return;
                    } else if (!started) {
                        durationText.setVisibility(View.INVISIBLE);
                    }
                }
            });

        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        FileLogger.warn("incall oncreate");
        // The intent extra overrides the static name. Without it the previous name is kept, and
        // only when none was ever set is a fixed fallback string used.
        String name = getIntent().getStringExtra("remotename");
        if (null != name) {
            this.remoteName = name;
        }

        if (null == this.remoteName) {
            this.remoteName = "未知来电";
        }
        // Published before the call checks, so isActive() turns true even when the activity
        // finishes at once for lack of a call.
        this.instance = this;
        // Lets the call screen show over the lock screen and keeps the display on during the call.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinphoneCall currentCall = CallManager.getCore().getCurrentCall();
        // Without a current call there is nothing to show, so the activity finishes and skips all
        // setup.
        if (currentCall == null) {
           FileLogger.error("call==null");
            this.finish();
        }else{
            LinphoneCall.State callstate = currentCall.getState();
            // Before the call is Connected, video is not negotiated yet, so the intent's
            // "VideoEnabled" extra decides. It is kept in PhoneCallApplication.isDebugEnabled, so
            // a relaunch without extras reads it back.
            if (callstate != LinphoneCall.State.StreamsRunning && callstate != LinphoneCall.State.Connected) {
                this.isVideo = false;
                if (getIntent().getExtras() != null) {
                    this.isVideo = getIntent().getBooleanExtra("VideoEnabled", false);
                    PhoneCallApplication.isDebugEnabled = this.isVideo;
                }else this.isVideo = PhoneCallApplication.isDebugEnabled;
            }else{
                // Once connected, video counts only if both the local current params and the
                // remote params have it. For example, local true and remote false gives an audio
                // screen.
                boolean bbothVideo = currentCall.getCurrentParamsCopy().getVideoEnabled() && currentCall.getRemoteParams().getVideoEnabled();
                this.isVideo = bbothVideo;
                if (this.isVideo) {
                    this.uiHandler.sendEmptyMessage(291);
                }
            }

            FileLogger.debug("jdoe: in oncreate, m_bisVideo is " + this.isVideo);
            // Both branches use the same layout. The audio branch also resets device rotation to
            // 0, locks portrait and installs the CallButtonFragment at once.
            if (this.isVideo) {
                this.setContentView(R.layout.incall_screen_vedio);
            } else {
                CallManager.getCore().setDeviceRotation(0);
                FileLogger.debug("in oncreate: set orientation portrait");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                setContentView(R.layout.incall_screen_vedio);
                this.replaceCallFragment(this.isVideo);
            }

            boolean b;
            // When R.bool.enable_animations is false, instantControls is the inverse of
            // SettingsManager.isSoftwareCodec() after SettingsManager.load(); when it is true,
            // instantControls is true.
            if (!this.getApplicationContext().getResources().getBoolean(R.bool.enable_animations)) {
                SettingsManager.load();
                b = SettingsManager.isSoftwareCodec();
                b = !b;
            } else {
                b = true;
            }

            this.instantControls = b;
            this.cameraCount = AndroidCameraConfiguration.retrieveCameras().length;
            this.muteButton = (CheckableButton)this.findViewById(R.id.muteButton);
            this.speakerButton = (CheckableButton)this.findViewById(R.id.speakerButton);
            this.transferButton = (CheckableButton)this.findViewById(R.id.transferButton);
            this.switchButton = (ImageButton)this.findViewById(R.id.switchCamButton);
            this.hangupButton = (ImageButton)this.findViewById(R.id.hangupButton);
            this.controlsView = this.findViewById(R.id.menuView);
            this.controlsContainer = (RelativeLayout)this.findViewById(R.id.controlsContainer);
            this.avatarView = (ImageView)this.findViewById(R.id.remoteContactPhoto1);
            this.muteButton.setOnCheckedChangeListener(this.checkedChangeListener);
            this.speakerButton.setOnCheckedChangeListener(this.checkedChangeListener);
            this.transferButton.setOnCheckedChangeListener(this.checkedChangeListener);
            this.switchButton.setOnClickListener(this.buttonClickListener);
            this.hangupButton.setOnClickListener(this.buttonClickListener);
            this.backgroundView = (ImageView)this.findViewById(R.id.background);
            this.hideAnimation = AnimationUtils.loadAnimation(this, R.anim.video_call_control_hide);
            this.statusText = (TextView)this.findViewById(R.id.call_status);
            this.durationText = (TextView)this.findViewById(R.id.call_duration);
            this.controlLayout = (LinearLayout)this.findViewById(R.id.controlbuttonLayout);
            this.durationText.setVisibility(View.INVISIBLE);
            // A named Timer whose thread drives durationTask; it must be cancelled in onDestroy to
            // stop the 200 ms ticks.
            this.durationTimer = new Timer("call duration refresher");
            this.durationTimer.schedule(this.durationTask, 200, 200);
            if (CallManager.getCore().getCurrentCall() != null) {
                if(!isVideo){
                    // Audio calls replace the control row's layout params with the same width and
                    // height but weight 0.
                    LinearLayout.LayoutParams linearparams = new LinearLayout.LayoutParams(controlLayout.getLayoutParams().width,controlLayout.getLayoutParams().height,0.0f);
                    this.controlLayout.setLayoutParams(linearparams);
                }else{
                    // Direction is compared by its string form. A video call that is incoming
                    // hides the status and switch buttons and installs the video fragment.
                    if (CallManager.getCore().getCurrentCall().getDirection().toString().equals("Callincoming")){
                        this.statusText.setVisibility(View.INVISIBLE);
                        this.switchButton.setVisibility(View.INVISIBLE);
                        replaceCallFragment(this.isVideo);
                    }

                    // A missing call is treated as Idle, so the fragment is only installed here
                    // when media is already flowing. Together with the incoming branch this can
                    // install it twice, which renegotiates video on the second call because
                    // isFirstLaunch is already false.
                    LinphoneCall call2 = CallHelper.getCurrentCall2();
                    if ((call2 == null ? LinphoneCall.State.Idle : call2.getState()) == LinphoneCall.State.StreamsRunning)
                        replaceCallFragment(this.isVideo);
                }


                if (CallManager.getCore().getCurrentCall() != null) {
                    // The stored name is shown directly for outgoing calls or when it differs from
                    // the conference name resource. Otherwise a placeholder is shown while the
                    // conference group's details are fetched.
                    if (CallManager.getCore().getCurrentCall().getDirection().toString().equals("CallOutgoing") || !this.remoteName.equals(this.getResources().getString(R.string.conf_name))) {
                        this.statusText.setText(this.remoteName);

                    } else {
                        this.statusText.setText("正在获取会议信息...");
                        // The group lookup runs off the UI thread. On success the static
                        // remoteName takes the group's display name, and the label is updated back
                        // on the UI thread; a failed fetch leaves the placeholder in place.
                        MainThread.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                if (CallManager.getCore().getCurrentCall() != null) {
                                    final ChatGroup group = Conference.getCurrentGroup();
                                    if (group != null)
                                        group.refreshDetails(new ApiClient.ResultCallback() {
                                            @Override
                                            public void onSuccess(JSONObject response) {
                                                InCallActivity.remoteName = group.getDisplayName();
                                                InCallActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        InCallActivity.this.statusText.setText(InCallActivity.remoteName);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFailure(int errorCode, JSONObject response) {

                                            }
                                        });
                                }
                            }
                        });
                    }
                }

                this.extraButton = (ImageButton)this.findViewById(R.id.extraButton);
                LinphoneCall call3 = CallManager.getCore().getCurrentCall();
                if (call3 != null) {
                    // The string form is compared with "Callincoming", the same text used in the
                    // branch above.
                    if (call3.getDirection().toString().equals("Callincoming")) {
                        if (isVideo) {
                            this.transferButton.toggle();

                        }else{
                            FileLogger.debug("in incoming call situation: set orientation portrait");
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            replaceCallFragment(this.isVideo);
                        }
                    }

                    // When media already runs, the mute and speaker buttons take the states that
                    // onPause saved in PhoneCallApplication.isLoggingEnabled and isTestMode.
                    // Before that, a video call starts with the speaker on.
                    if (call3.getState() == LinphoneCall.State.StreamsRunning) {
                        this.muteButton.setChecked(PhoneCallApplication.isLoggingEnabled);
                        this.speakerButton.setChecked(PhoneCallApplication.isTestMode);
                    } else {
                        if(isVideo)
                            this.speakerButton.setChecked(true);
                    }

                    // The remote SIP user name is the key for looking up a known contact and its
                    // avatar.
                    String account = call3.getRemoteAddress().getUserName();
                    if (Contact.findByAccount(account) != null) {
                        Contact.findByAccount(account).loadAvatar(this, new AsyncImageLoader.LoadCallback() {
                            // The background shows the avatar as loaded. The small photo shows a
                            // blurred copy, made from the avatar or, if loading gave no bitmap,
                            // from the raw default_avatar resource.
                            @Override
                            public boolean onLoaded(BitmapDrawable avatar, String url, boolean fromCache) {
                                InCallActivity.this.backgroundView.setImageDrawable(avatar);

                                Bitmap bitmap1 = null;
                                if (avatar != null) {
                                    bitmap1 = avatar.getBitmap();
                                }

                                if (avatar != null && bitmap1 != null){
                                    bitmap1 = BitmapUtils2.copyBitmapThroughFile(bitmap1);
                                }else{
                                    Resources res = getResources();
                                    InputStream is = res.openRawResource(R.drawable.default_avatar);
                                    avatar = new BitmapDrawable(is);
                                    try {
                                        is.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    bitmap1 = avatar.getBitmap();
                                    bitmap1 = BitmapUtils2.copyBitmapThroughFile(bitmap1);
                                }

                                // A known contact's photo is blurred with strength 1, while the
                                // default image for unknown callers below uses 20.
                                Bitmap bitmap2 = BitmapUtils2.blurBitmap(bitmap1,1);
                                InCallActivity.this.avatarView.setImageBitmap(bitmap2);
                                return false;
                            }

                            @Override
                            public void onProgress(int progress) {
                            }
                        });
                    } else {
                        Bitmap bitmap1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.default_avatar);
                        bitmap1 = BitmapUtils2.copyBitmapThroughFile(bitmap1);
                        bitmap1 = BitmapUtils2.blurBitmap(bitmap1,20);
                        this.avatarView.setImageBitmap(bitmap1);
                    }
                }

                // Gains are only set while the call has not reached StreamsRunning. Playback gain
                // is 10 in both branches; microphone gain is -2 when the current conference is
                // two-party with a person as peer, and 0 otherwise.
                if (CallManager.getCore() != null && CallManager.getCore().getRemoteAddress() != null) {
                    if ( call3 != null &&  call3.getState() != LinphoneCall.State.StreamsRunning) {
                        boolean twoParty = false;
                        Conference conference = Conference.getCurrentConf();
                        if (conference != null && conference.isTwoParty()) {
                            Contact peerContact = conference.getPeerContact();
                            if (peerContact != null && peerContact.isPerson())
                                twoParty = true;
                        }

                        if (twoParty) {
                            CallManager.getCore().setPlaybackGain(10.0f);
                            CallManager.getCore().setMicrophoneGain(-2.0f);
                            FileLogger.debug("call with box, use playback gain 10db");
                        }else {
                            CallManager.getCore().setPlaybackGain(10.0f);
                            CallManager.getCore().setMicrophoneGain(0.0f);
                            FileLogger.debug("call with mobile, use playback gain 0db");
                        }
                    }
                }
            } else {
                this.finish();
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        FileLogger.warn("incall onnewintent");
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops further duration ticks, which would otherwise keep posting
        // work for a destroyed activity.
        if (this.durationTimer != null) {
            this.durationTimer.cancel();
        }
        CallManager.getAudioRouter();
        // Audio resources are released through CallManager before the activity is torn down.
        CallManager.releaseAudio();
        super.onDestroy();
        FileLogger.warn("incall ondestroy");
        System.gc();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FileLogger.warn("incall onstop");
    }

    /**
     * Installs a new fragment for the given mode in fragmentContainer and passes it the launch
     * extras. Video also hides the background image and keeps the fragment for camera switching.
     */
    private void replaceCallFragment(boolean video) {
        Fragment newFragment;
        if (video){
            LinphoneCall call = CallManager.getCore().getCurrentCall();
            // The first video install (or one with no call) only clears isFirstLaunch. Later
            // installs copy isVideo into PhoneCallApplication.isDebugEnabled and ask the core to
            // update the call with video on.
            if(call == null || isFirstLaunch) {
                isFirstLaunch = false;
            } else {
                PhoneCallApplication.isDebugEnabled = isVideo;
                LinphoneCallParams params = call.getCurrentParamsCopy();
                params.setVideoEnabled(true);
                CallManager.getCore().updateCall(call,params);
            }
            newFragment = new VideoCallFragment();
            this.videoCallFragment = (VideoCallFragment) newFragment;
            backgroundView.setVisibility(View.INVISIBLE);


        }
        else{
            newFragment = new CallButtonFragment();
            this.audioCallFragment = (CallButtonFragment) newFragment;
        }

        newFragment.setArguments(getIntent().getExtras());

        // commitAllowingStateLoss lets this run from call-state callbacks even after the activity
        // has saved its state, where a plain commit would throw.
        getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, newFragment).commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FileLogger.warn("incall onresume");
        // Call state events are received only between onResume and onPause, since the listener is
        // added here and removed there.
        CallManager.addListener(this);
        // ActivityHelper hooks run only when the server environment name is "public"; onPause uses
        // the same check.
        if ("public".equals(ServerEnvironment.getEnvName())) {
            ActivityHelper.onResume(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        FileLogger.warn("incall onpause");
        CallManager.removeListener(this);
        // The button states are saved only while a call exists, so onCreate can restore them when
        // a later instance sees StreamsRunning.
        if (CallManager.getCore().getCurrentCall() != null) {
            PhoneCallApplication.isLoggingEnabled = this.muteButton.isChecked();
            PhoneCallApplication.isTestMode = this.speakerButton.isChecked();
        }

        if ("public".equals(ServerEnvironment.getEnvName())) {
            ActivityHelper.onPause(this);
        }



    }

    @Override
    public final void onCallFlagChanged(LinphoneCall call, boolean flag, String s) {

    }

    /**
     * Lets the video fragment register itself, so camera switching reaches the fragment that is
     * actually shown.
     */
    public final void setVideoCallFragment(VideoCallFragment videoCallFragment) {
        this.videoCallFragment = videoCallFragment;
    }

    @Override
    public final void onCallStateChanged(LinphoneCall call, LinphoneCall.State callState, String errorString) {
        // Finishes once the core has no calls left, except for CallEnd and Error events, which
        // fall through to the branches below.
        if (CallManager.getCore().getCallsNb() == 0 && (callState != LinphoneCall.State.CallEnd && callState != LinphoneCall.State.Error))
            this.finish();
        else{
            // When media starts, a video call shows the camera switch button (posted to the UI
            // thread), and the speaker is set to match the button's checked state.
            if (callState == LinphoneCall.State.StreamsRunning) {
                if (isVideo){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           InCallActivity.this.switchButton.setVisibility(View.VISIBLE);
                        }
                    });
                }


                CallManager.getCore().enableSpeaker(this.speakerButton.isChecked());
            }

            if (callState == LinphoneCall.State.Connected) {
                // Uses non-short-circuit &, so the remote params are always read. Video needs both
                // the launch extra and the remote offer; for example, extra true and remote false
                // gives audio.
                this.isVideo = getIntent().getBooleanExtra("VideoEnabled", false) & call.getRemoteParams().getVideoEnabled();
                FileLogger.debug("jdoe: in on connected, m_bisVideo is " + this.isVideo);
                if (isVideo) {
                    this.uiHandler.sendEmptyMessage(291);
                }

                // Posted to the UI thread because it changes fragments and views. A video call
                // shows the switch button; an audio call locks portrait.
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        InCallActivity.this.replaceCallFragment(InCallActivity.this.isVideo);
                        if (InCallActivity.this.isVideo){
                            InCallActivity.this.switchButton.setVisibility(View.VISIBLE);
                        } else {
                            FileLogger.debug("in state connected: set orientation portrait");
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    }
                });

            }
            // Reloads settings, then treats video as possible only if the core both supports and
            // has it enabled. If not, the update is accepted without video.
            if (callState == LinphoneCall.State.CallUpdatedByRemote) {
                boolean isvedio = false;
                SettingsManager.load();
                if (CallManager.getCore().isVideoSupported() && CallManager.getCore().isVideoEnabled())
                    isvedio = true;
                if (!isvedio){
                    acceptVideoUpdate(false);
                }else {
                    boolean remoteVideo = call.getRemoteParams().getVideoEnabled();
                    boolean localVideo = call.getCurrentParamsCopy().getVideoEnabled();
                    // The condition reduces to remoteVideo && !inConference. For example, remote
                    // true, local false, no conference gives (false||false||false) && true &&
                    // true, which is false; remote true, local true, no conference gives true and
                    // accepts with video. Other cases are not answered here.
                    if ((!remoteVideo || localVideo || CallManager.getCore().isInConference()) && remoteVideo
                            && !CallManager.getCore().isInConference()) {
                        acceptVideoUpdate(true);
                    }
                }
            }
            // Only the error details are logged; finishing the screen is left to other paths.
            if (callState == LinphoneCall.State.Error) {
                String reason = call.getErrorInfo().getDetails();
                FileLogger.warn("call failed. error code is " + reason);
            }
        }
    }

    /**
     * Works only when controls are not VISIBLE (0 is View.VISIBLE). Without an animation or with
     * instantControls set, they are shown at once; otherwise they appear at the start of
     * showAnimation.
     */
    public final void showControls() {
        if (this.controlsView != null) {
            if (this.controlsView.getVisibility() != 0) {
                if (this.instantControls || this.showAnimation == null) {
                    this.controlsView.setVisibility(View.VISIBLE);
                    this.controlsContainer.setVisibility(View.VISIBLE);
                    // The switch button is managed only with more than one camera, and appears
                    // only in Connected or StreamsRunning. A missing call counts as OutgoingInit,
                    // so the button stays hidden.
                    if (this.cameraCount > 1) {
                     LinphoneCall.State state;
                        LinphoneCall call = CallManager.getCore().getCurrentCall();
                        if(call==null)
                            state = LinphoneCall.State.OutgoingInit;
                        else
                            state = call.getState();
                        if(state.equals(LinphoneCall.State.Connected)||state.equals(LinphoneCall.State.StreamsRunning))
                            this.switchButton.setVisibility(View.VISIBLE);
                        else
                            this.switchButton.setVisibility(View.INVISIBLE);
                    }
                } else {
                    Animation anim = this.showAnimation;
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public final void onAnimationStart(Animation animation) {
                            InCallActivity.this.controlsView.setVisibility(View.VISIBLE);
                            InCallActivity.this.controlsContainer.setVisibility(View.VISIBLE);
                            if (InCallActivity.this.cameraCount > 1) {
                                LinphoneCall.State state = CallManager.getCore().getCurrentCall().getState();
                                if(state.equals(LinphoneCall.State.Connected)||state.equals(LinphoneCall.State.StreamsRunning))
                                    InCallActivity.this.switchButton.setVisibility(View.VISIBLE);
                                else
                                    InCallActivity.this.switchButton.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public final void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public final void onAnimationEnd(Animation animation) {
                            // The listener is detached after one run so a later reuse of the
                            // shared animation starts clean.
                            animation.setAnimationListener(null);
                        }


                    });
                    this.controlsView.startAnimation(anim);
                    this.controlsContainer.startAnimation(anim);
                }
            }

            // Runs even when controls were already visible, so each call restarts the countdown.
            this.scheduleHideControls();
        }
    }

    /**
     * Cancels any pending hide, then for video calls only posts a new one 4000 ms ahead. Audio
     * calls keep their controls visible until something else hides them.
     */
    public final void scheduleHideControls() {
        if (this.uiHandler != null && this.hideControlsTask != null) {
            this.uiHandler.removeCallbacks(this.hideControlsTask);
        }

        this.hideControlsTask = null;
        if (isVideo) {
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - this.lastTouchTime < 4000L) {
                this.uiHandler.removeCallbacks(hideControlsTask);
            }

            this.lastTouchTime = currentTimeMillis;
            Handler handler = this.uiHandler;
            this.hideControlsTask = new Runnable() {

                @Override
                public final void run() {
                    // The hide either sets the views GONE at once or plays hideAnimation and sets
                    // GONE when it ends. The switch button gets its own animation only with more
                    // than one camera and a non-null buttonHideAnimation.
                    if (InCallActivity.this.instantControls) {
                        InCallActivity.this.controlsView.setVisibility(View.GONE);
                        InCallActivity.this.controlsContainer.setVisibility(View.GONE);

                    } else {
                        final Animation anim = InCallActivity.this.hideAnimation;
                        anim.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public final void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public final void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public final void onAnimationEnd(Animation animation) {
                                InCallActivity.this.controlsView.setVisibility(View.GONE);
                                InCallActivity.this.controlsContainer.setVisibility(View.GONE);
                                animation.setAnimationListener(null);
                            }
                        });
                        InCallActivity.this.controlsView.startAnimation(anim);
                        InCallActivity.this.controlsContainer.startAnimation(anim);
                        if (InCallActivity.this.cameraCount > 1 && InCallActivity.this.buttonHideAnimation != null) {
                            InCallActivity.this.switchButton.startAnimation(InCallActivity.this.buttonHideAnimation);

                        }
                    }
                }
            };
            handler.postDelayed(this.hideControlsTask, 4000);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back finishes the call screen without ending the call, then the key still goes to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN)
            finish();
        return super.onKeyDown(keyCode, keyEvent);
    }

}
