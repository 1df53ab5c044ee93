/*
 * Tracks a request that ties a Contact to a ChatGroup and a list of item contacts, each item
 * flagged or not. Sessions are stored by ChatDatabase and kept in a static SparseArray by id, and
 * changes reach listeners through a shared BatchedNotifier. The status is pending or finished.
 * refreshStatus derives it from whether every item contact is already a member of the group or
 * pending in it, and leaving pending marks the linked chat log read. Items round-trip through the
 * text form written by serializeItems and read by parseItems.
 */
package cn.com.dormetra.phonecall;

import android.database.Cursor;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;

import junit.framework.Assert;

import cn.com.dormetra.ui.entity.CallItemHolder;
import unnamed.AppContext;
import unnamed.BatchedNotifier;

public final class Session implements Comparable {
	/**
	 * Shared by all sessions. Setters post here, and listeners register through addListener.
	 */
	static BatchedNotifier<Session> cache = new BatchedNotifier<>(500);
	/**
	 * Keyed by id. Only sessions given an id through setId are stored here.
	 */
	private static SparseArray<Session> sessions = new SparseArray<>();

	private int id;
	private ChatGroup type;
	private Contact device;
	private java.util.ArrayList<CallItemHolder> items;
	private Calendar time;
	private String remark;
	private int status;
	private long recordId;

	/**
	 * Ascending by time, the reverse of CallLog's order.
	 */
	public int compareTo(Object another) {
		Session s = (Session) another;
		return time.compareTo(s.time);
	}

	private Session(ChatGroup type, Contact device, java.util.ArrayList<CallItemHolder> items) {
		Assert.assertNotNull(type);
		Assert.assertNotNull(device);
		Assert.assertNotNull(items);

		// -1 marks a session that is not yet in the map; setId relies on this.
		this.id = -1;
		this.type = type;
		this.device = device;
		this.items = items;
		this.time = Calendar.getInstance();
		this.remark = "";
		// A session about Contact.self starts finished; any other starts pending.
		this.status = (device == Contact.self) ? STATUS_FINISH : STATUS_PENDING;
		this.recordId = -1;
	}

	/**
	 * Builds a session from stored columns. If the group or contact lookup returns null, the
	 * constructor's assert fails.
	 */
	public Session(String typeId, long deviceId, String items) {
		this(ChatGroup.findGroupById(typeId), Contact.getById(deviceId), parseItems(items));
	}

	/**
	 * Reads the serializeItems format. Tokens are split on ';': a digit string gives an unflagged
	 * holder, and digits followed by A give a flagged one. For example, "12;34A;" gives 12
	 * unflagged and 34 flagged, because split drops the trailing empty token. Unknown ids and any
	 * other token are skipped.
	 */
	private static java.util.ArrayList<CallItemHolder> parseItems(String items) {
		java.util.ArrayList<CallItemHolder> its = new java.util.ArrayList<>();
		String[] array = items.split(";");
		for (String it : array) {
			if (AppContext.isDigits(it)) {
				Contact i = Contact.getById(Long.valueOf(it));
				if (i != null) {
					CallItemHolder h = new CallItemHolder(i);
					h.setFlag(false);
					its.add(h);
				}
			} else if (it.endsWith("A")) {
				String sub = it.substring(0, it.length() - 1);
				if (AppContext.isDigits(sub)) {
					Contact i = Contact.getById(Long.valueOf(sub));
					if (i != null) {
						CallItemHolder h = new CallItemHolder(i);
						h.setFlag(true);
						its.add(h);
					}
				}
			}
		}
		return its;
	}

	public static final int STATUS_PENDING = 1;
	public static final int STATUS_FINISH = 2;

	public int getId() {
		return id;
	}

	/**
	 * Re-keys the map by removing the entry under the old id and storing under the new one. Code 1
	 * is posted only on the first move away from -1.
	 */
	public void setId(int id) {
		if (this.id != id) {
			sessions.remove(this.id);
			boolean isNew = (this.id == -1);
			this.id = id;
			sessions.put(id, this);
			if (isNew) cache.post(this, 1);
		}
	}

	public ChatGroup getType() {
		return type;
	}

	public void setType(ChatGroup type) {
		this.type = type;
	}

	public String getTypeName() {
		return type == null ? "" : type.getId();
	}

	public Contact getDevice() {
		return device;
	}

	public void setDevice(Contact device) {
		this.device = device;
	}

	public long getDeviceId() {
		return device == null ? -1 : device.getId();
	}

	public java.util.ArrayList<CallItemHolder> getItems() {
		return items;
	}

	public void setItems(java.util.ArrayList<CallItemHolder> items) {
		this.items = items;
	}


	/**
	 * Writes each item's id, then A if it is flagged, then ';'. For example, unflagged 12 and
	 * flagged 34 give "12;34A;".
	 */
	public String serializeItems() {
		StringBuilder s = new StringBuilder();
		for (CallItemHolder i : items) {
			s.append(i.getItem().getId());
			if (i.isFlag()) {
				s.append("A");
			}
			s.append(";");
		}
		return s.toString();
	}

	public void setItemsFromString(String items) {
		this.items = Session.parseItems(items);
	}

	public Calendar getTime() {
		return time;
	}

	public void setTime(Calendar time) {
		if (this.time != time) {
			this.time = time;
			cache.post(this);
		}
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		if (remark == null) remark = "";
		if (this.remark != remark) {
			this.remark = remark;
			cache.post(this);
		}
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		if (this.status != status) {
			this.status = status;
			cache.post(this);

			//remove from unread
			if (!isPending()) {
				String where = String.format("%s = ?", "id");
				String[] args = {Long.toString(recordId)};
				Cursor cursor = ChatDatabase.getInstance().queryChatLogs(where, args);
				if (cursor.moveToFirst()) {
					ChatDatabase.getInstance();
					ChatMessage msg = ChatDatabase.chatLogFromCursor(cursor);
					if (msg.isUnread()) {
						msg.markRead();
					}
				}
				// Closed whether or not a row was found.
				cursor.close();
			}
		}
	}

	/**
	 * An empty list or an all-member/pending list sets finished. Otherwise only a finished session
	 * falls back to pending, and any other status stays as it is. A real change is written back
	 * through updateInvite. For example, two items where one is a member and one is neither give
	 * pending.
	 */
	public void refreshStatus() {
		int oldStatus = this.status;
		boolean all = true;
		for (CallItemHolder i : this.items) {
			Contact item = i.getItem();
			if (!type.containsMember(item) && !type.isPending(item)) {
				all = false;
				break;
			}
		}
		if (!all) {
			if (this.status == 2) {
				this.setStatus(STATUS_PENDING);
			}
		} else {
			this.setStatus(STATUS_FINISH);
		}
		if (this.status != oldStatus) {
			ChatDatabase.getInstance().updateInvite(this);
		}
	}

	public boolean isPending() {
		return status == STATUS_PENDING;
	}

	public boolean isFinished() {
		return status == STATUS_FINISH;
	}

	public long getRecordId() {
		return recordId;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	public static void addListener(BatchedNotifier.Listener<Session> listener) {
		cache.addListener(listener);
	}

	public static void removeListener(BatchedNotifier.Listener<Session> listener) {
		cache.removeListener(listener);
	}

	public static java.util.ArrayList<Session> findByType(ChatGroup type, AppContext.Predicate<Session> predicate) {
		java.util.ArrayList<Session> results = new java.util.ArrayList<>();
		// Loops over a clone, so changes to the live map during the predicate calls do not affect
		// the iteration.
		SparseArray<Session> clone = sessions.clone();
		for (int i = 0; i < clone.size(); i++) {
			Session s = clone.valueAt(i);
			if (s.type == type && (predicate == null || predicate.test(s))) {
				results.add(s);
			}
		}
		return results;
	}

	/**
	 * Sessions whose items are all flagged, including an empty list, are neither refreshed nor
	 * returned. Others are refreshed first, then kept if pending, or, with includeFinished, if not
	 * finished.
	 */
	public static java.util.ArrayList<Session> findByTypeAndStatus(ChatGroup type, final boolean includeFinished) {
		return findByType(type, new AppContext.Predicate<Session>() {
			public boolean test(Session t) {
				boolean all = true;
				for (CallItemHolder i : t.getItems()) {
					if (!i.isFlag()) all = false;
				}

				boolean ret = false;
				if (!all) {
					t.refreshStatus();
					if (!includeFinished) ret = t.isPending();
					else ret = !t.isFinished();
				}
				return ret;
			}
		});
	}

	public static Session getById(int id) {
		return sessions.get(id);
	}

	public static void clearAll() {
		sessions.clear();
	}

	/**
	 * Deletes the stored row first, then drops the session from the map and posts code 2, as
	 * CallLog.delete does.
	 */
	public static void delete(Session session) {
		ChatDatabase.getInstance().deleteInvite(session);
		sessions.remove(session.id);
		cache.post(session, 2);
	}

	/**
	 * Builds the session with id -1, derives a group-apply message from it, saves the session
	 * through saveInvite, then passes that message to deleteChatLog. Nothing is returned.
	 */
	public static void create(ChatGroup type, Contact device, java.util.ArrayList<CallItemHolder> items) {
		Session session = new Session(type, device, items);
		ChatMessage msg = ChatMessage.createGroupApply(session);
		ChatDatabase.getInstance().saveInvite(session);
		ChatDatabase.getInstance().deleteChatLog(msg);
	}
}
