/*
 * Robolectric tests that drive the app's chat features end to end, each starting from a fresh
 * sign-in made in signIn. A second IM client, peer, stays signed in as a separate user for the
 * whole run and plays the other side of every chat. Messages sent to the peer are collected in
 * peerGot. AppHarness.hook calls set up server-side state such as users, contacts, groups and
 * pushes. The helpers build on one another: peerSends, then landed to wait for the message in the
 * app, befriend before openChat, and rowWhere or awaitRow to read the chat screen's rows.
 */
package cn.com.dormetra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dormetra.phonecall.ChatDatabase;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.ChatMessage;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Conversation;
import cn.com.dormetra.phonecall.Session;
import cn.com.dormetra.phonecall.im.YTX.EmojiGrid;
import cn.com.dormetra.ui.activity.FeedbackActivity;
import cn.com.dormetra.ui.activity.GroupInviteApplicationActivity;
import cn.com.dormetra.ui.activity.GroupListActivity;
import cn.com.dormetra.ui.activity.GroupPendingMembersActivity;
import cn.com.dormetra.ui.activity.PickAndCropPhotoActivity;
import cn.com.dormetra.ui.activity.SessionActivity;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.YWLoginParam;
import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import unnamed.ApiClient;
import unnamed.AppInitializer;
import unnamed.OpenImAdapter;
import unnamed.PrefsStore;
import unnamed.PushClient;
import unnamed.SectionedAdapter;
import unnamed.SessionListFragment;

/** The chat jobs, through the app's real start: login, push identified, IM login, then the screens. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Counts the sign-ins made in this JVM. It gives each test its own mobile number and sets how
     * many days the clock is moved on before the next login.
     */
    private static int accounts;
    private static final String PEER_MOBILE = "008613900000802";
    /** The other party: an IM client of its own in the loopback, signed in as the peer user. */
    private static YWIMCore peer;
    /**
     * Filled by peer's P2P push listener with every message the app sends to the peer. It is
     * static like peer, so signIn empties it before each test.
     */
    private static final List<YWMessage> peerGot = new ArrayList<>();

    /**
     * The peer's user id for the current test, taken from the userID field of the /test/users
     * reply.
     */
    private long peerId;

    @Before
    public void signIn() {
        // The pre-increment makes the first number 13900800001 and the second 13900800002, so no
        // two tests reuse an account.
        String mobile = String.format("1390080%04d", ++accounts);
        PrefsStore.saveMobile(mobile);
        // An initialized ChatDatabase means an earlier test left a session behind. That session is
        // ended before a new login starts.
        if (ChatDatabase.isInitialized()) {
            PhoneCallApplication.logout(); // a session of an earlier test: the app's own reset
            // The push keeper thread waits on the paused clock, which restarts with each test:
            // move it past the earlier tests' times so the keeper sees the stop and drops that client.
            ShadowSystemClock.advanceBy(Duration.ofDays(accounts));
            // Login only goes ahead once the earlier push client has dropped offline, so two push
            // clients never overlap.
            assertTrue(AppHarness.waitFor(() -> !PushClient.isOnline()));
        }
        AppHarness.login(mobile);
        assertTrue(AppHarness.waitFor(() -> AppInitializer.loggedIn)); // the first IM pass, not the 18 s retry
        // Re-posts the same PEER_MOBILE on every run; only the returned id is used, and it is read
        // again each test.
        peerId = AppHarness.hook("POST", "/test/users", "{\"mobile\":\"" + PEER_MOBILE + "\",\"nickname\":\"Peer\"}").optLong("userID");
        // peer is created and logged in only once and then shared by every later test. Its
        // listener is registered just that once too.
        if (peer == null) {
            peer = YWAPI.createIMCore("mx" + peerId, "k");
            peer.getConversationService().addP2PPushListener((c, m) -> peerGot.addAll(m));
            peer.getLoginService().login(YWLoginParam.createLoginParam("mx" + peerId, ""), null);
        }
        // Clears messages left from earlier tests, so `!peerGot.isEmpty()` in a test means the app
        // sent something in this test.
        peerGot.clear();
    }

    // ------------------------------------------------------------------ helpers

    private static final class Sent implements IWxCallback {
        /**
         * Counts onSuccess calls. It is volatile so the thread polling it in peerSends sees
         * increments made from the IM callback's thread.
         */
        volatile int ok;

        @Override
        public void onSuccess(Object... result) {
            // onProgress and onError leave ok unchanged, so a failed send makes the wait in
            // peerSends time out and its assert fail.
            ok++;
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onError(int code, String info) {
        }
    }

    private YWConversation peerToApp() {
        // The peer's conversation with the signed-in app user. The id is built the same "mx" + id
        // way used for the peer's own login in signIn.
        return peer.getConversationService().getConversationByUserId("mx" + Contact.self.getId());
    }

    private void peerSends(YWConversation to, YWMessage message) {
        Sent sent = new Sent();
        to.getMessageSender().sendMessage(message, 120, sent);
        // Returns only after exactly one success callback for this message, so the send has
        // finished before the test looks on the app side.
        assertTrue(AppHarness.waitFor(() -> sent.ok == 1));
    }

    /** The conversation with the peer once a message has landed in it and count messages are unread. */
    private Conversation landed(int count) {
        // The wait's result is not asserted. If it times out, only the non-null check below runs,
        // and callers check the message themselves.
        AppHarness.waitFor(() -> {
            Contact c = Contact.getById(peerId);
            // The false flag is passed to findByPeer in every lookup here, while the chat-opening
            // tests pass true.
            Conversation conv = c == null ? null : Conversation.findByPeer(c, false);
            return conv != null && conv.getLastMessage() != null && conv.getUnreadCount() >= count;
        });
        Conversation conv = Conversation.findByPeer(Contact.getById(peerId), false);
        assertNotNull(conv);
        return conv;
    }

    /** Peer and app become contacts on the stand-in (request and acceptance), then the app reloads its contacts. */
    private Contact befriend() {
        long self = Contact.self.getId();
        // The first hook makes the peer send the app user a contact request. The second makes the
        // app user send one back to the peer. After both, the pair count as connected.
        AppHarness.hook("POST", "/test/as/" + peerId, "{\"method\":\"POST\",\"path\":\"/api/contacts\",\"body\":{\"userid\":\"" + self + "\"}}");
        AppHarness.hook("POST", "/test/as/" + self, "{\"method\":\"POST\",\"path\":\"/api/contacts\",\"body\":{\"userid\":\"" + peerId + "\"}}");
        // Reloads the app's contact list so that the new connection shows on
        // Contact.getById(peerId).
        Contact.requestContacts(false, null);
        assertTrue(AppHarness.waitFor(() -> Contact.getById(peerId) != null && Contact.getById(peerId).isConnected()));
        return Contact.getById(peerId);
    }

    private static SessionActivity openChat(Conversation conv) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), SessionActivity.class);
        // SessionActivity reads the conversation from the "id" extra. Tests in this file always
        // pass getSessionId() here.
        it.putExtra("id", conv.getSessionId());
        // setup() drives the activity through create, start and resume, as a real launch would.
        SessionActivity act = Robolectric.buildActivity(SessionActivity.class, it).setup().get();
        AppHarness.waitFor(() -> act.findViewById(R.id.chat_log_list) != null);
        return act;
    }

    private static ListView chatRows(SessionActivity act) {
        return act.findViewById(R.id.chat_log_list);
    }

    private static ChatMessage awaitRow(SessionActivity act, Predicate<ChatMessage> match) {
        assertTrue(AppHarness.waitFor(() -> rowWhere(act, match) != null));
        // Scans the rows again after the wait, because waitFor takes a condition but returns only
        // a boolean.
        return rowWhere(act, match);
    }

    /** The chat screen's row whose message matches, or null. */
    private static ChatMessage rowWhere(SessionActivity act, Predicate<ChatMessage> match) {
        ListView list = chatRows(act);
        for (int i = 0; i < list.getCount(); i++) {
            // Assumes every item in the chat list's adapter is a ChatMessage; any other item type
            // would throw ClassCastException.
            ChatMessage m = (ChatMessage) list.getAdapter().getItem(i);
            if (match.test(m)) {
                return m;
            }
        }
        return null;
    }

    private static File jpeg(int w, int h) throws Exception {
        // A new temp file on each call, so each image a test sends is a distinct file.
        File img = File.createTempFile("img", ".jpg");
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (FileOutputStream o = new FileOutputStream(img)) {
            // Quality 80 JPEG of a solid-colour bitmap, w by h pixels, e.g. 800×600 for the
            // received image.
            b.compress(Bitmap.CompressFormat.JPEG, 80, o);
        }
        return img;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void receivedTextIsStoredUnreadAndListedWithBadge() {
        peerSends(peerToApp(), YWMessageChannel.createTextMessage("hello app"));
        Conversation conv = landed(1);
        ChatMessage m = conv.getLastMessage();
        assertEquals("hello app", m.getDisplayText(false));
        // The same status that tribeMessageLandsInTheGroupSession marks as unread;
        // openChatAndSendText expects 12 once the chat is open.
        assertEquals(11, m.getStatus());
        assertEquals(1, conv.getUnreadCount());

        // A bare Activity hosts the fragment, so the session list is tested apart from the app's
        // own screens.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, new SessionListFragment()).commitNow();
        // Lets the fragment's queued loading finish before the list is read.
        AppHarness.idle();
        ListView list = host.findViewById(R.id.common_list_view);
        // Measure and layout at 720×1200 so that the list makes child views; without them
        // getChildAt(0) below would be null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        assertEquals(2, list.getCount()); // header + the conversation
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("hello app", ((TextView) row.findViewById(R.id.txt_summary)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.badge_avatar).getVisibility());
        list.showContextMenuForChild(list.getChildAt(0)); // a long press on the header opens no menu
        // Still two rows after the long press, so nothing was removed or added.
        assertEquals(2, list.getCount());
    }

    @Test
    public void messageSentBeforeImLoginShowsAfterIt() {
        // Signs out of IM only, leaving the app login in place, so the peer's message is sent
        // while the app has no IM session.
        OpenImAdapter.logout2();
        peerSends(peerToApp(), YWMessageChannel.createTextMessage("while you were away"));
        OpenImAdapter.login();
        // The message has to arrive after login() for landed(1) to find it unread.
        assertEquals("while you were away", landed(1).getLastMessage().getDisplayText(false));
    }

    /** A chat opened with the phone held sideways, where the screen has no action bar. */
    @Test
    public void chatOpensInLandscape() {
        Contact friend = befriend();
        // The "+land" qualifier switches the configuration to landscape for activities built after
        // it.
        RuntimeEnvironment.setQualifiers("+land");
        try {
            SessionActivity act = openChat(Conversation.findByPeer(friend, true));
            assertFalse(act.isFinishing());
            assertNotNull(act.findViewById(R.id.chat_input_edit));
        } finally {
            // Runs in finally so that later tests, which share the runtime, go back to portrait
            // even if an assert fails.
            RuntimeEnvironment.setQualifiers("+port");
        }
    }

    @Test
    public void openChatAndSendText() {
        Contact friend = befriend();
        Conversation conv = Conversation.findByPeer(friend, true);
        SessionActivity act = openChat(conv);
        TextView edit = act.findViewById(R.id.chat_input_edit);
        edit.setText("typed text");
        act.findViewById(R.id.chat_send_button).performClick();
        assertTrue(AppHarness.waitFor(() -> !peerGot.isEmpty()));
        // The last item received is checked, along with its author id in the "mx" + id form.
        assertEquals("typed text", peerGot.get(peerGot.size() - 1).getContent());
        assertEquals("mx" + Contact.self.getId(), peerGot.get(peerGot.size() - 1).getAuthorUserId());
        ChatMessage row = awaitRow(act, m -> "typed text".equals(m.getDisplayText(false)));
        assertTrue(AppHarness.waitFor(() -> row.getStatus() == 1));
        // An empty input field shows the text was taken from the editor once sent.
        assertEquals("", edit.getText().toString());

        peerSends(peerToApp(), YWMessageChannel.createTextMessage("reply"));
        ChatMessage reply = awaitRow(act, m -> "reply".equals(m.getDisplayText(false)));
        assertEquals(12, reply.getStatus()); // read at once: this chat is open in front
        // Checked on conv, the Conversation that openChat was given, after the reply showed in the
        // open chat.
        assertEquals(0, conv.getUnreadCount());
    }

    @Test
    public void sendImageAndReceiveOne() throws Exception {
        File img = jpeg(800, 600);
        peerSends(peerToApp(), YWMessageChannel.createImageMessage(img.getPath(), img.getPath(), 800, 600,
                (int) img.length(), "jpg", YWEnum.SendImageResolutionType.ORIGINAL_IMAGE));
        Conversation conv = landed(1);
        ChatMessage.ImageContent received = (ChatMessage.ImageContent) conv.getLastMessage().getContent();
        assertTrue(received.getFullUrl().startsWith("http://127.0.0.1:"));
        // getFilePath(true) is the thumbnail path; the wait ends once that file has any bytes.
        assertTrue(AppHarness.waitFor(() -> new File(received.getFilePath(true)).length() > 0)); // thumbnail downloaded

        // The peer becomes a contact only now, after the image is received and before the chat
        // opens.
        befriend();
        SessionActivity act = openChat(conv);
        // The gallery button is clicked after the rich button, which shows the extra input
        // options.
        act.findViewById(R.id.chat_rich_button).performClick();
        act.findViewById(R.id.chat_gallery_button).performClick();
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(PickAndCropPhotoActivity.class.getName(), pick.getComponent().getClassName());
        // Gives the chat a RESULT_OK result whose "uri" extra is a new 640×480 JPEG, the reply
        // that PickAndCropPhotoActivity gives.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("uri", Uri.fromFile(jpeg(640, 480))));
        assertTrue(AppHarness.waitFor(() -> !peerGot.isEmpty()));
        YWMessage got = peerGot.get(peerGot.size() - 1);
        assertEquals(1, got.getSubType()); // image
        assertTrue(got.getContent().startsWith("http://127.0.0.1:"));
        // Matches the image row the app user sent, so it can't be mistaken for the image received
        // earlier in the test.
        ChatMessage row = awaitRow(act, m -> m.getContent() instanceof ChatMessage.ImageContent && m.getSender() == Contact.self);
        assertTrue(AppHarness.waitFor(() -> row.getStatus() == 1));
    }

    @Test
    public void receivedVoiceIsParsedAndDownloaded() throws Exception {
        File amr = File.createTempFile("voice", ".amr");
        try (FileOutputStream o = new FileOutputStream(amr)) {
            // An AMR header and then 600 zero bytes, 606 bytes in all.
            o.write("#!AMR\n".getBytes());
            o.write(new byte[600]);
        }
        // The duration passed is 3, which the app keeps as 3000 in getDurationMillis.
        peerSends(peerToApp(), YWMessageChannel.createAudioMessage(amr.getPath(), 3, (int) amr.length(), "amr"));
        Conversation conv = landed(1);
        ChatMessage m = conv.getLastMessage();
        ChatMessage.AudioContent audio = (ChatMessage.AudioContent) m.getContent();
        assertEquals("[语音]", m.getDisplayText(false));
        assertEquals(3000, audio.getDurationMillis()); // milliseconds, shown as "3s"
        // The download counts as done when the local file's length equals the sent file's 606
        // bytes.
        assertTrue(AppHarness.waitFor(() -> new File(audio.getFilePath()).length() == amr.length()));
    }

    @Test
    public void tribeMessageLandsInTheGroupSession() {
        ChatGroup group = serverGroup();
        // The group's chatid, parsed as a long, is the id used to open the peer's tribe
        // conversation.
        YWConversation tribe = peer.getConversationService().getTribeConversation(Long.parseLong(group.getChatid()));
        peerSends(tribe, YWMessageChannel.createTextMessage("to the group"));
        assertTrue(AppHarness.waitFor(() -> storedIn(group, "to the group") != null));
        ChatMessage m = storedIn(group, "to the group");
        // The sender is matched to the peer by id, which shows the app mapped the IM author back
        // to its own Contact.
        assertEquals(peerId, m.getSender().getId());
        assertEquals(11, m.getStatus()); // unread
        assertTrue(Conversation.findByContact(group, false).getUnreadCount() >= 1);
    }

    @Test
    public void emojiPanelInsertsAtCursorAndDeletesBackwards() {
        Conversation conv = Conversation.findByPeer(befriend(), true);
        SessionActivity act = openChat(conv);
        EditText edit = act.findViewById(R.id.chat_input_edit);
        edit.setText("ab");
        // The cursor sits between "a" and "b", so an insert there should land in the middle.
        edit.setSelection(1);
        ((CheckBox) act.findViewById(R.id.chat_emoji_checkbox)).performClick();
        ViewPager pager = act.findViewById(R.id.chat_emoji_pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // Measure and layout at 720×400 so the pager builds its first page; without it
        // getChildAt(0) would be null.
        pager.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 720, 400);
        EmojiGrid page = (EmojiGrid) pager.getChildAt(0);
        String emoji = (String) page.getItemAtPosition(0);
        // Clicking cell 0 inserts its emoji at the cursor, giving "a" + emoji + "b".
        page.performItemClick(null, 0, 0);
        assertEquals("a" + emoji + "b", edit.getText().toString());
        // The cursor is now after the emoji, so a backward delete removes the whole emoji, not
        // just one char.
        page.performItemClick(null, page.getCount() - 1, page.getCount() - 1); // the delete cell
        assertEquals("ab", edit.getText().toString());
    }

    @Test
    public void sessionListOpensAndDeletesAConversation() {
        peerSends(peerToApp(), YWMessageChannel.createTextMessage("hi"));
        Conversation conv = landed(1);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, new SessionListFragment()).commitNow();
        ListView list = host.findViewById(R.id.common_list_view);
        // Two rows: one header and the one conversation.
        assertEquals(2, list.getCount());

        View row = list.getAdapter().getView(1, null, list);
        // Clicks row 1, the conversation row, with the id the list's adapter gives for that
        // position.
        list.performItemClick(row, 1, list.getItemIdAtPosition(1));
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(SessionActivity.class.getName(), open.getComponent().getClassName());
        // The conversation opens through the same "id" extra that openChat sets.
        assertEquals(conv.getSessionId(), open.getIntExtra("id", -1));

        // Acts as if item 1 of the context menu were picked on row 1. It uses a proxy MenuItem,
        // since no real menu is built.
        host.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(1, new AdapterView.AdapterContextMenuInfo(row, 1, 0)));
        // One row left, the header, once the delete has finished.
        assertTrue(AppHarness.waitFor(() -> list.getCount() == 1));
        assertNull(Conversation.findByPeer(Contact.getById(peerId), false));
    }

    @Test
    public void groupSideScreensFillTheirLists() {
        ChatGroup group = serverGroup();
        long applicant = AppHarness.hook("POST", "/test/users", "{\"mobile\":\"008613900000803\",\"nickname\":\"Applicant\"}").optLong("userID");
        // A pushed member_apply event, sent as if the peer had invited the applicant into the
        // group.
        AppHarness.hook("POST", "/test/push/" + Contact.self.getId(), "{\"name\":\"mx.group.member_apply\",\"fields\":{\"groupid\":\""
                + group.getId() + "\",\"userid\":" + peerId + ",\"username\":\"Peer\",\"members\":[{\"id\":" + applicant + ",\"name\":\"Applicant\"}]}}");
        // The push becomes at least one Session for the group, found with
        // findByTypeAndStatus(group, true).
        assertTrue(AppHarness.waitFor(() -> !Session.findByTypeAndStatus(group, true).isEmpty()));
        ArrayList<Integer> ids = new ArrayList<>();
        for (Session s : Session.findByTypeAndStatus(group, true)) {
            ids.add(s.getId());
        }

        // The review screen gets the session ids as an ArrayList<Integer> extra under
        // "application_list".
        Intent apps = new Intent(RuntimeEnvironment.getApplication(), GroupInviteApplicationActivity.class).putExtra("application_list", ids);
        GroupInviteApplicationActivity review = Robolectric.buildActivity(GroupInviteApplicationActivity.class, apps).setup().get();
        assertFalse(review.isFinishing());
        SectionedAdapter<?> apps2 = (SectionedAdapter<?>) ((ListView) review.findViewById(R.id.applicationList)).getAdapter();
        assertEquals(1, apps2.getSectionCount());
        assertTrue(apps2.getSectionTitle(0).startsWith("邀请人："));
        // One section, titled after the inviter; its first item is the applicant.
        assertEquals(applicant, ((Contact) apps2.getItemAt(0, 0)).getId());

        Intent pending = new Intent(RuntimeEnvironment.getApplication(), GroupPendingMembersActivity.class).putExtra("groupid", group.getId());
        GroupPendingMembersActivity members = Robolectric.buildActivity(GroupPendingMembersActivity.class, pending).setup().get();
        SectionedAdapter<?> waiting = (SectionedAdapter<?>) ((ListView) members.findViewById(R.id.pendingMemberList)).getAdapter();
        assertEquals("待批准", waiting.getSectionTitle(0));
        assertEquals(1, waiting.getSectionItemCount(0));
        assertEquals(applicant, ((Contact) waiting.getItemAt(0, 0)).getId());

        // The group list is built without extras, after the group was synced in serverGroup.
        GroupListActivity groups = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        AppHarness.idle();
        ListView groupList = groups.findViewById(R.id.listView);
        boolean listed = false;
        for (int i = 0; i < groupList.getCount(); i++) {
            // Compared with ==, so the list must hold the same ChatGroup object that findGroupById
            // returned.
            listed |= groupList.getItemAtPosition(i) == group;
        }
        assertTrue(listed);
    }

    @Test
    public void feedbackPhotoDeleteMarkRemovesThePhoto() throws Exception {
        FeedbackActivity act = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        GridView grid = act.findViewById(R.id.photoGridView);
        // Before any photo, the grid holds only the add cell.
        assertEquals(1, grid.getAdapter().getCount()); // the add cell
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // from the library
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        // The picked 400×300 photo adds a cell, making two.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("uri", Uri.fromFile(jpeg(400, 300))));
        assertEquals(2, grid.getAdapter().getCount());

        // Position 0 is the photo cell; its child at index 1 is the delete mark.
        ViewGroup cell = (ViewGroup) grid.getAdapter().getView(0, null, grid);
        cell.getChildAt(1).performClick(); // the delete mark
        AppHarness.idle();
        assertEquals(1, grid.getAdapter().getCount());
    }

    /** The message with this text stored in the group's session, or null. */
    private static ChatMessage storedIn(ChatGroup group, String text) {
        Conversation conv = Conversation.findByContact(group, false);
        if (conv == null) {
            return null;
        }
        // Passes a time one day ahead of now, not the current time, to loadRecentChatLogs.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_YEAR, 1);
        for (ChatMessage m : ChatDatabase.loadRecentChatLogs(conv, later, 0)) {
            if (text.equals(m.getDisplayText(false))) {
                return m;
            }
        }
        return null;
    }

    private ChatGroup serverGroup() {
        // A group owned by the app user, with the app user and the peer as members. The reply's
        // groupid field is its id.
        String gid = AppHarness.hook("POST", "/test/groups", "{\"name\":\"Team\",\"owner\":" + Contact.self.getId()
                + ",\"members\":[" + Contact.self.getId() + "," + peerId + "]}").optString("groupid");
        // kept in the owner's contacts ("saved"), as GroupInfoActivity's save does
        AppHarness.hook("POST", "/test/as/" + Contact.self.getId(), "{\"method\":\"PUT\",\"path\":\"/api/groups/" + gid + "/saved\",\"body\":{\"saved\":true}}");
        // A one-slot array, because the anonymous callback can only change a captured variable
        // through a reference.
        final boolean[] done = {false};
        ApiClient.requestGroupList(new ApiClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                ChatGroup.syncGroups(object);
                done[0] = true;
            }

            @Override
            public void onFailure(int code, JSONObject object) {
                // Failure also sets done, but the wait below needs findGroupById to return the
                // group as well, so a failed request fails the assert.
                done[0] = true;
            }
        });
        assertTrue(AppHarness.waitFor(() -> done[0] && ChatGroup.findGroupById(gid) != null));
        return ChatGroup.findGroupById(gid);
    }

    private static MenuItem contextItem(int id, ContextMenu.ContextMenuInfo info) {
        // A dynamic proxy MenuItem. Only the calls a context-menu handler is likely to make return
        // real values.
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getItemId":
                            return id;
                        case "getMenuInfo":
                            return info;
                        case "getGroupId":
                        case "getOrder":
                            return 0;
                        case "hasSubMenu":
                        case "isEnabled":
                        case "isVisible":
                            // hasSubMenu answers false; isEnabled and isVisible answer true.
                            return method.getName().equals("hasSubMenu") ? false : true;
                        default:
                            // Any other method returns null. For a method with a primitive return
                            // type, the proxy then throws NullPointerException, so a handler that
                            // calls one fails loudly.
                            return null;
                    }
                });
    }
}

