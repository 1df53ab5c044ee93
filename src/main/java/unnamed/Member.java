/*
 * Models one conference participant on the client: identity, name, mute, video, floor and invite
 * state, plus a packed int of media bits. Most setters compare old and new values and, on change,
 * post a numbered event to one static BatchedNotifier shared by all members, whose listeners are
 * managed with addObserver and removeObserver. updateFromJson pushes a server JSON object through
 * these setters in a fixed order. For sorting, sortMembers freezes each member into a Snapshot and
 * then sorts with a caller's comparator that is meant to call compareBy, which reads only
 * snapshots.
 */
package unnamed;

import android.os.SystemClock;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import cn.com.dormetra.phonecall.Contact;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;

import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Member {
    /**
     * Static, so a listener added once hears events from every Member instance.
     */
    static BatchedNotifier<Member> observers=new BatchedNotifier<>(100L);

    public enum MemberStatus {
        INVITING, // 正在邀请
        IN_CONF, // 已入会
        NOT_IN_CONF, // 未入会
        BUSY, // 对方忙
        NO_ANSWER, // 无应答
        REJECT, // 拒绝
        UNREACHABLE, // 无法到达
        KICK_FROM_CONFER,
        NORMAL_CLEARING,
        KICK_FROM_GROUP, // 移除
        ABNORMAL_CLEARING, // 通话中断
    }

    private String userId = "";
    private String displayName = ""; //姓名
    /**
     * Starts at 2: media state 2 in the low two bits, with bits 4 and 8 clear so isAudioEnabled
     * and isVideoAllowed both read true.
     */
    private int videoStatus=2;
    private int refreshTimes=-1;

    /**
     * Holds -1 while the member is not speaking, otherwise the elapsedRealtime at which the floor
     * was taken.
     */
    private long stateChangeTime = -1; // 排序依赖这个值
    @Deprecated private Boolean legacyFlag = false;
    private Boolean video = false; // 是否有视频
    private boolean localMute = false;
    // null 表示尚未确定
    private Boolean mute = null;
    private Boolean inConf = false; // 是否已入会
    private String conferMemberId = ""; // 会商标识
    private long videoTimestamp = 0; // 申请插话标记，非0表示已申请
    private boolean floorTaken = false; // 是否正在发言
    private boolean flagged = false;
    private MemberStatus status = MemberStatus.NOT_IN_CONF;
    Timer timer = null;
    private long lastPollingTime = 0;
    private long lastPollingTimeBig = 0;
    private boolean videoOn = false;

    private MediaInfo mediaInfo;
    private ShareInfo shareInfo;

    private Snapshot snapshot;

    /**
     * A numeric userId also gets a person contact fetched or created; a non-numeric id makes
     * Long.valueOf throw, which is logged, and the member is still built.
     */
    public Member(String userId) {
        FileLogger.verbose(userId, super.toString());

        this.userId = userId;

        if (userId != null && userId.length() > 0) {
            try {
                Contact.obtainOrCreate(Long.valueOf(userId), Contact.TYPE_PERSON, false, true);
            } catch (Exception e) {
                FileLogger.errorTagged(null, e);
            }
        }
    }

    /**
     * Returns what the current conference's isChairman says about this member, or false when there
     * is no current conference.
     */
    public boolean isInCurrentConf() {
        Conference conf = Conference.getCurrentConf();
        return conf!=null ? conf.isChairman(this): false;
    }

    public Boolean getVideo() {
        return this.video;
    }

    /**
     * Event 107 carries the new value and is posted only on change.
     */
    public void setVideo(Boolean video) {
        if (this.video != video) {
            this.video = video;
            observers.post(this, 107, video);
        }
    }

    public Boolean canShowVideo() {
        return (this.inConf && this.video) ? true : false;
    }

    public boolean isLocalMute() {
        return localMute;
    }

    /**
     * Only clearing local mute posts event 108, and it is posted before the field changes; setting
     * it posts nothing.
     */
    public void setLocalMute(boolean localMute) {
        if (this.localMute != localMute) {
            if (!localMute)
                observers.post(this, 108);
            this.localMute = localMute;
        }
    }

    @Override
    public String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append("userID:" + userId)
        .append(" name:" + this.displayName)
        .append(" isVideo:" + this.video)
        .append(" mute:" + this.getMute())
        .append(" inConf:" + this.inConf)
        .append(" conferMemberID:" + this.conferMemberId)
        .append(" videoStatus:"+this.videoStatus);
        return buf.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the userId alone, matching hashCode, so two instances built from the same id
        // are equal.
        return this == o ||
               (o instanceof Member) && this.userId.equals(((Member) o).userId);
    }

    @Override
    public int hashCode() {
        return userId == null ? 0 : userId.hashCode();
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Boolean getMute() {
        // 还没确定的状态视为未静音
        return this.mute == null ? false : this.mute;
    }

    /**
     * The first value after mute is null is stored without an event; later changes post 105.
     * Unmuting a member who is not in the conference resets mute to null, so the next value is
     * again silent. Example: from null, setMute(true) stores true quietly; setMute(false) with
     * inConf false posts 105 and returns mute to null. Any true call, changed or not, also drops
     * the floor.
     */
    public void setMute(Boolean mute) {
        if (this.mute != mute) {
            if (this.mute == null) {
                this.mute = mute;
            } else {
                this.mute = mute;
                observers.post(this, 105, mute);
                if (!mute && !this.inConf) {
                    this.mute = null;
                }
            }
        }
        if (mute) {
            this.setFloorTaken(false);
        }
    }


    public Boolean getInConf() {
        return this.inConf;
    }

    /**
     * Leaving clears stateChangeTime, which also drops floorTaken without event 104.
     */
    public void setInConf(Conference conf, Boolean inConf) {
        this.inConf = inConf;

        if (!inConf) {
            this.setStateChangeTime(-1);
        }

        // 正在邀请时，不因未入会而覆盖状态
        if (this.status != MemberStatus.INVITING || inConf) {
            // On leaving, the current status is passed back, so setStatus only logs and the status
            // stays as it was, e.g. BUSY stays BUSY.
            this.setStatus(conf, inConf ? MemberStatus.IN_CONF : this.status);
        }
    }

    public String getUserId() {
        return this.userId;
    }

    /**
     * Any parse failure, including a null or non-numeric id, yields -1.
     */
    public long parseUserId() {
        long result = -1;
        try {
            result = Long.valueOf(this.userId);
        } catch (Exception e) {
            // quietly
        }
        return result;
    }

    public final boolean isMyself() {
        return parseUserId() == Contact.self.getId();
    }

    public String getConferMemberId() {
        return this.conferMemberId;
    }

    /**
     * Returns -1 unless AppContext.isDigits accepts the id.
     */
    public int getConferMemberIntId() {
        if (AppContext.isDigits(conferMemberId)) {
            return Integer.valueOf(conferMemberId);
        } else {
            return -1;
        }
    }

    /**
     * Event 101 carries the old and the new id.
     */
    public void setConferMemberId(String conferMemberId) {
        if (!this.conferMemberId.equals(conferMemberId)) {
            String oldConferMemberId= this.conferMemberId;
            this.conferMemberId = conferMemberId;

            observers.post(this, 101, oldConferMemberId, conferMemberId);
        }
    }

    public MemberStatus getStatus() {
        return status;
    }

    /**
     * The call is always logged; only a real change posts 102 and touches the conference. With no
     * conf given, the current one is used. Entering INVITING stores the elapsedRealtime in
     * inConfTimes under the userId, and any other new status removes that entry.
     */
    public void setStatus(Conference conf, MemberStatus status) {

        FileLogger.info("状态", "member=" + this + " status=" + status);

        if (this.status != status) {
            FileLogger.debugFormat("%s, %s->%s", this, this.status, status);
            this.status = status;

            observers.post(this, 102);

            if (conf == null) {
                conf = Conference.getCurrentConf();
            }
            if (conf == null) {
                FileLogger.warn("Conf null");
            } else {
                if (status == MemberStatus.INVITING) {
                    conf.inConfTimes.put(this.userId, SystemClock.elapsedRealtime());
                } else {
                    conf.inConfTimes.remove(this.userId);
                }
            }
        }
    }

    /**
     * The two kick reasons match by prefix, so a reason with trailing text still maps, e.g.
     * "KICK_FROM_GROUP:x" gives KICK_FROM_GROUP; the rest need an exact match. Unknown or null
     * reasons give null, which updateFromJson treats as no change.
     */
    public static MemberStatus parseStatus(String reason) {
        MemberStatus status = null;

        if (reason == null) {
            return null;
        }

        if (reason.startsWith("KICK_FROM_CONFER")) {
            status = MemberStatus.KICK_FROM_CONFER;
        } else if (reason.startsWith("KICK_FROM_GROUP")) {
            status = MemberStatus.KICK_FROM_GROUP;
        } else {
            switch (reason) {
                case "USER_BUSY":
                    status = MemberStatus.BUSY;
                    break;

                case "NO_ANSWER":
                    status = MemberStatus.NO_ANSWER;
                    break;

                case "CALL_REJECTED":
                    status = MemberStatus.REJECT;
                    break;

                case "USER_NOT_REGISTERED":
                case "RECOVERY_ON_TIMER_EXPIRE":
                case "CALL_ME_TIMEOUT":
                    status = MemberStatus.UNREACHABLE;
                    break;

                case "MEDIA_TIMEOUT":
                    status = MemberStatus.ABNORMAL_CLEARING;
                    break;

                case "NORMAL_CLEARING":
                    status = MemberStatus.NORMAL_CLEARING;
                    break;

                case "KICK_FROM_CONFER":
                    status = MemberStatus.KICK_FROM_CONFER;
                    break;
            }
        }

        return status;
    }

    /**
     * Returns null when userID is absent or empty; otherwise a new member filled by
     * updateFromJson.
     */
    public static Member fromJson(Conference conf, JSONObject obj) {
        Member m = null;

        String userId = JsonUtil.optValue(obj, "userID", null);
        if (userId != null && userId.length() != 0) {
            m = new Member(userId);
            m.updateFromJson(conf, obj);
        }

        return m;
    }

    public void updateFromJson(Conference conf, JSONObject obj) {
        setConferMemberId(JsonUtil.optValue(obj, "conferMemberID", ""));
        // setMute runs before setInConf, so its reset-to-null test sees the previous inConf value.
        setMute(JsonUtil.optValue(obj, "mute", false));
        setInConf(conf, JsonUtil.optValue(obj, "inConf", false));
        setVideo(JsonUtil.optValue(obj,"video",true));
        // refreshTimes and videoStatus are taken from JSON only for other members, so the local
        // user's media bits stay as set locally.
        if (!this.isMyself()) {
            setRefreshTimes(JsonUtil.optValue(obj, "refreshTimes", 0));
            setVideoStatus(JsonUtil.optValue(obj,"videoStatus", 2));
        }

        // 不在会中时，根据 cause 更新别人的状态
        if (!this.inConf) {
            String cause = JsonUtil.optValue(obj, "cause", null);
            if (!this.isMyself() ) {
                // Runs after setInConf, so a parsed cause replaces the status that setInConf left.
                MemberStatus status = parseStatus(cause);
                if (status != null) {
                    this.setStatus(conf, status);
                }
            }
        }

        // takeFloor true正在发言 false不是发言状态
        setVideoTimestamp(JsonUtil.optValue(obj, "applyFloor", false) ? 1 : 0); // 标识申请了（但还不一定获得）
        // Ordered after the applyFloor flag: a true takeFloor clears videoTimestamp again, so an
        // application flag is dropped for a member who holds the floor. conf must be non-null
        // here, as isChairControl is called on it; takeFloor defaults to true when the conference
        // is not chair controlled.
        setFloorTaken(JsonUtil.optValue(obj, "takeFloor", !conf.isChairControl()));

        // 优先用联系人里的名称
        Contact contact = Contact.obtainOrCreate(parseUserId(), Contact.TYPE_PERSON, false, true);
        // The JSON name may be absent, leaving displayName null; Snapshot turns that into an empty
        // string for sorting.
        if (contact != null && contact.hasName()) {
            this.displayName = contact.getNameOrDefault();
        } else {
            this.displayName = JsonUtil.optValue(obj, "name", null);
        }

        // Only the entry for the local user's own contact is forwarded to the conference.
        if (conf != null && contact != null && contact.isSelf()) {
            conf.updateMssIfNotified(obj);
        }
    }

    public static void addObserver(BatchedNotifier.Listener<Member> listener) {
        observers.addListener(listener);
    }

    public static void removeObserver(BatchedNotifier.Listener<Member> listener) {
        observers.removeListener(listener);
    }

    public final MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /**
     * Creates the info lazily on the first request with true; with false it returns null until
     * then.
     */
    public final MediaInfo ensureMediaInfo(boolean createIfNotExists) {
        if (mediaInfo == null) {
            if (createIfNotExists) {
                mediaInfo = MediaInfo.create(this);
            }
        }

        return mediaInfo;
    }

    public final ShareInfo getShareInfo() {
        return shareInfo;
    }

    public final ShareInfo ensureShareInfo(boolean createIfNotExists) {
        if (shareInfo == null) {
            if (createIfNotExists) {
                shareInfo = ShareInfo.create(this);
            }
        }

        return shareInfo;
    }

    //region Compare
    public enum MemberProperty {
        TakeFloorTime,
        Myself,
        Chairman,
        Lock,
        InConf,
        Video,
        JoinTime,
        DisplayName,
        PollingTime,
        PollingTime_big,
        AppliedFloor,
        IsCurrentMenu,
        NormalParticipant,
        InConfOrLock,
        InBigScreenTime,
        InSmallScreenTime
    }

    // 排序时的状态快照
    private final class Snapshot {
        long stateChangeTime;
        boolean self;

        boolean inCurrentConf;
        boolean localMute;
        boolean videoAndInConf;
        boolean video;

        String displayName;
        long pollingTime;
        long pollingTimeBig;

        long videoTimestamp;

        boolean floorTaken;
        boolean flagged;
        boolean pendingInvite;
        boolean mutedOrVideo; // 已入会或本地静音

        /**
         * Reads every value once so a sort compares fixed data even if members change or isVideoOn
         * resyncs mid-sort; pendingInvite also consults the current conference at this moment.
         */
        Snapshot() {

            this.stateChangeTime = getStateChangeTime();

            this.self = isMyself();

            this.inCurrentConf = isInCurrentConf();
            this.localMute = isLocalMute();
            this.videoAndInConf = getInConf() && getVideo();
            this.video = getVideo();

            this.displayName = getDisplayName() == null ? "" : getDisplayName();
            this.pollingTime = getPollingTime();
            this.pollingTimeBig = getPollingTimeBig();
            this.videoTimestamp = getVideoTimestamp();
            this.floorTaken = isFloorTaken();
            this.flagged = isFlagged();

            this.pendingInvite = isPendingInvite();

            this.mutedOrVideo = (getInConf() || isLocalMute());
        }
    }

    /**
     * compareBy reads only snapshots, so members must pass through here before being compared; the
     * snapshots stay behind afterwards and grow stale.
     */
    public static void sortMembers(List<Member> members,  Comparator<? super Member> comparator) {
        // 先为每个成员拍下当前状态的快照，比较时使用快照
        for (Member m: members) {
            m.snapshot = m.new Snapshot();
        }
        Collections.sort(members, comparator);
    }

    // 按指定属性比较两个成员的快照
    public int compareBy(Member o, MemberProperty type) {
        // Boolean properties sort true first via the negated difference: for TakeFloorTime with
        // this speaking and o not, i - j is 1 and the result -1 puts this first. Long differences
        // are reduced to -1, 0 or 1 rather than cast to int. JoinTime and unlisted properties
        // compare equal.
        int result = 0;

        switch (type) {
            case AppliedFloor:
                // Larger videoTimestamp first; updateFromJson sets it to 1 or 0, so applicants
                // come ahead.
                long delta = this.snapshot.videoTimestamp - o.snapshot.videoTimestamp;
                if (delta > 0) {
                    result = -1;
                } else if (delta < 0) {
                    result = 1;
                } else {
                    result = 0;
                }
                break;

            case TakeFloorTime:
                int i = this.snapshot.floorTaken ? 1 : 0;
                int j = o.snapshot.floorTaken ? 1 : 0;

                if (i != j) {
                    result = -(i - j);
                } else if (i != 0) {
                    // 都在发言时用时间戳判断
                    long diff = this.snapshot.stateChangeTime - o.snapshot.stateChangeTime;
                    // The later start time comes first: a speaker since 5000 ms beats one since
                    // 3000 ms, since the diff of 2000 gives -1.
                    if (diff > 0) {
                        result = -1;
                    } else if (diff < 0) {
                        result = 1;
                    }
                }
                break;

            case Myself:
                result = -((this.snapshot.self ? 1 : 0) - (o.snapshot.self ? 1 : 0));
                break;

            case Chairman:
                // Chairman ranks by the isChairman result captured in inCurrentConf.
                result = -((this.snapshot.inCurrentConf ? 1 : 0) - (o.snapshot.inCurrentConf ? 1 : 0));
                break;

            case Lock:
                result = -((this.snapshot.localMute ? 1 : 0) - (o.snapshot.localMute ? 1 : 0));
                break;

            case InConf:
                // InConf ranks by the captured videoAndInConf, in the conference with video on.
                result = -((this.snapshot.videoAndInConf ? 1 : 0) - (o.snapshot.videoAndInConf ? 1 : 0));
                break;

            case Video:
                result = -((this.snapshot.video ? 1 : 0) - (o.snapshot.video ? 1 : 0));
                break;

            case DisplayName:
                // String.compareTo orders by UTF-16 code units, so it is case sensitive and not
                // locale aware.
                result = this.snapshot.displayName.compareTo(o.snapshot.displayName);
                break;

            case IsCurrentMenu:
                result = -((this.snapshot.flagged ? 1 : 0) - (o.snapshot.flagged ? 1 : 0));
                break;

            case NormalParticipant:
                // NormalParticipant ranks members for whom isPendingInvite held ahead.
                result = -((this.snapshot.pendingInvite ? 1 : 0) - (o.snapshot.pendingInvite ? 1 : 0));
                break;
            case InConfOrLock:
                result = -((this.snapshot.mutedOrVideo ? 1 : 0) - (o.snapshot.mutedOrVideo ? 1 : 0));
                break;

            case PollingTime: {
                long deltaPollingTime = this.snapshot.pollingTime - o.snapshot.pollingTime;
                if (deltaPollingTime > 0) {
                    result = 1; // 时间小的排在上面
                } else if (deltaPollingTime < 0) {
                    result = -1;
                }
                break;
            }
            case PollingTime_big: {
                long deltaPollingTime = this.snapshot.pollingTimeBig - o.snapshot.pollingTimeBig;
                if (deltaPollingTime > 0) {
                    result = 1; // 时间小的排在上面
                } else if (deltaPollingTime < 0) {
                    result = -1;
                }
                break;
            }
            case InBigScreenTime: {
                // InBigScreenTime and InSmallScreenTime use the same fields as PollingTime_big and
                // PollingTime with the order reversed.
                long deltaPollingTime = this.snapshot.pollingTimeBig - o.snapshot.pollingTimeBig;
                if (deltaPollingTime > 0) {
                    result = -1; // 时间大的排在上面
                } else if (deltaPollingTime < 0) {
                    result = 1;
                }
                break;
            }
            case InSmallScreenTime:
                long deltaPollingTime = this.snapshot.pollingTime - o.snapshot.pollingTime;
                if (deltaPollingTime > 0) {
                    result = -1; // 时间大的排在上面
                } else if (deltaPollingTime < 0) {
                    result = 1;
                }
                break;
            case JoinTime:
            default:
                break;
        }

        return result;
    }

    /*界面显示有关*/
    public long getPollingTime() {
    	return lastPollingTime;
    }
    public void setPollingTime(long polling) {
    	lastPollingTime = polling;
    }
    public long getPollingTimeBig() {
        return lastPollingTimeBig;
    }
    public void setPollingTimeBig(long polling) {
        lastPollingTimeBig = polling;
    }
    /*
     *视频流有关
     */
    public int getVideoStatus(){
        return videoStatus;
    }
    /**
     * -1 is normalised to 2 before comparing, so setting -1 on a member at 2 posts nothing; a
     * change posts 106 with the old and new value.
     */
    public void setVideoStatus(int status){
        if (status == -1) {
            status = 2;
        }
        if (this.videoStatus != status) {
            FileLogger.debugFormat("%s, %s->%s", this, this.videoStatus, status);
            int preStatus = this.videoStatus;
            this.videoStatus = status;
            observers.post(this, 106,preStatus,status);
        }
    }
    public static boolean isValidMediaState(int state){
        // Valid means only the low two bits are used and they are not both zero, i.e. 1, 2 or 3;
        // videoStatus 6 (bit 4 set with state 2) is therefore not a valid media state.
        return ((state&~3)==0)
            && ((state&3) != 0);
    }
    public final boolean isMediaStateValid(){
        return isValidMediaState(videoStatus);
    }
    public final int getMediaState() {
        return videoStatus&3;
    }
    public final void setMediaState(int state) {
        // Keeps the bits above the low two and ORs in state: videoStatus 6 with setMediaState(1)
        // gives 4 | 1 = 5.
        setVideoStatus((videoStatus&(~3))|state);
    }
    public final boolean isAudioEnabled(){
        // Audio counts as enabled while bit 4 is clear; setAudioEnabled(false) turns 2 into 6.
        return (videoStatus&4)==0;
    }
    public final void setAudioEnabled(boolean audioOn){
        if (audioOn){
            setVideoStatus(videoStatus&(~4));
        } else {
            setVideoStatus(videoStatus|4);
        }
    }
    public static boolean hasVideoAllowedFlag(int state) {
        // True when bit 8 is clear; setVideoAllowed(false) turns 2 into 10.
        return (state&8)==0;
    }
    public final boolean isVideoAllowed(){
        return hasVideoAllowedFlag(videoStatus);
    }
    public final void setVideoAllowed(boolean allowed){
        if (allowed){
            setVideoStatus(videoStatus&(~8));
        } else {
            setVideoStatus(videoStatus|8);
        }
    }
    public int getRefreshTimes() {
        return refreshTimes;
    }
    public void setRefreshTimes(int times){
        refreshTimes = times;
    }
    /*
     * 以下是保存一些辅助信息的地方
     */
    public boolean isVideoOn() {
        // videoOn is a cached copy of videoTimestamp != 0; on a mismatch it is logged and resynced
        // here without posting an event.
        if (videoOn != (this.videoTimestamp != 0)) {
            FileLogger.debug("状态异常..", videoOn, videoTimestamp);
            videoOn = (this.videoTimestamp != 0);
        }

        return videoOn;
    }

    public long getVideoTimestamp() {
        return videoTimestamp;
    }

    public void setVideoTimestamp(long lastFloorTime) {
        if (this.videoTimestamp != lastFloorTime) {
            FileLogger.verbose(lastFloorTime);
            this.videoTimestamp = lastFloorTime;

            // Event 103 fires only when the value crosses zero, e.g. 0 to 1 posts but 1 to 5 does
            // not.
            boolean videoOn = this.videoTimestamp != 0;
            if (this.videoOn != videoOn) { // 防抖
                this.videoOn = videoOn;
                observers.post(this, 103);
            }
        }
    }

    public boolean isFloorTaken() {
        return floorTaken;
    }

    public void setFloorTaken(boolean floorTaken) {
        // 设置为发言时总是通知
        if (this.floorTaken != floorTaken || floorTaken) {
            FileLogger.verbose(floorTaken);
            this.floorTaken = floorTaken;

            observers.post(this, 104);
        }

        // Repeated true calls keep the first start time; false resets it to -1.
        if (floorTaken) {
            // 自动清除插话标志
            this.setVideoTimestamp(0);
            // 记录开始发言的时间，用于排序
            if (this.stateChangeTime == -1) {
                setStateChangeTime(SystemClock.elapsedRealtime());
            }
        } else {
            setStateChangeTime(-1);
        }
    }

    public long getStateChangeTime() {
        return stateChangeTime;
    }

    /**
     * Writing -1 also clears floorTaken directly, without event 104; setInConf(false) drops the
     * floor this way.
     */
    private void setStateChangeTime(long stateChangeTime) {
        // -1 表示停止发言
        if (stateChangeTime == -1) {
            if (floorTaken) {
                floorTaken = false;
            }
        }

        this.stateChangeTime = stateChangeTime;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isPendingInvite() {
        boolean pending = false;
        // Pending means in the conference, not self or chairman, without the floor or video on,
        // and not locked by the current conference; with no current conference the lock test is
        // skipped.
        if (this.inConf && !isFloorTaken() && !isVideoOn() && !this.isMyself()
                && !this.isInCurrentConf()) {
            Conference conf = Conference.getCurrentConf();
            if (conf == null || !conf.isLocked(this)) {
                pending = true;
            }
        }
        return pending;
    }

    public void setFlagged(boolean flagged) {
        // No event is posted for this flag.
        this.flagged = flagged;
    }

    //endregion
}
