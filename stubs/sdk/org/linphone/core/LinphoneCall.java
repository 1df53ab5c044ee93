/*
 * Stand-in for the linphone SDK's org.linphone.core.LinphoneCall: one call of the engine
 * stand-in (LinphoneCoreImpl), with its state, direction, remote party, parameters and times.
 * No media flows; video windows and selections are only recorded.
 */
package org.linphone.core;

import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

public final class LinphoneCall {

    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
        Connected, StreamsRunning, Pausing, Paused, Resuming, Refered, Error, CallEnd, PausedByRemote,
        CallUpdatedByRemote, CallIncomingEarlyMedia, CallUpdating, CallReleased
    }

    /** Per-call media events of the conference engine. */
    public interface LinphoneCallListener {
        void onNextVideoFrameDecoded(LinphoneCall call, int label);

        void onVideoQualityNotify(LinphoneCall call, int type, int label, int width1, int height1,
                                  int width2, int height2);

        void onQosNotify(LinphoneCall call, int isSend, int dataType, int label, int level,
                         int confMemberId, int lossLevel);
    }

    private final CallDirection direction;
    private final LinphoneAddress remoteAddress;
    private volatile State state;
    private LinphoneCallParams params;
    private LinphoneCallParams remoteParams;
    private ErrorInfo errorInfo;
    private long alertTime;
    private long connectedTime;
    private long hangupTime;
    private volatile LinphoneCallListener listener;
    private int videoSelectState;
    private final Map<String, Rect> decoderWindows = new HashMap<String, Rect>();

    LinphoneCall(CallDirection direction, LinphoneAddress remoteAddress, State initialState,
                 LinphoneCallParams params, LinphoneCallParams remoteParams) {
        this.direction = direction;
        this.remoteAddress = remoteAddress;
        this.state = initialState;
        this.params = params;
        this.remoteParams = remoteParams;
        this.alertTime = System.currentTimeMillis();
    }

    public State getState() {
        return state;
    }

    public CallDirection getDirection() {
        return direction;
    }

    public LinphoneAddress getRemoteAddress() {
        return remoteAddress;
    }

    /** Null until the far side has sent its offer or answer. */
    public synchronized LinphoneCallParams getRemoteParams() {
        return remoteParams == null ? null : remoteParams.copy();
    }

    public synchronized LinphoneCallParams getCurrentParamsCopy() {
        return params.copy();
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    /** Seconds since the call was connected; 0 before, frozen at hang-up. */
    public synchronized int getDuration() {
        if (connectedTime == 0) {
            return 0;
        }
        // The duration is worked out from wall-clock times stamped by enterState, not read from
        // the native core as in linphone; connected at 10 000 ms and hung up at 72 500 ms gives
        // 62.
        long end = hangupTime != 0 ? hangupTime : System.currentTimeMillis();
        return (int) ((end - connectedTime) / 1000);
    }

    public synchronized long getAlertTime() {
        return alertTime;
    }

    public synchronized long getConnectedTime() {
        return connectedTime;
    }

    public synchronized long getHangupTime() {
        return hangupTime;
    }

    public void setListener(LinphoneCallListener listener) {
        this.listener = listener;
    }

    public LinphoneCallListener getListener() {
        return listener;
    }

    public synchronized void setVideoSelectState(int mask, int reserved) {
        this.videoSelectState = mask;
    }

    public synchronized int getVideoSelectState() {
        return videoSelectState;
    }

    public synchronized void setDecoderWindow(boolean local, int label, int winCap, Rect rect, int memberId) {
        decoderWindows.put((local ? "local:" : "remote:") + label, rect == null ? null : new Rect(rect));
    }

    public synchronized void unSetDecoderWin(boolean local, int label) {
        decoderWindows.remove((local ? "local:" : "remote:") + label);
    }

    public synchronized Rect getDecoderWindow(boolean local, int label) {
        return decoderWindows.get((local ? "local:" : "remote:") + label);
    }

    /** True from CallEnd or Error on. */
    public boolean isEnded() {
        State s = state;
        return s == State.CallEnd || s == State.Error || s == State.CallReleased;
    }

    synchronized void setParams(LinphoneCallParams params) {
        this.params = params.copy();
    }

    synchronized void setRemoteParams(LinphoneCallParams remoteParams) {
        this.remoteParams = remoteParams == null ? null : remoteParams.copy();
    }

    synchronized void enterState(State newState, ErrorInfo error) {
        state = newState;
        long now = System.currentTimeMillis();
        if (newState == State.Connected && connectedTime == 0) {
            connectedTime = now;
        } else if ((newState == State.CallEnd || newState == State.Error) && hangupTime == 0) {
            hangupTime = now;
        }
        if (error != null) {
            errorInfo = error;
        }
    }

    @Override
    public String toString() {
        return "LinphoneCall[" + direction + " " + remoteAddress.asStringUriOnly() + " " + state + "]";
    }
}
