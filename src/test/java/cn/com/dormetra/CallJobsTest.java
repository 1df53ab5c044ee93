package cn.com.dormetra;

import static cn.com.dormetra.AppHarness.as;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dormetra.phonecall.CallManager;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Conversation;
import cn.com.dormetra.phonecall.InCallActivityWithBox;
import cn.com.dormetra.phonecall.LinphoneService;
import cn.com.dormetra.phonecall.MatchedBoxManager;
import cn.com.dormetra.phonecall.P2pSession;
import cn.com.dormetra.phonecall.PhoneListener;
import cn.com.dormetra.ui.activity.CallIncommingActivity;
import cn.com.dormetra.ui.activity.ContactDetailActivity;
import cn.com.dormetra.ui.activity.MainActivity;
import cn.com.dormetra.ui.activity.MxControlTranslucentActivity;
import cn.com.dormetra.ui.activity.NetworkInfoActivity;
import cn.com.dormetra.ui.activity.SessionActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreImpl;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.Conference;
import unnamed.PushClient;

@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    private static ActivityController<MainActivity> mainScreen;
    private static ActivityController<SessionActivity> chatScreen;

    /** Other test classes of the same JVM may leave a call, a conference, a box or a user behind. */
    @Before
    public void startClean() {
        hangUpAll();
    }

    @After
    public void hangUpAll() {
        if (CallManager.getCore() != null) {
            CallManager.getCore().terminateAllCalls();
            core().setRemoteAutoAnswer(true);
            // A fresh engine per test, as in a new process: no account left from the last user.
            core().clearProxyConfigs();
            core().clearAuthInfos();
        }
        PhoneCallApplication.sipAccountLoaded = false; // logout keeps it; a new process starts with false
        AppHarness.idle();
        if (Conference.getCurrentConf() != null) {
            Conference.getCurrentConf().clearCurrentConf();
        }
        if (MatchedBoxManager.isBound()) {
            MatchedBoxManager.unbindBox();
        }
        // The screens close while still signed in (they save drafts and read marks), then the
        // app's own reset of the signed-in state runs.
        for (ActivityController<?> screen : new ActivityController<?>[] {chatScreen, mainScreen}) {
            if (screen != null && !screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        chatScreen = null;
        mainScreen = null;
        AppHarness.idle();
        ContactJobsTest.resetApp(); // logs out and waits for the old socket to close
        AppHarness.idle();
    }

    /** The chat screen's call button creates a conference with the peer and dials it. */
    @Test
    public void chatScreenCallButtonCreatesConferenceAndPlacesCall() {
        long peer = loggedInWithFriend("13700001001", "13700001002");
        SessionActivity screen = openChat(peer);
        screen.findViewById(R.id.chat_hold_view).performClick();
        assertCallRunningWith(peer);
    }

    /** The call button of a contact's detail screen. */
    @Test
    public void contactDetailCallButtonPlacesCall() {
        long peer = loggedInWithFriend("13700001011", "13700001012");
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContactDetailActivity.class).putExtra("contact_id", peer))
                .setup().get();
        detail.findViewById(R.id.share_bt).performClick();
        assertCallRunningWith(peer);
    }

    /** After a call, its bubble in the chat redials the peer. */
    @Test
    public void callLogBubbleRedials() {
        long peer = loggedInWithFriend("13700001021", "13700001022");
        openChat(peer).findViewById(R.id.chat_hold_view).performClick();
        String first = assertCallRunningWith(peer);
        core().remoteHangup(Conference.getCurrentConfCall());
        assertTrue(AppHarness.waitFor(() -> Conference.getCurrentConf() == null));

        SessionActivity chat = openChat(peer);
        ListView list = (ListView) chat.findViewById(R.id.chat_log_list);
        View bubble = null;
        for (int i = 0; i < list.getAdapter().getCount() && bubble == null; i++) {
            bubble = list.getAdapter().getView(i, null, list).findViewById(R.id.chat_row_container);
        }
        assertNotNull("call log bubble", bubble);
        bubble.performClick();
        String second = assertCallRunningWith(peer);
        assertNotEquals(first, second);
    }

    /**
     * A conference call from a friend rings on CallIncommingActivity; video accept joins it,
     * reject ends it.
     */
    @Test
    public void incomingConferenceCallAcceptAndReject() {
        long peer = loggedInWithFriend("13700001031", "13700001032");
        CallIncommingActivity screen = peerCallsMe(peer, true);
        LinphoneCall call = core().getCurrentCall();
        screen.findViewById(R.id.btn_accept_with_video).performClick();
        assertTrue(AppHarness.waitFor(() -> call.getState() == LinphoneCall.State.StreamsRunning));
        assertTrue(screen.isFinishing());
        assertSame(call, Conference.getCurrentConfCall());

        core().remoteHangup(call);
        assertTrue(AppHarness.waitFor(() -> Conference.getCurrentConf() == null));
        CallIncommingActivity screen2 = peerCallsMe(peer, false);
        LinphoneCall call2 = core().getCurrentCall();
        // an audio call hides the video answer and offers the plain one
        assertEquals(View.VISIBLE, screen2.findViewById(R.id.btn_accept).getVisibility());
        screen2.findViewById(R.id.btn_reject).performClick();
        AppHarness.idle();
        assertTrue(call2.isEnded());
        assertNull(Conference.getCurrentConf());
        assertTrue(screen2.isFinishing());
    }

    /**
     * A missed call: the caller gives up before I answer. The chat's row reads 未接听,
     * unread, and its notification opens the caller's chat.
     */
    @Test
    public void callerGivingUpLeavesMissedCallWithNotification() {
        long peer = loggedInWithFriend("13700001121", "13700001122");
        peerCallsMe(peer, false);
        LinphoneCall call = core().getCurrentCall();

        as(peer, "DELETE", "/api/confs/" + Conference.getCurrentConf().getConfId(), null);
        assertTrue(AppHarness.waitFor(() -> call.isEnded() && Conference.getCurrentConf() == null));
        Conversation chat = Conversation.findByPeer(Contact.getById(peer), false);
        assertTrue(chat.getLastMessage().getDisplayText(true).startsWith("[语音呼叫]未接听")); // ，响铃n秒
        assertEquals(1, chat.getUnreadCount());
        assertNotEquals("会议结束，已退出会议", ShadowToast.getTextOfLatestToast()); // it never began for me
        Notification notice = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(chat.getSessionId());
        assertNotNull("missed call notification", notice);
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(SessionActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(chat.getSessionId(), tap.getIntExtra("id", -1));
    }

    /** Answered: once I hang up, the calls tab's row of the call reads its end. */
    @Test
    public void callsRowReadsTheEndAfterHangUp() {
        long peer = loggedInWithFriend("13700001131", "13700001132");
        peerCallsMe(peer, true).findViewById(R.id.btn_accept_with_video).performClick();
        ListView calls = mainScreen.get().findViewById(R.id.common_list_view);
        assertTrue(AppHarness.waitFor(() -> "[视频呼叫中]".equals(callsRowSummary(calls))));
        core().terminateAllCalls();
        assertTrue(AppHarness.waitFor(() -> callsRowSummary(calls).startsWith("[视频呼叫]呼叫结束")));
    }

    /**
     * A group call started from the group chat; in the
     * conference screen the mic button mutes, and hang-up offers leave / end: end closes the
     * conference on the backend and the call.
     */
    @Test
    public void groupConferenceScreenMuteAndEnd() {
        long me = loginAs("13700001041", "Me41");
        long peer = newUser("13700001042", "Peer42");
        String gid = groupWith(me, peer);
        startEngineAndMain();
        assertTrue(AppHarness.waitFor(() -> ChatGroup.findGroupById(gid) != null
                && ChatGroup.findGroupById(gid).hasSelfMember()));
        SessionActivity screen = openSession(Conversation.findByContact(ChatGroup.findGroupById(gid), true));
        screen.findViewById(R.id.chat_hold_view).performClick();
        AppHarness.idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE); // 向所有群成员发起会议吗？
        String confId = assertCallRunningWith(peer);
        assertEquals(gid, Conference.getCurrentConf().getGroupId());
        deliverCallScreenIntent();
        View mic = screen.findViewById(R.id.mic_toggle);
        assertNotNull("conference controls shown", mic);
        boolean muted = CallManager.getCore().isMicMuted();
        mic.performClick();
        assertEquals(!muted, CallManager.getCore().isMicMuted());

        serverAnnouncesMyCall();
        // nobody shares a screen, though the peer, not in yet, has no conference member id either
        ((android.support.v4.view.ViewPager) screen.findViewById(R.id.main_view_pager)).setCurrentItem(0); // the share page
        AppHarness.idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.content_container).getVisibility()); // 暂无成员共享屏幕

        screen.findViewById(R.id.hangup_button).performClick();
        AppHarness.idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE); // 结束会议 (离开会议 is the other button)
        assertTrue(AppHarness.waitFor(() -> Conference.getCurrentConf() == null));
        assertTrue(backendConf(confId).optBoolean("ended"));
        assertEquals(0, CallManager.getCallsNb());
    }

    /**
     * While a group call rings, the chat screen shows the waiting panel: its mute button
     * mutes the mic, its hang-up ends the call and removes the panel.
     */
    @Test
    public void waitingScreenMuteAndHangUp() {
        long me = loginAs("13700001051", "Me51");
        long peer = newUser("13700001052", "Peer52");
        String gid = groupWith(me, peer);
        startEngineAndMain();
        assertTrue(AppHarness.waitFor(() -> ChatGroup.findGroupById(gid) != null
                && ChatGroup.findGroupById(gid).hasSelfMember()));
        core().setRemoteAutoAnswer(false);
        SessionActivity screen = openSession(Conversation.findByContact(ChatGroup.findGroupById(gid), true));
        screen.findViewById(R.id.chat_hold_view).performClick();
        AppHarness.idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE); // 向所有群成员发起会议吗？
        assertTrue(AppHarness.waitFor(() -> Conference.getCurrentConfCall() != null
                && Conference.getCurrentConfCall().getState() == LinphoneCall.State.OutgoingRinging
                && screen.findViewById(R.id.iv_hangup) != null));
        CheckBox mute = (CheckBox) screen.findViewById(R.id.check_mute);
        boolean before = CallManager.getCore().isMicMuted();
        mute.performClick();
        assertEquals(!before, CallManager.getCore().isMicMuted());
        assertEquals(mute.isChecked(), CallManager.getCore().isMicMuted());
        LinphoneCall ringing = Conference.getCurrentConfCall();
        screen.findViewById(R.id.iv_hangup).performClick();
        assertTrue(AppHarness.waitFor(() -> Conference.getCurrentConf() == null
                && screen.findViewById(R.id.iv_hangup) == null));
        assertTrue(ringing.isEnded());
        assertEquals(0, CallManager.getCallsNb());
    }

    /**
     * During a call the main screen shows the "return to call" bar, for the caller as the
     * chairman's, which opens the call's screen.
     */
    @Test
    public void mainScreenReturnToCallBar() {
        long peer = loggedInWithFriend("13700001061", "13700001062");
        MainActivity main = mainScreen.get();
        assertEquals(View.GONE, main.findViewById(R.id.main_call_bar).getVisibility());
        openChat(peer).findViewById(R.id.chat_hold_view).performClick();
        assertCallRunningWith(peer);
        serverAnnouncesMyCall();
        mainScreen.pause().resume();
        Notification status = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("status", 1);
        assertEquals("通话中", String.valueOf(status.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_call_bar).getVisibility());
        Button back = (Button) main.findViewById(R.id.main_return_to_call);
        assertEquals(main.getString(R.string.main_return_to_conf_host), back.getText().toString()); // 点击返回会议（主持人）
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        back.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SessionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("conf", false));
    }

    /** A call that fails with 486 shows the busy toast on the main screen (callerror broadcast). */
    @Test
    public void callErrorShowsToast() {
        long peer = loggedInWithFriend("13700001071", "13700001072");
        core().setRemoteAutoAnswer(false);
        openChat(peer).findViewById(R.id.chat_hold_view).performClick();
        assertTrue(AppHarness.waitFor(() -> Conference.getCurrentConfCall() != null
                && Conference.getCurrentConfCall().getState() == LinphoneCall.State.OutgoingRinging));
        core().remoteError(Conference.getCurrentConfCall(), 486, "USER_BUSY");
        assertTrue(AppHarness.waitFor(() -> Conference.getCurrentConf() == null));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.call_error_busy), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The conference's layout screen leads to the network screen, whose rows show the
     * engine's send-loss reports (tenths of a percent) and N/A before any.
     */
    @Test
    public void networkQualityScreenShowsEngineStats() {
        long peer = loggedInWithFriend("13700001081", "13700001082");
        openChat(peer).findViewById(R.id.chat_hold_view).performClick();
        assertCallRunningWith(peer);
        deliverCallScreenIntent();
        chatScreen.get().findViewById(R.id.screen_button).performClick();
        Intent layout = shadowOf(chatScreen.get()).getNextStartedActivity();
        MxControlTranslucentActivity control = Robolectric.buildActivity(MxControlTranslucentActivity.class, layout)
                .setup().get();
        control.findViewById(R.id.conf_member_list_small).performClick();
        NetworkInfoActivity info = Robolectric.buildActivity(NetworkInfoActivity.class,
                shadowOf(control).getNextStartedActivity()).setup().get();
        ListView up = (ListView) info.findViewById(R.id.network_frequency);
        assertEquals("N/A", rowValue(up, 2)); // 音频: nothing reported yet
        LinphoneCall call = Conference.getCurrentConfCall();
        call.getListener().onQosNotify(call, 1, 0, -1, 0, 0, 25); // sent audio, 2.5% lost
        assertTrue(AppHarness.waitFor(() -> "2.5%".equals(rowValue(up, 2))));
        assertEquals("音频", ((TextView) up.getAdapter().getView(2, null, up)
                .findViewById(R.id.network_options_item_title)).getText().toString());
    }

    /** The 12-hour notice (push mx.conf.timeout) asks the chairman; continue tells the backend. */
    @Test
    public void twelveHourTimeoutContinue() {
        long peer = loggedInWithFriend("13700001091", "13700001092");
        long me = Contact.self.getId();
        openChat(peer).findViewById(R.id.chat_hold_view).performClick();
        String confId = assertCallRunningWith(peer);
        deliverCallScreenIntent();
        serverAnnouncesMyCall();
        AppHarness.hook("POST", "/test/push/" + me, "{\"name\":\"mx.conf.timeout\",\"fields\":{\"confID\":\""
                + confId + "\"}}");
        assertTrue(AppHarness.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().isShowing()
                && "注意".equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle()))));
        assertTrue(Conference.getCurrentConf().isSelfChairman());
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 继续会议
        assertTrue(AppHarness.waitFor(() -> backendConf(confId).optBoolean("continued")));
        assertFalse(backendConf(confId).optBoolean("ended"));
        assertSame(LinphoneCall.State.StreamsRunning, Conference.getCurrentConfCall().getState());
    }

    /**
     * The main screen fetches the SIP account and registers it with the engine; a
     * rouse push from the server re-registers.
     */
    @Test
    public void sipAccountRegistersAndRousePushReregisters() {
        long me = loginAs("13700001101", "Me101");
        startEngineAndMain();
        assertTrue(AppHarness.waitFor(() -> core().getDefaultProxyConfig() != null
                && core().getDefaultProxyConfig().isRegistered()
                && core().getDefaultProxyConfig().getIdentity().contains(String.valueOf(me))));
        assertTrue(core().isKeepAliveEnabled());
        final int[] registered = new int[1];
        PhoneListener.RegistrationListener counter = state -> {
            if (state == LinphoneCore.RegistrationState.RegistrationOk) {
                registered[0]++;
            }
        };
        CallManager.addListener(counter);
        try {
            AppHarness.hook("POST", "/test/push/" + me, "{\"name\":\"mx.fx.rouse\"}");
            assertTrue(AppHarness.waitFor(() -> registered[0] > 0));
        } finally {
            CallManager.removeListener(counter);
        }
    }

    /**
     * With a matched box, the contact's call button offers "会议终端呼出": the box
     * is asked to place the call, the box call screen opens, and its mic button mutes the
     * box (the box confirms with a state push).
     */
    @Test
    public void callThroughMatchedBox() {
        long peer = loggedInWithFriend("13700001111", "13700001112");
        long me = Contact.self.getId();
        JSONObject box = AppHarness.hook("POST", "/test/devices", "{\"ver\":\"1.0.0\",\"admin\":" + me
                + ",\"users\":[" + me + "]}");
        MatchedBoxManager.bindBox(box.optString("sn"), box.optLong("userID"), "1.0.0"); // as a box QR scan does
        try {
            ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), ContactDetailActivity.class).putExtra("contact_id", peer))
                    .setup().get();
            detail.findViewById(R.id.share_bt).performClick();
            AppHarness.idle();
            clickDialog(DialogInterface.BUTTON_NEGATIVE); // 会议终端呼出
            assertTrue(AppHarness.waitFor(() -> MatchedBoxManager.callUuid != null));
            assertNotNull(P2pSession.getCurrent());
            assertSame(Contact.getById(peer), P2pSession.getBox());
            Intent next = shadowOf(detail).getNextStartedActivity();
            assertEquals(InCallActivityWithBox.class.getName(), next.getComponent().getClassName());
            assertEquals("p2p", next.getStringExtra("mode"));
            InCallActivityWithBox call = Robolectric.buildActivity(InCallActivityWithBox.class, next).setup().get();
            CompoundButton mic = (CompoundButton) call.findViewById(R.id.micro);
            assertFalse(mic.isChecked());
            final String[] boxState = new String[1];
            PushClient.EventListener boxAnswer = (event, json, from) -> {
                boxState[0] = json.optString("state");
                return false;
            };
            PushClient.addListener(boxAnswer, "mx.box.state.push");
            try {
                mic.performClick();
                assertTrue(AppHarness.waitFor(() -> boxState[0] != null));
            } finally {
                PushClient.removeListener(boxAnswer);
            }
            assertEquals("mute", boxState[0]);
            assertTrue("the screen shows the box muted", mic.isChecked());
        } finally {
            MatchedBoxManager.unbindBox();
        }
    }

    // ---- helpers

    private static LinphoneCoreImpl core() {
        return (LinphoneCoreImpl) CallManager.getCore();
    }

    /**
     * The peer calls me (a one-to-one conference): once the app has the call notice, the
     * conference's call rings on CallIncommingActivity, the screen returned.
     */
    private static CallIncommingActivity peerCallsMe(long peer, boolean video) {
        String confId = as(peer, "POST", "/api/confs", "{\"type\":1,\"videoConf\":" + video + ",\"mode\":\"FreeSpeak\","
                + "\"members\":[\"" + Contact.self.getId() + "\"]}").optJSONObject("body").optString("id");
        assertTrue(AppHarness.waitFor(() -> Conference.getOrCreateConf(confId, false) != null));
        core().simulateIncomingCall("srv", confId, video);
        Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallIncommingActivity.class.getName(), ring.getComponent().getClassName());
        CallIncommingActivity screen = Robolectric.buildActivity(CallIncommingActivity.class, ring).setup().get();
        assertTrue(AppHarness.waitFor(() -> Conference.getCurrentConf() != null));
        return screen;
    }

    /** Logs in, makes a friend, starts the engine and the main screen (contacts sync); the friend's id. */
    private static long loggedInWithFriend(String mobile, String friendMobile) {
        long me = loginAs(mobile, "Me" + mobile.substring(9));
        long peer = newUser(friendMobile, "Peer" + friendMobile.substring(9));
        makeFriends(me, peer);
        startEngineAndMain();
        assertTrue(AppHarness.waitFor(() -> Contact.getById(peer) != null && Contact.getById(peer).isAcceptedFriend(true)));
        return peer;
    }

    private static SessionActivity openChat(long peer) {
        return openSession(Conversation.findByPeer(Contact.getById(peer), true));
    }

    private static SessionActivity openSession(Conversation chat) {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        chatScreen = Robolectric.buildActivity(SessionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SessionActivity.class).putExtra("id", chat.getSessionId()))
                .setup();
        AppHarness.idle();
        return chatScreen.get();
    }

    /** The app opens the call's chat screen (singleTop): the open one gets the intent, as the system does. */
    private static void deliverCallScreenIntent() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (SessionActivity.class.getName().equals(next.getComponent().getClassName())) {
                chatScreen.pause().newIntent(next).resume(); // the system pauses it around onNewIntent
                AppHarness.idle();
                return;
            }
        }
        fail("the call's screen was not opened");
    }

    /** Waits for the current conference's call to run; checks the backend has the peer in it. Its id. */
    private static String assertCallRunningWith(long peer) {
        assertTrue(AppHarness.waitFor(() -> Conference.getCurrentConfCall() != null
                && Conference.getCurrentConfCall().getState() == LinphoneCall.State.StreamsRunning));
        String id = Conference.getCurrentConf().getConfId();
        JSONObject conf = backendConf(id);
        assertTrue(conf.optJSONObject("members").has(String.valueOf(peer)));
        assertEquals(conf.optString("sipURI"), Conference.getCurrentConfCall().getRemoteAddress().getUserName());
        return id;
    }

    /**
     * The conference server tells me my call has joined (as it does when the SIP leg arrives):
     * the app refetches the conference and learns it is the chairman.
     */
    private static void serverAnnouncesMyCall() {
        assertTrue(AppHarness.waitFor(() -> Conference.getCurrentConf().isSelfChairman()));
    }

    /** A closed group (no open id) owned by me, with the peer. */
    private static String groupWith(long me, long peer) {
        makeFriends(me, peer);
        return AppHarness.hook("POST", "/test/groups", "{\"name\":\"Team\",\"open\":false,\"owner\":" + me
                + ",\"members\":[" + me + "," + peer + "]}").optString("groupid");
    }

    private static JSONObject backendConf(String id) {
        return AppHarness.hook("GET", "/test/state", null).optJSONObject("confs").optJSONObject(id);
    }

    private static void clickDialog(int which) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("dialog", dialog);
        dialog.getButton(which).performClick();
        AppHarness.idle();
    }

    /** The first conversation row of the calls tab as drawn (below the list's header). */
    private static String callsRowSummary(ListView calls) {
        ContactJobsTest.layout(mainScreen.get());
        View row = calls.getChildAt(calls.getHeaderViewsCount());
        return row == null ? "" : ((TextView) row.findViewById(R.id.txt_summary)).getText().toString();
    }

    private static String rowValue(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.network_options_item_value))
                .getText().toString();
    }

    private static void startEngineAndMain() {
        // A phone user touches the screen: lists select nothing on their own.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Robolectric.buildService(LinphoneService.class).create();
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
    }

    static long loginAs(String mobile, String nickname) {
        AppHarness.login(mobile);
        long id = Contact.self.getId();
        as(id, "PUT", "/api/users/" + id, "{\"nickname\":\"" + nickname + "\"}");
        Contact.self.setNickname(nickname);
        return id;
    }

    static long newUser(String mobile, String nickname) {
        return AppHarness.hook("POST", "/test/users", "{\"mobile\":\"0086" + mobile + "\",\"nickname\":\"" + nickname + "\"}")
                .optLong("userID");
    }

    static void makeFriends(long a, long b) {
        as(a, "POST", "/api/contacts", "{\"userid\":\"" + b + "\",\"usertype\":\"PERSON\"}");
        as(b, "POST", "/api/contacts", "{\"userid\":\"" + a + "\",\"usertype\":\"PERSON\"}");
    }
}
