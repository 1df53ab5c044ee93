/*
 * Stand-in for the linphone SDK (org.linphone.core.LinphoneCore), which cannot be had here.
 * Only the members the app calls; LinphoneCoreImpl runs the call and registration state machine
 * with no media.
 */
package org.linphone.core;

/**
 * Calls start through invite or acceptCallWithParams and end through terminateCall, and accounts
 * are set up through createProxyConfig, addProxyConfig and addAuthInfo; the outcome of each comes
 * back through the LinphoneCoreListener given to the factory, not as a return value.
 */
public interface LinphoneCore {

    enum RegistrationState {
        RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
    }

    enum GlobalState {
        GlobalOff, GlobalStartup, GlobalOn, GlobalShutdown
    }

    LinphoneCall getCurrentCall();

    LinphoneCall[] getCalls();

    int getCallsNb();

    LinphoneCall invite(String destination, LinphoneCallParams params) throws LinphoneCoreException;

    void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException;

    void acceptCallUpdate(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException;

    int updateCall(LinphoneCall call, LinphoneCallParams params);

    void terminateCall(LinphoneCall call);

    void terminateAllCalls();

    void terminateConference();

    boolean isInConference();

    LinphoneCallParams createDefaultCallParameters();

    LinphoneAddress getRemoteAddress();

    void enableVideo(boolean capture, boolean display);

    boolean isVideoSupported();

    boolean isVideoEnabled();

    void setVideoPolicy(boolean autoInitiate, boolean autoAccept);

    boolean getVideoAutoInitiatePolicy();

    boolean getVideoAutoAcceptPolicy();

    void enableSpeaker(boolean enable);

    boolean isSpeakerEnabled();

    void muteMic(boolean mute);

    boolean isMicMuted();

    void setPlaybackGain(float gain);

    void setMicrophoneGain(float gain);

    void setPreviewWindow(Object window);

    void setRemoteWindowId(int label, Object window, long confMemberId);

    void setDeviceRotation(int rotation);

    int getVideoDevice();

    int setVideoDevice(int device);

    void setStaticPicture(String path);

    void setVibratorEastern(int ms);

    void setVibratorClockWise(int ms);

    void refreshRegisters();

    void enableKeepAlive(boolean enable);

    boolean isKeepAliveEnabled();

    void iterate();

    boolean isNetworkReachable();

    void setNetworkReachable(boolean reachable);

    LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister)
            throws LinphoneCoreException;

    void addProxyConfig(LinphoneProxyConfig proxyConfig) throws LinphoneCoreException;

    void removeProxyConfig(LinphoneProxyConfig proxyConfig);

    void setDefaultProxyConfig(LinphoneProxyConfig proxyConfig);

    LinphoneProxyConfig getDefaultProxyConfig();

    LinphoneProxyConfig[] getProxyConfigList();

    void clearProxyConfigs();

    void addAuthInfo(String username, String password, String domain);

    String getAuthPassword(String username, String domain);

    void clearAuthInfos();

    LpConfig getConfig();
}
