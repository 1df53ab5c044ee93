package cn.com.dormetra;

import static org.junit.Assert.*;

import cn.com.dormetra.phonecall.CallManager;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.LinphoneService;
import cn.com.dormetra.ui.entity.MuteMemberNotify;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCoreImpl;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.Conference;
import unnamed.MediaInfo;
import unnamed.Member;
import unnamed.ScreenOrder;
import unnamed.ShareInfo;

/**
 * The rules the call and conference jobs rest on: which calls a conference claims and what ends
 * it, members' mute and floor state from the conference server's notices, the main screen's
 * order, and the video label slots.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceJobsTest {

    private static final String SELF = "20000001";
    private static final String CHAIR = "20000002";
    private static final String AWAY = "20000003";

    private Long selfIdBefore;

    /** Other test classes of the same JVM may leave a call or a conference behind. */
    @Before
    public void startClean() {
        clearConference();
    }

    @After
    public void clearConference() {
        if (CallManager.getCore() != null) {
            CallManager.getCore().terminateAllCalls();
            ((LinphoneCoreImpl) CallManager.getCore()).setRemoteAutoAnswer(true);
        }
        AppHarness.idle();
        if (Conference.getCurrentConf() != null) {
            Conference.getCurrentConf().clearCurrentConf();
        }
        if (selfIdBefore != null) {
            Contact.self.setId(selfIdBefore); // the signed-in state is the app's, not this test's
            selfIdBefore = null;
        }
    }

    /**
     * A group conference as the server describes it (made current): me and the chairman in it,
     * a third member invited but not in.
     */
    private Conference conference(String id) throws Exception {
        selfIdBefore = Contact.self.getId();
        Contact.self.setId(Long.parseLong(SELF));
        JSONObject members = new JSONObject()
                .put(SELF, member(SELF, "11", "Me", true))
                .put(CHAIR, member(CHAIR, "12", "Chair", true))
                .put(AWAY, member(AWAY, "13", "Away", false));
        return Conference.fromJson(new JSONObject().put("id", id).put("type", 2).put("chairmanID", "12")
                .put("videoConf", true).put("mode", "FreeSpeak").put("sipURI", id).put("members", members));
    }

    private static JSONObject member(String id, String confMemberId, String name, boolean in) throws Exception {
        return new JSONObject().put("userID", id).put("conferMemberID", confMemberId).put("name", name)
                .put("mute", false).put("inConf", in).put("video", true).put("videoStatus", 2);
    }

    private static void mute(Conference conf, String userId, boolean mute) throws Exception {
        String json = new JSONObject().put("confID", conf.getConfId()).put("userID", userId).put("mute", mute).toString();
        conf.onMuteMember(new ObjectMapper().readValue(json, MuteMemberNotify.class));
    }

    private static LinphoneCoreImpl engine() {
        Robolectric.buildService(LinphoneService.class).create();
        return (LinphoneCoreImpl) CallManager.getCore();
    }

    /**
     * A conference claims only the calls to its own SIP user (outgoing) or showing its id
     * (incoming); its call failing or ending ends it.
     */
    @Test
    public void conferenceClaimsOnlyItsOwnCallAndEndsWithIt() throws Exception {
        long me = CallJobsTest.loginAs("13700002001", "Me");
        long peer = CallJobsTest.newUser("13700002002", "Peer");
        LinphoneCoreImpl core = engine();
        core.setRemoteAutoAnswer(false);
        Conference conf = oneToOne("70000001", me, peer);
        CallManager.register(conf);
        CallManager.getController().connect("70000099", "", false);
        assertNull("a call to another number is not the conference's", Conference.getCurrentConfCall());
        core.terminateAllCalls();
        AppHarness.idle();
        assertSame(conf, Conference.getCurrentConf());

        CallManager.getController().connect("70000001", "", false);
        LinphoneCall call = Conference.getCurrentConfCall();
        assertNotNull(call);
        assertEquals("70000001", call.getRemoteAddress().getUserName());
        core.remoteError(call, 486, "USER_BUSY");
        AppHarness.idle();
        assertTrue(conf.isEnded());
        assertNull(Conference.getCurrentConf());

        Conference incoming = oneToOne("70000002", me, peer);
        CallManager.register(incoming);
        LinphoneCall other = core.simulateIncomingCall("srv", "70000003", false);
        assertNull(Conference.getCurrentConfCall());
        core.remoteHangup(other);
        AppHarness.idle();
        assertFalse(incoming.isEnded());
        LinphoneCall mine = core.simulateIncomingCall("srv", "70000002", false);
        assertSame(mine, Conference.getCurrentConfCall());
        core.remoteHangup(mine);
        AppHarness.idle();
        assertTrue(incoming.isEnded());
        assertNull(Conference.getCurrentConf());
        PhoneCallApplication.logout(); // the app's own reset of the signed-in state
    }

    private static Conference oneToOne(String id, long me, long peer) throws Exception {
        JSONObject members = new JSONObject()
                .put(String.valueOf(me), member(String.valueOf(me), "21", "Me", true))
                .put(String.valueOf(peer), member(String.valueOf(peer), "22", "Peer", false));
        return Conference.fromJson(new JSONObject().put("id", id).put("type", 1).put("chairmanID", "21")
                .put("videoConf", false).put("mode", "FreeSpeak").put("sipURI", id).put("members", members));
    }

    /**
     * Mute notices set a member's mute; muting ends the floor; unmuting someone not in the
     * conference forgets the value. Apply-floor marks are set from the notice's list and cleared
     * for everyone else and when the floor is granted.
     */
    @Test
    public void muteAndFloorNoticesDriveMemberState() throws Exception {
        Conference conf = conference("70000011");
        Member chair = conf.getMember(CHAIR);
        Member away = conf.getMember(AWAY);

        conf.onTakeFloor(new JSONObject().put("userID", CHAIR).put("takeFloor", true));
        assertTrue(chair.isFloorTaken());
        mute(conf, CHAIR, true);
        assertTrue(chair.getMute());
        assertFalse("muting ends the floor", chair.isFloorTaken());
        mute(conf, CHAIR, false);
        assertFalse(chair.getMute());

        mute(conf, AWAY, true);
        assertTrue(away.getMute());
        mute(conf, AWAY, false);
        mute(conf, AWAY, false);
        assertFalse(away.getMute());

        conf.updateApplyFloorTimes(new JSONObject().put("afs", new org.json.JSONArray()
                .put(new JSONObject().put("memberID", "12").put("applyTS", 1234L))));
        assertTrue(chair.isVideoOn());
        assertFalse(conf.getSelfMember().isVideoOn());
        assertEquals(1, conf.countVideoOn());
        conf.onTakeFloor(new JSONObject().put("userID", CHAIR).put("takeFloor", true));
        assertFalse("granting the floor clears the apply mark", chair.isVideoOn());
        conf.onTakeFloor(new JSONObject().put("userID", CHAIR).put("takeFloor", false));
        assertFalse(chair.isFloorTaken());
        conf.updateApplyFloorTimes(new JSONObject().put("afs", new org.json.JSONArray()
                .put(new JSONObject().put("memberID", "11").put("applyTS", 99L))));
        assertTrue(conf.getSelfMember().isVideoOn());
        conf.updateApplyFloorTimes(new JSONObject());
        assertEquals(0, conf.countVideoOn());
    }

    /**
     * Promoting a member on the main screen swaps it with the first; one from off the screen takes
     * the first place, and the member it displaces stays only if still visible.
     */
    @Test
    public void mainScreenPromotion() throws Exception {
        Conference conf = conference("70000021");
        Member self = conf.getSelfMember();
        Member chair = conf.getMember(CHAIR);
        Member away = conf.getMember(AWAY);
        ScreenOrder.setMainScreen(new ArrayList<>(Arrays.asList(self, chair)));
        assertEquals(Arrays.asList(chair, self), ScreenOrder.promoteToFirst(chair));

        ScreenOrder.setMainScreen(new ArrayList<>(Arrays.asList(chair)));
        assertEquals(Arrays.asList(away, chair), ScreenOrder.promoteToFirst(away));

        ScreenOrder.setMainScreen(new ArrayList<>(Arrays.asList(away, chair)));
        List<Member> screen = ScreenOrder.promoteToFirst(self);
        assertEquals("the displaced member is not in the conference: gone", Arrays.asList(self, chair), screen);
    }

    /**
     * Camera streams take video labels from 0 up to 10, a shared screen from 11 down; a full
     * conference gives -1; a released label is handed out again.
     */
    @Test
    public void videoLabelsAllocateAndRelease() throws Exception {
        Conference conf = conference("70000031");
        List<MediaInfo> cams = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            MediaInfo cam = MediaInfo.create(new Member(String.valueOf(30000000 + i)));
            assertEquals(i, conf.allocateLabel(cam));
            assertEquals(i, cam.getLabel());
            cams.add(cam);
        }
        MediaInfo extra = MediaInfo.create(new Member("30000099"));
        assertEquals("label 11 is kept for a shared screen", -1, conf.allocateLabel(extra));
        assertFalse(extra.isAllocated());
        ShareInfo share = ShareInfo.create(conf.getMember(CHAIR));
        assertEquals(11, conf.allocateLabel(share));
        assertEquals(-1, conf.allocateLabel(ShareInfo.create(conf.getMember(AWAY))));

        conf.releaseLabel(cams.get(4));
        assertFalse(cams.get(4).isAllocated());
        assertEquals(4, conf.allocateLabel(extra));
        conf.releaseLabel(cams.get(4)); // already given back: nothing changes
        assertEquals(4, extra.getLabel());
        conf.releaseLabel(share);
        assertEquals(11, conf.allocateLabel(ShareInfo.create(conf.getMember(AWAY))));
    }
}
