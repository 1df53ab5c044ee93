/*
 * Stand-in for the linphone SDK's engine, org.linphone.core.LinphoneCoreImpl. It runs the SIP
 * call and registration state machine with no network and no media, and reports every change to
 * its LinphoneCoreListener on the main looper: at once when the triggering call is made on the
 * main thread, later steps posted. The far side of each call (incoming call, answer, hang-up,
 * error) and the registrar's answer are played through the public "far side" methods at the
 * end, which a test or the stand-in backend calls. As a conference's media server does, it tells
 * the stand-in backend (on the loopback port in -Dstandin.port, when one runs) when a call to a
 * conference comes up or ends.
 */
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps calls, accounts, passwords and recorded media settings under its own lock and advances
 * them by posted steps. fire sets a call's state first and then delivers the callback; deliver
 * also drops the call from the list at CallReleased, tells the call's listener of frames at
 * StreamsRunning and reports Connected, CallEnd and Error to the backend. postStep and the queued
 * auto-answer skip a step once the call has moved on, so hanging up while ringing stops the
 * answer. Registration posts Progress, then a result that needs the account still added,
 * registering still enabled, the network up and a stored password.
 */
public class LinphoneCoreImpl implements LinphoneCore {

    /** Objects registered by the app through the static registry; nothing is called on them. */
    private static final List<Object> registry = new ArrayList<Object>();

    public static void addListener(Object listener) {
        synchronized (registry) {
            if (!registry.contains(listener)) {
                registry.add(listener);
            }
        }
    }

    public static void removeListener(Object listener) {
        synchronized (registry) {
            registry.remove(listener);
        }
    }

    private final LinphoneCoreListener listener;
    private final LpConfig config;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final List<LinphoneCall> calls = new ArrayList<LinphoneCall>();
    private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<LinphoneProxyConfig>();
    private final Map<String, String> authInfos = new HashMap<String, String>();
    private LinphoneProxyConfig defaultProxyConfig;

    private boolean micMuted;
    private boolean speakerEnabled;
    private boolean videoCapture = true;
    private boolean videoDisplay = true;
    private boolean videoAutoInitiate;
    private boolean videoAutoAccept;
    private float playbackGain;
    private float microphoneGain;
    private Object previewWindow;
    private final Map<Integer, Object> remoteWindows = new HashMap<Integer, Object>();
    private final Map<Integer, Long> remoteWindowMembers = new HashMap<Integer, Long>();
    private int deviceRotation;
    private int videoDevice;
    private String staticPicture;
    private int lastVibrationMs;
    private boolean keepAliveEnabled;
    private volatile boolean networkReachable = true;

    /** Far-side behaviour. */
    private volatile boolean remoteAutoAnswer = true;
    private volatile RegistrationState registrationResult = RegistrationState.RegistrationOk;

    LinphoneCoreImpl(LinphoneCoreListener listener, LpConfig config) {
        this.listener = listener;
        this.config = config;
        dispatch(new Runnable() {
            @Override
            public void run() {
                LinphoneCoreImpl.this.listener.globalState(LinphoneCoreImpl.this, GlobalState.GlobalStartup, "Starting up");
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                LinphoneCoreImpl.this.listener.globalState(LinphoneCoreImpl.this, GlobalState.GlobalOn, "Ready");
            }
        });
    }

    // ---------------------------------------------------------------- event delivery

    private static boolean onMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs now when on the main thread, else posts to it. */
    private void dispatch(Runnable r) {
        if (onMainThread()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    /** Moves the call to a state and reports it (immediately on the main thread). */
    private void fire(final LinphoneCall call, final LinphoneCall.State state, final String message,
                      final ErrorInfo error) {
        call.enterState(state, error);
        dispatch(new Runnable() {
            @Override
            public void run() {
                deliver(call, state, message);
            }
        });
    }

    private void deliver(LinphoneCall call, LinphoneCall.State state, String message) {
        if (state == LinphoneCall.State.CallReleased) {
            synchronized (this) {
                calls.remove(call);
            }
        }
        listener.callState(this, call, state, message);
        if (state == LinphoneCall.State.StreamsRunning) {
            onStreamsRunning(call);
        }
        if (state == LinphoneCall.State.Connected || state == LinphoneCall.State.CallEnd
                || state == LinphoneCall.State.Error) {
            tellConferenceServer(call, state == LinphoneCall.State.Connected);
        }
    }

    /**
     * Reports the default account's call as up or ended to the stand-in backend, off the main
     * thread. The conference is the called user of an outgoing call, the caller's display name of
     * an incoming one; the backend ignores calls that are not to one of its conferences.
     */
    private void tellConferenceServer(LinphoneCall call, boolean up) {
        String port = System.getProperty("standin.port");
        LinphoneProxyConfig cfg = getDefaultProxyConfig();
        LinphoneAddress remote = call.getRemoteAddress();
        String conf = call.getDirection() == CallDirection.Outgoing ? remote.getUserName() : remote.getDisplayName();
        if (port == null || cfg == null || conf == null) {
            return;
        }
        try {
            final URL url = new URL("http://127.0.0.1:" + port + "/test/sip/"
                    + LinphoneAddress.parse(cfg.getIdentity()).getUserName() + "?conf=" + URLEncoder.encode(conf, "UTF-8")
                    + "&up=" + up + "&video=" + call.getCurrentParamsCopy().getVideoEnabled());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection c = (HttpURLConnection) url.openConnection();
                        c.setRequestMethod("POST");
                        c.getResponseCode();
                        c.disconnect();
                    } catch (IOException e) {
                        // no backend to tell
                    }
                }
            }, "media server report").start();
        } catch (IOException e) {
            // a conference id that makes no URL is no conference of the backend's
        }
    }

    /**
     * Posts a later step of a call; it is dropped when the call has meanwhile left the state the
     * step follows (for example hung up before being answered).
     */
    private void postStep(final LinphoneCall call, final LinphoneCall.State expected,
                          final LinphoneCall.State state, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                if (call.getState() != expected) {
                    return;
                }
                call.enterState(state, null);
                deliver(call, state, message);
            }
        });
    }

    private void postRelease(final LinphoneCall call) {
        post(new Runnable() {
            @Override
            public void run() {
                call.enterState(LinphoneCall.State.CallReleased, null);
                deliver(call, LinphoneCall.State.CallReleased, "Call released");
            }
        });
    }

    /** Media is up: the own camera reports its size and every bound remote window its first frame. */
    private void onStreamsRunning(LinphoneCall call) {
        LinphoneCall.LinphoneCallListener l = call.getListener();
        if (l == null) {
            return;
        }
        if (call.getCurrentParamsCopy().getVideoEnabled() && videoCapture) {
            l.onVideoQualityNotify(call, 0, -1, 640, 480, 640, 480);
        }
        List<Integer> labels;
        synchronized (this) {
            labels = new ArrayList<Integer>(remoteWindows.keySet());
        }
        for (int label : labels) {
            l.onNextVideoFrameDecoded(call, label);
        }
    }

    // ---------------------------------------------------------------- calls

    @Override
    public synchronized LinphoneCall getCurrentCall() {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (!calls.get(i).isEnded()) {
                return calls.get(i);
            }
        }
        return null;
    }

    @Override
    public synchronized LinphoneCall[] getCalls() {
        return calls.toArray(new LinphoneCall[0]);
    }

    @Override
    public synchronized int getCallsNb() {
        int n = 0;
        for (LinphoneCall c : calls) {
            if (!c.isEnded()) {
                n++;
            }
        }
        return n;
    }

    @Override
    public LinphoneCall invite(String destination, LinphoneCallParams params) throws LinphoneCoreException {
        if (destination == null || destination.length() == 0) {
            throw new LinphoneCoreException("Empty destination");
        }
        if (!networkReachable) {
            throw new LinphoneCoreException("Network unreachable");
        }
        LinphoneCallParams p = params == null ? createDefaultCallParameters() : params.copy();
        LinphoneCall call = new LinphoneCall(CallDirection.Outgoing, LinphoneAddress.parse(destination),
                LinphoneCall.State.OutgoingInit, p, null);
        synchronized (this) {
            calls.add(call);
        }
        fire(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call", null);
        postStep(call, LinphoneCall.State.OutgoingInit, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
        postStep(call, LinphoneCall.State.OutgoingProgress, LinphoneCall.State.OutgoingRinging, "Remote ringing");
        // Queued behind the ringing step, so with auto-answer on an outgoing call runs Init,
        // Progress, Ringing, Connected and StreamsRunning without waiting, where an SDK call waits
        // for the callee.
        if (remoteAutoAnswer) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (call.getState() == LinphoneCall.State.OutgoingRinging) {
                        answeredByRemote(call);
                    }
                }
            });
        }
        return call;
    }

    /** The far side accepts an outgoing call with the offered media. */
    private void answeredByRemote(LinphoneCall call) {
        call.setRemoteParams(call.getCurrentParamsCopy());
        fire(call, LinphoneCall.State.Connected, "Connected", null);
        postStep(call, LinphoneCall.State.Connected, LinphoneCall.State.StreamsRunning, "Streams running");
    }

    @Override
    public void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
        if (call == null || call.getState() != LinphoneCall.State.IncomingReceived) {
            throw new LinphoneCoreException("No incoming call to accept");
        }
        if (params != null) {
            call.setParams(params);
        }
        fire(call, LinphoneCall.State.Connected, "Connected", null);
        postStep(call, LinphoneCall.State.Connected, LinphoneCall.State.StreamsRunning, "Streams running");
    }

    @Override
    public void acceptCallUpdate(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
        if (call == null || call.isEnded()) {
            throw new LinphoneCoreException("No call to accept an update for");
        }
        if (params != null) {
            call.setParams(params);
        }
        if (call.getState() == LinphoneCall.State.CallUpdatedByRemote) {
            postStep(call, LinphoneCall.State.CallUpdatedByRemote, LinphoneCall.State.StreamsRunning, "Streams running");
        }
    }

    @Override
    public int updateCall(LinphoneCall call, LinphoneCallParams params) {
        if (call == null || call.getState() != LinphoneCall.State.StreamsRunning) {
            return -1;
        }
        if (params != null) {
            call.setParams(params);
            call.setRemoteParams(params);
        }
        fire(call, LinphoneCall.State.CallUpdating, "Updating call", null);
        postStep(call, LinphoneCall.State.CallUpdating, LinphoneCall.State.StreamsRunning, "Streams running");
        return 0;
    }

    /** Ends a live call; a call already ended is left alone. */
    private void end(LinphoneCall call, String message) {
        if (call == null || call.isEnded()) {
            return;
        }
        fire(call, LinphoneCall.State.CallEnd, message, null);
        postRelease(call);
    }

    @Override
    public void terminateCall(LinphoneCall call) {
        end(call, call != null && call.getState() == LinphoneCall.State.IncomingReceived
                ? "Call declined" : "Call terminated");
    }

    @Override
    public void terminateAllCalls() {
        for (LinphoneCall call : getCalls()) {
            terminateCall(call);
        }
    }

    /** No local conference is ever mixed here. */
    @Override
    public void terminateConference() {
    }

    @Override
    public boolean isInConference() {
        // Always false here; the SDK reports whether the core is mixing a local conference.
        return false;
    }

    @Override
    public synchronized LinphoneCallParams createDefaultCallParameters() {
        return new LinphoneCallParams(videoCapture && videoDisplay && videoAutoInitiate);
    }

    @Override
    public LinphoneAddress getRemoteAddress() {
        LinphoneCall call = getCurrentCall();
        return call == null ? null : call.getRemoteAddress();
    }

    // ---------------------------------------------------------------- media settings (recorded)

    @Override
    public synchronized void enableVideo(boolean capture, boolean display) {
        videoCapture = capture;
        videoDisplay = display;
    }

    @Override
    public boolean isVideoSupported() {
        // Fixed true, where the SDK reports whether its build supports video.
        return true;
    }

    @Override
    public synchronized boolean isVideoEnabled() {
        return videoCapture || videoDisplay;
    }

    @Override
    public synchronized void setVideoPolicy(boolean autoInitiate, boolean autoAccept) {
        videoAutoInitiate = autoInitiate;
        videoAutoAccept = autoAccept;
    }

    @Override
    public synchronized boolean getVideoAutoInitiatePolicy() {
        return videoAutoInitiate;
    }

    @Override
    public synchronized boolean getVideoAutoAcceptPolicy() {
        return videoAutoAccept;
    }

    @Override
    public synchronized void enableSpeaker(boolean enable) {
        speakerEnabled = enable;
    }

    @Override
    public synchronized boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    @Override
    public synchronized void muteMic(boolean mute) {
        micMuted = mute;
    }

    @Override
    public synchronized boolean isMicMuted() {
        return micMuted;
    }

    @Override
    public synchronized void setPlaybackGain(float gain) {
        playbackGain = gain;
    }

    public synchronized float getPlaybackGain() {
        return playbackGain;
    }

    @Override
    public synchronized void setMicrophoneGain(float gain) {
        microphoneGain = gain;
    }

    public synchronized float getMicrophoneGain() {
        return microphoneGain;
    }

    @Override
    public synchronized void setPreviewWindow(Object window) {
        previewWindow = window;
    }

    public synchronized Object getPreviewWindow() {
        return previewWindow;
    }

    /**
     * Binds (or with a null window unbinds) the view that renders stream label. While the current
     * call's media runs, the call listener hears of its first decoded frame.
     */
    @Override
    public void setRemoteWindowId(final int label, Object window, long confMemberId) {
        synchronized (this) {
            if (window == null) {
                remoteWindows.remove(label);
                remoteWindowMembers.remove(label);
                return;
            }
            remoteWindows.put(label, window);
            remoteWindowMembers.put(label, confMemberId);
        }
        final LinphoneCall call = getCurrentCall();
        if (call != null && call.getState() == LinphoneCall.State.StreamsRunning) {
            post(new Runnable() {
                @Override
                public void run() {
                    LinphoneCall.LinphoneCallListener l = call.getListener();
                    boolean bound;
                    synchronized (LinphoneCoreImpl.this) {
                        bound = remoteWindows.containsKey(label);
                    }
                    if (l != null && bound && !call.isEnded()) {
                        l.onNextVideoFrameDecoded(call, label);
                    }
                }
            });
        }
    }

    public synchronized Object getRemoteWindow(int label) {
        return remoteWindows.get(label);
    }

    @Override
    public synchronized void setDeviceRotation(int rotation) {
        deviceRotation = rotation;
    }

    public synchronized int getDeviceRotation() {
        return deviceRotation;
    }

    @Override
    public synchronized int getVideoDevice() {
        return videoDevice;
    }

    @Override
    public synchronized int setVideoDevice(int device) {
        videoDevice = device;
        return 0;
    }

    @Override
    public synchronized void setStaticPicture(String path) {
        staticPicture = path;
    }

    public synchronized String getStaticPicture() {
        return staticPicture;
    }

    @Override
    public synchronized void setVibratorEastern(int ms) {
        lastVibrationMs = ms;
    }

    @Override
    public synchronized void setVibratorClockWise(int ms) {
        lastVibrationMs = ms;
    }

    public synchronized int getLastVibrationMs() {
        return lastVibrationMs;
    }

    // ---------------------------------------------------------------- registration

    private static String authKey(String username, String domain) {
        return username + "@" + domain;
    }

    /** Registers one account: Progress now, then the registrar's answer. */
    private void register(final LinphoneProxyConfig cfg) {
        cfg.setState(RegistrationState.RegistrationProgress);
        post(new Runnable() {
            @Override
            public void run() {
                listener.registrationState(LinphoneCoreImpl.this, cfg, RegistrationState.RegistrationProgress,
                        "Registration in progress");
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (LinphoneCoreImpl.this) {
                    if (!proxyConfigs.contains(cfg) || !cfg.registerEnabled()) {
                        return;
                    }
                }
                RegistrationState result;
                String message;
                if (!networkReachable) {
                    result = RegistrationState.RegistrationFailed;
                    message = "Network unreachable";
                } else if (getAuthPassword(LinphoneAddress.parse(cfg.getIdentity()).getUserName(), cfg.getDomain()) == null) {
                    result = RegistrationState.RegistrationFailed;
                    message = "Unauthorized";
                } else {
                    result = registrationResult;
                    message = result == RegistrationState.RegistrationOk ? "Registration successful" : "Registration failed";
                }
                cfg.setState(result);
                listener.registrationState(LinphoneCoreImpl.this, cfg, result, message);
            }
        });
    }

    @Override
    public void refreshRegisters() {
        for (LinphoneProxyConfig cfg : getProxyConfigList()) {
            if (cfg.registerEnabled()) {
                register(cfg);
            }
        }
    }

    @Override
    public synchronized void enableKeepAlive(boolean enable) {
        keepAliveEnabled = enable;
    }

    @Override
    public synchronized boolean isKeepAliveEnabled() {
        return keepAliveEnabled;
    }

    /** Events are delivered through the main looper, so there is nothing left to process here. */
    @Override
    public void iterate() {
    }

    @Override
    public boolean isNetworkReachable() {
        return networkReachable;
    }

    /** Losing the network fails the registrations; getting it back registers again. */
    @Override
    public void setNetworkReachable(boolean reachable) {
        if (networkReachable == reachable) {
            return;
        }
        networkReachable = reachable;
        if (reachable) {
            refreshRegisters();
            return;
        }
        for (final LinphoneProxyConfig cfg : getProxyConfigList()) {
            if (cfg.getState() == RegistrationState.RegistrationOk) {
                cfg.setState(RegistrationState.RegistrationFailed);
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.registrationState(LinphoneCoreImpl.this, cfg, RegistrationState.RegistrationFailed,
                                "Network unreachable");
                    }
                });
            }
        }
    }

    @Override
    public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister)
            throws LinphoneCoreException {
        if (identity == null || LinphoneAddress.parse(identity).getDomain() == null) {
            throw new LinphoneCoreException("Bad identity: " + identity);
        }
        return new LinphoneProxyConfig(identity, proxy, route, enableRegister);
    }

    @Override
    public void addProxyConfig(LinphoneProxyConfig cfg) throws LinphoneCoreException {
        if (cfg == null) {
            throw new LinphoneCoreException("No proxy config");
        }
        synchronized (this) {
            if (proxyConfigs.contains(cfg)) {
                return;
            }
            proxyConfigs.add(cfg);
        }
        if (cfg.registerEnabled()) {
            register(cfg);
        }
    }

    @Override
    public void removeProxyConfig(final LinphoneProxyConfig cfg) {
        synchronized (this) {
            if (!proxyConfigs.remove(cfg)) {
                return;
            }
            if (defaultProxyConfig == cfg) {
                defaultProxyConfig = null;
            }
        }
        if (cfg.getState() == RegistrationState.RegistrationOk) {
            cfg.setState(RegistrationState.RegistrationCleared);
            post(new Runnable() {
                @Override
                public void run() {
                    listener.registrationState(LinphoneCoreImpl.this, cfg, RegistrationState.RegistrationCleared,
                            "Unregistration done");
                }
            });
        }
    }

    @Override
    public synchronized void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
        defaultProxyConfig = cfg;
    }

    @Override
    public synchronized LinphoneProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    @Override
    public synchronized LinphoneProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new LinphoneProxyConfig[0]);
    }

    @Override
    public void clearProxyConfigs() {
        for (LinphoneProxyConfig cfg : getProxyConfigList()) {
            removeProxyConfig(cfg);
        }
    }

    @Override
    public synchronized void addAuthInfo(String username, String password, String domain) {
        authInfos.put(authKey(username, domain), password);
    }

    @Override
    public synchronized String getAuthPassword(String username, String domain) {
        return authInfos.get(authKey(username, domain));
    }

    @Override
    public synchronized void clearAuthInfos() {
        authInfos.clear();
    }

    @Override
    public LpConfig getConfig() {
        return config;
    }

    // ---------------------------------------------------------------- the far side

    /**
     * When false, outgoing calls stay ringing until remoteAnswer, remoteHangup or remoteError;
     * when true (the default) the far side answers them at once.
     */
    public void setRemoteAutoAnswer(boolean autoAnswer) {
        this.remoteAutoAnswer = autoAnswer;
    }

    /**
     * An INVITE arrives from userName at the default account's domain, showing displayName, with
     * or without video offered.
     */
    public LinphoneCall simulateIncomingCall(String userName, String displayName, boolean video) {
        LinphoneProxyConfig cfg = getDefaultProxyConfig();
        String domain = cfg == null ? null : cfg.getDomain();
        LinphoneCallParams local = createDefaultCallParameters();
        LinphoneCall call = new LinphoneCall(CallDirection.Incoming, new LinphoneAddress(displayName, userName, domain),
                LinphoneCall.State.IncomingReceived, local, new LinphoneCallParams(video));
        synchronized (this) {
            calls.add(call);
        }
        fire(call, LinphoneCall.State.IncomingReceived, "Incoming call", null);
        return call;
    }

    /** The far side answers an outgoing call that is still ringing. */
    public void remoteAnswer(LinphoneCall call) {
        LinphoneCall.State s = call.getState();
        if (s == LinphoneCall.State.OutgoingInit || s == LinphoneCall.State.OutgoingProgress
                || s == LinphoneCall.State.OutgoingRinging || s == LinphoneCall.State.OutgoingEarlyMedia) {
            answeredByRemote(call);
        }
    }

    /** The far side hangs up (BYE, or CANCEL before answer). */
    public void remoteHangup(LinphoneCall call) {
        end(call, "Call terminated by remote");
    }

    /** The call fails with a SIP status, e.g. 486 "USER_BUSY", 603 "CALL_REJECTED", 480 "NO_ANSWER". */
    public void remoteError(LinphoneCall call, int code, String reason) {
        if (call == null || call.isEnded()) {
            return;
        }
        fire(call, LinphoneCall.State.Error, reason, new ErrorInfo(code, reason, reason));
        postRelease(call);
    }

    /**
     * The registrar's answer from now on; every account that registers is registered again and gets
     * it.
     */
    public void setRegistrationResult(RegistrationState result) {
        this.registrationResult = result;
        refreshRegisters();
    }
}
