package cn.com.dormetra;

import static org.junit.Assert.*;

import cn.com.dormetra.phonecall.ChatDatabase;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.ChatMessage;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Conversation;
import cn.com.dormetra.phonecall.Session;
import cn.com.dormetra.ui.entity.CallItemHolder;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.PrefsStore;

/** The rules the chat jobs rest on: unread counting, the per-session queries, applications and their group. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {
    private static int accounts;

    @Before
    public void freshDatabase() {
        if (ChatDatabase.isInitialized()) {
            PhoneCallApplication.logout(); // a session of an earlier test: the app's own reset
        }
        PrefsStore.saveMobile(String.format("1390090%04d", ++accounts));
        ChatDatabase.init();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Conversation withPeer(long id) {
        return Conversation.findByPeer(Contact.obtain(id, Contact.TYPE_PERSON), true);
    }

    private static ArrayList<ChatMessage> stored(Conversation conv) {
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_YEAR, 1);
        return ChatDatabase.loadRecentChatLogs(conv, later, 0);
    }

    /** Restart as the app does: caches dropped, everything read back from the database. */
    private static void reload() {
        ChatDatabase.shutdown();
        ChatDatabase.init();
    }

    @Test
    public void unreadCountsFollowMessageStatus() {
        Conversation a = withPeer(10010000071L);
        Conversation b = withPeer(10010000072L);
        Contact peerA = a.getPeer();
        int total = Conversation.getTotalUnread();
        ChatMessage a1 = ChatMessage.createTextMessage(a, now(), peerA, "one", 11, 1);
        ChatMessage.createTextMessage(a, now(), peerA, "two", 11, 2);
        ChatMessage.createTextMessage(a, now(), peerA, "seen", 12, 3); // received while the chat was open
        ChatMessage.createTextMessage(b, now(), b.getPeer(), "other", 11, 4);
        assertEquals(2, a.getUnreadCount());
        assertEquals(1, b.getUnreadCount());
        assertEquals(total + 3, Conversation.getTotalUnread());

        a1.markRead();
        assertEquals(1, a.getUnreadCount());
        assertEquals(total + 2, Conversation.getTotalUnread());

        a.markAllRead();
        assertEquals(0, a.getUnreadCount());
        assertEquals(1, b.getUnreadCount());
        assertEquals(total + 1, Conversation.getTotalUnread());
        for (ChatMessage m : stored(a)) {
            assertEquals(12, m.getStatus());
        }

        reload(); // counts come back from the stored statuses
        assertEquals(0, Conversation.findByPeer(Contact.getById(10010000071L), false).getUnreadCount());
        assertEquals(1, Conversation.findByPeer(Contact.getById(10010000072L), false).getUnreadCount());
    }

    @Test
    public void chatLogQueriesKeepToTheirSessionAndValues() {
        Conversation a = withPeer(10010000081L);
        Conversation b = withPeer(10010000082L);
        String quoted = "it's \"quoted\"; -- not SQL";
        ChatMessage.createTextMessage(a, now(), a.getPeer(), quoted, 11, 777);
        ChatMessage.createTextMessage(b, now(), b.getPeer(), "kept", 11, 778);

        assertTrue(ChatDatabase.getInstance().hasChatLogWithEx0(777)); // a second push of msg 777 is dropped
        assertFalse(ChatDatabase.getInstance().hasChatLogWithEx0(779));
        assertEquals(quoted, stored(a).get(0).getDisplayText(false));

        a.clearHistory();
        assertEquals(1, stored(a).size()); // only the note that the history was cleared
        assertEquals(0, a.getUnreadCount());
        assertEquals("kept", stored(b).get(0).getDisplayText(false));
        assertEquals(1, b.getUnreadCount());
    }

    @Test
    public void applicationIsKeptWithItsGroup() {
        ChatGroup group = new ChatGroup("g-apply", "Apply");
        group.setChatid("4242");
        group.setOwner(Contact.self); // applications go to the owner
        ChatDatabase.getInstance().saveGroup(group);
        ArrayList<CallItemHolder> items = new ArrayList<>();
        items.add(new CallItemHolder(Contact.obtain(10010000091L, Contact.TYPE_PERSON)));
        Session.create(group, Contact.obtain(10010000092L, Contact.TYPE_PERSON), items);
        Session session = Session.findByTypeAndStatus(group, true).get(0);
        assertEquals("g-apply", session.getTypeName());
        assertSame(session, Session.getById(session.getId()));

        reload();
        ChatGroup again = ChatGroup.findGroupById("g-apply");
        assertNotNull(again);
        ArrayList<Session> back = Session.findByTypeAndStatus(again, true);
        assertEquals(1, back.size());
        assertEquals(10010000091L, back.get(0).getItems().get(0).getItem().getId());
        assertEquals(10010000092L, back.get(0).getDevice().getId());
    }
}
