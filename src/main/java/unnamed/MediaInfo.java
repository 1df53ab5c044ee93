package unnamed;

import org.json.JSONObject;

import cn.com.dormetra.ui.layout.MxConfMemberView;

/**
 * One member's video stream in a conference: the label (decoder slot) the conference gave it, the
 * size cap asked of the server, its state, the view that shows it and its loss figures. The static
 * part keeps this device's own loss figures for the network information screen. Every change of
 * state, owner or level is posted to the listeners.
 */
public class MediaInfo {

    public enum State {
        IDLE, // 未选流
        LOADING, // 已选流，等待首帧
        RUNNING, // 正在解码
        SELECT_FAILED, // 选流失败
    }

    private static final BatchedNotifier<MediaInfo> observers = new BatchedNotifier<>(100L);

    /** Loss figures are tenths of a percent; -1 means nothing was reported yet. */
    private static int trackedLoss = -1; // 下行音频
    private static int loss = -1; // 上行音频
    private static int jitter = -1; // 上行视频小流
    private static int delay = -1; // 上行视频中流
    private static int packetLoss = -1; // 上行视频大流

    Member member;
    private Conference conf;
    private int label = -1;
    private int winCap = 0;
    private State state = State.IDLE;
    /** Starts at 4, the level a newly bound call gives self (Conference.setConfCall). */
    private int videoLevel = 4;
    private MxConfMemberView owner;
    private int recvLoss = -1;
    private int sendLoss = -1;

    MediaInfo(Member member) {
        this.member = member;
    }

    public static MediaInfo create(Member member) {
        return new MediaInfo(member);
    }

    public Member getMember() {
        return member;
    }

    // region label
    public int getLabel() {
        return label;
    }

    public int getLabel(Conference conf) {
        return getLabel();
    }

    /**
     * A negative label gives the slot back to the conference that allocated it (its releaseLabel
     * comes back here with -1), and a stream without a label is idle.
     */
    public void setLabel(int label) {
        if (label < 0 && isAllocated() && conf != null) {
            Conference c = conf;
            conf = null;
            c.releaseLabel(this);
            conf = c;
            return;
        }
        this.label = label;
        if (label < 0) {
            setState(State.IDLE);
        }
    }

    public void setStreamLabel(int label) {
        setLabel(label);
    }

    public boolean isAllocated() {
        return label >= 0;
    }
    // endregion

    // region size cap
    public int getWinCap() {
        return winCap;
    }

    public void setWinCap(int winCap) {
        this.winCap = winCap;
    }

    public int getPlayLevel() {
        return winCap;
    }
    // endregion

    // region state and level
    public State getState() {
        return state;
    }

    public void setState(State state) {
        if (this.state != state) {
            FileLogger.verbose(this, this.state, "->", state);
            this.state = state;
            observers.post(this, 0);
        }
    }

    public int getVideoLevel() {
        return videoLevel;
    }

    public void setVideoLevel(int videoLevel) {
        if (this.videoLevel != videoLevel) {
            this.videoLevel = videoLevel;
            observers.post(this, 0);
        }
    }

    public int getQuality() {
        return videoLevel;
    }

    /** Level names follow Conference.pixelsToLevel: 1 QCIF, 2 CIF, 3 VGA, 4 720p, 5 1080p. */
    public String getQualityText() {
        switch (videoLevel) {
            case 5:
                return "蓝光";
            case 4:
                return "超清";
            case 3:
                return "高清";
            case 2:
                return "标清";
            default:
                return "流畅";
        }
    }

    public String getDescription() {
        return getQualityText();
    }

    public String getResolution() {
        switch (videoLevel) {
            case 5:
                return "1920x1080";
            case 4:
                return "1280x720";
            case 3:
                return "640x480";
            case 2:
                return "352x288";
            case 1:
                return "176x144";
            default:
                return "";
        }
    }

    public void refresh() {
        observers.post(this, 0);
    }
    // endregion

    // region owner view
    /**
     * select true hands the stream to view; self's camera then runs at once, since the preview needs
     * no selection from the server. select false leaves the stream without a view: the server is
     * told to stop sending it, and the label goes back to the conference once that is answered,
     * unless the stream was selected again meanwhile. The label is kept until then, so the caller
     * can still unset its decoder.
     */
    public void attachView(MxConfMemberView view, boolean select) {
        owner = view;
        if (select) {
            if (isLocalPreview()) {
                setState(State.RUNNING);
            }
        } else {
            setState(State.IDLE);
            if (isAllocated() && conf != null) {
                final Conference c = conf;
                c.requestSelectStream(false, this, new ApiClient.ResultCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        release();
                    }

                    @Override
                    public void onFailure(int errCode, JSONObject err) {
                        release();
                    }

                    private void release() {
                        if (owner == null && state == State.IDLE) {
                            c.releaseLabel(MediaInfo.this);
                        }
                    }
                });
            }
        }
        observers.post(this, 0);
    }

    public MxConfMemberView getOwner() {
        return owner;
    }

    public MxConfMemberView getMemberView() {
        return owner;
    }

    public MxConfMemberView getVideoView() {
        return owner;
    }

    public boolean isLocalPreview() {
        return member.isMyself();
    }
    // endregion

    // region selection
    public boolean isVideoReady() {
        return isAllocated();
    }

    /**
     * Takes a label if the stream has none and asks the server for the stream at the size cap. The
     * state turns RUNNING when the conference decodes the first frame for the label.
     */
    public void select(Conference conf, final ApiClient.ResultCallback callback) {
        this.conf = conf;
        if (!isAllocated() && conf.allocateLabel(this) < 0) {
            setState(State.SELECT_FAILED);
            if (callback != null) {
                callback.onFailure(-1, null);
            }
            return;
        }
        if (state != State.RUNNING) {
            setState(State.LOADING);
        }
        conf.requestSelectStream(true, this, new ApiClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(int errCode, JSONObject err) {
                setState(State.SELECT_FAILED);
                if (callback != null) {
                    callback.onFailure(errCode, err);
                }
            }
        });
    }
    // endregion

    // region loss of this stream
    public void setRecvLoss(int recvLoss) {
        this.recvLoss = recvLoss;
    }

    public void setSendLoss(int sendLoss) {
        this.sendLoss = sendLoss;
    }

    public int getRecvLoss() {
        return recvLoss;
    }

    public int getSendLoss() {
        return sendLoss;
    }

    public boolean isLossReported() {
        return lossAbove(recvLoss, true);
    }

    public boolean isNetworkPoor() {
        return isLossReported();
    }

    public boolean isStreamStalled() {
        return isAllocated() && state == State.LOADING;
    }
    // endregion

    // region loss of this device
    /** Video counts as lossy from 10%, audio from 5%. */
    public static boolean lossAbove(int lossTenthsPercent, boolean video) {
        return lossTenthsPercent >= (video ? 100 : 50);
    }

    public static boolean isLossTracked() {
        return lossAbove(trackedLoss, false);
    }

    public static boolean isLocalNetworkPoor() {
        return isLossTracked();
    }

    public static void trackLoss(int value) {
        trackedLoss = value;
    }

    public static void recordJitter(int value) {
        jitter = value;
    }

    public static void recordDelay(int value) {
        delay = value;
    }

    public static void recordPacketLoss(int value) {
        packetLoss = value;
    }

    public static void recordLoss(int value) {
        loss = value;
    }

    public static int getTrackedLoss() {
        return trackedLoss;
    }

    public static int getJitter() {
        return jitter;
    }

    public static int getDelay() {
        return delay;
    }

    public static int getPacketLoss() {
        return packetLoss;
    }

    public static int getLoss() {
        return loss;
    }
    // endregion

    public static void addListener(BatchedNotifier.Listener<MediaInfo> listener) {
        observers.addListener(listener);
    }

    public static void removeListener(BatchedNotifier.Listener<MediaInfo> listener) {
        observers.removeListener(listener);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(label=" + label + ", " + state + ", " + member + ")";
    }
}
