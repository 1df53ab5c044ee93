/*
 * Drives the app's group features end to end under Robolectric. Each test logs one user in,
 * creates further accounts and groups by calling the server's API as those accounts through
 * AppHarness.as, and starts the main screen so its sync pulls the data in. It then builds the
 * screen under test, clicks through it, and checks both the app's model (ChatGroup, Contact,
 * Conversation, Session) and the server's JSON state from AppHarness.state. Much of the work runs
 * off the test thread, so checks poll with AppHarness.waitFor or drain work with idle and
 * flushNotifiers. The helpers at the end build request bodies, read ids out of server JSON, find
 * list rows by their text and decode QR bitmaps.
 */
package cn.com.dormetra;

import static cn.com.dormetra.AppHarness.as;
import static cn.com.dormetra.ContactJobsTest.loginAs;
import static cn.com.dormetra.ContactJobsTest.makeFriends;
import static cn.com.dormetra.ContactJobsTest.newUser;
import static cn.com.dormetra.ContactJobsTest.rowTexts;
import static cn.com.dormetra.ContactJobsTest.startMain;
import static cn.com.dormetra.AppHarness.state;
import static cn.com.dormetra.ContactJobsTest.waitStarted;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.ChatMessage;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Conversation;
import cn.com.dormetra.phonecall.Session;
import cn.com.dormetra.ui.activity.GroupAddingMemberActivity;
import cn.com.dormetra.ui.activity.GroupContactsActivity;
import cn.com.dormetra.ui.activity.GroupCreatingActivity;
import cn.com.dormetra.ui.activity.GroupInviteApplicationActivity;
import cn.com.dormetra.ui.activity.GroupPendingMembersActivity;
import cn.com.dormetra.ui.activity.PickContactActivity;
import cn.com.dormetra.ui.activity.PickGroupActivity;
import cn.com.dormetra.ui.activity.RealnameGroupContactsActivity;
import cn.com.dormetra.ui.activity.GroupInfoActivity;
import cn.com.dormetra.ui.activity.GroupInvitationActivity;
import cn.com.dormetra.ui.activity.GroupListActivity;
import cn.com.dormetra.ui.activity.GroupShareIdActivity;
import cn.com.dormetra.ui.activity.MainActivity;
import cn.com.dormetra.ui.activity.SessionActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The group jobs through their screens, the other members played through the stand-in's /test/as hook. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    /**
     * Runs both before and after every test, so no login, sync or cached group from one test
     * reaches the next, even when a test fails partway through.
     */
    @Before
    @After
    public void loggedOut() {
        ContactJobsTest.resetApp();
    }

    /** The main screen's sync brings a group someone made with me; the list and its details show it. */
    @Test
    public void groupsListAndDetails() throws Exception {
        // loginAs returns the id of the account the app now runs as; newUser only registers an
        // account, so anything that account does goes through as().
        long a = loginAs("13700000701", "Alice");
        long b = newUser("13700000702", "Bob");
        // The other account owns the group and lists the logged-in user as its only member, so the
        // group has 2 members in all.
        String gid = createGroupAs(b, "Team9", "free", a);
        // The saved flag is set on the server before the main screen starts, so the first sync
        // already carries it.
        as(a, "PUT", "/api/groups/" + gid + "/saved", "{\"saved\":true}");
        startMain();
        // Both conditions are needed because the group can appear before its member list has
        // loaded.
        assertTrue(AppHarness.waitFor(() -> ChatGroup.findGroupById(gid) != null
                && ChatGroup.findGroupById(gid).getMemberCount() == 2));

        // setup() runs create, start and resume, so the adapter is bound, but its rows may fill in
        // later; hence the wait.
        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        assertTrue(AppHarness.waitFor(() -> rowTexts(list.findViewById(R.id.listView)).contains("Team9")));

        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
                new Intent().putExtra("group", gid)).setup().get();
        assertEquals("Team9", ((TextView) info.findViewById(R.id.name_textview)).getText().toString());
        // The label must show the member count of 2 inside the fixed text.
        assertEquals("全体成员（2）", ((TextView) info.findViewById(R.id.allMembersCount)).getText().toString());
        // The owner must be the app's own Contact object for the creator, not just an equal id.
        assertEquals(ChatGroup.findGroupById(gid).getOwner(), Contact.getById(b));
    }

    /** A group made with me while I was logged out: the event kept for me names me, and I log in to it. */
    @Test
    public void groupMadeWhileLoggedOutIsThereAfterLogin() {
        // Nobody has logged in yet, so the app is pointed at the server explicitly before any
        // account is created.
        AppHarness.pointAppAtServer();
        long a = newUser("13700000981", "Alice");
        // The group is made while no one is logged in, so the invite can only be kept on the
        // server until the next login.
        String gid = createGroupAs(newUser("13700000982", "Bob"), "Team98", "free", a);
        // Login must land on the same account id that newUser returned.
        assertEquals(a, loginAs("13700000981", "Alice"));
        // startMain is never called here, so logging in alone must bring the group in.
        assertTrue(AppHarness.waitFor(() -> ChatGroup.findGroupById(gid) != null));
    }

    /**
     * Pick a friend in GroupCreatingActivity and create the group; the friend is invited on
     * the server, and the chat the app opens shows the group's notice once.
     */
    @Test
    public void createGroup() throws Exception {
        long a = loginAs("13700000711", "Alice");
        long b = newUser("13700000712", "Bob");
        makeFriends(a, b);
        // Delivers the friendship events before the main screen starts, so the friend's state is
        // settled before the wait below.
        AppHarness.flushNotifiers();
        startMain();
        // The creation picker lists accepted friends, so the friend must be accepted before that
        // screen opens.
        assertTrue(AppHarness.waitFor(() -> Contact.getById(b) != null && Contact.getById(b).isAcceptedFriend(true)));

        GroupCreatingActivity create = Robolectric.buildActivity(GroupCreatingActivity.class).setup().get();
        ListView list = create.findViewById(R.id.contactListView);
        assertTrue(AppHarness.waitFor(() -> rowTexts(list).contains("Bob")));
        tapRow(create, list, "Bob");
        // Confirming with one friend selected creates the group and opens its chat.
        create.findViewById(R.id.confirmButton).performClick();
        Intent session = null;
        // Polls at most 200 times at 50 ms, about 10 seconds, for the started chat.
        for (int i = 0; i < 200 && session == null; i++) {
            Thread.sleep(50); // the looper stays put: the chat opens before the notice's event is delivered
            session = shadowOf(create).getNextStartedActivity();
        }
        assertEquals(SessionActivity.class.getName(), session.getComponent().getClassName());
        // The chat is built before notifiers are flushed, so the creation event arrives while the
        // chat is open.
        SessionActivity chat = Robolectric.buildActivity(SessionActivity.class, session).setup().get();
        AppHarness.flushNotifiers();
        // Exactly one notice row: the notice must not show once from the creation and again from
        // the delivered event.
        assertEquals(1, rowTexts(chat.findViewById(R.id.chat_log_list)).stream().filter("创建会议群成功"::equals).count());
        assertTrue(AppHarness.waitFor(create::isFinishing));

        String gid = null;
        // The loop keeps the last group the user owns; this test creates only one, so that is the
        // new group.
        for (ChatGroup g : ChatGroup.getAllGroups()) {
            if (g.isSelfOwner()) {
                gid = g.getId();
            }
        }
        assertNotNull(gid);
        // The server keeps groups keyed by id and stores the owner as a string, hence
        // String.valueOf on the id.
        JSONObject onServer = state().getJSONObject("groups").getJSONObject(gid);
        assertEquals(String.valueOf(a), onServer.getString("owner"));
        assertTrue(ids(onServer.getJSONArray("members")).contains(b));
        // The invited account never opens a socket, so its invite event must sit in the server's
        // queue for it.
        assertTrue(queueOf(b).contains("mx.group.group_invite"));
    }

    /** A member saves someone else's group to 我的群组 from its info screen; its members list shows their names. */
    @Test
    public void memberSavesGroupAndSeesMemberNames() throws Exception {
        long a = loginAs("13700000851", "Alice");
        long b = newUser("13700000852", "Bob");
        startMain();
        String gid = createGroupAs(b, "Team17", "free", a);
        // Waits for the owner plus the logged-in member, 2 in all.
        ChatGroup group = loadedGroup(gid, 2);
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
                new Intent().putExtra("group", gid)).setup().get();
        // Layout gives views real sizes, so isShown and the width check below mean something.
        ContactJobsTest.layout(info);
        assertTrue(info.findViewById(R.id.cbVerify).isShown());
        // For a member, this checkbox saves the group to the saved list.
        info.findViewById(R.id.cbVerify).performClick();
        assertTrue(AppHarness.waitFor(() -> ChatGroup.getSavedGroups().contains(group)));
        // The server records the save in the group's "saved" array.
        assertTrue(ids(serverGroup(gid).getJSONArray("saved")).contains(a));

        info.findViewById(R.id.btnAllMembers).performClick();
        GroupContactsActivity members = Robolectric.buildActivity(GroupContactsActivity.class,
                waitStarted(info, GroupContactsActivity.class)).setup().get();
        ContactJobsTest.layout(members);
        ListView rows = members.findViewById(R.id.contacts_list);
        // Walks only the laid-out child rows and passes on the first row whose name view shows the
        // owner's name and has a nonzero width.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.item_display_name_view);
            if (name != null && "Bob".equals(name.getText().toString())) {
                assertTrue(name.getWidth() > 0);
                return;
            }
        }
        // Reached only when no laid-out row shows that name.
        fail("no row Bob");
    }

    /** The invitee's side: a real-name team invitation arrives and is accepted in GroupInvitationActivity. */
    @Test
    public void acceptTeamInvitation() throws Exception {
        long a = loginAs("13700000721", "Alice");
        long b = newUser("13700000722", "Bob");
        startMain();
        // createTeamAs puts the logged-in user under "appendings" with invite mode "admin", so the
        // user is invited, not yet a member.
        String gid = createTeamAs(b, "Team10", a);
        // The invitation arrives as the last message of the one-to-one conversation with the
        // team's owner.
        assertTrue(AppHarness.waitFor(() -> Contact.getById(b) != null && Conversation.findByPeer(Contact.getById(b), false) != null
                && Conversation.findByPeer(Contact.getById(b), false).getLastMessage() != null));
        ChatMessage invite = Conversation.findByPeer(Contact.getById(b), false).getLastMessage();
        assertTrue(invite.getContent() instanceof ChatMessage.GroupInviteContent);
        assertTrue(AppHarness.waitFor(() -> ChatMessage.findById(invite.getId()) != null)); // stored, as the screen reads it
        assertTrue(AppHarness.waitFor(() -> "Bob".equals(Contact.getById(b).getNameOrDefault()))); // the screen reads his own name

        // The intent carries the message id, its direction, the group's id and name, and the
        // inviter's id under the keys the screen reads.
        Intent open = new Intent().putExtra("calllogid", invite.getId()).putExtra("direction_send", false)
                .putExtra("groupid", gid).putExtra("groupname", "Team10").putExtra("inviter", b);
        GroupInvitationActivity inv = Robolectric.buildActivity(GroupInvitationActivity.class, open).setup().get();
        // The heading is the inviter's stored name followed by fixed text.
        assertEquals("Bob邀请您加入实名团队", ((TextView) inv.findViewById(R.id.inviterView)).getText().toString());
        inv.findViewById(R.id.acceptButton).performClick();
        // The server is read right after the chat starts, without waiting, so the join must have
        // finished before the chat opens.
        waitStarted(inv, SessionActivity.class);
        assertTrue(ids(state().getJSONObject("groups").getJSONObject(gid).getJSONArray("members")).contains(a));
        assertTrue(AppHarness.waitFor(() -> ChatGroup.findGroupById(gid) != null && ChatGroup.findGroupById(gid).hasSelfMember()));
    }

    /** Rename, add and remove a member, then dismiss the group from GroupInfoActivity. */
    @Test
    public void manageGroup() throws Exception {
        long a = loginAs("13700000731", "Alice");
        long b = newUser("13700000732", "Bob");
        long c = newUser("13700000733", "Carol");
        long d = newUser("13700000734", "Dave");
        // Only this account becomes a friend; the member picker below must list it.
        makeFriends(a, d);
        startMain();
        assertTrue(AppHarness.waitFor(() -> Contact.getById(d) != null && Contact.getById(d).isAcceptedFriend(true)));
        // The logged-in user owns this group, with two members added directly: 3 in all.
        String gid = createGroupAs(a, "Team11", "free", b, c);
        assertTrue(AppHarness.waitFor(() -> ChatGroup.findGroupById(gid) != null));
        ChatGroup group = ChatGroup.findGroupById(gid);
        // Asks the app to load the group's members, which the count check then waits for.
        group.loadDetails(false, true, null);
        assertTrue(AppHarness.waitFor(() -> group.getMemberCount() == 3));

        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
                new Intent().putExtra("group", gid)).setup().get();

        // rename
        info.findViewById(R.id.btnRename).performClick();
        // The rename button opens a dialog with a text field; the latest dialog is that one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ContactJobsTest.findEditText(dialog.getWindow().getDecorView()).setText("Renamed");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHarness.waitFor(() -> "Renamed".equals(group.getName())));
        // Checked only after the app's name has changed, so the server has already taken the
        // rename.
        assertEquals("Renamed", serverGroup(gid).getString("name"));

        // add a member: the invite tile opens the member picker, whose result invites Dave
        AdapterView<?> grid = info.findViewById(R.id.gvMemberAvatars);
        // the invite and delete tiles say what they do; a member tile that reuses one says nothing over its avatar
        View invite = grid.getAdapter().getView(group.getMemberCount(), null, grid);
        // Grid positions 0 to n-1 are members, n is the invite tile and n+1 the delete tile; with
        // 3 members, invite sits at 3 and delete at 4.
        assertEquals("邀请", invite.findViewById(R.id.ivAvatar).getContentDescription());
        assertEquals("删除", grid.getAdapter().getView(group.getMemberCount() + 1, null, grid).findViewById(R.id.ivAvatar).getContentDescription());
        // Passing the invite tile as the recycled view for position 0 checks that a member tile
        // clears the description it inherits.
        assertNull(grid.getAdapter().getView(0, invite, grid).findViewById(R.id.ivAvatar).getContentDescription());
        // Clicking position n, the invite tile, opens the member picker.
        grid.performItemClick(null, group.getMemberCount(), 0);
        Intent pick = waitStarted(info, GroupAddingMemberActivity.class);
        GroupAddingMemberActivity adding = Robolectric.buildActivity(GroupAddingMemberActivity.class, pick).setup().get();
        ListView friends = adding.findViewById(R.id.contactListView);
        assertTrue(AppHarness.waitFor(() -> rowTexts(friends).contains("Dave")));
        tapRow(adding, friends, "Dave");
        // This view confirms the picked contacts and sets the result.
        adding.findViewById(R.id.pendingActionView).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(adding).getResultCode());
        // Robolectric does not hand one activity's result to another, so the picker's result
        // intent is delivered to the info screen by hand.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, shadowOf(adding).getResultIntent());
        assertTrue(AppHarness.waitFor(() -> ids(serverGroup(gid).optJSONArray("members")).contains(d)));

        // remove a member: the delete tile toggles selecting, then tap Carol
        assertTrue(AppHarness.waitFor(() -> group.getMemberCount() == 4));
        // Read only after the count reaches 4, so the delete tile's position is current: with 4
        // members it sits at 5.
        int members = group.getMemberCount();
        // The first click on the delete tile switches the grid into selecting; the next member
        // tile tapped is removed.
        grid.performItemClick(null, members + 1, 0);
        int carol = -1;
        for (int i = 0; i < members; i++) {
            // Compares by identity with the app's Contact object, because the adapter holds those
            // objects.
            if (grid.getAdapter().getItem(i) == Contact.getById(c)) {
                carol = i;
            }
        }
        assertTrue(carol >= 0);
        grid.performItemClick(null, carol, 0);
        assertTrue(AppHarness.waitFor(() -> !ids(serverGroup(gid).optJSONArray("members")).contains(c)));
        // The server is checked first, then the app, which learns of the removal afterwards.
        assertTrue(AppHarness.waitFor(() -> !group.containsMember(Contact.getById(c))));

        // dismiss
        info.findViewById(R.id.btnQuit).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The logged-in user owns the group, so this button and its confirmation dismiss it rather
        // than just leaving.
        assertTrue(AppHarness.waitFor(() -> serverGroup(gid).optBoolean("dismissed")));
        assertTrue(AppHarness.waitFor(() -> ChatGroup.findGroupById(gid) == null));
    }

    /** A member's side: quit a group someone else owns. */
    @Test
    public void quitGroup() throws Exception {
        long a = loginAs("13700000741", "Alice");
        long b = newUser("13700000742", "Bob");
        startMain();
        String gid = createGroupAs(b, "Team11b", "free", a);
        assertTrue(AppHarness.waitFor(() -> ChatGroup.findGroupById(gid) != null));
        ChatGroup.findGroupById(gid).loadDetails(false, true, null);
        assertTrue(AppHarness.waitFor(() -> ChatGroup.findGroupById(gid).getMemberCount() == 2));
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
                new Intent().putExtra("group", gid)).setup().get();
        // Here the logged-in user is only a member, so the same button leaves the group.
        info.findViewById(R.id.btnQuit).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHarness.waitFor(() -> !ids(serverGroup(gid).optJSONArray("members")).contains(a)));
        // Leaving must not dismiss the group for the owner.
        assertFalse(serverGroup(gid).optBoolean("dismissed"));
        assertTrue(AppHarness.waitFor(() -> ChatGroup.findGroupById(gid) == null));
    }

    /** The owner's share screen shows the share id and a QR code for joining. */
    @Test
    public void shareGroupIdAndQr() throws Exception {
        long a = loginAs("13700000751", "Alice");
        long b = newUser("13700000752", "Bob");
        startMain();
        String gid = createGroupAs(a, "Team12", "free", b);
        assertTrue(AppHarness.waitFor(() -> ChatGroup.findGroupById(gid) != null));
        GroupShareIdActivity share = Robolectric.buildActivity(GroupShareIdActivity.class,
                new Intent().putExtra("groupid", gid).putExtra("actionBarTitle", "Team12")).setup().get();
        TextView shareIdView = share.findViewById(R.id.share_id);
        ImageView qr = share.findViewById(R.id.dimension);
        // The QR image is set once the share id has been fetched.
        assertTrue(AppHarness.waitFor(() -> qr.getDrawable() instanceof BitmapDrawable));
        // The id shown on screen is compared with the server's own answer.
        String shareId = as(a, "GET", "/api/groups/" + gid + "/shareid", null).getJSONObject("body").getString("share_id");
        assertTrue(shareId.matches("\\d{10}"));
        // Shown split after its fifth digit: 1234567890 appears as "12345 67890".
        assertEquals(shareId.substring(0, 5) + " " + shareId.substring(5), shareIdView.getText().toString());
        // The QR code holds a URL; its text after "?id=" (4 characters, hence the +4) is the QR
        // id.
        String url = decode(((BitmapDrawable) qr.getDrawable()).getBitmap());
        String qrId = url.substring(url.indexOf("?id=") + 4);
        // Another account resolves the QR id; its content must name the same share id and a join.
        JSONObject content = as(b, "GET", "/api/qrcodes/" + qrId, null).getJSONObject("body").getJSONObject("dimension");
        assertEquals(shareId, content.getString("shareid"));
        assertEquals("join", content.getString("type"));
    }

    /** The joiner's side: join by number on the main screen's join tab; a second join goes back to the group (409). */
    @Test
    public void joinGroupByNumber() throws Exception {
        long a = loginAs("13700000761", "Alice");
        long b = newUser("13700000762", "Bob");
        // A group with no invited members, so only the owner is in it.
        String gid = createGroupAs(b, "Team12b", "free");
        String shareId = openShareId(b, gid);
        MainActivity main = startMain();
        // The join button lives on the groups tab, so the tab is opened and idled first.
        main.findViewById(R.id.main_tab_groups).performClick();
        AppHarness.idle();

        joinByNumber(main, shareId);
        Intent session = waitStarted(main, SessionActivity.class);
        assertTrue(ids(serverGroup(gid).getJSONArray("members")).contains(a));
        ChatGroup group = ChatGroup.findGroupById(gid);
        assertTrue(group.hasSelfMember());
        // The chat intent's "id" must be the session id of the app's conversation for the group.
        assertEquals(Conversation.findByContact(group, false).getSessionId(), session.getIntExtra("id", -1));

        // A second join by a user who is already a member must open the same chat.
        joinByNumber(main, shareId);
        Intent again = waitStarted(main, SessionActivity.class);
        // Different defaults, -1 and -2, make the check fail if both intents lack the extra.
        assertEquals(session.getIntExtra("id", -1), again.getIntExtra("id", -2));

        // a real-name group takes an application: the progress closes and says that it went to the owner
        joinByNumber(main, openShareId(b, createGroupAs(b, "Team12r", "admin")));
        assertTrue(AppHarness.waitFor(() -> "已向群主发送入群申请".equals(ShadowToast.getTextOfLatestToast())));
        // The progress dialog shown during the join must have closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The owner makes the group's share id and opens it for joining; returns the id. */
    private static String openShareId(long owner, String gid) throws Exception {
        // The id is made, then opened for joining, then read back; the joins in these tests use
        // that opened id.
        as(owner, "POST", "/api/groups/" + gid + "/shareid", null);
        as(owner, "PUT", "/api/groups/" + gid + "/shareid", "{\"open\":true}");
        return as(owner, "GET", "/api/groups/" + gid + "/shareid", null).getJSONObject("body").getString("share_id");
    }


    /** Pick contact: the owner hands the group over through PickContactActivity, picking a member. */
    @Test
    public void pickContactToTransferOwner() throws Exception {
        long a = loginAs("13700000771", "Alice");
        long b = newUser("13700000772", "Bob");
        startMain();
        String gid = createGroupAs(a, "Team13", "free", b);
        ChatGroup group = loadedGroup(gid, 2);
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
                new Intent().putExtra("group", gid)).setup().get();
        // The transfer button opens a picker of the group's members.
        info.findViewById(R.id.btn_trans).performClick();
        Intent pick = waitStarted(info, PickContactActivity.class);
        PickContactActivity picker = Robolectric.buildActivity(PickContactActivity.class, pick).setup().get();
        ListView members = picker.findViewById(R.id.contactListView);
        assertTrue(AppHarness.waitFor(() -> rowTexts(members).contains("Bob")));
        // The owner is not offered as a choice.
        assertFalse(rowTexts(members).contains("Alice"));
        tapRow(picker, members, "Bob");
        // One tap picks and finishes the picker at once.
        assertTrue(picker.isFinishing());
        // The result holds the picked ids as a long array under this key.
        assertArrayEquals(new long[]{b}, shadowOf(picker).getResultIntent().getLongArrayExtra("cn.com.dormetra.selected_contact_ids"));

        // Delivered by hand, as Robolectric does not pass results between activities; a
        // confirmation dialog follows.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHarness.waitFor(() -> String.valueOf(b).equals(serverGroup(gid).optString("owner"))));
        assertTrue(AppHarness.waitFor(() -> group.getOwner() == Contact.getById(b)));
    }

    /** Pick group: a tap returns the group's id; a group marked unselectable does nothing. */
    @Test
    public void pickGroup() throws Exception {
        long a = loginAs("13700000781", "Alice");
        long b = newUser("13700000782", "Bob");
        startMain();
        String g1 = createGroupAs(a, "GroupOne", "free", b);
        String g2 = createGroupAs(a, "GroupTwo", "free", b);
        loadedGroup(g1, 2);
        loadedGroup(g2, 2);
        // The first group is both preselected and unselectable; only the second can be picked.
        Intent open = new Intent().putStringArrayListExtra("selected", new java.util.ArrayList<>(java.util.List.of(g1)))
                .putStringArrayListExtra("unselectable", new java.util.ArrayList<>(java.util.List.of(g1)));
        PickGroupActivity pick = Robolectric.buildActivity(PickGroupActivity.class, open).setup().get();
        ListView list = pick.findViewById(R.id.listView);
        assertTrue(AppHarness.waitFor(() -> rowTexts(list).contains("GroupOne") && rowTexts(list).contains("GroupTwo")));
        tapRow(pick, list, "GroupOne");
        // Tapping the unselectable row must leave the picker open.
        assertFalse(pick.isFinishing());
        tapRow(pick, list, "GroupTwo");
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // The result names the picked group under "groupid".
        assertEquals(g2, shadowOf(pick).getResultIntent().getStringExtra("groupid"));
    }

    /** Real-name group contacts: the team row of the contacts tab opens the team's members; search narrows them. */
    @Test
    public void realnameGroupContacts() throws Exception {
        long a = loginAs("13700000791", "Alice");
        long c = newUser("13700000792", "Carol");
        long d = newUser("13700000793", "Dave");
        // Makes a real-name team and has each invitee join it, so it has 3 members with the owner.
        String gid = teamWithMembers(a, "Team14", c, d);
        MainActivity main = startMain();
        ChatGroup team = loadedGroup(gid, 3);
        // the members' join events are delivered before the screen opens, as a user opens it later
        AppHarness.flushNotifiers();
        ListView contacts = ContactJobsTest.contactList(main);
        assertTrue(AppHarness.waitFor(() -> rowTexts(contacts).contains("Team14")));
        // Scans the laid-out rows for the one showing the team's name; the last match wins.
        View row = null;
        ContactJobsTest.layout(main);
        for (int i = 0; i < contacts.getChildCount(); i++) {
            java.util.List<String> t = new java.util.ArrayList<>();
            ContactJobsTest.collectTexts(contacts.getChildAt(i), t);
            if (t.contains("Team14")) {
                row = contacts.getChildAt(i);
            }
        }
        // Tapping the team row opens its members screen with the team id.
        row.performClick();
        Intent open = waitStarted(main, RealnameGroupContactsActivity.class);
        assertEquals(gid, open.getStringExtra("groupid"));

        RealnameGroupContactsActivity members = Robolectric.buildActivity(RealnameGroupContactsActivity.class, open).setup().get();
        ListView list = members.findViewById(R.id.contacts_list);
        // Every member, the owner included, must be listed.
        assertTrue(rowTexts(list).containsAll(java.util.List.of("Alice", "Carol", "Dave")));
        // the search reads the contact's own name, which her profile brings
        assertTrue(AppHarness.waitFor(() -> "Carol".equals(Contact.getById(c).getNameOrDefault())));
        ((EditText) members.findViewById(R.id.contacts_search)).setText("Car");
        // Lets the filter run; "Car" must keep the matching member and drop the other.
        AppHarness.idle();
        assertTrue(rowTexts(list).contains("Carol"));
        assertFalse(rowTexts(list).contains("Dave"));
    }

    /** Group pending members: a member asks to bring someone into the owner's team; the owner approves him. */
    @Test
    public void groupPendingMembers() throws Exception {
        long a = loginAs("13700000801", "Alice");
        long c = newUser("13700000802", "Carol");
        long d = newUser("13700000803", "Dave");
        startMain();
        String gid = teamWithMembers(a, "Team15", c);
        loadedGroup(gid, 2);
        // A plain member of a real-name team adds someone; this yields an application for the
        // owner rather than direct membership.
        as(c, "POST", "/api/groups/" + gid + "/members", "{\"members\":[\"" + d + "\"]}");
        // Waits until the app holds a session for the team found by findByTypeAndStatus with true.
        assertTrue(AppHarness.waitFor(() -> !Session.findByTypeAndStatus(ChatGroup.findGroupById(gid), true).isEmpty()));

        GroupPendingMembersActivity pending = Robolectric.buildActivity(GroupPendingMembersActivity.class,
                new Intent().putExtra("groupid", gid)).setup().get();
        ListView list = pending.findViewById(R.id.pendingMemberList);
        // The list has two sections; before approval the applicant sits under the first heading.
        assertEquals(java.util.List.of("待批准", "Dave", "待确认"), names(list));
        // The row's icon button approves the applicant.
        clickRowButton(pending, list, "Dave", R.id.user_list_icon);
        // The server then lists the applicant in the group's "appendings" array.
        assertTrue(AppHarness.waitFor(() -> ids(serverGroup(gid).optJSONArray("appendings")).contains(d)));
        // After approval the applicant moves below the second heading.
        assertTrue(AppHarness.waitFor(() -> names(list).equals(java.util.List.of("待批准", "待确认", "Dave"))));
    }

    /** Group invite application: the owner opens the application and lets the applicant in. */
    @Test
    public void groupInviteApplication() throws Exception {
        long a = loginAs("13700000811", "Alice");
        long c = newUser("13700000812", "Carol");
        long d = newUser("13700000813", "Dave");
        startMain();
        String gid = teamWithMembers(a, "Team16", c);
        ChatGroup team = loadedGroup(gid, 2);
        as(c, "POST", "/api/groups/" + gid + "/members", "{\"members\":[\"" + d + "\"]}");
        assertTrue(AppHarness.waitFor(() -> !Session.findByTypeAndStatus(team, true).isEmpty()));
        // The test creates one application, so the first found is it.
        Session application = Session.findByTypeAndStatus(team, true).get(0);

        // The screen is opened with the application's session id.
        GroupInviteApplicationActivity screen = Robolectric.buildActivity(GroupInviteApplicationActivity.class,
                new Intent().putExtra("application", application.getId())).setup().get();
        ListView list = screen.findViewById(R.id.applicationList);
        assertTrue(rowTexts(list).contains("Dave"));
        clickRowButton(screen, list, "Dave", R.id.user_list_icon);
        assertTrue(AppHarness.waitFor(() -> ids(serverGroup(gid).optJSONArray("appendings")).contains(d)));
        // Once approved, the list shows the approved text.
        assertTrue(AppHarness.waitFor(() -> rowTexts(list).contains("已批准")));
    }


    // ---- rules the jobs rest on

    /** Roles in GroupInfoActivity: only the owner gets the delete tile; in a real-name team only the owner renames; names weigh wide characters double. */
    @Test
    public void groupRolesAndNameRules() throws Exception {
        long a = loginAs("13700000821", "Alice");
        long b = newUser("13700000822", "Bob");
        // The logged-in user owns one plain group and is a member of the other account's real-name
        // team.
        String mine = createGroupAs(a, "Mine", "free", b);
        String theirs = teamWithMembers(b, "Theirs", a);
        startMain();
        ChatGroup own = loadedGroup(mine, 2);
        ChatGroup team = loadedGroup(theirs, 2);
        assertTrue(own.isSelfOwner());
        assertFalse(team.isSelfOwner());
        assertTrue(team.hasSelfMember());

        GroupInfoActivity owner = Robolectric.buildActivity(GroupInfoActivity.class,
                new Intent().putExtra("group", mine)).setup().get();
        // As owner: 2 members plus invite and delete tiles make 4 grid entries.
        assertEquals(2 + 2, ((AdapterView<?>) owner.findViewById(R.id.gvMemberAvatars)).getAdapter().getCount());
        owner.findViewById(R.id.btnRename).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Seventeen wide characters, weighed double, count as 34 and must be refused.
        ContactJobsTest.findEditText(dialog.getWindow().getDecorView()).setText("一二三四五六七八九十一二三四五六七");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        assertEquals("您输入的群名过长", String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // The refused name never reaches the server.
        assertEquals("Mine", serverGroup(mine).getString("name"));

        GroupInfoActivity member = Robolectric.buildActivity(GroupInfoActivity.class,
                new Intent().putExtra("group", theirs)).setup().get();
        // As a plain member: 2 members plus only the invite tile make 3.
        assertEquals(2 + 1, ((AdapterView<?>) member.findViewById(R.id.gvMemberAvatars)).getAdapter().getCount());
        // The latest dialog is kept to show that the rename button opens no new one.
        Dialog before = ShadowAlertDialog.getLatestDialog();
        member.findViewById(R.id.btnRename).performClick();
        AppHarness.idle();
        assertSame(before, ShadowAlertDialog.getLatestDialog());
        assertEquals("此群为实名团队，只有群主可以修改群聊名称", String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    /** Who manages a device: its admin, its users, never a person. */
    @Test
    public void deviceManagedByMe() throws Exception {
        ContactJobsTest.offline("13700000831");
        // Sets the self id that the managed-by checks below compare with.
        Contact.updateSelf(new JSONObject().put("userID", 10030000001L));
        // A contact of type TYPE_OTHER, which the checks treat as a device.
        Contact box = Contact.obtainOrCreate(20030000001L, Contact.TYPE_OTHER, false, false);
        // With no admin and no users set, neither flag finds a match.
        assertFalse(box.isManagedByMe(true, true));
        box.setAdminId(Contact.self.getId());
        // With self as admin, the first flag matches and the second does not.
        assertTrue(box.isManagedByMe(true, false));
        assertFalse(box.isManagedByMe(false, true));
        box.setAdminId(10030000002L);
        box.setUserIds(new java.util.ArrayList<>(java.util.List.of(Contact.self.getId())));
        assertFalse(box.isManagedByMe(true, false));
        // With self only in the user list, only the second flag matches.
        assertTrue(box.isManagedByMe(false, true));
        Contact person = Contact.obtainOrCreate(10030000003L, Contact.TYPE_PERSON, false, false);
        person.setAdminId(Contact.self.getId());
        // A person never counts, even with self as admin and both flags set.
        assertFalse(person.isManagedByMe(true, true));
    }

    /** Error paths: a number not of 10 digits is refused here, an unknown one by the server; neither opens a chat. */
    @Test
    public void joinErrors() {
        loginAs("13700000841", "Alice");
        MainActivity main = startMain();
        main.findViewById(R.id.main_tab_groups).performClick();
        AppHarness.idle();
        // A 5-digit number is refused locally, so idling is enough before the toast check.
        joinByNumber(main, "12345");
        AppHarness.idle();
        assertEquals("无效的会议群号", String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // Clears the first toast so the next check cannot pass on it.
        org.robolectric.shadows.ShadowToast.reset();
        joinByNumber(main, "9999999999");
        // The 10-digit number goes to the server, so the toast can come later and is awaited.
        assertTrue(AppHarness.waitFor(() -> "无效的会议群号".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()))));
        Intent next;
        // Drains every started intent; one without a component is compared as an empty name.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            assertNotEquals(SessionActivity.class.getName(), next.getComponent() == null ? "" : next.getComponent().getClassName());
        }
    }

    // ---- helpers

    static org.robolectric.shadows.ShadowActivity shadowOf(Activity a) {
        // Shorthand for Robolectric's activity shadow, which records started intents and results.
        return org.robolectric.Shadows.shadowOf(a);
    }


    /** The group as the app holds it once its details are loaded with the given member count. */
    static ChatGroup loadedGroup(String gid, int members) {
        // The group may appear before its members load; the load is requested, then the count is
        // awaited.
        assertTrue(AppHarness.waitFor(() -> ChatGroup.findGroupById(gid) != null));
        ChatGroup group = ChatGroup.findGroupById(gid);
        group.loadDetails(false, true, null);
        assertTrue(AppHarness.waitFor(() -> group.getMemberCount() == members));
        return group;
    }

    /** A real-name team owned by owner whose invitees have accepted. */
    static String teamWithMembers(long owner, String name, long... members) {
        // The invitees are first listed as applicants, then each joins as themselves, so all end
        // up members.
        String gid = createTeamAs(owner, name, members);
        for (long m : members) {
            as(m, "POST", "/api/groups/join", "{\"groupid\":\"" + gid + "\"}");
        }
        return gid;
    }

    /** The name texts of a sectioned list (section titles and row names), in order. */
    static java.util.List<String> names(ListView list) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.call_record_list_separator_title);
            TextView name = row.findViewById(R.id.call_record_list_item_user_name);
            // Section rows contribute their title and item rows their name, in adapter order.
            out.add(title != null ? title.getText().toString() : name.getText().toString());
        }
        return out;
    }

    /** Lays the screen out and clicks the button of the row showing the text. */
    static void clickRowButton(Activity activity, ListView list, String text, int buttonId) {
        // Layout creates the child rows the search reads.
        ContactJobsTest.layout(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            java.util.List<String> texts = new java.util.ArrayList<>();
            ContactJobsTest.collectTexts(list.getChildAt(i), texts);
            if (texts.contains(text)) {
                View button = list.getChildAt(i).findViewById(buttonId);
                // The button must be visible, so a hidden button is never clicked.
                assertEquals(View.VISIBLE, button.getVisibility());
                button.performClick();
                return;
            }
        }
        fail("no row " + text);
    }

    /** The events the stand-in keeps for a user with no socket (a JSON array as text). */
    static String queueOf(long uid) {
        try {
            // pointAppAtServer returns the port of the local server, which keeps queued events per
            // user under /test/queue.
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                    "http://127.0.0.1:" + AppHarness.pointAppAtServer() + "/test/queue/" + uid).openConnection();
            try (java.io.InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any failure becomes an AssertionError, so callers need no throws clause and a failed
            // read fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * Opens the join dialog, types the number and confirms; it does not wait, so callers wait for
     * the outcome.
     */
    static void joinByNumber(MainActivity main, String shareId) {
        main.findViewById(R.id.btnJoinNo).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ContactJobsTest.findEditText(dialog.getWindow().getDecorView()).setText(shareId);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Creates a group as the owner: members are sent as id strings and "appendings" stays empty;
     * returns the server's "groupid".
     */
    static String createGroupAs(long owner, String name, String invite, long... members) {
        try {
            JSONArray list = new JSONArray();
            for (long m : members) {
                list.put(String.valueOf(m));
            }
            JSONObject body = new JSONObject().put("name", name).put("invite", invite).put("members", list)
                    .put("appendings", new JSONArray());
            JSONObject r = as(owner, "POST", "/api/groups", body.toString());
            return r.getJSONObject("body").getString("groupid");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Creates a real-name team: invite mode "admin", no direct members, and the invitees under
     * "appendings".
     */
    static String createTeamAs(long owner, String name, long... invitees) {
        try {
            JSONArray list = new JSONArray();
            for (long m : invitees) {
                list.put(String.valueOf(m));
            }
            JSONObject body = new JSONObject().put("name", name).put("invite", "admin").put("members", new JSONArray())
                    .put("appendings", list);
            return as(owner, "POST", "/api/groups", body.toString()).getJSONObject("body").getString("groupid");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A missing group makes getJSONObject throw, which surfaces as an AssertionError.
     */
    static JSONObject serverGroup(String gid) {
        try {
            return state().getJSONObject("groups").getJSONObject(gid);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The ids of a member list as the stand-in shows it (objects with "id", or plain ids). */
    static java.util.Set<Long> ids(JSONArray arr) {
        // A null array, as optJSONArray gives for a missing key, yields an empty set.
        java.util.Set<Long> out = new java.util.HashSet<>();
        if (arr == null) {
            return out;
        }
        for (int i = 0; i < arr.length(); i++) {
            Object o = arr.opt(i);
            // Objects give their "id" (0 if absent); anything else is parsed from its text, so 42
            // and "42" both give 42.
            out.add(o instanceof JSONObject ? ((JSONObject) o).optLong("id") : Long.parseLong(String.valueOf(o)));
        }
        return out;
    }

    /** Lays the screen out and taps the list row that shows the text. */
    static void tapRow(Activity activity, ListView list, String text) {
        // Layout creates the child rows the search below reads.
        ContactJobsTest.layout(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            java.util.List<String> texts = new java.util.ArrayList<>();
            ContactJobsTest.collectTexts(list.getChildAt(i), texts);
            if (texts.contains(text)) {
                // Child index plus the first visible position is the adapter position: with
                // position 3 first on screen, child 2 is position 5.
                int pos = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
                // Runs the click's queued work before returning.
                AppHarness.idle();
                return;
            }
        }
        fail("no row " + text);
    }

    /**
     * Copies the bitmap's ARGB pixels row by row, binarizes them and reads any supported barcode;
     * the reader throws if none is found.
     */
    static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))))
                .getText();
    }
}
