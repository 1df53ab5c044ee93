package cn.com.dormetra.ui.entity;

import android.database.Cursor;

import cn.com.dormetra.phonecall.Contact;

import java.util.List;

/**
 * Holder for a cursor and a list of items.
 * 
 * 
 */
public final class CallHistoryHolder {
	/** A cursor for this holder */
	private Cursor cursor = null;

	/** A list of items held by this holder */
	private List<Contact> items = null;
}
