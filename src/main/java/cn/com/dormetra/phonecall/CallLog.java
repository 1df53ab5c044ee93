/*
 * Keeps one CallLog per Contact in a static map and reports changes through a shared
 * BatchedNotifier, whose listeners are added and removed through static methods. The constructor
 * registers the new record and replaces any earlier one for that contact. get looks a record up or
 * creates it, and delete removes it from the database and the map. The ended, active and read
 * states are all read from the contact's relation.
 */
package cn.com.dormetra.phonecall;

import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;

import junit.framework.Assert;

import unnamed.BatchedNotifier;

public final class CallLog implements Comparable {
	static BatchedNotifier<CallLog> cache = new BatchedNotifier<>(500);
	private static HashMap<Contact, CallLog> instances = new HashMap<>();

	private Contact device;
	private Calendar time;
	private String remark;

	/**
	 * Negates the time comparison, so sorting puts the latest call first.
	 */
	public int compareTo(Object another) {
		CallLog c = (CallLog) another;
		return 0 - time.compareTo(c.time);
	}

	public CallLog(Contact device) {
		Assert.assertNotNull(device);
		long t = System.currentTimeMillis();
		Calendar c = GregorianCalendar.getInstance();
		c.setTimeInMillis(t);
		setTime(c);

		// this.device is still null here, so for the asserted non-null device this block always
		// runs: any older record for the contact leaves the map with code 2 posted, then this one
		// is stored and code 1 posted.
		if (this.device != device) {
			instances.remove(device);
			cache.post(this, 2);
			this.device = device;
			instances.put(device, this);
			cache.post(this, 1);
		}

		// remark starts null, so this always stores the empty string and posts a change.
		setRemark("");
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

	public Contact getDevice() {
		return device;
	}

	public long getDeviceId() {
		return device == null ? -1 : device.getId();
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

	public boolean isEnded() {
		ParticipantStatus status = device.getRelation();
		// A contact with no relation counts as ended; otherwise the 0x100 bit of its status
		// decides.
		return status == null || (status.status & 0x100) != 0;
	}

	public void markRead() {
		if (device.getRelation() == ParticipantStatus.RECV_PENDING_UNREAD) {
			device.setRelation(ParticipantStatus.RECV_PENDING_READ);
			cache.post(this);
		}
	}

	public boolean isActive() {
		ParticipantStatus state = null;
		if (device != null && device.getRelation() != null) {
			state = device.getRelation();
		}
		return state != null && state.isActive();
	}

	public static void addListener(BatchedNotifier.Listener<CallLog> listener) {
		cache.addListener(listener);
	}

	public static void removeListener(BatchedNotifier.Listener<CallLog> listener) {
		cache.removeListener(listener);
	}

	public static Collection<CallLog> getAll() {
		// Returns a copy, so callers such as hasOngoing can iterate while the map changes.
		return new HashSet<>(instances.values());
	}

	public static boolean hasOngoing() {
		for (CallLog l : getAll()) {
			if (!l.isEnded()) return true;
		}
		return false;
	}

	public static CallLog get(Contact device, boolean autoCreate) {
		// With autoCreate, a missing non-null contact gets a new record, which its constructor
		// puts in the map; otherwise the result is null.
		return instances.containsKey(device)
				? instances.get(device)
				: (autoCreate && device != null ? new CallLog(device) : null);
	}

	public static void clearAll() {
		// Empties the map without posting anything to listeners.
		instances.clear();
	}

	public static void delete(CallLog callLog) {
		ChatDatabase.getInstance().deleteFriendshipRequest(callLog);
		instances.remove(callLog.device);
		cache.post(callLog, 2);
	}
}
