package cn.com.dormetra;

import static cn.com.dormetra.AppHarness.as;
import static cn.com.dormetra.AppHarness.state;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import cn.com.dormetra.phonecall.ChatDatabase;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Conversation;
import cn.com.dormetra.phonecall.LinphoneService;
import cn.com.dormetra.phonecall.ParticipantStatus;
import cn.com.dormetra.ui.activity.ContactConfirmActivity;
import cn.com.dormetra.ui.activity.ContactDetailActivity;
import cn.com.dormetra.ui.activity.MainActivity;
import cn.com.dormetra.ui.activity.NewContactRequestActivity;
import cn.com.dormetra.ui.activity.SessionActivity;
import cn.com.dormetra.ui.activity.UrlHandlerActivity;
import cn.com.dormetra.ui.layout.QuickAlphabeticBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import unnamed.PrefsStore;

/** The contacts jobs through their screens, the second user played through the stand-in's /test/as hook. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

    @Before
    @After
    public void loggedOut() {
        resetApp();
    }

    /** The main screen's background sync brings the server's friends, remarks and stars into the app. */
    @Test
    public void contactsSyncOnMainStart() {
        long a = loginAs("13700000601", "Alice");
        long b = newUser("13700000602", "Bob");
        makeFriends(a, b);
        as(a, "PUT", "/api/contacts/" + b, "{\"star\":true}");
        startMain();
        assertTrue(AppHarness.waitFor(() -> Contact.getById(b) != null && Contact.getById(b).isStarred()));
        Contact bob = Contact.getById(b);
        assertEquals("Bob", bob.getNickname());
        assertEquals(ParticipantStatus.ACCEPTED, bob.getRelation());
        assertTrue(Contact.getFriends().contains(bob));
    }

    /** Contact list tab: friends under their pinyin letters, the alphabet bar jumps to a letter's section. */
    @Test
    public void contactListWithAlphabetBar() {
        long a = loginAs("13700000611", "Alice");
        long b = newUser("13700000612", "Bob");
        long z = newUser("13700000613", "张三");
        makeFriends(a, b);
        makeFriends(a, z);
        MainActivity main = startMain();
        ListView list = contactList(main);
        assertTrue(AppHarness.waitFor(() -> rowTexts(list).contains("张三") && rowTexts(list).contains("Bob")));
        QuickAlphabeticBar bar = main.findViewById(R.id.fast_scroller);
        assertEquals(List.of("↑", "B", "Z"), bar.letters);
        assertEquals(View.VISIBLE, bar.getVisibility());
        settle();
        layout(main);
        // a list one row high shows the row it was moved to: past the headers, "B", Bob, to "Z"
        layout(list, 480, 40);
        touch(bar, 2);
        assertEquals("Z", ((TextView) main.findViewById(R.id.fast_scroller_letter_hint)).getText().toString());
        layout(list, 480, 40);
        assertEquals(list.getHeaderViewsCount() + 2, list.getFirstVisiblePosition());
    }

    /** Search box of the contact list: pinyin initials find the friend, others drop out. */
    @Test
    public void searchContacts() {
        long a = loginAs("13700000621", "Alice");
        long b = newUser("13700000622", "Bob");
        long z = newUser("13700000623", "张三");
        makeFriends(a, b);
        makeFriends(a, z);
        MainActivity main = startMain();
        ListView list = contactList(main);
        assertTrue(AppHarness.waitFor(() -> rowTexts(list).contains("张三") && rowTexts(list).contains("Bob")));
        ((EditText) main.findViewById(R.id.location_search)).setText("zs");
        AppHarness.idle();
        ListView after = contactList(main);
        assertTrue(rowTexts(after).contains("张三"));
        assertFalse(rowTexts(after).contains("Bob"));
    }

    /**
     * Look the other user up by phone number, open the card, send the request; the other user
     * accepts and the friend appears in the app's contact list.
     */
    @Test
    public void findAndAddFriend() throws Exception {
        long a = loginAs("13700000631", "Alice");
        long b = newUser("13700000632", "Bob");
        MainActivity main = startMain();

        NewContactRequestActivity add = Robolectric.buildActivity(NewContactRequestActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.countryInput)).setText("86");
        ((EditText) add.findViewById(R.id.phoneInput)).setText("13700000632");
        assertTrue(add.findViewById(R.id.addButton).isEnabled());
        add.findViewById(R.id.addButton).performClick();
        Intent detail = waitStarted(add, ContactDetailActivity.class);
        assertEquals(b, detail.getLongExtra("contact_id", -1));

        ContactDetailActivity card = Robolectric.buildActivity(ContactDetailActivity.class, detail).setup().get();
        View addButton = card.findViewById(R.id.add_bt);
        assertEquals(View.VISIBLE, addButton.getVisibility());
        addButton.performClick();
        Intent confirm = waitStarted(card, ContactConfirmActivity.class);

        ContactConfirmActivity send = Robolectric.buildActivity(ContactConfirmActivity.class, confirm).setup().get();
        assertEquals("我是Alice", ((EditText) send.findViewById(R.id.message_input)).getText().toString());
        send.onOptionsItemSelected(new RoboMenuItem(R.id.action_send_confirm));
        assertTrue(AppHarness.waitFor(send::isFinishing));
        assertEquals(ParticipantStatus.SEND_PENDING, Contact.getById(b).getRelation());
        assertTrue(state().getJSONObject("users").getJSONObject(String.valueOf(a)).getJSONArray("requests")
                .toString().contains(String.valueOf(b)));

        as(b, "POST", "/api/contacts", "{\"userid\":\"" + a + "\",\"usertype\":\"PERSON\"}");
        assertTrue(AppHarness.waitFor(() -> Contact.getById(b).isAcceptedFriend(true)));
        assertTrue(AppHarness.waitFor(() -> rowTexts(contactList(main)).contains("Bob")));

        // a request that the server refuses (no such person): the progress closes and the screen stays
        ContactConfirmActivity refused = Robolectric.buildActivity(ContactConfirmActivity.class,
                new Intent(confirm).putExtra("contact_id", 999999999L)).setup().get();
        refused.onOptionsItemSelected(new RoboMenuItem(R.id.action_send_confirm));
        assertTrue(AppHarness.waitFor(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(refused.isFinishing());
    }

    /** Remark, star and delete from the friend's card. */
    @Test
    public void remarkStarAndDeleteFriend() throws Exception {
        long a = loginAs("13700000641", "Alice");
        long b = newUser("13700000642", "Bob");
        makeFriends(a, b);
        startMain();
        assertTrue(AppHarness.waitFor(() -> Contact.getById(b) != null && Contact.getById(b).isAcceptedFriend(true)));
        ContactDetailActivity card = Robolectric.buildActivity(ContactDetailActivity.class,
                new Intent().putExtra("contact_id", b)).setup().get();

        // remark
        popupItem(card, R.id.action_set_password);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText remark = findEditText(dialog.getWindow().getDecorView());
        remark.setText("Bobby");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHarness.waitFor(() -> "Bobby".equals(Contact.getById(b).getRemark())));
        assertEquals("Bobby", friendOnServer(a, b).optString("remark"));

        // star
        CheckBox follow = card.findViewById(R.id.follow_checkbox);
        follow.performClick();
        assertTrue(AppHarness.waitFor(() -> Contact.getById(b).isStarred()));
        assertEquals("true", friendOnServer(a, b).optString("star"));

        // delete
        popupItem(card, R.id.action_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHarness.waitFor(card::isFinishing));
        assertFalse(state().getJSONObject("users").getJSONObject(String.valueOf(a)).getJSONArray("friends")
                .toString().contains(String.valueOf(b)));
    }



    /**
     * A friend who accepted my request is called from his card; deleted, he leaves the list at once;
     * a chat with him then tips with a link that opens the friend-request dialog.
     */
    @Test
    public void acceptedFriendCalledThenDeleted() throws Exception {
        long a = loginAs("13700000691", "Alice");
        long b = newUser("13700000692", "Bob");
        MainActivity main = startMain();
        as(a, "POST", "/api/contacts", "{\"userid\":\"" + b + "\",\"usertype\":\"PERSON\"}");
        assertTrue(AppHarness.waitFor(() -> Contact.getById(b) != null
                && Contact.getById(b).getRelation() == ParticipantStatus.SEND_PENDING));
        as(b, "POST", "/api/contacts", "{\"userid\":\"" + a + "\",\"usertype\":\"PERSON\"}");
        assertTrue(AppHarness.waitFor(() -> rowTexts(contactList(main)).contains("Bob")));
        NewContactRequestActivity requests = Robolectric.buildActivity(NewContactRequestActivity.class).setup().get();
        assertFalse(rowTexts(requests.findViewById(R.id.contactListView)).contains("等待对方验证"));
        ListView requestRows = requests.findViewById(R.id.contactListView);
        assertEquals(View.GONE, requestRows.getAdapter().getView(0, null, requestRows).findViewById(R.id.user_remind).getVisibility());

        ContactDetailActivity card = card(b);
        card.findViewById(R.id.share_bt).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("正在发起呼叫...", String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

        popupItem(card, R.id.action_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHarness.waitFor(card::isFinishing));
        assertTrue(AppHarness.waitFor(() -> !rowTexts(contactList(main)).contains("Bob")));

        Conversation chat = Conversation.findByPeer(Contact.obtain(b, Contact.TYPE_PERSON), true);
        SessionActivity screen = Robolectric.buildActivity(SessionActivity.class,
                new Intent().putExtra("id", chat.getSessionId())).setup().get();
        ((EditText) screen.findViewById(R.id.chat_input_edit)).setText("hi");
        screen.findViewById(R.id.chat_send_button).performClick();
        ListView rows = screen.findViewById(R.id.chat_log_list);
        assertTrue(AppHarness.waitFor(() -> rows.getAdapter().getCount() > 0));
        TextView tip = rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows).findViewById(R.id.chat_row_text);
        URLSpan[] links = ((Spanned) tip.getText()).getSpans(0, tip.length(), URLSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(tip);
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals("addcontact://" + b, link.getDataString());
        Robolectric.buildActivity(UrlHandlerActivity.class, link).setup();
        assertEquals("好友验证", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    /** 新的朋友: once I accept Bob's request, his row asks nothing and keeps no request text. */
    @Test
    public void acceptedRequestRowAsksNothing() throws Exception {
        long a = loginAs("13700000693", "Alice");
        long b = newUser("13700000694", "Bob");
        startMain();
        as(b, "POST", "/api/contacts", "{\"userid\":\"" + a + "\",\"usertype\":\"PERSON\"}");
        assertTrue(AppHarness.waitFor(() -> Contact.getById(b) != null && Contact.getById(b).getRelation() != null));
        NewContactRequestActivity requests = Robolectric.buildActivity(NewContactRequestActivity.class).setup().get();
        ListView list = requests.findViewById(R.id.contactListView);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.user_list_icon).performClick();
        assertTrue(AppHarness.waitFor(() -> Contact.getById(b).getRelation() == ParticipantStatus.RECV_ACCEPTED));
        row = list.getAdapter().getView(0, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.user_list_icon).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.user_remind).getVisibility());
        assertEquals("已添加", ((TextView) row.findViewById(R.id.user_list_status)).getText().toString());
    }

    /** Country code for the lookup: SelectCountryActivity's letter bar jumps to "R", picking 日本 fills +81 in. */
    @Test
    public void selectCountry() {
        offline("13700000681");
        NewContactRequestActivity add = Robolectric.buildActivity(NewContactRequestActivity.class).setup().get();
        add.findViewById(R.id.txtCountryCode).performClick();
        Intent pick = waitStarted(add, cn.com.dormetra.ui.activity.SelectCountryActivity.class);
        cn.com.dormetra.ui.activity.SelectCountryActivity select =
                Robolectric.buildActivity(cn.com.dormetra.ui.activity.SelectCountryActivity.class, pick).setup().get();
        ListView list = select.findViewById(R.id.lv_country);
        QuickAlphabeticBar bar = select.findViewById(R.id.quickAlphabeticBar);
        layout(select);
        layout(list, 480, 40);
        touch(bar, bar.letters.indexOf("R"));
        layout(list, 480, 40);
        cn.com.dormetra.entity.Country first = (cn.com.dormetra.entity.Country) list.getItemAtPosition(list.getFirstVisiblePosition());
        assertEquals('R', (char) first.getFirstPinyinChar());
        assertTrue(((cn.com.dormetra.entity.Country) list.getItemAtPosition(list.getFirstVisiblePosition() - 1)).getFirstPinyinChar() < 'R');

        int japan = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if ("日本".equals(((cn.com.dormetra.entity.Country) list.getItemAtPosition(i)).getCountry())) {
                japan = i;
            }
        }
        list.performItemClick(null, japan, japan);
        assertTrue(select.isFinishing());
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals("81", ((EditText) add.findViewById(R.id.countryInput)).getText().toString());
        assertEquals("日本", ((TextView) add.findViewById(R.id.txtCountryCode)).getText().toString());
    }

    // ---- rules the jobs rest on

    /** Sorting and sections of the contact list: starred first, then by pinyin initial, remark before nickname, '#' for the rest. */
    @Test
    public void contactSortingAndPinyinSections() {
        offline("13700000651");
        Contact zhang = friend(10020000001L, "张三");
        Contact bob = friend(10020000002L, "Bob");
        Contact bobLower = friend(10020000003L, "bob");
        Contact aming = friend(10020000004L, "阿明");
        Contact li = friend(10020000005L, "李四");
        li.setRemark("Zed");
        Contact digits = friend(10020000006L, "123");
        bob.setStarred(true);
        assertEquals('Z', (char) zhang.getIndexLetter());
        assertEquals('Z', (char) li.getIndexLetter());
        assertEquals('#', (char) digits.getIndexLetter());
        assertEquals("ZS", unnamed.PinyinUtils.toPinyinString("张三"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        unnamed.ContactListAdapter2 adapter = new unnamed.ContactListAdapter2(activity,
                new ArrayList<>(Contact.getFriends()), new ArrayList<>(Contact.getStarred()));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getSectionCount(); i++) {
            titles.add(adapter.getSectionTitle(i));
        }
        assertEquals(List.of("★关注好友", "#", "A", "B", "Z"), titles);
        assertEquals(List.of(bob, bobLower), adapter.getSectionItems(3));
        assertEquals(List.of(li, zhang), adapter.getSectionItems(4));
        assertEquals("Zed", li.getNameOrDefault());
        // "Z" starts after the starred section, '#', "A" and "B" with their headers: 2 + 2 + 2 + 3
        assertEquals(9, adapter.getSectionPosition("Z"));
        assertEquals(-1, adapter.getSectionPosition("Q"));
        assertSame(li, adapter.getItem(10));
    }

    /** Friend relation transitions of ParticipantStatus as requests are sent, received and answered. */
    @Test
    public void relationTransitions() throws Exception {
        offline("13700000652");
        // I ask, the peer accepts later
        Contact asked = Contact.obtainOrCreate(10020000011L, Contact.TYPE_PERSON, false, false);
        asked.onAcceptResponse(new JSONObject().put("desc", "pending"), "hello");
        assertEquals(ParticipantStatus.SEND_PENDING, asked.getRelation());
        assertFalse(Contact.getFriends().contains(asked));
        asked.onRequestResponse(new JSONObject().put("desc", "ok"));
        assertEquals(ParticipantStatus.SEND_ACCEPTED, asked.getRelation());
        assertTrue(Contact.getFriends().contains(asked));
        assertTrue(asked.isAcceptedFriend(true));
        assertTrue(asked.isAcceptedFriend(false));

        // the peer asks, I accept
        Contact asking = Contact.obtainOrCreate(10020000012L, Contact.TYPE_PERSON, false, false);
        asking.onRequestResponse(new JSONObject().put("desc", "").put("comment", "hi"));
        assertEquals(ParticipantStatus.RECV_PENDING_UNREAD, asking.getRelation());
        assertTrue(asking.getRelation().isAwaitingAcceptance());
        asking.onAcceptResponse(new JSONObject().put("desc", "ok"), null);
        assertEquals(ParticipantStatus.RECV_ACCEPTED, asking.getRelation());
        assertTrue(asking.isAcceptedFriend(false));
        assertTrue(asking.isConnected());

        // the server answers "ok" at once (the peer had asked me first)
        Contact mutual = Contact.obtainOrCreate(10020000013L, Contact.TYPE_PERSON, false, false);
        mutual.onAcceptResponse(new JSONObject().put("desc", "ok"), "");
        assertEquals(ParticipantStatus.SEND_ACCEPTED, mutual.getRelation());

        // codes as the database stores them
        assertNull(ParticipantStatus.fromCode(-1));
        mutual.setRelationCode(0x301);
        assertEquals(ParticipantStatus.PEER_REMOVED, mutual.getRelation());
        assertTrue(mutual.getRelation().isRejected());
        assertFalse(Contact.getFriends().contains(mutual));
        mutual.setRelation(null);
        assertEquals(-1, mutual.getRelationStatus());
    }

    /** syncContacts: listed friends, pending and broken requests, unlisted friends dropped, low ids ignored. */
    @Test
    public void syncContactsRules() throws Exception {
        offline("13700000653");
        Contact gone = Contact.obtainOrCreate(10020000021L, Contact.TYPE_PERSON, false, false);
        gone.setRelation(ParticipantStatus.ACCEPTED);
        JSONObject reply = new JSONObject("{\"flag\":\"7\",\"contacts\":["
                + "{\"id\":10020000022,\"type\":\"PERSON\",\"nickname\":\"Eve\",\"remark\":\"E\",\"star\":\"true\"},"
                + "{\"id\":5,\"nickname\":\"low\"}],"
                + "\"appendings\":[{\"id\":10020000023,\"action\":\"request\"},{\"id\":10020000024,\"action\":\"break\"}]}");
        Contact.syncContacts(reply);
        Contact eve = Contact.getById(10020000022L);
        assertEquals(ParticipantStatus.ACCEPTED, eve.getRelation());
        assertEquals("E", eve.getRemark());
        assertTrue(eve.isStarred());
        assertNull(Contact.getById(5));
        assertEquals(ParticipantStatus.SEND_PENDING, Contact.getById(10020000023L).getRelation());
        assertEquals(ParticipantStatus.PEER_REMOVED, Contact.getById(10020000024L).getRelation());
        assertNull(gone.getRelation());
        assertFalse(Contact.getFriends().contains(gone));
        assertEquals("7", PrefsStore.getContactListServerFlag(null));
    }

    /** Error paths: a number of the wrong form asks nothing; an unknown number says nothing was found. */
    @Test
    public void lookupErrors() {
        loginAs("13700000661", "Alice");
        NewContactRequestActivity add = Robolectric.buildActivity(NewContactRequestActivity.class).setup().get();
        EditText phone = add.findViewById(R.id.phoneInput);
        phone.setText("123 456-78");
        assertFalse(add.findViewById(R.id.addButton).isEnabled());
        ((EditText) add.findViewById(R.id.countryInput)).setText("86");
        phone.setText("1234567890123456");
        add.findViewById(R.id.addButton).performClick();
        AlertDialog invalid = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(invalid);
        assertEquals(add.getString(R.string.error_invalid_format), shadowOf(invalid).getMessage().toString());

        phone.setText("13799999999");
        add.findViewById(R.id.addButton).performClick();
        assertTrue(AppHarness.waitFor(() -> add.getString(R.string.search_failed_no_result)
                .equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()))));
        assertNull(shadowOf(add).getNextStartedActivity());
    }

    /** Buttons and menu of a card follow the relation: a stranger gets "add", a friend gets call and chat, my own card none. */
    @Test
    public void cardButtonsFollowRelation() {
        long a = loginAs("13700000671", "Alice");
        long b = newUser("13700000672", "Bob");
        long c = newUser("13700000673", "Carol");
        makeFriends(a, b);
        startMain();
        assertTrue(AppHarness.waitFor(() -> Contact.getById(b) != null && Contact.getById(b).isAcceptedFriend(true)));
        ContactDetailActivity friendCard = card(b);
        assertEquals(View.GONE, friendCard.findViewById(R.id.add_bt).getVisibility());
        assertEquals(View.VISIBLE, friendCard.findViewById(R.id.call_bt).getVisibility());
        assertTrue(friendCard.onCreateOptionsMenu(new org.robolectric.fakes.RoboMenu(friendCard)));

        ContactDetailActivity strangerCard = card(c);
        assertEquals(View.VISIBLE, strangerCard.findViewById(R.id.add_bt).getVisibility());
        assertEquals(View.GONE, strangerCard.findViewById(R.id.call_bt).getVisibility());
        assertFalse(strangerCard.onCreateOptionsMenu(new org.robolectric.fakes.RoboMenu(strangerCard)));

        ContactDetailActivity own = card(a);
        assertEquals(View.INVISIBLE, own.findViewById(R.id.add_bt).getVisibility());
        assertEquals(View.INVISIBLE, own.findViewById(R.id.call_bt).getVisibility());
    }

    // ---- helpers

    /**
     * The fake clock of the last test. Robolectric starts each test's clock from zero again while
     * the push thread lives on and waits for the clock to pass the time it last read.
     */
    private static long lastClock;

    static void resetApp() {
        long now = SystemClock.elapsedRealtime();
        if (now < lastClock) {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(lastClock - now + 1000));
        }
        if (ChatDatabase.isInitialized()) {
            PhoneCallApplication.logout();
            // the push thread closes the old user's socket on its next round; a login before that
            // would find the old socket still identified
            AppHarness.releasePushKeeper();
            assertTrue(AppHarness.waitFor(() -> !unnamed.PushClient.isOnline()));
        }
        lastClock = SystemClock.elapsedRealtime();
    }

    static long loginAs(String mobile, String nickname) {
        AppHarness.login(mobile);
        long id = Contact.self.getId();
        as(id, "PUT", "/api/users/" + id, "{\"nickname\":\"" + nickname + "\"}");
        Contact.self.setNickname(nickname);
        return id;
    }


    /** A logged-out app with its database open for the mobile, as after a login without the network. */
    static void offline(String mobile) {
        PrefsStore.saveMobile(mobile);
        PrefsStore.saveCountryCode("86");
        ChatDatabase.init();
    }

    static Contact friend(long id, String nickname) {
        Contact c = Contact.obtainOrCreate(id, Contact.TYPE_PERSON, false, false);
        c.setNickname(nickname);
        c.setRelation(ParticipantStatus.ACCEPTED);
        return c;
    }

    static ContactDetailActivity card(long id) {
        return Robolectric.buildActivity(ContactDetailActivity.class, new Intent().putExtra("contact_id", id))
                .setup().get();
    }

    static MainActivity startMain() {
        // a phone's screen is in touch mode: no list gets a selection of its own
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        if (!LinphoneService.isReady()) {
            Robolectric.buildService(LinphoneService.class).create();
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static long newUser(String mobile, String nickname) {
        return AppHarness.hook("POST", "/test/users", "{\"mobile\":\"0086" + mobile + "\",\"nickname\":\"" + nickname + "\"}")
                .optLong("userID");
    }

    static void makeFriends(long a, long b) {
        as(a, "POST", "/api/contacts", "{\"userid\":\"" + b + "\",\"usertype\":\"PERSON\"}");
        as(b, "POST", "/api/contacts", "{\"userid\":\"" + a + "\",\"usertype\":\"PERSON\"}");
    }

    /** The friend as the server lists it to the user a. */
    static JSONObject friendOnServer(long a, long b) throws Exception {
        org.json.JSONArray list = as(a, "GET", "/api/contacts", null).getJSONObject("body").getJSONArray("contacts");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optLong("id") == b) {
                return list.getJSONObject(i);
            }
        }
        return new JSONObject();
    }

    static Intent waitStarted(Activity from, Class<?> target) {
        final Intent[] found = new Intent[1];
        AppHarness.waitFor(() -> {
            Intent next;
            while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(target.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        assertNotNull(target.getSimpleName() + " started", found[0]);
        return found[0];
    }

    static ListView contactList(Activity main) {
        return main.findViewById(R.id.contactListView);
    }

    /** The texts of the list's rows (headers and items) as the adapter builds them. */
    static List<String> rowTexts(ListView list) {
        List<String> out = new ArrayList<>();
        if (list.getAdapter() == null) {
            return out;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            collectTexts(row, out);
        }
        return out;
    }

    static void collectTexts(View v, List<String> out) {
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    static EditText findEditText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** Opens the card's menu popup and taps one of its items. */
    static void popupItem(ContactDetailActivity card, int itemId) {
        card.onOptionsItemSelected(new RoboMenuItem(R.id.action_menu));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(itemId).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        AppHarness.idle();
    }

    /** Lets the batched change events and the list's delayed refreshes run out. */
    static void settle() {
        for (int i = 0; i < 4; i++) {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(600));
            AppHarness.idle();
        }
    }

    static void layout(Activity activity) {
        layout(activity.getWindow().getDecorView(), 480, 800);
    }

    static void layout(View root, int w, int h) {
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
    }

    /** A finger down on the bar's slot of the letter at index. */
    static void touch(QuickAlphabeticBar bar, int index) {
        float y = bar.getHeight() * (index + 0.5f) / bar.letters.size();
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, y, 0));
    }
}
