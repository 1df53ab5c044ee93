/*
 * Keeps the client-side state of one call or conference, and of the single current one: members
 * and their screen order, video stream labels, PPT sharing, and chairman and floor state. Server
 * JSON (fromJson, updateFromJson, refreshFromJson) and server notifications (onAddMember,
 * onKickMember, updateMss and others) update Member objects, then fire ConfListener callbacks on a
 * snapshot of the listener list. The SIP call reports back through onCallStateChanged and the
 * quality and QoS callbacks. Creating, joining or rejoining makes the conference current,
 * registers it with CallManager, calls the server and then connects the SIP call; endConf tears
 * the state down once.
 */
package unnamed;

import android.content.Intent;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.com.dormetra.NotificationHelper;
import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.phonecall.CallManager;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.ChatMessage;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Conversation;
import cn.com.dormetra.phonecall.PhoneListener;
import cn.com.dormetra.ui.entity.AddMemberNotify;
import cn.com.dormetra.ui.entity.ConfCallNotify;
import cn.com.dormetra.ui.entity.DelMemberNotify;
import cn.com.dormetra.ui.entity.KickMemberNotify;
import cn.com.dormetra.ui.entity.MuteMemberNotify;
import cn.com.dormetra.ui.entity.PPTShareNotify;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;

/**
 * Jackson skips unknown properties when binding. An instance listens to CallManager call state
 * and, once setConfCall attaches it, to the linphone call's media callbacks.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Conference implements PhoneListener.CallStateListener, LinphoneCall.LinphoneCallListener {

    /**
     * Maps conference id to instance through weak references, so an instance nobody else holds can
     * still be collected. setConfId keeps the keys in step, setEnded and finalize remove entries,
     * and getOrCreateConf reads it.
     */
    private static HashMap<String, WeakReference<Conference>> confById = new HashMap<>();
    /**
     * The one conference the UI acts on. It is changed only through setCurrentConf, which also
     * runs the presence timer below.
     */
    private static Conference currentConf = null;
    /**
     * Periodic presence check over currentConf.inConfTimes. It is replaced whenever a different
     * conference becomes current and cancelled when the current one is cleared.
     */
    private static Timer checkTimer = null;
    private String confName;
    private boolean videoConf;
    private boolean chairControl;
    private boolean pptSharing;
    private boolean started;
    private String confId;
    private String groupId;
    /**
     * Holds a conference member id, not a user id; getChairmanRealtime converts it to the user id.
     */
    private String chairmanId;
    /**
     * Conference member id of the current speaker; getSpeaker turns it into a display name.
     */
    private String speakerId = "";
    private Date startTime;
    private String sipUri;
    private boolean ended = false;
    /**
     * Keyed by user id as a decimal string, which is why getMemberById and getSelfMember convert
     * the long id with String.valueOf.
     */
    private HashMap<String, Member> members = new HashMap<String, Member>();
    /**
     * The first updateMember sets this, so the full member fetch runs once. A failed fetch clears
     * it so the next update retries, and setEnded(true) clears it too.
     */
    private boolean membersLoaded = false;
    /**
     * -1 means no inviter is known, which isInviterSelf counts as this user having started the
     * call.
     */
    private long inviterId = -1;
    private Member pptShower;
    /**
     * 1 marks a one-to-one call (isOneToOne, isTwoParty, getOneToOnePeer). Group calls use 2,
     * which is also the fallback when the JSON lacks the field.
     */
    private int type = 2;

    // 面对面对讲
    private Member peer = null;

    /**
     * Set by onAddMember when a user other than this one joins, and read through isRefreshNeeded;
     * nothing here clears it.
     */
    private boolean refreshNeeded = false;
    /**
     * Makes showConfUi run once per call; setEnded(true) resets it for the next call.
     */
    private boolean callShown = false;

    /**
     * Maps a user id to a SystemClock.elapsedRealtime stamp. The current conference's check timer
     * refreshes the status of any member whose stamp is 65 s or more old.
     */
    public HashMap<String, Long> inConfTimes = new HashMap<>();
    private long startRealtime = 0;

    /**
     * Sequence number and OR-ed selection mask of the last accepted mss notification. Starting at
     * -1 lets the first notification be accepted, even one whose notifyTimes is 0.
     */
    private int notifyTimes = -1;
    private int notifyValue = 0;

    /**
     * Set only to 0 here and read back by getSelectState.
     */
    private int selectState = 0;

    /**
     * Running sum per label, 0 to 11, of the -1 and +1 steps from quality callback types 2 and 3.
     * It is reset when a label is allocated and when the call ends.
     */
    private int[] labelValues = new int[12];

    /**
     * Outcome code. For one-to-one calls onMemberStatusNotify sets 100 for no answer, 101 for
     * unreachable, 102 for reject and 103 for busy; the member listener also sets 101 when a
     * two-party peer becomes unreachable.
     */
    private int confState = 0;

    private ArrayList<ConfListener> listeners = new ArrayList<>();

    /**
     * Maps each label slot to the stream that occupies it, using the same 12 slots as labelValues;
     * allocateLabel fills a slot and releaseLabel empties it.
     */
    private MediaInfo[] streams = new MediaInfo[12];

    /**
     * Set back to TYPE_NO by endConf.
     */
    private TimeoutType timeoutType = TimeoutType.TYPE_NO;

    /** 锁定成员集合 */
    private final HashSet<Member> lockedMembers = new HashSet<>();
    /** 大屏成员列表 */
    private ArrayList<Member> mainScreenMembers = new ArrayList<>();
    /** 详情成员列表 */
    private ArrayList<Member> detailMembers = new ArrayList<>();

    /** 默认排序字段 */
    private Member.MemberProperty[] defaultSortFields = {Member.MemberProperty.Myself, Member.MemberProperty.Lock, Member.MemberProperty.Video, Member.MemberProperty.InConf, Member.MemberProperty.Chairman, Member.MemberProperty.DisplayName};
    /**
     * Alternative key orders for compareMembers; earlier keys decide first.
     */
    private Member.MemberProperty[] videoSortFields = {Member.MemberProperty.Myself, Member.MemberProperty.Lock, Member.MemberProperty.Video, Member.MemberProperty.InConf};
    private Member.MemberProperty[] chairSortFields = {Member.MemberProperty.Myself, Member.MemberProperty.Lock, Member.MemberProperty.Video, Member.MemberProperty.InConf, Member.MemberProperty.Chairman};
    private Member.MemberProperty[] floorSortFields = {Member.MemberProperty.InConf, Member.MemberProperty.TakeFloorTime};
    /** 详情排序字段 */
    private Member.MemberProperty[] detailSortFields = {Member.MemberProperty.Myself, Member.MemberProperty.AppliedFloor, Member.MemberProperty.Lock, Member.MemberProperty.TakeFloorTime, Member.MemberProperty.Video, Member.MemberProperty.InConf, Member.MemberProperty.Chairman, Member.MemberProperty.DisplayName};

    /**
     * Acts only on member event 102. In a two-party call, when the peer is now UNREACHABLE, it
     * records state 101, asks the server to end the conference without a callback, and hangs up
     * the SIP call locally.
     */
    private BatchedNotifier.Listener<Member> memberEventListener = new BatchedNotifier.Listener<Member>() {
        @Override
        public final void onChanged(Member member, int what, Object[] args) {
            switch (what) {
                case 102:
                    if (isTwoParty() && peer == member && peer.getStatus() == Member.MemberStatus.UNREACHABLE) {
                        setConfState(101);
                        endConfRemote(true, null);
                        CallManager.getCore().terminateCall(confCall);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /** 退出提示是否已显示 */
    private boolean exitToastShown = false;

    // 选流管理
    public int allocateLabel(MediaInfo stream) {
        // First prefers a free label that no pending select request reserves for another stream,
        // or one reserved for this very stream. If there is none, it falls back to the first free
        // label scanning up from 0, even if another pending request claims it. The chosen slot's
        // running value is reset; -1 means no scanned slot was free.
        Assert.assertNotNull(stream);
        int rv = findFreeLabel(stream);
        if (rv < 0) {
            rv = findFreeLabel(null);
        }
        FileLogger.debug(rv, stream);
        if (rv >= 0 && rv < 12) {
            streams[rv] = stream;
            stream.setLabel(rv);
            labelValues[rv] = 0;
        } else {
            FileLogger.warn("conf allocate labelid failed");
            rv = -1;
        }
        return rv;
    }

    public void releaseLabel(MediaInfo stream) {
        // Frees the slot and resets the stream's label to -1. Null streams and streams that report
        // they are not allocated are ignored.
        if (stream != null && stream.isAllocated()) {
            FileLogger.debug(stream.getLabel(), stream.member);
            Assert.assertTrue(stream.getLabel() >= 0 && stream.getLabel() < streams.length);
            streams[stream.getLabel()] = null;
            stream.setLabel(-1);
        }
    }

    public String getSipUri() {
        return sipUri;
    }

    public void setSipUri(String sipUri) {
        this.sipUri = sipUri;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Member getPeer() {
        return peer;
    }

    public String getConfName() {
        return confName;
    }

    public boolean isPptSharing() {
        return pptSharing;
    }

    public Member getPptShower() {
        return pptShower;
    }

    public int getConfState() {
        return confState;
    }

    public void setConfState(int confState) {
        FileLogger.debug(confState);
        this.confState = confState;
    }

    public boolean isInviterSelf() {
        // True when no inviter is known (inviterId below 0) as well as when this user started the
        // call.
        return inviterId < 0 || inviterId == Contact.self.getId();
    }

    public long getStartRealtime() {
        return startRealtime;
    }

    /**
     * Scans labels 0 up to 10 for ordinary streams and 11 down to 1 for a ShareInfo stream,
     * stopping before the end value, so shares and ordinary streams fill from opposite ends. With
     * a null stream the first empty slot wins. Otherwise an empty slot is skipped when a pending
     * request already targets it for a different stream. Example: with slot 0 taken and a pending
     * request from another stream for label 1, the result is 2.
     */
    private int findFreeLabel(MediaInfo stream) {
        int rv = -1;
        // Locks pendingSelects because the reservation check reads that list, which
        // requestSelectStream and sendSelectStreams change under the same lock.
        synchronized (pendingSelects) {
            int first, last, inc;
            AppHelper.isDebugBuild();
            if (stream instanceof ShareInfo) {
                first = 11;
                last = 0;
                inc = -1;
            } else {
                first = 0;
                last = 11;
                inc = 1;
            }
            for (int i = first; i != last; i += inc) {
                if (streams[i] == null) {
                    if (stream == null) {
                        return i;
                    } else {
                        boolean found = false;
                        for (StreamRequest ss : pendingSelects) {
                            if (ss.label != i) {
                                continue;
                            }
                            if (ss.stream == stream) {
                                return i;
                            }
                            found = true;
                            break;
                        }
                        if (!found) {
                            return i;
                        }
                    }
                }
            }
        }
        return rv;
    }

    /**
     * One queued stream selection. Id, label and level are copied from the stream when the request
     * is made, so later changes to the stream do not alter a queued request.
     */
    final class StreamRequest {
        MediaInfo stream;
        String streamId;
        int label;
        int level;
        boolean send;
        ApiClient.ResultCallback callback;

        StreamRequest(MediaInfo stream, boolean send, ApiClient.ResultCallback callback) {
            this.stream = stream;
            this.send = send;
            this.callback = callback;
            // The server identifies the stream by its member's conference member id.
            this.streamId = stream.member.getConferMemberId();
            this.label = stream.getLabel();
            this.level = stream.getPlayLevel();
        }
    }

    /**
     * Requests waiting to be batched. The list is also the lock shared by findFreeLabel,
     * requestSelectStream and sendSelectStreams.
     */
    ArrayList<StreamRequest> pendingSelects = new ArrayList<StreamRequest>();

    /**
     * Debounce timer that flushes pendingSelects; each new request cancels and restarts it.
     */
    Timer selectTimer = null;

    public boolean isVideoConf() {
        return videoConf;
    }

    /**
     * Runs the public constructor first, then setConfId registers the instance in confById under
     * this id.
     */
    private Conference(String confId) {
        this();
        setConfId(confId);
    }

    /**
     * Each instance, even one still without an id, registers with CallManager and observes member
     * events when constructed.
     */
    public Conference() {
        Arrays.fill(streams, null);
        selectState = 0;
        Arrays.fill(labelValues, 0);
        startRealtime = SystemClock.elapsedRealtime();
        CallManager.register(this);
        Member.addObserver(memberEventListener);
        FileLogger.debug(super.toString());
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("id:" + confId);
        sb.append(" type:" + type);
        sb.append(" chairmanID:" + chairmanId);
        sb.append(" starttime:" + (startTime == null ? -1 : startTime.getTime()));
        sb.append(" end:" + ended);
        sb.append(" members:" + members.size());
        return sb.toString();
    }

    /**
     * With a null JSON or no id it builds nothing and passes null to setCurrentConf. Otherwise the
     * instance for the id is reused or created, filled from the JSON and made current.
     */
    public static Conference fromJson(JSONObject conf) throws JSONException {
        Conference c = null;
        String id = JsonUtil.getString(conf, "id", null);
        if (conf != null && !TextUtils.isEmpty(id)) {
            c = getOrCreateConf(id, true);
            c.updateFromJson(conf);
        }
        setCurrentConf(c);
        return c;
    }

    /**
     * Overwrites the scalar fields from the server JSON, using defaults for missing keys
     * (videoConf true, type 2, start and pptSharing false). It then syncs members: ids in the JSON
     * are updated or added, and ids missing from it are removed. Unlike refreshFromJson it fires
     * no PPT listeners and sends no broadcast.
     */
    public void updateFromJson(JSONObject conf) {
        Assert.assertTrue(!TextUtils.isEmpty(confId));
        FileLogger.debug();
        if (conf != null) {
            String chairman = JsonUtil.getString(conf, "chairmanID", null);
            boolean videoConf = JsonUtil.getBoolean(conf, "videoConf", true);
            setGroupId(JsonUtil.getString(conf, "groupID", null));
            boolean pptSharing = JsonUtil.getBoolean(conf, "pptSharing", false);
            FileLogger.debug(pptSharing);
            this.pptSharing = pptSharing;
            this.type = JsonUtil.getInt(conf, "type", 2);
            setChairmanId(chairman);
            this.videoConf = videoConf;
            this.started = JsonUtil.getBoolean(conf, "start", false);
            this.speakerId = JsonUtil.getString(conf, "speaker", null);
            setChairControl(JsonUtil.getString(conf, "mode", null).equalsIgnoreCase("ChairControl"));
            this.sipUri = JsonUtil.getString(conf, "sipURI", null);
            // Starts with every known user id and strikes out each id present in the JSON, leaving
            // exactly the members to remove. Entries without a userID are skipped.
            HashSet<String> toRemove = new HashSet<String>(members.keySet());
            JSONObject membersJson = JsonUtil.getJsonObject(conf, "members");
            Iterator<String> iter = membersJson.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                JSONObject jm = JsonUtil.getJsonObject(membersJson, key);
                String userId = JsonUtil.getString(jm, "userID", null);
                if (userId == null || userId.length() == 0) {
                    continue;
                }
                toRemove.remove(userId);
                Member m = getMember(userId);
                if (m != null) {
                    m.updateFromJson(this, jm);
                } else {
                    m = Member.fromJson(this, jm);
                    addMember(m);
                }
                // For one-to-one calls the peer becomes the last non-self member met, so the order
                // of the JSON keys decides when there are several.
                if (type == 1) {
                    if (!m.isMyself()) {
                        peer = m;
                    }
                }
            }
            for (String uid : toRemove) {
                removeMember(uid);
            }
            // The sharer is looked up after the members sync, so a member added by this call can
            // be the sharer. A missing id, or no sharing, leaves pptShower null.
            String shareConferMemberId = JsonUtil.getString(conf, "pptShareID", null);

            Member shower = findMemberByConferMemberId(shareConferMemberId);
            FileLogger.debug(shower);
            pptShower = pptSharing ? shower : null;

            // starttime wins when present. A started conference without one is stamped with the
            // local clock, and an unstarted one keeps its previous startTime.
            if (!conf.isNull("starttime")) {
                this.startTime = new Date(JsonUtil.getLong(conf, "starttime", 0));
            } else if (JsonUtil.getBoolean(conf, "start", false)) {
                this.startTime = new Date();
            }
        }
    }

    /**
     * Does the same field and member sync as updateFromJson. Before it, PPT sharing is compared
     * with the current state and listeners get onPptStarted or onPptEnded on a change; after the
     * member sync a fixed-action intent is broadcast.
     */
    public void refreshFromJson(JSONObject conf) {
        Assert.assertTrue(!TextUtils.isEmpty(confId));
        FileLogger.debug();
        if (conf != null) {
            String chairman = JsonUtil.getString(conf, "chairmanID", null);
            boolean videoConf = JsonUtil.getBoolean(conf, "videoConf", true);

            setGroupId(JsonUtil.getString(conf, "groupID", null));
            boolean pptSharing = JsonUtil.getBoolean(conf, "pptSharing", false);
            // The sharer is looked up before the member sync, so a sharer that this same JSON adds
            // is not found yet. A missing pptShareID becomes an empty string.
            String shareConferMemberId = JsonUtil.getString(conf, "pptShareID", "");
            Member shower = findMemberByConferMemberId(shareConferMemberId);
            // Fires when sharing toggles, or when it stays on but moves to another member.
            // Example: member A shares locally and the JSON reports B sharing, so old is A and
            // listeners get onPptStarted(B, A). If sharing is reported but the sharer is unknown,
            // only an error is logged and the state is left as it was.
            if (pptSharing != this.pptSharing
                    || (this.pptSharing && pptSharing && pptShower != shower)) {
                Member old = pptShower;
                if (pptSharing) {
                    if (shower != null) {
                        FileLogger.debug("ppt started");
                        pptShower = shower;
                        this.pptSharing = true;
                        for (ConfListener l : copyListeners()) {
                            l.onPptStarted(shower, old);
                        }
                    } else {
                        FileLogger.error("when ppt started,there is no ppt shower info");
                    }
                } else {
                    FileLogger.debug("ppt end");
                    pptShower = null;
                    this.pptSharing = false;
                    for (ConfListener l : copyListeners()) {
                        l.onPptEnded();
                    }
                }
            }
            this.type = JsonUtil.getInt(conf, "type", 2);
            setChairmanId(chairman);
            this.videoConf = videoConf;
            this.started = JsonUtil.getBoolean(conf, "start", false);
            this.speakerId = JsonUtil.getString(conf, "speaker", null);
            setChairControl(JsonUtil.getString(conf, "mode", null).equalsIgnoreCase("ChairControl"));
            this.sipUri = JsonUtil.getString(conf, "sipURI", null);
            HashSet<String> s = new HashSet<String>(members.keySet());
            JSONObject membersJson = JsonUtil.getJsonObject(conf, "members");
            Iterator<String> iter = membersJson.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                JSONObject jm = JsonUtil.getJsonObject(membersJson, key);
                String userId = JsonUtil.getString(jm, "userID", null);
                if (userId == null || userId.length() == 0) {
                    continue;
                }
                s.remove(userId);
                Member m = getMember(userId);
                if (m != null) {
                    m.updateFromJson(this, jm);
                } else {
                    m = Member.fromJson(this, jm);
                    addMember(m);
                }
                if (type == 1) {
                    if (!m.isMyself()) {
                        peer = m;
                    }
                }
            }
            for (String uid : s) {
                removeMember(uid);
            }
            Intent intent = new Intent();
            intent.setAction("cn.com.homedoorbroadcast.refreshonlinenumer");
            PhoneCallApplication.getInstance().sendBroadcast(intent);
            if (!conf.isNull("starttime")) {
                this.startTime = new Date(JsonUtil.getLong(conf, "starttime", 0));
            } else if (JsonUtil.getBoolean(conf, "start", false)) {
                this.startTime = new Date();
            }
        }
    }

    /**
     * Builds or reuses the conference from an incoming call notification without making it
     * current. For a one-to-one call with a known inviter (id 0 or above), the peer is the
     * inviter's contact record.
     */
    public static Conference fromNotify(ConfCallNotify n) {
        Conference c = null;
        if (n != null && !TextUtils.isEmpty(n.getConfID())) {
            c = getOrCreateConf(n.getConfID(), true);
            FileLogger.debug();
            c.setGroupId(n.getGroupID());
            c.confName = n.getConfName();
            c.type = n.getType();
            c.videoConf = n.isVideoConf();
            long inviter = n.getInviter_long();
            c.inviterId = inviter;
            if (c.type == 1 && inviter >= 0) {
                c.peer = Contact.obtain(inviter, Contact.TYPE_PERSON).toContactRecord();
            }
        }
        return c;
    }

    public String getConfId() {
        return confId;
    }

    /**
     * Moves the registry entry when the id changes: the old key is dropped and the new key points
     * to this instance. Setting the same id again does nothing, and setting null only removes the
     * entry. Another instance already stored under the new id is replaced; dev and test builds
     * assert that this does not happen.
     */
    public void setConfId(String confId) {
        FileLogger.debug(super.toString(), confId);
        synchronized (confById) {
            if (!AppContext.equalsSafe(this.confId, confId)) {
                if (this.confId != null) {
                    confById.remove(this.confId);
                }
                this.confId = confId;
                if (this.confId != null) {
                    WeakReference<Conference> old = confById.put(confId, new WeakReference<Conference>(this));
                    if (AppHelper.isDevOrTestEnv()) {
                        Assert.assertNull(old);
                    } else {
                        if (old != null) {
                            // 旧会议已被替换
                            FileLogger.error("found old conf");
                        }
                    }
                }
            }
        }
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public boolean isEnded() {
        return ended;
    }

    /**
     * Acts only on a change, and setEnded(false) just reopens. Ending writes the end-of-call chat
     * entry for the call and shows a session notification if that entry is remote and unread. It
     * then drops the registry entry and resets the per-call state (UI-shown flag, SIP URI, member
     * fetch flag, mss sequence and label values), so the same object can host a later call.
     */
    public void setEnded(boolean ended) {
        if (this.ended != ended) {
            FileLogger.info(ended);
            this.ended = ended;
            if (ended) {
                String target = getCallTargetId();
                if (confCall != null) {
                    ChatMessage callMessage = ChatMessage.endCall(target, confCall, isInviterSelf(), videoConf, confState, isOneToOne());
                    AppHelper.isDebugBuild();
                    if (callMessage != null && callMessage.isRemote() && callMessage.isUnread()) {
                        String content = videoConf ? "[视频呼叫]" : "[语音呼叫]";
                        NotificationHelper.showSessionNotification(callMessage.getSession(), callMessage.getSender(), content, false, false);
                    }
                }
                if (confId != null) {
                    confById.remove(confId);
                }
                callShown = false;
                sipUri = null;
                membersLoaded = false;
                notifyTimes = -1;
                notifyValue = 0;
                selectState = 0;
                Arrays.fill(labelValues, 0);
            }
        }
    }

    public int getMemberCount() {
        return members == null ? 0 : members.size();
    }

    /**
     * Counts over a snapshot of the members; with includeSelf false this user is left out.
     * Example: this user plus two others in conference gives 3 with true and 2 with false.
     */
    public int countInConf(boolean includeSelf) {
        int count = 0;
        HashSet<Member> dup = new HashSet<>(members.values());
        for (Member m : dup) {
            if (m.getInConf() && (includeSelf || !m.isMyself())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a fresh set of members, other than this user, who are not in the conference.
     */
    public HashSet<Member> getNotInConfMembers() {
        HashSet<Member> res = new HashSet<>();
        HashSet<Member> dup = new HashSet<>(members.values());
        for (Member m : dup) {
            if (!m.getInConf() && !m.isMyself()) {
                res.add(m);
            }
        }
        return res;
    }

    /**
     * Read-only view over the live map, so it changes as members are added or removed.
     */
    public Map<String, Member> getMembers() {
        return members == null ? null : Collections.unmodifiableMap(members);
    }

    public Member getMember(String userId) {
        return members.get(userId);
    }

    public Member getMemberById(long userId) {
        return members.get(String.valueOf(userId));
    }

    private Member findMemberByIntId(int conferMemberId) {
        return findMemberByConferMemberId(String.valueOf(conferMemberId));
    }

    /**
     * Linear scan by the server-assigned conference member id, which differs from the user id used
     * as the map key; returns null when nothing matches.
     */
    private Member findMemberByConferMemberId(String conferMemberId) {
        for (Member m : members.values()) {
            if (AppContext.equalsSafe(m.getConferMemberId(), conferMemberId)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Replaces the member map and rebuilds both screen lists in map order. This user is locked on
     * the main screen, and then only the detail list is sorted.
     */
    private void replaceMembers(HashMap<String, Member> newMembers) {
        members.clear();
        members.putAll(newMembers);
        FileLogger.debug(newMembers.keySet());
        // synchronized 同步顺序都只能是 mainScreenMembers, detailMembers
        synchronized (mainScreenMembers) {
            mainScreenMembers.clear();
            mainScreenMembers.addAll(members.values());
            Member self = getSelfMember();
            if (self != null) {
                lockMember(self);
            }
        }
        synchronized (detailMembers) {
            detailMembers.clear();
            detailMembers.addAll(members.values());
        }
        sortMembers();
    }

    /**
     * Puts the member in the map, replacing one with the same user id, and in both screen lists. A
     * member equal to one already listed takes that entry's position, so the screen order survives
     * updates; new members are appended. This user is passed to lockMember.
     */
    public void addMember(Member m) {
        FileLogger.debug(confId, m);
        members.put(m.getUserId(), m);
        synchronized (mainScreenMembers) {
            int mainIndex = mainScreenMembers.indexOf(m);
            FileLogger.verbose("mainIndex" + mainIndex);
            if (mainIndex == -1) {
                mainScreenMembers.add(m);
            } else {
                mainScreenMembers.remove(mainIndex);
                mainScreenMembers.add(mainIndex, m);
            }
            if (m.isMyself()) {
                lockMember(m);
            }
        }
        synchronized (detailMembers) {
            int detailIndex = detailMembers.indexOf(m);
            FileLogger.verbose("detailIndex" + detailIndex);
            if (detailIndex == -1) {
                detailMembers.add(m);
            } else {
                detailMembers.remove(detailIndex);
                detailMembers.add(detailIndex, m);
            }
        }
    }

    /**
     * Drops the member from the map, both screen lists and the locked set, taking the list locks
     * in the main-then-detail order.
     */
    public void removeMember(String userId) {
        FileLogger.debug(userId);
        Member m = members.remove(userId);
        synchronized (mainScreenMembers) {
            mainScreenMembers.remove(m);
            unlockMember(m);
        }
        synchronized (detailMembers) {
            detailMembers.remove(m);
        }
    }

    /**
     * Never returns null: an unset chairman reads as an empty string.
     */
    public String getChairmanId() {
        return chairmanId == null ? "" : chairmanId;
    }

    /**
     * Also locks the chairman on screen when that member is already known; the lock counts toward
     * the limit of six.
     */
    private void setChairmanId(String chairmanId) {
        FileLogger.debug(chairmanId);
        this.chairmanId = chairmanId;
        Member chairMember = getChairman();
        if (chairMember != null) {
            lockMember(chairMember);
        }
    }

    /**
     * Matches on the target's conference member id; returns false while no chairman is set.
     */
    public boolean isChairman(Member target) {
        return chairmanId == null ? false : chairmanId.equals(target.getConferMemberId());
    }

    /**
     * Returns the member whose conference member id equals the chairman id, or null.
     */
    public Member getChairman() {
        if (members != null) {
            for (Member m : members.values()) {
                if (m.getConferMemberId().equals(getChairmanId())) {
                    return m;
                }
            }
        }
        return null;
    }

    public String getGroupId() {
        return groupId;
    }

    public ChatGroup getGroup() {
        return ChatGroup.findGroupById(groupId);
    }

    /**
     * Receives ChatGroup events but acts only on this conference's group. Event 121 for a contact
     * who is not yet a member adds them asynchronously, not in conference and without video, but
     * only while this is the current conference. Event 122 has no effect.
     */
    private BatchedNotifier.Listener<ChatGroup> groupEventListener = new BatchedNotifier.Listener<ChatGroup>() {
        @Override
        public final void onChanged(ChatGroup group, int what, Object[] args) {
            if (group == null || !group.getId().equals(Conference.this.groupId)) {
                return;
            }
            switch (what) {
                case 121:
                case 122:
                    if (args.length > 0 && args[0] instanceof Contact) {
                        Contact c = (Contact) args[0];
                        Member m = getMemberById(c.getId());
                        switch (what) {
                            case 121:
                                if (getCurrentConf() != null) {
                                    if (getConfId() != null && getConfId().equals(getCurrentConf().getConfId()) && m == null) {
                                        updateMemberAsync(c.getIdString(), "", false, false);
                                    }
                                }
                                break;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Starts listening to group changes once a group id is known; a null id leaves the listener
     * registration as it is.
     */
    private void setGroupId(String groupId) {
        this.groupId = groupId;
        if (groupId != null) {
            ChatGroup.addChangeListener(groupEventListener);
        }
    }

    /**
     * 当前发言人。
     *
     * @return maybe null.
     */
    public String getSpeaker() {
        // speakerId is matched against conference member ids, not user ids.
        if (speakerId != null && speakerId.length() != 0) {
            for (Member m : members.values()) {
                if (m.getConferMemberId().equals(speakerId)) {
                    return m.getDisplayName();
                }
            }
        }
        return null;
    }

    public boolean isChairControl() {
        return this.chairControl;
    }

    /**
     * On a real change, listeners are told first, and then every member's video timestamp is reset
     * to 0, the field updateApplyFloorTimes fills with floor request times.
     */
    private void setChairControl(boolean chairControl) {
        if (this.chairControl == chairControl) {
            return;
        }
        this.chairControl = chairControl;
        for (ConfListener l : copyListeners()) {
            l.onChairControlChanged(chairControl);
        }
        HashSet<Member> flatMembers = new HashSet<>(members.values());
        for (Member member : flatMembers) {
            member.setVideoTimestamp(0);
        }
    }

    /**
     * Removes the registry entry only when it still points to this instance or to a collected one,
     * so a newer instance registered under the same id keeps its entry.
     */
    @Override
    public void finalize() {
        if (confId != null) {
            synchronized (confById) {
                WeakReference<Conference> wr = confById.get(confId);
                if (wr != null && (wr.get() == null || wr.get() == this)) {
                    confById.remove(confId);
                }
            }
        }
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the chairman's conference member id to that member's numeric user id through
     * parseUserId. Returns -1 when there is no chairman or no match, or when parsing throws.
     */
    public long getChairmanRealtime() {
        long realtime = -1;
        if (chairmanId != null && chairmanId.length() != 0) {
            try {
                if (members != null) {
                    for (Member m : members.values()) {
                        if (m.getConferMemberId().equals(chairmanId)) {
                            return m.parseUserId();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return realtime;
    }

    /**
     * Compares that numeric user id with this user's contact id.
     */
    public boolean isSelfChairman() {
        return getChairmanRealtime() == Contact.self.getId();
    }

    public static Conference getCurrentConf() {
        return currentConf;
    }

    /**
     * When conf is already current, it is only stored again. Switching to another conference
     * registers it and restarts the presence timer. Clearing cancels the timer, empties the old
     * conference's presence stamps and hangs up its call if it has one. The previous conference's
     * listeners then get onConfChanged with the new value.
     */
    public static void setCurrentConf(Conference conf) {
        FileLogger.info(conf);
        if (currentConf != conf) {
            if (conf != null) {
                CallManager.register(conf);
                if (checkTimer != null) {
                    checkTimer.cancel();
                    checkTimer = null;
                }
                if (conf.inConfTimes == null) {
                    conf.inConfTimes = new HashMap<>();
                }
                // The timer is named after the conference id; the first check runs after 1 s, then
                // every 2 s.
                checkTimer = new Timer("checkInConfTimer:" + conf.confId);
                checkTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Reads currentConf on each run rather than the conference it was started
                        // for. A stamp taken at elapsed 10,000 ms is acted on from 75,000 ms: the
                        // member is marked IN_CONF if its inConf flag is set, else UNREACHABLE.
                        // Stamps are not removed, so the status is applied again on every run.
                        if (currentConf == null || currentConf.inConfTimes.size() <= 0) {
                            return;
                        }
                        // Iterates a copy, so the map can change while the loop runs.
                        HashMap<String, Long> temp = new HashMap<>(currentConf.inConfTimes);
                        long currentRealTime = SystemClock.elapsedRealtime();
                        for (Map.Entry<String, Long> entry : temp.entrySet()) {
                            long inConfTime = entry.getValue();
                            String selfId = entry.getKey();
                            if (currentRealTime - inConfTime >= 65000) {
                                Member member = currentConf.getMember(selfId);
                                if (member != null) {
                                    member.setStatus(null, member.getInConf() ? Member.MemberStatus.IN_CONF : Member.MemberStatus.UNREACHABLE);
                                }
                            }
                        }
                    }
                }, 1000, 2 * 1000);
            } else {
                if (checkTimer != null) {
                    checkTimer.cancel();
                    checkTimer = null;
                }
                if (currentConf.inConfTimes != null) {
                    currentConf.inConfTimes.clear();
                }
            }
            // 从有变为无
            if (conf == null && currentConf.confCall != null) {
                CallManager.getCore().terminateCall(currentConf.confCall);
            }
            if (currentConf != null) {
                for (ConfListener l : currentConf.copyListeners()) {
                    l.onConfChanged(conf);
                }
            }
        }
        currentConf = conf;
    }

    /**
     * Clears the current conference only when it is this one, so calling it on an older instance
     * leaves a newer current conference in place.
     */
    public void clearCurrentConf() {
        if (currentConf == this) {
            setCurrentConf((Conference) null);
        } else {
            FileLogger.debug("ignore due to currentConf is another conf.", currentConf);
        }
    }

    public static LinphoneCall getCurrentConfCall() {
        return currentConf == null ? null : currentConf.confCall;
    }

    public static ChatGroup getCurrentGroup() {
        Conference conf = currentConf;
        return conf != null ? ChatGroup.findGroupById(conf.groupId) : null;
    }

    /**
     * Maps a frame's pixel count to a level from 0 to 5 using common frame sizes. Example:
     * 1280x720 = 921600 pixels gives 4, 800x600 = 480000 gives 3, and anything below 176x144 gives
     * 0.
     */
    private static int pixelsToLevel(int pixels) {
        if (pixels >= 2073600) { // 1920x1080
            return 5;
        }
        if (pixels >= 921600) { // 1280x720
            return 4;
        }
        if (pixels >= 307200) { // VGA 640x480
            return 3;
        }
        if (pixels >= 101376) { // CIF 352x288
            return 2;
        }
        if (pixels >= 25344) { // QCIF 176x144
            return 1;
        }
        return 0;
    }

    /**
     * Posts the update to the task queue, so the member changes later rather than within the
     * caller.
     */
    public void updateMemberAsync(final String userID, final String conferMemberId, final boolean InConf, final boolean video) {
        MainThread.runInTaskQueue("", new Runnable() {
            @Override
            public void run() {
                updateMember(userID, conferMemberId, InConf, video);
            }
        });
    }

    public void notifyText(String text) {
        for (ConfListener l : copyListeners()) {
            l.onNotifyText(text);
        }
    }

    /**
     * 更新成员的入会与视频状态。
     */
    public void updateMember(String userId, String confMemberId, boolean inConf, boolean video) {
        // An unknown user id becomes a member built from the contact store; Long.valueOf throws
        // for a non-numeric id. An update for this user also pushes media state 2. The first call
        // per conference fetches the full member list instead of applying inConf directly; later
        // calls apply the flags at once and tell listeners unless the member is this user.
        FileLogger.debug(confId, userId, confMemberId, video);
        Member m;
        if (members.get(userId) == null) {
            m = Contact.obtainOrCreate(Long.valueOf(userId), Contact.TYPE_PERSON, true, false).toContactRecord();
            addMember(m);
        } else {
            m = members.get(userId);
        }
        m.setConferMemberId(confMemberId);
        m.setVideo(video);
        if (m.isMyself()) {
            updateMemberFlags(null, null, 2);
            AppHelper.reportEvent("everyday_use_conf_count");
        }
        // On this path the triggering member's inConf flag is applied only if the server lists it
        // in conference or the fetch fails.
        if (!membersLoaded) {
            membersLoaded = true;
            final Member target = m;
            ApiClient.fetchConf(true, confId, new ApiClient.ResultCallback() {
                @Override
                public void onSuccess(JSONObject conf) {
                    JSONObject membersJson = JsonUtil.getJsonObject(conf, "members");
                    if (membersJson == null) {
                        return;
                    }
                    Iterator<String> iter = membersJson.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        JSONObject memberObject = new JSONObject();
                        memberObject = JsonUtil.getJsonObject(membersJson, key);
                        String userId = JsonUtil.getString(memberObject, "userID", null);
                        if (userId == null || userId.length() == 0) {
                            continue;
                        }
                        String confMemberId = JsonUtil.getString(memberObject, "conferMemberID", "");
                        boolean video = JsonUtil.getBoolean(memberObject, "video", true);
                        Member m = getMember(userId);
                        if (m == null) {
                            FileLogger.warn(userId);
                            m = Member.fromJson(Conference.this, memberObject);
                            if (m == null) {
                                continue;
                            }
                            addMember(m);
                        }
                        // Server refresh counters and video status are copied for other members
                        // only; this user's own values are left alone.
                        if (!m.isMyself()) {
                            m.setRefreshTimes(JsonUtil.getInt(memberObject, "refreshTimes", 0));
                            m.setVideoStatus(JsonUtil.getInt(memberObject, "videoStatus", 2));
                        }
                        boolean inConf = JsonUtil.getBoolean(memberObject, "inConf", true);
                        // Only a false-to-true change counts as joining, so members already marked
                        // in conference locally fire no listener again.
                        if (!m.getInConf() && inConf) {
                            m.setInConf(null, true);
                            m.setConferMemberId(confMemberId);
                            m.setVideo(video);
                            if (!m.isMyself()) {
                                for (ConfListener l : copyListeners()) {
                                    l.onMemberAdded(m);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int errCode, JSONObject err) {
                    membersLoaded = false;
                    target.setInConf(null, inConf);
                    if (!target.equals(getSelfMember())) {
                        for (ConfListener l : copyListeners()) {
                            l.onMemberAdded(target);
                        }
                    }
                }
            });
        } else {
            m.setInConf(null, inConf);
            m.setConferMemberId(confMemberId);
            m.setVideo(video);
            if (!m.equals(getSelfMember())) {
                for (ConfListener l : copyListeners()) {
                    l.onMemberAdded(m);
                }
            }
        }
    }

    /**
     * The user is added asynchronously as in conference with video on. When the joiner is this
     * user, the whole conference is fetched again and applied through ConfRefreshCallback; for
     * anyone else refreshNeeded is only flagged.
     */
    public void onAddMember(AddMemberNotify notify) {
        updateMemberAsync(notify.getUserID(), notify.getConferMemberID(), true, true);
        if (notify.getUserID() != null) {
            Member self = getSelfMember();
            if (notify.getUserID().equals(self == null ? null : self.getUserId())) {
                FileLogger.verbose();
                ApiClient.fetchConf(true, confId, new ConfRefreshCallback(this));
            } else {
                refreshNeeded = true;
            }
        }
    }

    /**
     * In a two-party call, any departure of a known member hangs up every call. Otherwise the
     * member is reset, sharing ends if they were the sharer, and the status moves to NOT_IN_CONF
     * only from IN_CONF, so states such as BUSY or REJECT survive. Unknown user ids are ignored.
     */
    public void onDelMember(DelMemberNotify notify) {
        FileLogger.debug("del member");
        String userId = notify.getUserID();
        Member m = members.get(userId);
        if (m != null) {
            if (isTwoParty()) {
                CallManager.getCore().terminateAllCalls();
            } else {
                if (m == pptShower) {
                    pptShower = null;
                    pptSharing = false;
                    for (ConfListener l : copyListeners()) {
                        l.onPptEnded();
                    }
                }
                m.setRefreshTimes(0);
                m.setVideoStatus(2);
                m.setInConf(null, false);
                if (m.getStatus() == Member.MemberStatus.IN_CONF) {
                    m.setStatus(null, Member.MemberStatus.NOT_IN_CONF);
                }
                m.setVideo(false);
                m.setMute(false);
                for (ConfListener l : copyListeners()) {
                    l.onMemberRemoved(m);
                }
            }
        }
    }

    /**
     * Works like onDelMember but for any call type, using KICK_FROM_CONFER; listeners hear of the
     * removal before a two-party call is hung up.
     */
    public void onKickMember(KickMemberNotify notify) {
        FileLogger.debug("kick member");
        String userId = notify.getUserID();
        Member m = members.get(userId);
        if (m != null) {
            m.setRefreshTimes(0);
            m.setVideoStatus(2);
            m.setInConf(null, false);
            if (m.getStatus() == Member.MemberStatus.IN_CONF) {
                m.setStatus(null, Member.MemberStatus.KICK_FROM_CONFER);
            }
            m.setVideo(false);
            m.setMute(false);
            for (ConfListener l : copyListeners()) {
                l.onMemberRemoved(m);
            }
            if (isTwoParty()) {
                CallManager.getCore().terminateAllCalls();
            }
        }
    }

    public void onMuteMember(MuteMemberNotify notify) {
        String userId = notify.getUserID();
        Member m = members.get(userId);
        if (m != null) {
            m.setMute(notify.isMute());
        }
    }

    /**
     * Ignored when the sharer's conference member id matches no member. The end member, which may
     * be null, is passed on as the previous sharer.
     */
    public void onPptShare(PPTShareNotify notify) {
        FileLogger.debug("ppt start");
        String conferMemberId = notify.getShareConferMemberID();
        String endMemberId = notify.getEndConferMemberID();
        Member shareMember = findMemberByConferMemberId(conferMemberId);
        Member endMember = findMemberByConferMemberId(endMemberId);
        if (shareMember != null) {
            pptShower = shareMember;
            pptSharing = true;
            for (ConfListener l : copyListeners()) {
                l.onPptStarted(shareMember, endMember);
            }
        }
    }

    /**
     * Fires onPptEnded even when no sharing was active.
     */
    public void stopPpt() {
        FileLogger.debug("ppt end");
        pptShower = null;
        pptSharing = false;
        for (ConfListener l : copyListeners()) {
            l.onPptEnded();
        }
    }

    /**
     * The ended flag makes this run once per conference. Order: member lists are emptied, video
     * rendering is stopped on the main thread, per-call state is reset, the conference stops being
     * current, the call listener is detached, listeners are told, and finally it unregisters from
     * CallManager.
     */
    public void endConf() {
        if (!ended) {
            FileLogger.debug();
            mainScreenMembers.clear();
            detailMembers.clear();
            members.clear();
            AppHelper.isDebugBuild();
            MainThread.runOnMainThread(new ConfVideoStopper(this));
            timeoutType = TimeoutType.TYPE_NO;
            setEnded(true);
            clearCurrentConf();
            setConfCall(null);
            for (ConfListener l : copyListeners()) {
                l.onConfEnded();
            }
            CallManager.unregister(this);
        } else {
            FileLogger.debug("has ended, ignore");
        }
    }

    /**
     * Conference calls these on a snapshot of its listener list, so a listener may add or remove
     * listeners while being called.
     */
    public static interface ConfListener {
        void onMemberAdded(Member member);

        void onMemberRemoved(Member member);

        void onConfEnded();

        void onCallConnected();

        void onPptStarted(Member shareMember, Member endMember);

        void onPptEnded();

        /**
         * Receives the label and the -1 or +1 step passed to addStreamValue.
         */
        void onStreamValue(int label, int value);

        /**
         * levelBefore is the stream's video level before the change.
         */
        void onStreamLevelChanged(MediaInfo stream, int levelBefore);

        /**
         * onVideoQualityNotify passes the two local frame pixel counts as these arguments.
         */
        void onLabelValue(int label, int value);

        void onConfChanged(Conference newConf);

        void onSpeakersChanged(HashSet<Member> speakers);

        void onNotifyText(String text);

        void onCallState(LinphoneCall.State state);

        void onChairControlChanged(boolean chairControl);

        void onStreamUpdated(MediaInfo stream);

        void onQosChanged();
    }

    /**
     * Empty implementations for subclassing. onCallConnected, onSpeakersChanged and onNotifyText
     * are final, so subclasses of this adapter cannot react to those three.
     */
    public static class ConfListenerAdapter implements ConfListener {

        @Override
        public void onMemberAdded(Member member) {

        }

        @Override
        public void onMemberRemoved(Member member) {

        }

        @Override
        public void onConfEnded() {

        }

        @Override
        public final void onCallConnected() {

        }

        @Override
        public void onPptStarted(Member shareMember, Member endMember) {

        }

        @Override
        public void onPptEnded() {

        }

        @Override
        public void onStreamValue(int label, int value) {

        }

        @Override
        public void onStreamLevelChanged(MediaInfo stream, int levelBefore) {
        }

        @Override
        public void onLabelValue(int label, int value) {
        }

        @Override
        public void onConfChanged(Conference newConf) {
        }

        @Override
        public final void onSpeakersChanged(HashSet<Member> members) {
        }

        @Override
        public void onChairControlChanged(boolean chairControl) {

        }

        @Override
        public final void onNotifyText(String text) {
        }

        @Override
        public void onCallState(LinphoneCall.State state) {
        }

        @Override
        public void onStreamUpdated(MediaInfo stream) {

        }

        @Override
        public void onQosChanged() {

        }
    }

    /**
     * Adding the same listener twice registers it once.
     */
    public void addListener(ConfListener l) {
        synchronized (listeners) {
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }

    public void removeListener(ConfListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Takes a snapshot under the lock; dispatch loops iterate this copy.
     */
    private ArrayList<ConfListener> copyListeners() {
        synchronized (listeners) {
            ArrayList<ConfListener> listeners = new ArrayList<>(this.listeners);
            return listeners;
        }
    }

    /**
     * Moves this object from the old call's listener slot to the new call's. Whenever the call
     * changes, including to null, this user's video level is reset to 4 if this user has media
     * info.
     */
    private void setConfCall(LinphoneCall call) {
        if (confCall != call) {
            if (confCall != null) {
                confCall.setListener(null);
            }
            FileLogger.debug(confCall, "->", call);
            confCall = call;
            if (confCall != null) {
                confCall.setListener(this);
            }
            if (getSelfMember() != null && getSelfMember().ensureMediaInfo(false) != null) {
                getSelfMember().ensureMediaInfo(false).setVideoLevel(4);
            }
        }
    }

    private MediaInfo getStreamByLabel(int label) {
        if (label < 0 || label >= streams.length) {
            return null;
        }
        return streams[label];
    }

    /**
     * The SIP call of this conference. ConfEndCallback reads it directly, and setConfCall is the
     * only method here that assigns it.
     */
    LinphoneCall confCall;

    /**
     * CallManager delivers call states here, so calls of other conferences are filtered out first.
     * An outgoing call must target the SIP URI, or the conference id when there is none, and an
     * incoming call must show the conference id as its display name. Matching states reach
     * listeners after the handling below.
     */
    @Override
    public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
        FileLogger.debug("state is " + state.toString() + ",sipURI:" + sipUri);
        CallDirection direction = call.getDirection();
        if (direction.equals(CallDirection.Outgoing) && !call.getRemoteAddress().getUserName().equals(sipUri == null ? confId : sipUri)) {
            return;
        }
        if (direction.equals(CallDirection.Incoming) && !call.getRemoteAddress().getDisplayName().equals(confId)) {
            return;
        }
        // A new matching call becomes this conference's call and reopens the conference. The
        // microphone starts muted only in dev or test builds or during an internal upgrade.
        if (state == LinphoneCall.State.OutgoingInit || state == LinphoneCall.State.IncomingReceived) {
            setConfCall(call);
            setEnded(false);
            MainThread.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    boolean isMute = AppHelper.isDevOrTestEnv() || PrefsStore.isInternalUpgrade();
                    CallManager.getCore().muteMic(isMute);
                }
            });
        } else if (state == LinphoneCall.State.StreamsRunning) {
            showConfUi();
        } else if (state != LinphoneCall.State.CallEnd && state != LinphoneCall.State.CallReleased) {
            if (state == LinphoneCall.State.Pausing) {
                updateMemberFlags(null, null, 0);
            } else if (state == LinphoneCall.State.Resuming) {
                updateMemberFlags(null, null, 2);
            }
        } else {
            CallManager.unregister(this);
        }
        for (ConfListener l : copyListeners()) {
            l.onCallState(state);
        }
    }

    /**
     * Runs once per call, on the first StreamsRunning. It records the call start in chat, marks
     * this user in conference and notifies listeners. It then opens the session screen in a new
     * task, passing the conversation id of the peer (two-party) or of the group when one is found.
     */
    private void showConfUi() {
        if (!callShown) {
            callShown = true;
            FileLogger.debug();
            ChatMessage.startCall(getCallTargetId(), confCall, isInviterSelf(), videoConf, isOneToOne());
            Member self = getSelfMember();
            if (self != null) {
                self.setInConf(null, true);
            }
            for (ConfListener l : copyListeners()) {
                l.onCallConnected();
            }
            Class<?> activityClass = AppHelper.getSessionActivityClass();
            Intent i = new Intent(AppHelper.getAppContext(), activityClass);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppHelper.isDebugBuild();
            Conversation session = null;
            if (isTwoParty()) {
                session = Conversation.findByPeer(getPeerContact(), true);
            } else {
                session = Conversation.findByContact(ChatGroup.findGroupById(groupId), true);
            }
            if (session != null) {
                i.putExtra("id", session.getSessionId());
            }
            AppHelper.getAppContext().startActivity(i);
        }
    }

    /**
     * A first decoded frame on a label marks that label's stream running; labels without a stream
     * are ignored.
     */
    @Override
    public void onNextVideoFrameDecoded(LinphoneCall call, int label) {
        FileLogger.debug(label);
        MediaInfo stream = getStreamByLabel(label);
        if (stream != null) {
            stream.setState(MediaInfo.State.RUNNING);
        }
    }

    /**
     * type selects the report. Type 0 sets this user's level and video status from width2 x
     * height2. Type 1 sets the level of the stream on label. Types 2 and 3 add -1 and +1 to that
     * label's running value.
     */
    @Override
    public void onVideoQualityNotify(LinphoneCall call, int type, int label, int width1, int height1, int width2, int height2) {
        FileLogger.debug(type, label, width1, height1, width2, height2);
        switch (type) {
            case 0: {
                // Example: 1280x720 gives 921600 pixels, level 4 and video status 2, which
                // updateMemberFlags then pushes unless audio is off or video is not allowed.
                int pixels1 = width1 * height1;
                int pixels = width2 * height2;
                FileLogger.debug(pixels1, pixels);
                int newVideoStatus = pixelsToVideoStatus(pixels);
                int level = pixelsToLevel(pixels);
                if (getSelfMember() != null && getSelfMember().ensureMediaInfo(false) != null) {
                    getSelfMember().ensureMediaInfo(false).setVideoLevel(level);
                }
                for (ConfListener l : copyListeners()) {
                    l.onLabelValue(pixels1, pixels);
                }
                updateMemberFlags(null, null, newVideoStatus);
                break;
            }
            // The stream's old level is captured before the update so listeners can compare the
            // two.
            case 1:
                int wh = width2 * height2;
                int level = pixelsToLevel(wh);
                FileLogger.debug(label, level);
                MediaInfo stream = getStreamByLabel(label);
                if (stream != null) {
                    int lb = stream.getVideoLevel();
                    stream.setVideoLevel(level);
                    for (ConfListener l : copyListeners()) {
                        l.onStreamLevelChanged(stream, lb);
                    }
                }
                break;
            case 2:
                int sendValue1 = -1;
                addStreamValue(label, sendValue1);
                break;
            case 3:
                int sendValue2 = 1;
                addStreamValue(label, sendValue2);
                break;
        }
    }

    /**
     * Handles one report in two passes. First, receive reports (isSend 0) drive alerts: with
     * dataType 1, a member's stream fires onStreamUpdated when MediaInfo.lossAbove for the new
     * value differs from the stream's reported flag; for other data types, a change in the global
     * loss alert fires onQosChanged. Second, the value is stored. Send reports with dataType 1
     * record jitter, delay or packet loss for level 1, 2 or 6, and with dataType 0 record loss.
     * Receive reports with dataType 1 set the stream's receive loss when level is non-zero, else
     * its send loss.
     */
    @Override
    public void onQosNotify(LinphoneCall call, int isSend, int dataType, int label, int level, int confmemberid, int losslv) {
        FileLogger.info(new Object[]{" type=" + dataType + " issend=" + isSend + " label=" + label + " level=" + level + " memberid=" + confmemberid + " loserate=" + losslv});
        if (dataType == 1) {
            if (isSend == 0) {
                Member m = findMemberByIntId(confmemberid);
                MediaInfo stream = m != null ? m.ensureMediaInfo(false) : null;
                if (stream == null) {
                    return;
                }
                boolean isLoss = stream.isLossReported();
                boolean isLossLast = MediaInfo.lossAbove(losslv, true);
                if (isLossLast != isLoss) {
                    for (ConfListener l : copyListeners()) {
                        l.onStreamUpdated(stream);
                    }
                }
            }
        } else {
            if (isSend == 0) {
                boolean lossAlertBefore = MediaInfo.isLossTracked();
                boolean lossAlertNow = MediaInfo.lossAbove(losslv, false);
                MediaInfo.trackLoss(losslv);
                if (lossAlertNow != lossAlertBefore) {
                    for (ConfListener l : copyListeners()) {
                        l.onQosChanged();
                    }
                }
            }
        }

        if (isSend == 1) {
            if (dataType == 1) {
                switch (level) {
                    case 1:
                        MediaInfo.recordJitter(losslv);
                        break;
                    case 2:
                        MediaInfo.recordDelay(losslv);
                        break;
                    case 6:
                        MediaInfo.recordPacketLoss(losslv);
                        break;
                }
            } else if (dataType == 0) {
                MediaInfo.recordLoss(losslv);
            }
        } else {
            if (dataType == 1) {
                Member m = findMemberByIntId(confmemberid);
                MediaInfo stream = m != null ? m.getMediaInfo() : null;
                if (stream != null) {
                    if (level != 0) {
                        stream.setRecvLoss(losslv);
                    } else {
                        stream.setSendLoss(losslv);
                    }
                }
            } else {
                MediaInfo.trackLoss(losslv);
            }
        }
    }

    /**
     * Adds the step to the label's running sum when the label is within 0 to 11; listeners are
     * told the label and step even when the label is out of range.
     */
    private void addStreamValue(int label, int val) {
        FileLogger.debug(label, val, labelValues);
        if (label >= 0 && label < streams.length) {
            labelValues[label] += val;
        }
        for (ConfListener l : copyListeners()) {
            l.onStreamValue(label, val);
        }
    }

    public LinphoneCall getCallSession() {
        return confCall;
    }

    /**
     * Looks up this user by contact id; returns null until this user is a member.
     */
    public Member getSelfMember() {
        return members.get(String.valueOf(Contact.self.getId()));
    }

    /**
     * Reports member-count analytics for the current conference: 2 for two-party, otherwise the
     * group's member count when the group is known. It then asks the server to end this
     * conference's id. ConfEndCallback hangs up the call on success, and on failure only when
     * terminate is true, before passing the result to callback.
     */
    public void endConfRemote(boolean terminate, ApiClient.ResultCallback callback) {
        Conference conf = currentConf;
        if (conf != null) {
            if (conf.isTwoParty()) {
                AppHelper.reportEventWithParam("create_conf_member_count", "conf_member_count", "2");
                FileLogger.info(new Object[]{"conf_member_count", "2"});
            } else {
                ChatGroup group = ChatGroup.findGroupById(groupId);
                FileLogger.info(new Object[]{"\u8fdb\u5165\u4f1a\u8bae\u4e2d\u3002\u3001\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002"});
                if (group != null) {
                    AppHelper.reportEventWithParam("create_conf_member_count", "conf_member_count", String.valueOf(group.getMemberCount()));
                    FileLogger.info(new Object[]{"conf_member_count", group.getMemberCount()});
                }
            }
        }
        ApiClient.endConf(true, confId, new ConfEndCallback(this, callback, terminate));
    }

    /**
     * Returns the registered live instance for the id. A missing or collected entry yields null,
     * or, with create, a new instance that registers itself under the id. The method takes no lock
     * itself; getConfAsync holds the registry lock around it.
     */
    public static Conference getOrCreateConf(String id, boolean create) {
        WeakReference<Conference> wr = confById.get(id);
        Conference res = wr == null ? null : wr.get();
        if (res == null && create) {
            res = new Conference(id);
        }
        return res;
    }

    /**
     * Returns the cached instance at once, which may be null or incomplete. When it is missing,
     * has no chairman or has no members, the conference is fetched and the consumer gets the
     * refreshed instance, or null on failure. Otherwise the consumer gets the cached instance
     * synchronously. An empty id returns null without calling the consumer.
     */
    public static Conference getConfAsync(final String id, final AppContext.Consumer<Conference> consumer) {
        FileLogger.debug(id);
        if (id == null || id.length() == 0) {
            return null;
        }
        Conference conf = getOrCreateConf(id, false);
        if (conf == null || conf.getChairman() == null || conf.getMemberCount() == 0) {
            ApiClient.fetchConf(true, id, new ApiClient.ResultCallback() {
                @Override
                public void onSuccess(JSONObject conf) {
                    Conference newConf;
                    // Overlapping fetches run one after another here, so the second finds the
                    // instance the first created.
                    synchronized (confById) {
                        newConf = getOrCreateConf(id, true);
                        newConf.updateFromJson(conf);
                    }
                    if (consumer != null) {
                        consumer.accept(newConf);
                    }
                }

                @Override
                public void onFailure(int errCode, JSONObject err) {
                    if (consumer != null) {
                        consumer.accept(null);
                    }
                }
            });
        } else {
            if (consumer != null) {
                consumer.accept(conf);
            }
        }
        return conf;
    }

    /**
     * Returns the peer's user id for one-to-one calls (null when there is no peer), otherwise the
     * group id; call start and end chat entries use it as the target.
     */
    public String getCallTargetId() {
        String uid = null;
        if (isOneToOne()) {
            Member peer = getOneToOnePeer();
            uid = peer == null ? null : peer.getUserId();
        } else {
            uid = groupId;
        }
        return uid;
    }

    /**
     * Never true for one-to-one calls. In a group call, true when the group is unknown or the
     * member is not in it.
     */
    public boolean shouldRingMember(Member member) {
        boolean should = false;
        if (!isOneToOne()) {
            ChatGroup g = ChatGroup.findGroupById(groupId);
            if (g == null || !g.containsMember(Contact.getById(member.parseUserId()))) {
                should = true;
            }
        }
        return should;
    }

    public boolean isRefreshNeeded() {
        return refreshNeeded;
    }

    /**
     * A missing chairControl key counts as false.
     */
    public void updateChairControl(JSONObject n) {
        boolean chairControl = JsonUtil.getBoolean(n, "chairControl", false);
        if (chairControl != this.chairControl) {
            setChairControl(chairControl);
        }
    }

    /**
     * Sets each member's video timestamp to the applyTS listed for its conference member id, or to
     * 0 when it is not listed; with no afs array every timestamp becomes 0. Example: afs holding
     * memberID 7 with applyTS 1500 gives member 7 a timestamp of 1500 and all others 0.
     */
    public void updateApplyFloorTimes(JSONObject record) {
        JSONArray confMemberIDs = JsonUtil.getJsonArray(record, "afs");
        HashSet<Member> membersCopy = new HashSet<>(members.values());
        if (confMemberIDs != null) {
            HashMap<String, Long> confMemAfsMap = new HashMap<>();
            for (int i = 0; i < confMemberIDs.length(); i++) {
                JSONObject afsObj = JsonUtil.getJsonObjectAt(confMemberIDs, i);
                confMemAfsMap.put(JsonUtil.getString(afsObj, "memberID", null), JsonUtil.getLong(afsObj, "applyTS", 0));
            }
            for (Member mem : membersCopy) {
                Long afs = confMemAfsMap.get(mem.getConferMemberId());
                mem.setVideoTimestamp(afs == null ? 0 : afs);
            }
        } else {
            for (Member mem : membersCopy) {
                mem.setVideoTimestamp(0L);
            }
        }
        for (ConfListener l : copyListeners()) {
        }
    }

    /**
     * A toast announces a newly granted floor only when the member was not already flagged. Its
     * wording depends on whether the member is this user, whether this user is chairman and
     * whether the chairman is in conference. Releasing the floor shows a stopped-speaking toast
     * every time. Unknown users are ignored.
     */
    public void onTakeFloor(JSONObject record) {
        String userId = JsonUtil.getString(record, "userID", null);
        boolean takeFloor = JsonUtil.getBoolean(record, "takeFloor", false);
        if (userId != null) {
            Member mem = getMember(userId);
            if (mem != null) {
                if (takeFloor && !mem.isFlagged()) {
                    if (mem.isMyself()) {
                        String isAllow = isChairmanInConf() ? "主席已点名" : "已允许";
                        ViewUtils.showToast(isAllow + "您发言并已在其他与会人的大屏显示");
                    } else {
                        String someOne = isChairman(getSelfMember()) ? "您" : "主席";
                        if (isChairmanInConf()) {
                            ViewUtils.showToast(someOne + "已点名" + mem.getDisplayName() + "发言并已经切换到大屏显示");
                        } else {
                            ViewUtils.showToast("已允许" + mem.getDisplayName() + "发言并已经切换到大屏显示");
                        }
                    }
                }
                mem.setFloorTaken(takeFloor);
                if (!takeFloor) {
                    String myself = mem.isMyself() ? "您" : mem.getDisplayName();
                    ViewUtils.showToast(String.format("%s已停止发言", myself));
                }
            }
        }
    }

    public boolean isOneToOne() {
        return type == 1;
    }

    /**
     * A one-to-one call has no floor to ask for.
     */
    public boolean isSpeakRequestDisabled() {
        return isOneToOne();
    }

    /**
     * Unlike isOneToOne, it also needs exactly two members, so a one-to-one call whose member map
     * is incomplete is not yet two-party.
     */
    public boolean isTwoParty() {
        return type == 1 && members.size() == 2;
    }

    public static boolean isCurrentTwoParty() {
        return currentConf != null && currentConf.isTwoParty();
    }

    /**
     * Returns the stored peer only for one-to-one calls.
     */
    private Member getOneToOnePeer() {
        return type == 1 ? peer : null;
    }

    /**
     * With no peer, the lookup uses id -1.
     */
    public Contact getPeerContact() {
        Member peer = getOneToOnePeer();
        return Contact.getById(peer == null ? -1 : peer.parseUserId());
    }

    public static Contact getCurrentPeer() {
        return currentConf == null ? null : currentConf.getPeerContact();
    }

    public int countVideoOn() {
        int count = 0;
        HashSet<Member> dup = new HashSet<>(members.values());
        for (Member m : dup) {
            if (m.isVideoOn()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Shows at most one exit message per conference object; GROUP_DIMISS shows nothing but still
     * uses up that chance.
     */
    public void showExitToast(ExitReason reason) {
        if (!exitToastShown) {
            exitToastShown = true;
            switch (reason) {
                case BE_KICKED:
                    ViewUtils.showToast("您已被请出会议");
                    break;
                case NORMAL_CLEARING:
                    ViewUtils.showToast("您已退出会议");
                    break;
                case CONF_END:
                    ViewUtils.showToast("会议结束，已退出会议");
                    break;
                case NETWORK_BAD:
                    ViewUtils.showToast("网络异常，已退出会议");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A three-step version of pixelsToLevel: 640x480 or larger gives 2, from 176x144 up to just
     * below 640x480 gives 1, and smaller gives 0. Example: 640x360 = 230400 pixels gives 1.
     */
    private static int pixelsToVideoStatus(int pixels) {
        if (pixels >= 921600) { // 1280x720
            return 2;
        }
        if (pixels >= 307200) { // VGA 640x480
            return 2;
        }
        if (pixels >= 101376) { // CIF 352x288
            return 1;
        }
        if (pixels >= 25344) { // QCIF 176x144
            return 1;
        }
        return 0;
    }

    /**
     * Null arguments leave that flag unchanged. The pushed value ranks audio first: 4 when audio
     * is disabled, else 8 when video is not allowed, else the member's video status. Example:
     * audio off with video disallowed pushes 4. Nothing is pushed until the conference id and this
     * user's conference member id are both known.
     */
    public void updateMemberFlags(Boolean audioEnabled, Boolean videoAllowed, Integer mediaState) {
        FileLogger.debug(audioEnabled, videoAllowed, mediaState);
        Member self = getSelfMember();
        if (self != null) {
            if (audioEnabled != null) {
                self.setAudioEnabled(audioEnabled);
            }
            if (videoAllowed != null) {
                self.setVideoAllowed(videoAllowed);
            }
            if (mediaState != null) {
                self.setMediaState(mediaState);
            }

            if (confId != null && confId.length() > 0 && getSelfMember().getConferMemberId().length() > 0) {
                int value;
                if (!self.isAudioEnabled()) {
                    value = 4;
                } else if (!self.isVideoAllowed()) {
                    value = 8;
                } else {
                    value = self.getVideoStatus();
                }
                ApiClient.pushMemberFlags(this, value);
            }
        }
    }

    /**
     * Finds the member by conference member id, falling back to user id; this user is ignored.
     * Updates apply only when refreshTimes grows, so duplicate and older reports are dropped.
     * Example: with 3 stored, a report of 3 is ignored and a report of 4 is applied.
     */
    public void updateMemberStatus(String userId, String confMemberId, int refreshTimes, int videoStatus) {
        Member m = findMemberByConferMemberId(confMemberId);
        if (m == null) {
            m = getMember(userId);
        }
        if (m != null && !m.isMyself()) {
            if (refreshTimes > m.getRefreshTimes()) {
                FileLogger.info("%d->%d", m.getVideoStatus(), videoStatus);
                m.setRefreshTimes(refreshTimes);
                m.setVideoStatus(videoStatus);
            }
        }
    }

    /**
     * A null notify re-applies the stored mask. Otherwise the msss entries, either digit strings
     * or objects with a level, are OR-ed into one mask, and notifyTimes orders the notifications:
     * older ones are dropped, a repeat with the same mask is dropped, and a repeat with a
     * different mask is merged. Example: with times 5 and mask 3 stored, a new times 5 with mask 4
     * stores 7.
     */
    public void updateMss(final JSONObject notify) {
        FileLogger.debug("updateConfMss :" + notify);
        int select_state = 0;
        if (notify == null) {
            select_state = notifyValue;
        } else {
            int remoteNotifyTimes = JsonUtil.getInt(notify, "notifyTimes", 0);
            JSONArray mssLevels = JsonUtil.getJsonArray(notify, "msss");
            if (mssLevels != null) {
                for (int i = 0; i < mssLevels.length(); i++) {
                    String str = JsonUtil.getStringAt(mssLevels, i);
                    if (AppContext.isDigits(str)) {
                        select_state |= Integer.valueOf(str);
                    } else {
                        try {
                            JSONObject resProps = mssLevels.getJSONObject(i);
                            select_state |= JsonUtil.getInt(resProps, "level", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (remoteNotifyTimes < notifyTimes) {
                // drop
                return;
            } else if (remoteNotifyTimes == notifyTimes) {
                if (select_state == notifyValue) {
                    // drop
                    return;
                } else {
                    FileLogger.warn("remote_notify_times  == localNotifyTimes && select_state != localNotifyValue");
                    if (AppHelper.isDevOrTestEnv()) {
                        DialogUtils.showDialog(AppHelper.getAppContext(), "DEBUG", "mss_update_notify.notifyTimes error", null);
                    }
                    select_state = notifyValue | select_state;
                }
            }
            notifyTimes = remoteNotifyTimes;
            notifyValue = select_state;
        }
        // 本端视频不允许时不选流
        if (getSelfMember() != null && !getSelfMember().isVideoAllowed()) {
            // Only the value sent is zeroed; the stored mask is kept, so a later call with null
            // restores it.
            select_state = 0;
        }
        FileLogger.debug("select_state :" + select_state);
        LinphoneCall call = confCall;
        if (call != null) {
            // The mask goes to the SIP call; without a call it is only stored.
            call.setVideoSelectState(select_state, 0);
        } else {
            FileLogger.warn("getConfCall null");
        }
    }

    /**
     * Applies the notify only while no mask is stored, that is while notifyValue is 0.
     */
    public void updateMssIfNotified(JSONObject object) {
        if (notifyValue == 0) {
            updateMss(object);
        }
    }

    // 从服务器拉取最新会议数据
    public void refreshConf() {
        if (confId == null || confId.length() == 0) {
            return;
        }
        // Fetches with the first argument false, unlike the other fetches, and applies the result
        // through refreshFromJson, so PPT listeners can fire; failures are only logged.
        ApiClient.fetchConf(false, confId, new ApiClient.ResultCallback() {

            @Override
            public void onSuccess(JSONObject result) {
                refreshFromJson(result);
            }

            @Override
            public void onFailure(int errCode, JSONObject err) {
                FileLogger.warn("requestConference_get failure " + errCode);
            }
        });
    }

    /**
     * Ignored when the cause does not parse. In group calls only other known members are updated.
     * In one-to-one calls the member is updated if found, and BUSY, NO_ANSWER, REJECT or
     * UNREACHABLE set state 103, 100, 102 or 101 and hang up every call; any other status changes
     * nothing further.
     */
    public void onMemberStatusNotify(JSONObject record) {
        String conferMemberId = JsonUtil.getString(record, "conferMemberID", null);
        Member.MemberStatus status = Member.parseStatus(JsonUtil.getString(record, "cause", null));
        if (status != null) {
            Member m = findMemberByConferMemberId(conferMemberId);
            if (isOneToOne() || m != null && !m.isMyself()) {
                if (m != null) {
                    m.setStatus(null, status);
                }
                if (isOneToOne()) {
                    switch (status) {
                        case BUSY:
                            setConfState(103);
                            break;
                        case NO_ANSWER:
                            setConfState(100);
                            break;
                        case REJECT:
                            setConfState(102);
                            break;
                        case UNREACHABLE:
                            setConfState(101);
                            break;
                        default:
                            return;
                    }
                    CallManager.getCore().terminateAllCalls();
                }
            }
        }
    }

    /**
     * Listeners always get the complete current set of speakers; non-digit ids and ids of unknown
     * members are left out.
     */
    public void updateSpeakers(JSONObject record) {
        JSONArray array = JsonUtil.getJsonArray(record, "speakers");
        HashSet<Member> speakers = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            String id = JsonUtil.getStringAt(array, i);
            if (AppContext.isDigits(id)) {
                Member m = findMemberByConferMemberId(id);
                if (m != null) {
                    speakers.add(m);
                }
            }
        }
        for (ConfListener l : copyListeners()) {
            l.onSpeakersChanged(speakers);
        }
    }

    public static enum ExitReason {
        BE_KICKED, NORMAL_CLEARING, CONF_END, GROUP_DIMISS, NETWORK_BAD
    }

    public static enum TimeoutType {
        TYPE_NO, TYPE_10S, TYPE_30S, TYPE_60S, TYPE_180S
    }

    // 主屏幕、详情成员列表
    public static enum ScreenType {
        MAIN_SCREEN, DETAIL_SCREEN
    }

    /**
     * 锁定成员
     *
     * @param member 操作对象
     */
    public boolean lockMember(Member member) {
        // Returns true when the member is or becomes locked. An already locked member just gets
        // local mute set again. A new one is refused once six are locked, which clears its local
        // mute and returns false. The local mute flag thus mirrors the outcome, which isLocked
        // relies on.
        boolean lockStatus = true;
        synchronized (lockedMembers) {
            if (lockedMembers.contains(member)) {
                member.setLocalMute(true);
            } else {
                if (getLockedCount() >= 6) {
                    // 锁定数量超过最大数量
                    lockStatus = false;
                } else {
                    lockStatus = lockedMembers.add(member);
                }
                member.setLocalMute(lockStatus);
                FileLogger.debug("lockStatus: " + lockStatus);
            }
            return lockStatus;
        }
    }

    /**
     * 解锁成员
     *
     * @param member 操作对象
     */
    public void unlockMember(Member member) {
        // Clears local mute first, even for a member that was not locked.
        member.setLocalMute(false);
        synchronized (lockedMembers) {
            lockedMembers.remove(member);
        }
    }

    /**
     * 查询是否锁定用户
     *
     * @param member 操作成员
     * @return boolean
     */
    public boolean isLocked(Member member) {
        boolean lockStatus;
        synchronized (lockedMembers) {
            // Locked means both in the set and flagged as locally muted; null is never locked.
            lockStatus = member != null && (member.isLocalMute() && lockedMembers.contains(member));
        }
        return lockStatus;
    }

    /**
     * 获取锁定数量
     *
     * @return int
     */
    private int getLockedCount() {
        synchronized (lockedMembers) {
            return lockedMembers.size();
        }
    }

    /**
     * 获取对应的成员列表
     *
     * @param type 主屏幕、详情
     * @return ArrayList
     */
    public ArrayList<Member> getMemberList(ScreenType type) {
        // Returns the live list, not a copy; code iterating it should synchronize on it, taking
        // the main screen list before the detail list.
        if (type == ScreenType.MAIN_SCREEN) {
            return mainScreenMembers;
        } else {
            return detailMembers;
        }
    }

    /**
     * 置顶指定成员
     *
     * @param position index 成员位置
     */
    public static void moveMemberToTop(int position) {
        // Works on ScreenOrder's main screen list rather than this conference's, swapping the
        // entry at position with the first one. Example: [A, B, C] with position 2 becomes [C, B,
        // A].
        List<Member> memberList = ScreenOrder.getMainScreen();
        if (memberList.size() > 0 && position < memberList.size()) {
            Member outMember = memberList.get(0);
            Member inMember = memberList.get(position);
            memberList.set(0, inMember);
            memberList.set(position, outMember);
        }
    }

    /**
     * 置顶指定成员，原置顶成员换到该成员原位置
     *
     * @param member 成员
     */
    public void pinMainMember(Member member) {
        // Swaps the member with the current first entry. Example: pinning C in [A, B, C] gives [C,
        // B, A]. A member not in the list overwrites the first entry.
        synchronized (mainScreenMembers) {
            Member currentMain = mainScreenMembers.get(0);
            if (currentMain.equals(member)) {
                return;
            }
            for (int i = 0; i < mainScreenMembers.size(); i++) {
                Member mem = mainScreenMembers.get(i);
                if (mem.equals(member)) {
                    mainScreenMembers.set(i, currentMain);
                    break;
                }
            }
            mainScreenMembers.set(0, member);
        }
    }

    /**
     * 判断成员是否需要显示：自己、在会、已锁定或已发言的成员返回 true
     *
     * @param member 成员
     * @return boolean
     */
    public boolean isMemberVisible(Member member) {
        if (member == null) {
            return false;
        }
        if (member.isMyself()) {
            return true;
        }
        if (!member.getInConf() && !isLocked(member) && !member.isFlagged()) {
            return false;
        }
        return true;
    }

    public static void noOp() {
    }

    /**
     * 排序成员
     */
    public void sortMembers() {
        // Sorts the detail list by detailSortFields and then forces this user to the front. If the
        // comparator throws, the error is logged and the move to the front is skipped.
        synchronized (detailMembers) {
            try {
                Member.sortMembers(detailMembers, new Comparator<Object>() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        Member lm = (Member) lhs;
                        Member rm = (Member) rhs;
                        return compareMembers(lm, rm, detailSortFields);
                    }
                });
            } catch (Exception e) {
                FileLogger.debug(null, e);
                return;
            }
            Member myself = getSelfMember();
            if (myself != null) {
                if (detailMembers.size() > 0) {
                    detailMembers.remove(myself);
                    detailMembers.add(0, myself);
                }
            }
        }
    }

    /**
     * Compares field by field and returns the first non-zero result, so earlier fields dominate;
     * no fields means defaultSortFields is used.
     */
    public int compareMembers(Member a, Member b, Member.MemberProperty... fields) {
        if (fields == null || fields.length == 0) {
            fields = defaultSortFields;
        }
        for (Member.MemberProperty field : fields) {
            int rv = a.compareBy(b, field);
            if (rv != 0) {
                return rv;
            }
        }
        return 0;
    }

    /**
     * Queues a stream select or deselect and sends the queue to the server in batches. Returns -1
     * when the request is queued for the 300 ms timer or dropped as an exact duplicate, and 0 when
     * the queue reached 16 and was sent at once. Returns 1 when a deselect cancels a pending
     * select with the same id, label and level: the pending one is removed, the new one is never
     * queued, and both callbacks succeed with null.
     */
    public int requestSelectStream(boolean send, MediaInfo stream, ApiClient.ResultCallback callback) {
        synchronized (pendingSelects) {
            StreamRequest newSS = new StreamRequest(stream, send, callback);
            int rv = -1;

            for (int i = 0; i < pendingSelects.size(); i++) {
                StreamRequest oldSS = pendingSelects.get(i);
                if (oldSS.send == newSS.send && oldSS.streamId == newSS.streamId
                        && oldSS.label == newSS.label && oldSS.level == newSS.level
                        && oldSS.callback == newSS.callback) {
                    // exactly same request, drop this
                    return rv;
                }
                if ((!newSS.send && oldSS.send)) {
                    if (newSS.streamId == oldSS.streamId && newSS.label == oldSS.label && newSS.level == oldSS.level) {
                        // cancel the old one
                        pendingSelects.remove(oldSS);
                        if (oldSS.callback != null) {
                            oldSS.callback.onSuccess(null);
                        }
                        if (newSS.callback != null) {
                            newSS.callback.onSuccess(null);
                        }
                        return 1;
                    }
                }
            }
            pendingSelects.add(newSS);
            // Each added request restarts the 300 ms wait. Example: requests at 0, 100 and 200 ms
            // are sent together at about 500 ms.
            cancelSelectTimer();
            if (pendingSelects.size() >= 16) {
                FileLogger.debug("overflow, send");
                sendSelectStreams();
                rv = 0;
            } else {
                selectTimer = new Timer("selectStreamTimer:" + confId);
                selectTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        cancelSelectTimer();
                        sendSelectStreams();
                    }
                }, 300);
            }
            return rv;
        }
    }

    private void cancelSelectTimer() {
        if (selectTimer != null) {
            selectTimer.cancel();
            selectTimer = null;
        }
    }

    /**
     * Turns the queue into parallel arrays, where index i of each array describes request i. It
     * snapshots and empties the queue under the lock, then passes the single server result to
     * every request's callback.
     */
    private void sendSelectStreams() {
        synchronized (pendingSelects) {
            if (pendingSelects.size() == 0) {
                return;
            }
            String[] ids = new String[pendingSelects.size()];
            int[] labels = new int[ids.length];
            boolean[] sends = new boolean[ids.length];
            int[] levels = new int[ids.length];
            for (int i = 0; i < ids.length; i++) {
                StreamRequest ss = pendingSelects.get(i);
                ids[i] = ss.streamId;
                labels[i] = ss.label;
                sends[i] = ss.send;
                levels[i] = ss.level;
            }
            final ArrayList<StreamRequest> ss = new ArrayList<>(pendingSelects);
            pendingSelects.clear();
            ApiClient.selectStreams(confId, labels, ids, sends, levels, new ApiClient.ResultCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    for (StreamRequest sr : ss) {
                        if (sr.callback != null) {
                            sr.callback.onSuccess(result);
                        }
                    }
                }

                @Override
                public void onFailure(int errCode, JSONObject err) {
                    for (StreamRequest sr : ss) {
                        if (sr.callback != null) {
                            // A 404 outside dev and test builds ends the conference once for each
                            // request that has a callback; endConf ignores every call after the
                            // first.
                            if (errCode == 404 && !AppHelper.isDevOrTestEnv()) {
                                FileLogger.error("sdk error. tvlauncher restart");
                                endConf();
                            }
                            sr.callback.onFailure(errCode, err);
                        }
                    }
                }
            });
        }
    }

    public int getSelectState() {
        return selectState;
    }

    /**
     * Returns 0 for a null stream or a stream without a valid label.
     */
    public int getLabelValue(MediaInfo stream) {
        return stream != null && stream.getLabel() >= 0 && stream.getLabel() < labelValues.length ? labelValues[stream.getLabel()] : 0;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isChairmanInConf() {
        Member chairman = getChairman();
        return chairman != null && chairman.getInConf();
    }

    /**
     * Runs createConf, which asserts it is off the main thread, in the background when called from
     * the main thread.
     */
    public static void startConfAsync(final ChatGroup group, final ProgressHandler handler, final boolean videoConf, final boolean chairControl) {
        MainThread.runInBackgroundIfOnMain(new Runnable() {
            @Override
            public void run() {
                createConf(group, handler, videoConf, chairControl);
            }
        });
    }

    public static void createConf(final ChatGroup group, final ProgressHandler handler,
                                  final boolean videoConf, final boolean chairControl) {
        // Fails with message 50101 when the group is null, when this user has left the group, or
        // when a conference is already current. Otherwise it builds members from the group: this
        // user IN_CONF, and the others NOT_IN_CONF under chair control or INVITING otherwise.
        Assert.assertTrue("should NOT run in main thread", !MainThread.isOnMainThread());
        if (group == null) {
            FileLogger.error("group null");
            handler.postMessage(50101, null);
            return;
        }
        if (!group.hasSelfMember()) {
            handler.postMessage(50101, "您已离开此会议群，无法发起会议");
            return;
        }
        if (currentConf == null) {
            final Conference conf = new Conference();
            HashMap<String, Member> members = new HashMap<>();
            for (Contact c : group.getMemberSet()) {
                if (c == null) {
                    FileLogger.error("strange a conact in group is null");
                    continue;
                }
                Member m = c.toContactRecord();
                members.put(m.getUserId(), m);
                if (m.isMyself()) {
                    m.setStatus(conf, Member.MemberStatus.IN_CONF);
                } else {
                    if (chairControl) {
                        m.setStatus(conf, Member.MemberStatus.NOT_IN_CONF);
                    } else {
                        m.setStatus(conf, Member.MemberStatus.INVITING);
                    }
                }
            }

            conf.setGroupId(group.getId());
            conf.replaceMembers(members);
            conf.videoConf = videoConf;
            conf.type = 2;
            conf.confName = group.getDisplayName();
            // The conference becomes current before the server call, so another attempt in the
            // meantime is refused as already in a call.
            setCurrentConf(conf);
            CallManager.register(conf);
            ApiClient.createConfRemote(group.isSysGroup() && group.hasOpenid(), conf, chairControl, new ApiClient.ResultCallback() {
                @Override
                public void onSuccess(JSONObject conf1) {
                    FileLogger.info(new Object[]{"create conf success json:" + conf1});
                    try {
                        // Setting the id registers the conference. The SIP call then goes to the
                        // returned sipURI, or to the id when there is none, with the group id as
                        // target, and the handler gets 50102.
                        conf.setConfId(conf1.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String targetId = conf.getConfId();
                    String sipUri = JsonUtil.getString(conf1, "sipURI", null);
                    String serverUser = sipUri != null ? sipUri : targetId;
                    conf.setSipUri(sipUri);
                    CallManager.getController().connect(serverUser, group.getId(), true);
                    CallManager.getCore().setVibratorEastern(800);
                    conf.setStartTime(new Date());
                    AppHelper.reportEvent("create_conf_success");
                    handler.postMessage(50102, null);
                }

                @Override
                public void onFailure(int errCode, JSONObject err) {
                    String msg = JsonUtil.getString(err, "msg", null);
                    // A 400 whose msg is a JSON array describes an existing conference; when its
                    // first entry's chairmanID equals this conference's chairman id, that
                    // conference is ended on the server. Either way the failure then unregisters,
                    // clears the current conference if it is still this one, and sends 50101.
                    if (errCode == 400 && msg != null) {
                        JSONArray array = JsonUtil.parseJsonArray(msg);
                        if (array != null) {
                            if (array.length() > 0) {
                                JSONObject elem = JsonUtil.getJsonObjectAt(array, 0);
                                String chairmanID = JsonUtil.getString(elem, "chairmanID", "");
                                if (chairmanID.equals(conf.getChairmanId())) {
                                    String id = JsonUtil.getString(elem, "id", "");
                                    ApiClient.endConf(true, id, null);
                                }
                            }
                        }
                    }
                    AppHelper.reportEvent("create_conf_faile");
                    AppHelper.reportEventWithParam("create_conf_faile_reason", "errCode", String.valueOf(errCode));
                    CallManager.unregister(conf);
                    conf.clearCurrentConf();
                    handler.sendEmptyMessage(50101);
                    FileLogger.error("create conf failure. error:" + errCode);
                }
            });
        } else {
            handler.postMessage(50101, "您已经在呼叫中，请结束该呼叫后再试");
        }
    }

    /**
     * Unlike createConf, it does not check for a current conference. It builds exactly two
     * members, with this user as the inviter and in conference and the contact INVITING, and makes
     * the conference current before the server call.
     */
    public static void createOneToOneConf(Contact contact, final ProgressHandler handler, boolean videoConf) {
        final Conference conf = new Conference();
        conf.videoConf = videoConf;
        conf.type = 1;
        conf.confName = Contact.self.getNickname();
        Member selfContact = Contact.self.toContactRecord();
        selfContact.setInConf(conf, true);
        Member peerContact = contact.toContactRecord();
        conf.peer = peerContact;
        HashMap<String, Member> members = new HashMap<>();
        members.put(selfContact.getUserId(), selfContact);
        members.put(peerContact.getUserId(), peerContact);
        conf.replaceMembers(members);
        conf.inviterId = Contact.self.getId();
        selfContact.setStatus(conf, Member.MemberStatus.IN_CONF);
        peerContact.setStatus(conf, Member.MemberStatus.INVITING);
        setCurrentConf(conf);
        CallManager.register(conf);
        ApiClient.createConfRemote(false, conf, false, new ApiClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject conf1) {
                FileLogger.info(new Object[]{"create conf success json:" + conf1});
                try {
                    conf.setConfId(conf1.getString("id"));
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }

                String targetId = conf.getConfId();
                String sipUri = JsonUtil.getString(conf1, "sipURI", null);
                String serverUser = sipUri != null ? sipUri : targetId;
                conf.setSipUri(sipUri);
                CallManager.getController().connect(serverUser, "", true);
                CallManager.getCore().setVibratorEastern(800);
                conf.setStartTime(new Date());
                AppHelper.reportEvent("create_conf_success");
                handler.postMessage(50102, null);
            }

            @Override
            public void onFailure(int errCode, JSONObject err) {
                AppHelper.reportEvent("create_conf_faile");
                AppHelper.reportEventWithParam("create_conf_faile_reason", "errCode", String.valueOf(errCode));
                CallManager.unregister(conf);
                conf.clearCurrentConf();
                FileLogger.error("create conf failure. error:" + errCode);
                Message msg = new Message();
                msg.what = 50101;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Joins the conference already made current, for example by fromJson; without one it only
     * logs, and a user who has left the group gets 50101. Success connects SIP to the sipURI or
     * conference id, with the group id as target, and sends 50104. Failure sends 50105 with a
     * message (404 meaning ended), unregisters and clears the current conference.
     */
    public static void joinConf(final ChatGroup group, final ProgressHandler handler, final boolean isVideoConf) {
        final Conference conf = currentConf;
        if (conf == null) {
            FileLogger.error("in do join conf,conf is null");
            return;
        }
        if (!group.hasSelfMember()) {
            handler.postMessage(50101, "您已离开此会议群，无法加入会议");
            return;
        }
        CallManager.register(conf);
        ApiClient.joinConfRemote(conf.confId, isVideoConf, new ApiClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject conf1) {
                FileLogger.info(new Object[]{"join conf succ. " + conf1});

                String sipUri = JsonUtil.getString(conf1, "sipURI", null);
                conf.setSipUri(sipUri);

                String groupId = conf.getGroupId();
                String targetId = groupId == null ? conf.getConfId() : groupId;
                String uri = sipUri == null ? conf.getConfId() : sipUri;
                CallManager.getController().connect(uri, targetId, isVideoConf);
                CallManager.getCore().setVibratorEastern(800);
                handler.postMessage(50104, null);
            }

            @Override
            public void onFailure(int errCode, JSONObject err) {
                FileLogger.warn("join conf fail. " + errCode);
                String errOut = errCode == 404 ? "会议已结束" : "错误 " + errCode;
                handler.postMessage(50105, errOut);
                CallManager.unregister(conf);
                conf.clearCurrentConf();
            }
        });
    }

    /**
     * Hangs up every call, then asks the server which conference the group has, fetches it and
     * reconnects. If this user has left the group, an open group (one with an openid) is joined
     * first; without an openid, 50101 is sent.
     */
    public static void rejoinConf(final ChatGroup group, final ProgressHandler handler, final boolean isVideoConf) {
        FileLogger.info();
        CallManager.getCore().terminateAllCalls();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ApiClient.queryGroupConf(group.getId(), new ApiClient.ResultCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // The group's entry may be a JSON array held as a string; in that case its
                        // first id is used.
                        String confId = JsonUtil.getString(result, group.getId(), null);
                        // 可能返回数组
                        if (confId != null && confId.startsWith("[") && confId.endsWith("]")) {
                            JSONArray array = JsonUtil.getJsonArray(result, group.getId());
                            if (array != null) {
                                confId = JsonUtil.getStringAt(array, 0);
                            }
                        }
                        if (confId != null && confId.length() > 0) {
                            ApiClient.fetchConf(true, confId, new ApiClient.ResultCallback() {
                                @Override
                                public void onSuccess(JSONObject result) {
                                    Conference conf = null;
                                    try {
                                        // fromJson also makes the fetched conference current.
                                        conf = Conference.fromJson(result);
                                    } catch (JSONException e) {
                                        FileLogger.debug(null, e);
                                    }
                                    if (conf == null) {
                                        handler.postMessage(50101, null);
                                        return;
                                    }
                                    Member self = conf.getMemberById(Contact.self.getId());
                                    // When the server does not list this user in conference, the
                                    // handler gets 50106 with the conference instead of a
                                    // reconnect.
                                    if (self == null || !self.getInConf()) {
                                        handler.postMessage(50106, conf);
                                        return;
                                    }
                                    handler.postMessage(50104, null);
                                    CallManager.register(Conference.getCurrentConf());
                                    String uri = conf.getSipUri();
                                    String serverUser = uri == null ? conf.getConfId() : uri;
                                    CallManager.getController().connect(serverUser, group.getId(), Conference.getCurrentConf().isVideoConf());
                                    CallManager.getCore().setVibratorEastern(800);
                                    Conference.setCurrentConf(conf);
                                    CallManager.register(conf);
                                }

                                @Override
                                public void onFailure(int errCode, JSONObject err) {
                                    FileLogger.warn("check conf exist fail. " + errCode);
                                    // A 404 yields 50107 with the video flag, the same as when the
                                    // group has no conference at all.
                                    if (errCode == 404) {
                                        handler.postMessage(50107, isVideoConf);
                                    } else {
                                        handler.postMessage(50101, null);
                                    }
                                }
                            });
                        } else {
                            notInConf();
                        }
                    }

                    @Override
                    public void onFailure(int errCode, JSONObject err) {
                        notInConf();
                    }

                    private void notInConf() {
                        // The group is marked as having no conference, and its stored conference
                        // JSON is cleared.
                        group.setInConfStatus(ChatGroup.InConfStatus.NOT_IN);
                        group.setInConfJson((JSONObject) null);
                        FileLogger.warn("该群现在还没有会议. ");
                        handler.postMessage(50107, isVideoConf);
                    }
                });

            }
        };
        if (group.hasSelfMember()) {
            MainThread.runInTaskQueue("create conf thread", runnable);
        } else {
            if (!group.hasOpenid()) {
                handler.postMessage(50101, "您已离开此会议群，无法加入会议");
                return;
            }
            group.joinOpenGroup(null, new ApiClient.ResultCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    runnable.run();
                }

                @Override
                public void onFailure(int errCode, JSONObject err) {
                    handler.postMessage(50101, "您已离开此会议群，无法加入会议");
                }
            }, null);

        }
    }
}
