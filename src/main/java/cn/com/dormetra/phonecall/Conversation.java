/*
 * Keeps the in-memory state of each chat session: which party it belongs to (a group, a single
 * peer or an address pair), its subject, last message and unread count. Sessions live in one
 * static map keyed by session id, and a conversation enters it only through setSessionId. The find
 * methods look up that map by identity or address and can persist new sessions through
 * ChatDatabase. Each state change is posted with an event code to one shared batching dispatcher
 * that listeners subscribe to. The static unread total is changed only inside setUnreadCount,
 * which keeps it equal to the sum of the per-session deltas applied since the last reset.
 */
package cn.com.dormetra.phonecall;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import junit.framework.Assert;

import unnamed.AppContext;
import unnamed.BatchedNotifier;
import unnamed.FileLogger;

public final class Conversation implements Comparable {

	/**
	 * Running sum of the unread deltas from every setUnreadCount call; reset sets it back to zero.
	 */
	private static int totalUnread = 0;
	/**
	 * One instance serves every post call and every listener registration in this class.
	 */
	static EventDispatcher dispatcher = new EventDispatcher();

	/**
	 * Maps session id to conversation; compound check-then-act steps lock on this map, not only on
	 * its own concurrency.
	 */
	private static ConcurrentHashMap<Integer, Conversation> conversations =
			new ConcurrentHashMap<>();

	/**
	 * -1 means the session has not yet been given an id; ensureSaved and setSessionId both test
	 * for it.
	 */
	int sessionId = -1;
	private ChatGroup contact = null;
	private Contact peer = null;
	private Contact.Pair2 addressInfo = null;
	private String subject;
	private ChatMessage lastMessage = null;
	private int unreadCount = 0;
	/**
	 * Lazily filled by hasUnreadMessages; null means not yet loaded, so addMessage skips its
	 * increment until a query has run.
	 */
	Integer cachedUnreadCount = null;

	@Override
	public final int compareTo(Object another) {
		return compareByLastMessage((Conversation) another);
	}

	private Conversation(Contact.Pair2 addressInfo) {
		this.addressInfo = addressInfo;
		validate();
	}

	private Conversation(Contact peer) {
		this.peer = peer;
		validate();
	}

	private Conversation(ChatGroup contact) {
		this.contact = contact;
		validate();
	}

	/**
	 * When a group is given, the peer argument is dropped; an address pair passed together with a
	 * group still fails validate.
	 */
	private Conversation(ChatGroup contact, Contact peer, Contact.Pair2 addressInfo) {
		this.contact = contact;
		this.peer = this.contact != null ? null : peer;
		this.addressInfo = addressInfo;
		validate();
	}

	public static Conversation create(ChatGroup contact, Contact peer, Contact.Pair2 addressInfo) {
		return new Conversation(contact, peer, addressInfo);
	}

	/**
	 * Enforces, through junit assertions that throw, that exactly one of peer, group or address
	 * pair is set, with peer checked first.
	 */
	private void validate() {
		if (peer != null) {
			Assert.assertNull(contact);
			Assert.assertNull(addressInfo);
		} else if (contact != null) {
			Assert.assertNull(addressInfo);
		} else {
			Assert.assertNotNull(addressInfo);
		}
	}

	public final int getSessionId() {
		return sessionId;
	}

	/**
	 * Re-keys the map entry: the old key is removed (the -1 placeholder for a new session) before
	 * the new one is put. Event 1 is posted only on the first move away from -1.
	 */
	public final void setSessionId(int newSessionId) {
		if (this.sessionId == newSessionId) {
			return;
		}

		synchronized (conversations) {
			conversations.remove(this.sessionId);
			boolean isNew = (this.sessionId == -1);
			this.sessionId = newSessionId;
			conversations.put(this.sessionId, this);

			if (isNew) {
				dispatcher.post(this, 1);
			}
		}
	}

	public final boolean hasContact() {
		return (contact != null);
	}

	public final boolean hasPeer() {
		return (peer != null);
	}

	public final boolean hasAddressInfo() {
		return (addressInfo != null);
	}

	public final ChatGroup getContact() {
		return contact;
	}

	public final void setContact(ChatGroup contact) {
		this.contact = contact;
	}

	public final Contact getPeer() {
		return peer;
	}

	public final void setPeer(Contact peer) {
		this.peer = peer;
	}

	public final void setAddressInfo(Contact.Pair2 addressInfo) {
		this.addressInfo = addressInfo;
	}

	public final String getContactName() {
		return (contact == null) ? null : contact.getId();
	}

	public final long getPeerId() {
		return (peer == null) ? -1 : peer.getId();
	}

	public final String getAddressDisplay() {
		return (addressInfo == null) ? null : addressInfo.first;
	}

	public final String getAddressSecondary() {
		return (addressInfo == null) ? null : addressInfo.second;
	}

	public final ChatMessage getLastMessage() {
		return lastMessage;
	}

	public final void setLastMessage(ChatMessage lastMessage) {
		if (this.lastMessage != lastMessage) {
			this.lastMessage = lastMessage;
			dispatcher.post(this);
		}
	}

	/**
	 * Type codes of 1000 and above are the rows hasUnreadMessages counts, so the cache is kept in
	 * step without a new query; event 201 is posted for every non-null message.
	 */
	public final void addMessage(ChatMessage msg) {
		if (msg != null) {
			if (msg.getType() >= 1000 && cachedUnreadCount != null) {
				++cachedUnreadCount;
			}

			if (msg.isUnread())
				adjustUnread(1);

			dispatcher.post(this, 201, msg);
		}
	}

	public final void onStatusChanged(ChatMessage msg, int oldStatus, int newStatus) {

		if (msg != null) {

			// status 11 marks an unread message, 12 a read one
			if (oldStatus == 11 && newStatus == 12) {
				adjustUnread(-1);
				dispatcher.post(this, 203, msg);
			} else if (oldStatus != 11 && newStatus == 11) {
				adjustUnread(1);
				dispatcher.post(this, 203, msg);
			} else if (oldStatus == 0 && newStatus == 2) {
				dispatcher.post(this, 205, msg);
			} else if (oldStatus == 0 && newStatus == 1) {
				dispatcher.post(this, 206, msg);
			} else {
				dispatcher.post(this, 209, msg);
			}

		}
	}

	public final void notifyMessage(ChatMessage msg) {
		if (msg != null) {
			dispatcher.post(this, 207, msg);
		}
	}

	/**
	 * Counts the rows for this session with type at least 1000 and caches the result. For example,
	 * 3 matching rows store 3 and return true; later calls use the cache until clearHistory resets
	 * it.
	 */
	public final boolean hasUnreadMessages() {
		if (cachedUnreadCount != null)
			return (cachedUnreadCount > 0);

		ChatDatabase cdb = ChatDatabase.getInstance();

		String selection = String.format(
				"%s = ? AND %s >= ?",
				"session_id",
				"type");

		String[] selectionArgs = {
				Integer.toString(this.sessionId),
				Integer.toString(1000)
		};

		Cursor c = cdb.queryChatLogs(selection, selectionArgs);
		cachedUnreadCount = c.getCount();
		c.close();

		return (cachedUnreadCount > 0);
	}

	/**
	 * Deletes the stored rows, posts 204, then records a self-authored notice as the new last
	 * message.
	 */
	public final void clearHistory() {

		ChatDatabase cdb = ChatDatabase.getInstance();
		String selection = String.format("%s = ?", "session_id");
		String[] selectionArgs = {Integer.toString(this.sessionId)};
		cdb.deleteChatspecs(selection, selectionArgs);

		dispatcher.post(this, 204);

		ChatMessage cm = ChatMessage.createSelfNow(this);
		cm.setContent(new ChatMessage.RichTextContent("您已清除会议记录"));
		cm.register();

		// Going through setUnreadCount keeps the static total in step; lastMessage is assigned
		// directly, so no extra event is posted for it.
		this.setUnreadCount(0);
		this.lastMessage = cm;
		this.cachedUnreadCount = 0;
	}

	public final String getSubject() {
		return subject;
	}

	/**
	 * With save false only memory changes and listeners are notified; with true the session row is
	 * also updated.
	 */
	public final void setSubject(String subject, boolean save) {
		if (AppContext.equalsSafe(this.subject, subject)) {
			return;
		}

		this.subject = subject;
		dispatcher.post(this);

		if (save) {
			ChatDatabase cdb = ChatDatabase.getInstance();
			cdb.updateSession(this);
		}
	}

	public final int getUnreadCount() {
		return unreadCount;
	}

	public static int getTotalUnread() {
		return totalUnread;
	}

	/**
	 * Applies the difference to the static total: going from 5 to 2 gives a delta of -3, so the
	 * total also drops by 3. Event 101 follows.
	 */
	public final void setUnreadCount(int newCount) {

		if (this.unreadCount == newCount) {
			return;
		}

		int delta = newCount - this.unreadCount;
		totalUnread += delta;
		this.unreadCount = newCount;

		dispatcher.post(this, 101);

	}

	private void adjustUnread(int delta) {

		Assert.assertTrue(delta == -1 || delta == 1);
		setUnreadCount(this.unreadCount + delta);
	}

	/**
	 * Rewrites status 11 to 12 for this session and lowers the count by the number of rows
	 * changed. With unreadCount 4 and 3 rows updated, the count becomes 1.
	 */
	public final void markAllRead() {

		if (this.unreadCount != 0) {

			ChatMessage.markSessionUnread(this);
			ChatDatabase cdb = ChatDatabase.getInstance();

			// Status 11 is formatted into the SQL text, while the session id is bound as an
			// argument.
			String selection = String.format(Locale.getDefault(),
					"%s = ? AND %s = %d",
					"session_id",
					"status",
					11);

			String[] selectionArgs = {Long.toString(this.sessionId)};

			ContentValues values = new ContentValues();
			values.put("status", 12);

			int numRowsUpdated = cdb.updateChatLogs(selection, selectionArgs, values);

			if (numRowsUpdated > 0) {
				int delta = -numRowsUpdated;
				if (delta != 0) {
					setUnreadCount(this.unreadCount + delta);
					dispatcher.post(this, 203);
				}
			}
		}
	}

	/**
	 * Name order: peer name, else group display name, else the second address field, falling back
	 * to the first when the second is null or empty.
	 */
	public final String getDisplayName() {
		validate();

		if (peer != null)
			return peer.getNameOrDefault();
		else if (contact != null)
			return contact.getDisplayName();
		else {
			String ret = addressInfo.second;
			return (ret == null || ret.length() <= 0) ? addressInfo.first : ret;
		}

	}

	/**
	 * A conversation with no last message sorts before one that has one; otherwise the message
	 * timestamps decide.
	 */
	public final int compareByLastMessage(Conversation another) {

		if (this.lastMessage == null && another.lastMessage == null)
			return 0;
		else if (this.lastMessage == null)
			return -1;
		else if (another.lastMessage == null)
			return 1;

		return this.lastMessage.getTimestamp().compareTo(another.lastMessage.getTimestamp());
	}

	public static void addListener(BatchedNotifier.Listener<Conversation> listener) {
		dispatcher.addListener(listener);
	}

	public static void removeListener(BatchedNotifier.Listener<Conversation> listener) {
		dispatcher.removeListener(listener);
	}

	/**
	 * Returns the map's live values view, so it reflects later inserts and removals.
	 */
	public static Collection<Conversation> getAll() {
		return conversations.values();
	}

	/**
	 * Returns null while the database is not initialized, even if the map holds entries.
	 */
	public static Conversation findById(int id) {

		synchronized (conversations) {

			if (!ChatDatabase.isInitialized())
				return null;

			return conversations.get(id);
		}
	}

	/**
	 * Saves only objects still holding the -1 id; already saved ones are left alone.
	 */
	private static void ensureSaved(Conversation conv) {

		if (conv.sessionId < 0) {
			ChatDatabase cdb = ChatDatabase.getInstance();
			cdb.saveSession(conv);
		}
	}

	/**
	 * Matches by reference, not equals. A newly created conversation is not added to the map here;
	 * it appears there only once setSessionId gives it a new id.
	 */
	public static Conversation findByPeer(Contact peer, boolean create) {

		if (peer == null || !ChatDatabase.isInitialized())
			return null;

		synchronized (conversations) {

			for (Conversation conv : conversations.values()) {
				if (conv.peer == peer) {
					if (create) {
						ensureSaved(conv);
					}
					return conv;
				}
			}

			if (create) {
				Conversation conv = new Conversation(peer);
				ChatDatabase cdb = ChatDatabase.getInstance();
				cdb.saveSession(conv);
				return conv;
			}
			return null;
		}
	}


	public static Conversation findByContact(ChatGroup contact, boolean create) {

		if (contact == null || !ChatDatabase.isInitialized())
			return null;

		synchronized (conversations) {

			for (Conversation conv : conversations.values()) {
				if (conv.contact == contact) {
					if (create) {
						ensureSaved(conv);
					}
					return conv;
				}
			}

			if (create) {
				Conversation conv = new Conversation(contact);
				ChatDatabase cdb = ChatDatabase.getInstance();
				cdb.saveSession(conv);
				return conv;
			}
			return null;
		}
	}

	/**
	 * Unlike findByPeer and findByContact, this method has no create flag: a missing address
	 * always leads to a new saved conversation.
	 */
	public static Conversation findByAddress(Contact.Pair2 addressInfo) {

		if (!ChatDatabase.isInitialized())
			return null;

		synchronized (conversations) {

			for (Conversation conv : conversations.values()) {
				if (AppContext.equalsSafe(addressInfo, conv.addressInfo)) {
					ensureSaved(conv);
					return conv;
				}
			}
			Conversation conv = new Conversation(addressInfo);
			ChatDatabase cdb = ChatDatabase.getInstance();
			cdb.saveSession(conv);
			return conv;
		}

	}

	/**
	 * Leaves the dispatcher and its listeners untouched.
	 */
	public static void reset() {
		totalUnread = 0;
		conversations.clear();
	}

	/**
	 * Zeroing the unread count first takes this session's share out of the static total before its
	 * row and map entry are removed. Event 2 is posted after the lock is released.
	 */
	public static void delete(Conversation conv) {
		FileLogger.debug();

		if (conv == null)
			return;

		synchronized (conversations) {
			conv.setUnreadCount(0);
			ChatDatabase cdb = ChatDatabase.getInstance();
			cdb.deleteSession(conv);
			conversations.remove(conv.sessionId);
		}

		dispatcher.post(conv, 2);
	}

	/**
	 * Identity is the session id alone, so two conversations that both still hold -1 compare
	 * equal.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof Conversation) {
			return sessionId == ((Conversation) obj).sessionId;
		} else {
			return false;
		}
	}

	static final class EventDispatcher extends BatchedNotifier<Conversation> {
		EventDispatcher() {
			super(200L);
		}
	}

}
