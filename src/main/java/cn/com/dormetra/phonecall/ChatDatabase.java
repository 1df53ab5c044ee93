/*
 * Stores contacts, groups, group members, sessions, chat messages, friendship requests, group
 * invites and key/value settings in a per-account SQLite file, and rebuilds the in-memory caches
 * of those objects from it. A lazily created singleton owns the database. init loads the tables in
 * dependency order (contacts, then groups with their members, invites, sessions with their newest
 * message and unread count, then friendship requests) and opens the ready gate; shutdown clears
 * the caches and closes everything. Most save, update and delete calls only queue a PendingWrite,
 * which flushPendingWrites replays in one transaction when the queue fills, on a timer, or before
 * reads and id-returning inserts that need it.
 */
package cn.com.dormetra.phonecall;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.ConditionVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

import unnamed.CursorUtils;
import unnamed.FileLogger;
import unnamed.ServerEnvironment;
import unnamed.PrefsStore;
import unnamed.AppContext;
import unnamed.AppHelper;

/**
 * Extends SQLiteOpenHelper, so opening the file at schema version 14 runs onCreate for a new file
 * and onUpgrade for a file with an older stored version.
 */
public final class ChatDatabase extends SQLiteOpenHelper {

	/**
	 * Set to true at the start of init and back to false in shutdown; all three accessors
	 * synchronize on the class, so a reader sees the value from a finished init or shutdown call.
	 */
	private static boolean initialized = false;
	public static synchronized boolean isInitialized() {
		return initialized;
	}

	/**
	 * Clears each object cache that init fills, closes the helper and drops the singleton, so the
	 * next getInstance builds a new helper whose file name is recomputed from the current phone
	 * number and environment. Closing ready makes later block() calls wait again until the next
	 * init opens it.
	 */
	public static synchronized void shutdown() {
		FileLogger.debug();
		Session.clearAll();
		CallLog.clearAll();
		ChatMessage.clearCache();
		Conversation.reset();
		ChatGroup.clearAll();
		Contact.reset();
		instance.close();
		instance = null;
		ChatDatabase.initialized = false;
		ready.close();
	}

	/**
	 * Starts closed and is opened only as the last step of init, so a thread calling block() on it
	 * waits until all caches have been loaded.
	 */
	public static ConditionVariable ready = new ConditionVariable(false);

	/**
	 * The load order matters: groups, members, invites, sessions and friendship requests all
	 * resolve contacts through Contact.getById, and sessions and invites resolve groups through
	 * ChatGroup.findGroupById, so contacts must be cached first and groups before the tables that
	 * point at them.
	 */
	public static synchronized void init() {
		FileLogger.debug();
		
		initialized = true;

		// cache contacts
		{
			ChatDatabase db = ChatDatabase.getInstance();
			Cursor cursor = db.queryRows("TBL_CONTACT", null, null, null);
			try {
				while (cursor.moveToNext()) {
					if (cursor == null || cursor.isAfterLast()) {
						FileLogger.warn("return null");
						continue;
					}
					long contactId = CursorUtils.getLong(cursor, "id");
					int type = CursorUtils.getInt(cursor, "type", Contact.TYPE_PERSON);
					if (contactId < 0) {
						FileLogger.warn("return null");
						continue;
					}
					Contact contact;
					// A row whose id equals the stored myself_id fills the shared Contact.self
					// object instead of a new contact. getMyselfId gives -1 when no valid setting
					// exists, and negative ids are skipped above, so -1 never matches here.
					if (contactId == db.getMyselfId()) { // myself
						contact = Contact.self;
						contact.setId(contactId);
					} else { // not myself
						if (contactId == Long.MAX_VALUE) continue;
						// A contact already in the cache is updated in place, with only its type
						// set here and its other fields set below; otherwise Contact.create adds a
						// new one with the row's id and type.
						if (Contact.getById(contactId) != null) {
							contact = Contact.getById(contactId);
							contact.setType(type);
						} else {
							contact = Contact.create(contactId, type, false);
						}
					}
					// Every setter overwrites the cached value with the row's value. Gender falls
					// back to -1 and friendshipStatus to 0 as the defaults passed to CursorUtils.
					contact.setName(CursorUtils.getString(cursor, "realname"));
					contact.setNickname(CursorUtils.getString(cursor, "nickname"));
					contact.setSex(CursorUtils.getInt(cursor, "gender", -1));
					contact.setPhone(CursorUtils.getString(cursor, "tel"));
					contact.setRemark(CursorUtils.getString(cursor, "remark"));
					contact.setSign(CursorUtils.getString(cursor, "sign"));
					contact.setStarred(CursorUtils.getBoolean(cursor, "favourite"));
					contact.setRelationCode(CursorUtils.getInt(cursor, "friendshipStatus", 0));
					contact.setAdminId(CursorUtils.getLong(cursor, "boxAdmin"));
					contact.setUserIdsString(CursorUtils.getString(cursor, "boxUsers"));
					contact.setSerialNumber(CursorUtils.getString(cursor, "boxSN"));
					contact.setDeviceModel(CursorUtils.getString(cursor, "boxModel"));
				}
				
			} finally {
				if (cursor != null) cursor.close();
			}
		}

		// cache groups
		{
			ChatDatabase db = ChatDatabase.getInstance();
			Cursor cursor = db.queryRows("TBL_GROUP", null, null, null);
			try {
				while (cursor.moveToNext()) {
					ChatGroup group;
					if (cursor != null && !cursor.isAfterLast()) {
						String groupId = CursorUtils.getString(cursor, "id");
						String groupName = CursorUtils.getString(cursor, "name");
						// An existing cached group keeps its object and only gets the stored name;
						// otherwise a new ChatGroup is built from the id and name. Owner, flags,
						// favourite, chatid and openid are then applied either way.
						group = ChatGroup.findGroupById(groupId);
						if (group != null) {
							group.setName(groupName);
						} else {
							group = new ChatGroup(groupId, groupName);
						}
						group.setOwnerById(CursorUtils.getLong(cursor, "owner"));
						group.setFlags(CursorUtils.getInt(cursor, "flags", 0));
						group.setFavourite(CursorUtils.getBoolean(cursor, "favourite"));
						group.setChatid(CursorUtils.getString(cursor, "chatid"));
						group.setOpenid(CursorUtils.getString(cursor, "openid"), false);
					} else {
						FileLogger.debug("return null");
						group = null;
					}

					// populating group members cache
					Cursor memberCursor = db.queryRows("TBL_GROUP_MEMBER",
							"group_id = ?",
							new String[] { group.getId() }, null);
					try {
						while (memberCursor.moveToNext()) {
							Assert.assertTrue(memberCursor != null && !memberCursor.isAfterLast());
							long contactId = CursorUtils.getLong(memberCursor, "contact_id");
							String nickname = CursorUtils.getString(memberCursor, "nickname");
							String remark = CursorUtils.getString(memberCursor, "remark");
							boolean isAttachment = CursorUtils.getBoolean(memberCursor, "attacher");
							Contact contact = Contact.getById(contactId);
							if (contact != null) {
								if (nickname == null) {
									group.addPendingMember(contact);
								} else {
									group.addMember(contact, nickname, remark, isAttachment);
								}
							}
						}
					} finally {
						if (memberCursor != null) memberCursor.close();
					}
				}
			} finally {
				if (cursor != null) cursor.close();
			}
		}

		// cache invites
		{
			// Invites are loaded after contacts and groups because inviteFromCursor looks up the
			// group and the inviter in those caches.
			Cursor cursor = ChatDatabase.getInstance().queryRows("TBL_GROUP_INVITE_APPLICATION", null, null, null);
			try {
				while (cursor.moveToNext()) {
					inviteFromCursor(cursor);
				}
			} finally {
				if (cursor != null) cursor.close();
			}
		}

		// cache sessions and latest chatlogs
		{
			ChatDatabase db = ChatDatabase.getInstance();
			Cursor cursor = db.queryRows("TBL_SESSION", null, null, null);
			try {
				// Ids of rows that sessionFromCursor rejects are collected and handled after the
				// scan. deleteSessionById only queues deletes of the session row and its chat
				// logs, so they reach the file on the next flush.
				ArrayList<Integer> invalidSessionRecords = new ArrayList<Integer>();
				while (cursor.moveToNext()) {
					Conversation conversation = sessionFromCursor(cursor);
					if (conversation == null) {
						int id = CursorUtils.getInt(cursor, "id", -1);
						FileLogger.warnFormat("invalid session: %d", id);
						invalidSessionRecords.add(id);
						continue;
					}
					{
						// cache latest messages
						ArrayList<ChatMessage> chatlogs = loadChatLogs(conversation, null, 0, 1);
						if (chatlogs.size() > 0) {
							conversation.setLastMessage(chatlogs.get(0));
						}
						// cache unread count
						Cursor unreadCursor = db.getReadableDatabase().query(
								"TBL_CHAT_LOG",
								new String[] { "count(*)" },
								String.format("%s = ? AND %s = %d", "session_id", "status", 11),
								new String[] { Integer.toString(conversation.sessionId) },
								null, null, null
						);
						try {
							unreadCursor.moveToNext();
							conversation.setUnreadCount(unreadCursor.getInt(0));
						} finally {
							if (unreadCursor != null) unreadCursor.close();
						}
					}
				}

				// delete all invalid session records
				for (Integer id : invalidSessionRecords) {
					db.deleteSessionById(id);
				}
			} finally {
				if (cursor != null) cursor.close();
			}
		}

		// cache friendship requests
		loadFriendshipRequests();
		
		ChatDatabase.ready.open();
	}

	/**
	 * Pages through history 20 messages at a time. Passing the id of the oldest message from the
	 * previous page as offset_id returns the next older page. The flush makes sure queued writes
	 * are included, although queryChatLogsWhere also flushes.
	 */
	public static ArrayList<ChatMessage> loadRecentChatLogs(Conversation session, Calendar from, long offset_id) {
		getInstance().flushPendingWrites();
		return loadChatLogs(session, from, offset_id, 20);
	}

	/**
	 * load up to count chatlogs of the conversation with timestamp <= from and id < offset_id,
	 * order by timestamp desc
	 */
	private static ArrayList<ChatMessage> loadChatLogs(Conversation conversation, Calendar from, long offset_id, int count) {
		ChatDatabase db = getInstance();

		String selection = String.format("%s = ?", "session_id");
		ArrayList<String> selectArgs = new ArrayList<String>();
		selectArgs.add(Integer.toString(conversation.sessionId));

		if (from != null) {
			selection += String.format(" AND %s <= ?", "timestamp");
			// Timestamps are stored in seconds (see chatLogValues), so the Calendar's milliseconds
			// are divided by 1000 before comparing.
			selectArgs.add(Long.toString(from.getTimeInMillis() / 1000));
		}

		if (offset_id > 0) {
			selection += String.format(" AND %s < ?", "id");
			selectArgs.add(Long.toString(offset_id));
		}

		Cursor cursor = db.queryChatLogsWhere(selection, selectArgs.toArray(new String[0]),
				String.format("%s desc", "timestamp"));
		
		ArrayList<ChatMessage> chatlogs = new ArrayList<ChatMessage>();

		// The limit is applied while reading the cursor rather than in SQL, so a count of 0
		// returns an empty list. The cursor is always closed before returning.
		while (count > 0 && cursor.moveToNext()) {
			chatlogs.add(chatLogFromCursor(cursor));
			--count;
		}
		cursor.close();

		return chatlogs;
	}

	private static void loadFriendshipRequests() {
		Cursor cursor = getInstance().queryRows("TABLE_FRIENDSHIP_REQUEST", null, null, null);
		try {
			while (cursor.moveToNext()) {
				friendshipRequestFromCursor(cursor);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Builds the file name from the full phone number plus a suffix for the server environment.
	 * "dev" and "test" each get their own file, while "public" and any unknown environment share
	 * the same name. The assertion requires a non-empty phone number.
	 */
	private static String databaseName() {
		String fullPhoneNumber = AppHelper.getFullPhoneNumber();
		Assert.assertTrue(fullPhoneNumber.length() > 0);
		String name;
		switch (ServerEnvironment.getEnvName()) {
		case "public":
			name = String.format("mingxin_%s.db",  fullPhoneNumber);
			break;
		case "dev":
			name = String.format("mingxin_%s.dev.db", fullPhoneNumber);
			break;
		case "test":
			name = String.format("mingxin_%s.test.db", fullPhoneNumber);
			break;
		default:
			name = String.format("mingxin_%s.db", fullPhoneNumber);
			break;
		}
		return name;
	}

	/*
	 * private constructor
	 */
	private ChatDatabase(Context context) {
		super(context, databaseName(), null, 14);
		getWritableDatabase().execSQL("PRAGMA foreign_keys=ON");
	}

	private ChatDatabase() {
		this(AppContext.getAppContext());
	}

	private static ChatDatabase instance = null; // the singleton instance
	/**
	 * Creates the helper on first use, and again after shutdown has cleared it. The static loaders
	 * reach the database through this method.
	 */
	public static ChatDatabase getInstance() {
		if (instance == null) {
			instance = new ChatDatabase();
		}
		return instance;
	}

	/**
	 * Closes the database if the helper is collected without going through shutdown.
	 */
	@Override
	protected final void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * Builds the complete version-14 schema in one pass, including the columns that onUpgrade adds
	 * step by step to older files. The last step inserts the row for Contact.self, including its
	 * id.
	 */
	@Override
	public final void onCreate(SQLiteDatabase sqlLiteDatabase) {
		{
			String table_contact = "CREATE TABLE TBL_CONTACT(id INTEGER primary key, type INTEGER, realname TEXT, nickname TEXT, gender INTEGER, tel TEXT, remark TEXT, sign TEXT, favourite BOOL, friendshipStatus INTEGER, sipAccounts TEXT, boxAdmin INTEGER, boxUsers TEXT, boxSN TEXT, boxModel TEXT, organization TEXT);";
			FileLogger.info(table_contact);
			sqlLiteDatabase.execSQL(table_contact);
		}
		{
			String table_group = "CREATE TABLE TBL_GROUP(id TEXT primary key, name TEXT, owner INTEGER REFERENCES TBL_CONTACT(id) ON DELETE CASCADE ON UPDATE CASCADE, flags INTEGER, dnd BOOL, favourite BOOL, chatid TEXT, openid TEXT);";
			FileLogger.info(table_group);
			sqlLiteDatabase.execSQL(table_group);
		}
		{
			String table_group_member = "CREATE TABLE TBL_GROUP_MEMBER(group_id TEXT REFERENCES TBL_GROUP(id) ON DELETE CASCADE ON UPDATE CASCADE, contact_id INTEGER REFERENCES TBL_CONTACT(id) ON DELETE CASCADE ON UPDATE CASCADE, nickname TEXT, remark TEXT, attacher INTEGER);";
			FileLogger.info(table_group_member);
			sqlLiteDatabase.execSQL(table_group_member);

			// The unique index on (group_id, contact_id) allows at most one row per membership; a
			// second plain insert for the same pair is rejected.
			createIndex(sqlLiteDatabase, "", "TBL_GROUP_MEMBER",
					new String[] { "group_id", "contact_id" }, true);
		}
		{
			String table_session = "CREATE TABLE TBL_SESSION(id INTEGER primary key AUTOINCREMENT, group_id TEXT REFERENCES TBL_GROUP(id) ON DELETE CASCADE ON UPDATE CASCADE, contact_id INTEGER REFERENCES TBL_CONTACT(id) ON DELETE CASCADE ON UPDATE CASCADE, stranger_sipnumber TEXT, stranger_nickname TEXT, draft TEXT);";
			FileLogger.info(table_session);
			sqlLiteDatabase.execSQL(table_session);

			createSingleColumnIndex(sqlLiteDatabase, "TBL_SESSION", "group_id");
			createSingleColumnIndex(sqlLiteDatabase, "TBL_SESSION", "contact_id");
			createSingleColumnIndex(sqlLiteDatabase, "TBL_SESSION", "stranger_sipnumber");
		}
		{
			String table_chatlog = "CREATE TABLE TBL_CHAT_LOG(id INTEGER primary key AUTOINCREMENT, session_id INTEGER REFERENCES TBL_SESSION(id) ON DELETE CASCADE ON UPDATE CASCADE, timestamp INTEGER, sender_id INTEGER REFERENCES TBL_CONTACT(id), type INTEGER, content BLOB, status INTEGER, ex0 INTEGER, ex1 INTEGER, ex2 INTEGER, ex3 INTEGER);";
			FileLogger.info(table_chatlog);
			sqlLiteDatabase.execSQL(table_chatlog);

			createSingleColumnIndex(sqlLiteDatabase, "TBL_CHAT_LOG", "session_id");
			createSingleColumnIndex(sqlLiteDatabase, "TBL_CHAT_LOG", "sender_id");
			createSingleColumnIndex(sqlLiteDatabase, "TBL_CHAT_LOG", "timestamp");
		}
		{
			final String  table_FRIENDSHIP_REQUEST = "CREATE TABLE TABLE_FRIENDSHIP_REQUEST(contact_id INTEGER REFERENCES TBL_CONTACT(id) ON DELETE CASCADE ON UPDATE CASCADE, timestamp INTEGER, comment TEXT, primary key(contact_id));";
			FileLogger.info(table_FRIENDSHIP_REQUEST);
			sqlLiteDatabase.execSQL(table_FRIENDSHIP_REQUEST);
		}
		createInviteApplicationTable(sqlLiteDatabase);
		createSettingsTable(sqlLiteDatabase);

		// insert myself
		sqlLiteDatabase.insert("TBL_CONTACT", null, contactValues(Contact.self, true));
	}

	/**
	 * The switch relies on fall-through: execution enters at the case for the file's old version
	 * and runs every later step. For example, oldVersion 10 adds boxSN, then boxModel, then openid
	 * and attacher, then organization, and finally reaches case 999, which logs and breaks. Any
	 * version not listed, such as 0, fails the assertion in default.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase sqlLiteDatabase, int oldVersion, int newVersion) {
		FileLogger.debugFormat("%d -> %d", oldVersion, newVersion);

		switch (oldVersion) {
		case 1: {
			String sql = "ALTER TABLE TBL_GROUP ADD chatid TEXT;";
			FileLogger.info(sql);
			sqlLiteDatabase.execSQL(sql);
		}
		case 2: {
			createInviteApplicationTable(sqlLiteDatabase);
		}
		case 3: {
			// a table created in the step above already has this column
			if (oldVersion == 3) {
				String sql = "ALTER TABLE TBL_GROUP_INVITE_APPLICATION ADD chatlog_id INTEGER REFERENCES TBL_CHAT_LOG(id) ON DELETE CASCADE ON UPDATE CASCADE;";
				FileLogger.info(sql);
				sqlLiteDatabase.execSQL(sql);
			}
		}
		case 4: {
			{
				String sql = "ALTER TABLE TBL_CONTACT ADD boxAdmin INTEGER;";
				FileLogger.info(sql);
				sqlLiteDatabase.execSQL(sql);
			}
			{
				String sql = "ALTER TABLE TBL_CONTACT ADD boxUsers TEXT;";
				FileLogger.info(sql);
				sqlLiteDatabase.execSQL(sql);
			}
		}
		case 5: {
			createSettingsTable(sqlLiteDatabase);
		}
		case 6: {
			String sql = "ALTER TABLE TBL_SESSION ADD draft TEXT;";
			FileLogger.info(sql);
			sqlLiteDatabase.execSQL(sql);
		}
		case 7: {
			{
				String sql = "ALTER TABLE TBL_GROUP_MEMBER ADD remark TEXT;";
				FileLogger.info(sql);
				sqlLiteDatabase.execSQL(sql);
			}
		}
		// Version 8 has no step of its own, so an upgrade from 8 starts with the four chat-log
		// extra columns, just like one from 9.
		case 8:
		case 9: {
			{
				String sql = "ALTER TABLE TBL_CHAT_LOG ADD ex0 INTEGER;";
				FileLogger.info(sql);
				sqlLiteDatabase.execSQL(sql);
			}
			{
				String sql = "ALTER TABLE TBL_CHAT_LOG ADD ex1 INTEGER;";
				FileLogger.info(sql);
				sqlLiteDatabase.execSQL(sql);
			}
			{
				String sql = "ALTER TABLE TBL_CHAT_LOG ADD ex2 INTEGER;";
				FileLogger.info(sql);
				sqlLiteDatabase.execSQL(sql);
			}
			{
				String sql = "ALTER TABLE TBL_CHAT_LOG ADD ex3 INTEGER;";
				FileLogger.info(sql);
				sqlLiteDatabase.execSQL(sql);
			}
		}
		case 10: {
			String sql = "ALTER TABLE TBL_CONTACT ADD boxSN TEXT;";
			FileLogger.info(sql);
			sqlLiteDatabase.execSQL(sql);
		}
		case 11: {
			String sql = "ALTER TABLE TBL_CONTACT ADD boxModel TEXT;";
			FileLogger.info(sql);
			sqlLiteDatabase.execSQL(sql);
		}
		case 12: {
			{
				String sql = "ALTER TABLE TBL_GROUP ADD openid TEXT;";
				FileLogger.info(sql);
				sqlLiteDatabase.execSQL(sql);
			}
			{
				String sql = "ALTER TABLE TBL_GROUP_MEMBER ADD attacher INTEGER;";
				FileLogger.info(sql);
				sqlLiteDatabase.execSQL(sql);
			}
		}
		case 13: {
			{
				String sql = "ALTER TABLE TBL_CONTACT ADD organization TEXT;";
				FileLogger.info(sql);
				sqlLiteDatabase.execSQL(sql);
			}
		}
		case 999:
			FileLogger.info("Upgrade done.");
			break;
		default:
			Assert.assertTrue(false);
		}
	}

	/**
	 * Shared by onCreate and upgrade step 2. The table already includes chatlog_id, which is why
	 * step 3 only alters tables created at version 3.
	 */
	private static void createInviteApplicationTable(SQLiteDatabase sqlLiteDatabase) {
		String sql = "CREATE TABLE TBL_GROUP_INVITE_APPLICATION(id INTEGER primary key AUTOINCREMENT, group_id TEXT REFERENCES TBL_GROUP(id) ON DELETE CASCADE ON UPDATE CASCADE, inviter INTEGER REFERENCES TBL_CONTACT(id) ON DELETE CASCADE ON UPDATE CASCADE, invitees TEXT, timestamp INTEGER, comment TEXT, status INTEGER, chatlog_id INTEGER REFERENCES TBL_CHAT_LOG(id) ON DELETE CASCADE ON UPDATE CASCADE);";
		FileLogger.info(sql);
		sqlLiteDatabase.execSQL(sql);

		createSingleColumnIndex(sqlLiteDatabase, "TBL_GROUP_INVITE_APPLICATION", "group_id");
		createSingleColumnIndex(sqlLiteDatabase, "TBL_GROUP_INVITE_APPLICATION", "inviter");
	}

	/**
	 * The setting name is the primary key, so each key holds one row and putSetting's
	 * replace-on-conflict insert overwrites an earlier value.
	 */
	private static void createSettingsTable(SQLiteDatabase sqlLiteDatabase) {
		final String table_settings_name = "TABLE_SETTINGS";
		final String setting = "setting";
		final String value = "value";
		String sql = "CREATE TABLE " + table_settings_name + "("
				+ setting + " TEXT primary key, "
				+ value + " TEXT" + ");";
		FileLogger.info(sql);
		sqlLiteDatabase.execSQL(sql);
	}

	private static void createSingleColumnIndex(SQLiteDatabase db, String table, String column) {
		createIndex(db, "", table, new String[] { column }, false);
	}

	/**
	 * create index on specified columns
	 * @param name
	 * If given, use it as index name,
	 * otherwise, construct an index name with pattern 'idx__TABLE__COL1__COL2__...'
	 */
	private static void createIndex(SQLiteDatabase db, String name, String table, String[] cols, boolean isUnique) {
		// For example, table TBL_GROUP_MEMBER with columns group_id and contact_id and isUnique
		// true yields "CREATE UNIQUE INDEX idx__TBL_GROUP_MEMBER__group_id__contact_id ON
		// TBL_GROUP_MEMBER(group_id, contact_id);". An empty name selects the built name.
		String expectedName = "idx__" + table;
		String colNames = "";
		for (String col : cols) {
			expectedName += "__" + col;
			if (colNames.length() != 0) {
				colNames += ", ";
			}
			colNames += col;
		}
		String sql = String.format("CREATE %s INDEX %s ON %s(%s); ",
				isUnique ? "UNIQUE" : "",
				name.length() == 0 ? expectedName : name,
				table, colNames);
		FileLogger.info(sql);
		db.execSQL(sql);
	}

	// ends the current transaction and releases the lock.
	private void finishTransaction() {
		FileLogger.debug();
		// after endTransaction:
		// if setTransactionSucessful was called, commit transaction,
		// else roll back transaction.
		getWritableDatabase().endTransaction();
		lock.unlock();
	}

	// execute sql query; it is logged only in internal or dev/test builds
	private void execSqlLogged(String query) {
		if (PrefsStore.isInternalUpgrade() || AppHelper.isDevOrTestEnv()) {
			FileLogger.debug(query);
		}
		try {
			lock.lock();
			getWritableDatabase().execSQL(query);
		} catch (final Exception e) {
			FileLogger.errorWithThrowable(null, e, "");
			throw e;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The lock covers only creating the cursor; rows are read after it is released. This path does
	 * not flush the queue, so queued writes to the table are not yet visible. The caller owns the
	 * returned cursor and must close it.
	 */
	private Cursor queryRows(String table, String selection, String[] selectionArgs, String orderBy) {
		try {
			lock.lock();
			return getReadableDatabase().query(table, null, selection, selectionArgs, null, null, orderBy);
		} catch (final Exception e) {
			FileLogger.errorWithThrowable(null, e, "");
			throw e;
		} finally {
			lock.unlock();
		}
	}

	private void enqueueInsert(String table, ContentValues values) {
		enqueueWrite(WriteOperation.INSERT, table, values, null, null);
	}

	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert reports a failure. It is called
	 * both directly and from inside flushPendingWrites, where the lock is already held; the
	 * reentrant lock allows the second lock().
	 */
	private long insertRow(String table, String nullColumnHack, ContentValues values) {
		if (PrefsStore.isInternalUpgrade() || AppHelper.isDevOrTestEnv()) {
			FileLogger.debug(table, nullColumnHack, values);
		}
		try {
			lock.lock();
			return getWritableDatabase().insert(table, nullColumnHack, values);
		} catch (final Exception e) {
			FileLogger.errorWithThrowable(null, e, "");
			throw e;
		} finally {
			lock.unlock();
		}
	}

	/**
	 *  REPLACE ON CONFLICT
	 * @return row id of the newly inserted row, or -1 if an error occurred
	 */
	private long insertOrReplaceRow(String table, ContentValues values) {
		if (PrefsStore.isInternalUpgrade() || AppHelper.isDevOrTestEnv()) {
			FileLogger.debug(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
		try {
			lock.lock();
			// With CONFLICT_REPLACE, a row that clashes on a unique key is removed and the new row
			// is inserted in its place. This is how putSetting overwrites a setting.
			return getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (final Exception e) {
			FileLogger.errorWithThrowable(null, e, "");
			throw e;
		} finally {
			lock.unlock();
		}
	}

	private void enqueueInsertOrUpdate(String table, ContentValues values, String whereClause, String[] whereArgs) {
		enqueueWrite(WriteOperation.INSERT_OR_UPDATE, table, values, whereClause, whereArgs);
	}

	// tries to update rows first,
	// if no rows are updated, inserts new row.
	private long insertOrUpdateRow(String table, ContentValues values, String whereClause, String[] whereArgs) {
		if (PrefsStore.isInternalUpgrade() || AppHelper.isDevOrTestEnv()) {
			FileLogger.debug(table, values, whereClause, Arrays.deepToString(whereArgs));
		}
		try {
			lock.lock();
			if (updateRows(table, values, whereClause, whereArgs) != 0) return -1;

			else return getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		} catch (final Exception e) {
			FileLogger.errorWithThrowable(null, e, "");
			throw e;
		} finally {
			lock.unlock();
		}
	}

	private void enqueueDelete(String table, String whereClause, String[] whereArgs) {
		enqueueWrite(WriteOperation.DELETE, table, null, whereClause, whereArgs);
	}

	private void enqueueUpdate(String table, ContentValues values, String whereClause, String[] whereArgs) {
		enqueueWrite(WriteOperation.UPDATE, table, values, whereClause, whereArgs);
	}

	/**
	 * Returns the number of rows changed, which insertOrUpdateRow uses to choose between updating
	 * and inserting.
	 */
	private int updateRows(String table, ContentValues values, String whereClause, String[] whereArgs) {
		if (PrefsStore.isInternalUpgrade() || AppHelper.isDevOrTestEnv()) {
			FileLogger.debug(table, values, whereClause, Arrays.deepToString(whereArgs));
		}
		try {
			lock.lock();
			int num = getWritableDatabase().update(table, values, whereClause, whereArgs);
			if (PrefsStore.isInternalUpgrade() || AppHelper.isDevOrTestEnv()) {
				FileLogger.debugFormat("%d rows updated", num);
			}
			return num;
		} catch (final Exception e) {
			FileLogger.errorWithThrowable(null, e, "");
			throw e;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * if includePK = false, put all columns except primary key.
	 */
	private static ContentValues contactValues(Contact contact, boolean includePK) {
		ContentValues values = new ContentValues();

		if (includePK) values.put("id", contact.getId());

		values.put("type", contact.getType());
		values.put("realname", contact.getName());
		values.put("nickname", contact.getNickname());
		values.put("gender", contact.getSex());
		values.put("tel", contact.getPhone());
		values.put("remark", contact.getRemark());
		values.put("sign", contact.getSign());
		values.put("favourite", contact.isStarred());
		values.put("friendshipStatus", contact.getRelationStatus());
		values.put("boxAdmin", contact.getAdminId());
		values.put("boxUsers", contact.getUserIdsString());
		values.put("boxSN", contact.getSerialNumber());
		values.put("boxModel", contact.getDeviceModel());
		values.put("organization", contact.getRegion());

		return values;
	}

	/**
	 * Queued as update-then-insert keyed by id, so it both refreshes an existing contact row and
	 * creates a missing one.
	 */
	public final void saveContact(Contact contact) {
		enqueueInsertOrUpdate("TBL_CONTACT", contactValues(contact, true) ,
				"id = ?", new String[] { Long.toString(contact.getId()) });
	}

	/**
	 * When the queued delete runs with foreign keys on, cascades also remove groups the contact
	 * owns, its memberships, sessions, friendship request and invites it sent.
	 */
	public final void deleteContact(Contact contact) {
		enqueueDelete("TBL_CONTACT", "id = ?",
				new String[] { Long.toString(contact.getId()) } );
	}

	public final void updateContact(Contact contact) {
		enqueueUpdate("TBL_CONTACT",
				contactValues(contact, false),
				"id = ?",
				new String[] { Long.toString(contact.getId()) });
	}

	/**
	 * if withId, the group id will be put into the ContentValues to be returned
	 */
	private static ContentValues groupValues(ChatGroup group, boolean withId) {
		ContentValues values = new ContentValues();

		if (withId) values.put("id", group.getId());

		values.put("name", group.getName());
		// A group with no owner stores SQL NULL rather than failing on getOwner().getId().
		values.put("owner", group.getOwner() == null ? null : group.getOwner().getId());
		values.put("flags", group.getFlags());
		values.put("favourite", group.isFavourite());
		values.put("chatid", group.getChatid());
		values.put("openid", group.getOpenid());

		return values;
	}

	/**
	 * group members should be saved separately
	 */
	public final void saveGroup(ChatGroup group) {
		enqueueInsert("TBL_GROUP", groupValues(group, true));
	}

	/**
	 * Full members get their nickname, remark and attacher flag. Anyone else, who in dev and test
	 * builds must be pending, gets three NULLs, which init reads back as a pending member.
	 */
	private static ContentValues groupMemberValues(ChatGroup group, Contact contact, boolean includePK) {
		ContentValues values = new ContentValues();

		if (includePK) {
			values.put("group_id", group.getId());
			values.put("contact_id", contact.getId());
		}

		if (group.containsMember(contact)) {
			values.put("nickname", group.getNickname(contact));
			values.put("remark", group.getRemark(contact));
			values.put("attacher", group.isAttacher(contact));
		} else {
			if (PrefsStore.isInternalUpgrade() || AppHelper.isDevOrTestEnv()) {
				Assert.assertTrue(group.isPending(contact));
			}
			values.putNull("nickname");
			values.putNull("remark");
			values.putNull("attacher");
		}

		return values;
	}

	public final void saveGroupMember(ChatGroup group, Contact contact) {
		enqueueInsertOrUpdate("TBL_GROUP_MEMBER",
				groupMemberValues(group, contact, true),
				"group_id = ? AND contact_id = ?",
				new String[] { group.getId(), String.valueOf(contact.getId()) });
	}

	/**
	 * Merging members and pending members into one set writes each contact once, even if it
	 * appears in both collections. Each row is a plain queued insert, so a pair that already
	 * exists is rejected by the unique index.
	 */
	public final void saveGroupMembers(ChatGroup group) {
		HashSet<Contact> visitedContacts = new HashSet<Contact>(group.getMemberSet());
		visitedContacts.addAll(group.getPendingMembers());
		for (Contact i : visitedContacts) {
			enqueueInsert("TBL_GROUP_MEMBER", groupMemberValues(group, i, true));
		}
	}

	/**
	 * Both deletes share one argument array and the queue runs in FIFO order, so member rows go
	 * before the group row.
	 */
	public final void deleteGroup(ChatGroup group) {
		String[] selArgs = new String[] { group.getId() };
		enqueueDelete("TBL_GROUP_MEMBER", "group_id = ?", selArgs);
		enqueueDelete("TBL_GROUP", "id = ?", selArgs);
	}

	public final void deleteGroupMember(ChatGroup group, Contact contact) {
		enqueueDelete("TBL_GROUP_MEMBER",
				"group_id = ? AND contact_id = ?",
				new String[] { group.getId(), Long.toString(contact.getId()) });
	}

	public final void updateGroup(ChatGroup group) {
		enqueueUpdate("TBL_GROUP",
				groupValues(group, false),
				"id = ?",
				new String[] { group.getId() });
	}

	/**
	 * Only the stored row changes here. With foreign keys on, ON UPDATE CASCADE rewrites group_id
	 * in member, session and invite rows when the queued update runs.
	 */
	public final void updateGroupId(ChatGroup group, String newId) {
		String[] selArgs = new String[] { group.getId() };
		ContentValues values = new ContentValues();
		values.put("id", newId);
		enqueueUpdate("TBL_GROUP",
				values,
				"id = ?",
				selArgs);
	}

	public final void updateGroupMember(ChatGroup group, Contact contact) {
		enqueueUpdate("TBL_GROUP_MEMBER",
				groupMemberValues(group, contact, false),
				"group_id = ? AND contact_id = ?",
				new String[] { group.getId(), Long.toString(contact.getId()) });
	}

	/**
	 * Resolves the group and peer from the caches, builds a stranger pair only when a non-empty
	 * stranger number is stored, and then updates the cached Conversation with that id or creates
	 * a new one. An AssertionFailedError raised while doing this yields null, which init treats as
	 * an invalid row.
	 */
	private static Conversation sessionFromCursor(Cursor cursor) {
		Conversation conversation = null;

		if (cursor == null || cursor.isAfterLast()) {
			FileLogger.debug("return null");
			return null;
		}
		try {
			int id = CursorUtils.getInt(cursor, "id", -1);
			String groupId = CursorUtils.getString(cursor, "group_id");
			long contactID = CursorUtils.getLong(cursor, "contact_id");
			String strangerNumber = CursorUtils.getString(cursor, "stranger_sipnumber");
			String strangerNickname = CursorUtils.getString(cursor, "stranger_nickname");
			ChatGroup group = ChatGroup.findGroupById(groupId);
			Contact contact = Contact.getById(contactID);
			Contact.Pair2 stranger = null;
			if (strangerNumber != null && strangerNumber.length() > 0) {
				stranger = new Contact.Pair2(strangerNumber, strangerNickname);
			}

			conversation = Conversation.findById(id);
			if (conversation != null) {
				conversation.setContact(group);
				conversation.setPeer(contact);
				conversation.setAddressInfo(stranger);
			} else {
				conversation = Conversation.create(group, contact, stranger);
			}
			conversation.setSessionId(id);
			conversation.setSubject(CursorUtils.getString(cursor, "draft"), false);
		} catch (final AssertionFailedError e) {
			FileLogger.errorWithThrowable(null, e, "");
			conversation = null;
		}

		return conversation;
	}

	private static ContentValues sessionValues(Conversation conversation) {
		ContentValues values = new ContentValues();
		// Values come from getContactName, getPeerId, getAddressDisplay, getAddressSecondary and
		// getSubject, in the same column order that sessionFromCursor reads back.
		values.put("group_id", conversation.getContactName());
		values.put("contact_id",
				conversation.getPeerId() == -1? null: conversation.getPeerId());
		values.put("stranger_sipnumber", conversation.getAddressDisplay());
		values.put("stranger_nickname", conversation.getAddressSecondary());
		values.put("draft", conversation.getSubject());

		return values;
	}

	/**
	 * Flushes first so that queued rows, such as a contact or group the session references, are
	 * already stored. It then inserts directly to get the AUTOINCREMENT id, which is cast to int
	 * and set on the conversation; a failed insert sets -1.
	 */
	public final long saveSession(Conversation conversation) {
		flushPendingWrites();
		long id = insertRow("TBL_SESSION", null, sessionValues(conversation));
		conversation.setSessionId((int) id);
		return id;
	}

	public final void deleteSession(Conversation conversation) {
		deleteSessionById(conversation.sessionId);
	}

	/**
	 * Chat logs are queued for deletion before the session row, and both use the same argument
	 * array for the different column names.
	 */
	private void deleteSessionById(Integer sessionId) {
		FileLogger.debug(sessionId);
		String selection = "session_id = ?";
		String selArgs[] = new String[] { Long.toString(sessionId) };
		enqueueDelete("TBL_CHAT_LOG", selection, selArgs);

		selection = "id = ?";
		enqueueDelete("TBL_SESSION", selection, selArgs);
	}

	public final void updateSession(Conversation conversation) {
		enqueueUpdate("TBL_SESSION",
				sessionValues(conversation),
				"id = ?",
				new String[] { Long.toString(conversation.sessionId) });
	}

	public final Cursor queryChatLogs(String selection, String[] selectionArgs) {
		return queryChatLogsWhere(selection, selectionArgs, null);
	}

	/**
	 * If a ChatMessage with this row id is already cached, that object is returned as is, without
	 * reading the row's other columns. Otherwise a new message is built from the row, its content
	 * bytes and its four extras.
	 */
	public static ChatMessage chatLogFromCursor(Cursor cursor) {
		if (cursor == null || cursor.isAfterLast()) {
			FileLogger.debug("return null");
			return null;
		}
		long record_id = CursorUtils.getLong(cursor, "id");
		ChatMessage chatlog = ChatMessage.findById(record_id);
		if (chatlog == null) {
			Conversation conversation = Conversation.findById(CursorUtils.getInt(cursor, "session_id", -1));
			Calendar datetime = CursorUtils.getCalendar(cursor, "timestamp");
			Contact sender = Contact.getById(CursorUtils.getLong(cursor, "sender_id"));
			int type = CursorUtils.getInt(cursor, "type", -1);
			int status = CursorUtils.getInt(cursor, "status", -1);

			chatlog = new ChatMessage(conversation, record_id, datetime, sender, type, status);
			byte[] content = null;
			try {
				int columnIndex = cursor.getColumnIndexOrThrow("content");
				if (!cursor.isNull(columnIndex)) {
					content = cursor.getBlob(columnIndex);
				}
				chatlog.setContentFromBytes(content);
			} catch (final Exception e) { //e.g. column doesn't exist
				FileLogger.errorWithThrowable(null, e, "ignored COLUMN_CONTENT");
			}

			chatlog.updateExtras(
					CursorUtils.getLong(cursor, "ex0"),
					CursorUtils.getLong(cursor, "ex1"),
					CursorUtils.getLong(cursor, "ex2"),
					CursorUtils.getLong(cursor, "ex3")
					);
		}
		return chatlog;
	}

	/**
	 * The flush makes every queued write visible before chat-log rows are read.
	 */
	private Cursor queryChatLogsWhere(String selection, String[] selectionArgs, String orderBy) {
		flushPendingWrites();
		return queryRows("TBL_CHAT_LOG", selection, selectionArgs, orderBy);
	}

	private static ContentValues chatLogValues(ChatMessage chatlog) {
		ContentValues values = new ContentValues();
		// Times are stored as whole seconds; for example, 90,500 ms is stored as 90.
		values.put("timestamp", chatlog.getTimestamp().getTimeInMillis()/1000);

		int convId = chatlog.getSession().sessionId;
		values.put("session_id", convId);

		long senderId = chatlog.getSenderId();
		// A sender id of -1 is stored as SQL NULL so the sender_id foreign key is not checked.
		values.put("sender_id", senderId == -1? null: senderId);

		values.put("type", chatlog.getType());
		values.put("content", chatlog.serializeContent());
		values.put("status", chatlog.getStatus());
		values.put("ex0", chatlog.getExtra(0));
		values.put("ex1", chatlog.getExtra(1));
		values.put("ex2", chatlog.getExtra(2));
		values.put("ex3", chatlog.getExtra(3));

		return values;
	}

	/**
	 * The assertion requires a message that has not been saved yet (id -1). The flush stores
	 * queued rows, such as the session, before the direct insert whose generated id is written
	 * back to the message.
	 */
	public final long saveChatLog(ChatMessage chatlog) {
		Assert.assertTrue(chatlog.getId() == -1); // id not specified

		flushPendingWrites();
		long id = insertRow("TBL_CHAT_LOG", null, chatLogValues(chatlog));
		chatlog.setId(id);
		return id;
	}

	public final void deleteChatspecs(String selection, String[] selectionArgs) {
		enqueueDelete("TBL_CHAT_LOG", selection, selectionArgs);
	}

	/**
	 * Rewrites the row whose id matches the message's id using the message's current values,
	 * through the immediate update path.
	 */
	public final void deleteChatLog(ChatMessage chatlog) {
		updateChatLogs(
				"id = ?",
				new String[] { Long.toString(chatlog.getId()) },
				chatLogValues(chatlog)
		);
	}

	/**
	 * Flushes first so rows that are still queued are also matched by the update, then returns the
	 * number of rows changed.
	 */
	public final int updateChatLogs(String selection, String[] selectionArgs, ContentValues values) {
		flushPendingWrites();
		return updateRows("TBL_CHAT_LOG", values, selection, selectionArgs);
	}

	/**
	 * Builds a CallLog for the row's contact with the stored time and comment. An
	 * AssertionFailedError raised while doing this is logged and yields null.
	 */
	private static CallLog friendshipRequestFromCursor(Cursor cursor) {
		if (cursor == null || cursor.isAfterLast()) {
			FileLogger.debug("return null");
			return null;
		}
		CallLog request = null;
		try {
			long contactid = CursorUtils.getLong(cursor, "contact_id");
			Contact contact = Contact.getById(contactid);
			request = new CallLog(contact);
			request.setTime(CursorUtils.getCalendar(cursor, "timestamp"));
			request.setRemark(CursorUtils.getString(cursor, "comment"));
		} catch (final AssertionFailedError e) {
			FileLogger.errorWithThrowable(null, e, "");
			request = null;
		}
		return request;
	}

	/**
	 * contact_id is this table's primary key, so update-then-insert keeps one request per contact.
	 * The timestamp is stored in seconds.
	 */
	public final void saveFriendshipRequest(CallLog request) {
		final String table_friendship_request = "TABLE_FRIENDSHIP_REQUEST";
		ContentValues values = new ContentValues();
		values.put("contact_id", request.getDeviceId());
		values.put("timestamp", request.getTime().getTimeInMillis()/1000);
		values.put("comment", request.getRemark());
		enqueueInsertOrUpdate(table_friendship_request, values,
				"contact_id = ?",
				new String[] { String.valueOf(request.getDeviceId()) });
	}

	public final void deleteFriendshipRequest(CallLog request) {
		final String table_friendship_request = "TABLE_FRIENDSHIP_REQUEST";
		enqueueDelete(table_friendship_request, "contact_id = ?",
				new String[] { String.valueOf(request.getDeviceId()) });
	}

	public final void updateFriendshipRequest(CallLog request) {
		final String table_friendship_request = "TABLE_FRIENDSHIP_REQUEST";
		String[] selArgs = new String[] { String.valueOf(request.getDeviceId()) };
		ContentValues values = new ContentValues();
		values.put("timestamp", request.getTime().getTimeInMillis()/1000);
		values.put("comment", request.getRemark());
		enqueueUpdate(table_friendship_request, values,
				"contact_id = ?",
				selArgs);
	}

	/**
	 * Updates the cached Session with this id, or creates one from the group id, inviter id and
	 * invitees string. Time, comment, status, chat-log id and finally the row id are then applied
	 * either way. An assertion failure yields null.
	 */
	private static Session inviteFromCursor(Cursor cursor) {
		if (cursor == null || cursor.isAfterLast()) {
			FileLogger.debug("return null");
			return null;
		}
		Session invite = null;
		try {
			int id = CursorUtils.getInt(cursor, "id", -1);
			String groupid = CursorUtils.getString(cursor, "group_id");
			long inviter_id = CursorUtils.getLong(cursor, "inviter");
			String invitees = CursorUtils.getString(cursor, "invitees");
			invite = Session.getById(id);
			if (invite != null) {
				invite.setType(ChatGroup.findGroupById(groupid));
				invite.setDevice(Contact.getById(inviter_id));
				invite.setItemsFromString(invitees);
			} else {
				invite = new Session(groupid, inviter_id, invitees);
			}
			invite.setTime(CursorUtils.getCalendar(cursor, "timestamp"));
			invite.setRemark(CursorUtils.getString(cursor, "comment"));
			invite.setStatus(CursorUtils.getInt(cursor, "status", 0));
			invite.setRecordId(CursorUtils.getLong(cursor, "chatlog_id"));
			invite.setId(id);
		} catch (final AssertionFailedError e) {
			e.printStackTrace();
			invite = null;
		}
		return invite;
	}

	private static ContentValues inviteValues(Session invite) {
		ContentValues values = new ContentValues();

		values.put("group_id", invite.getTypeName());
		values.put("inviter", invite.getDeviceId());
		values.put("invitees", invite.serializeItems());
		values.put("timestamp", invite.getTime().getTimeInMillis()/1000);
		values.put("comment", invite.getRemark());
		values.put("status", invite.getStatus());
		values.put("chatlog_id", invite.getRecordId());

		return values;
	}

	/**
	 * Flushes so that queued rows are stored before the direct insert, then writes the generated
	 * id, cast to int, back to the invite.
	 */
	public final long saveInvite(Session invite) {
		flushPendingWrites();
		long id = insertRow("TBL_GROUP_INVITE_APPLICATION", null, inviteValues(invite));
		invite.setId((int) id);
		return id;
	}

	public final void deleteInvite(Session invite) {
		enqueueDelete("TBL_GROUP_INVITE_APPLICATION",
				"id = ?",
				new String[] { String.valueOf(invite.getId()) });
	}

	public final void updateInvite(Session invite) {
		enqueueUpdate("TBL_GROUP_INVITE_APPLICATION",
				inviteValues(invite),
				"id = ?",
				new String[] { String.valueOf(invite.getId()) });
	}

	/**
	 * Returns null when no row matches, because moveToFirst fails on an empty cursor. Otherwise it
	 * returns the value column, and the cursor is closed on both paths.
	 */
	public final String getSetting(String key) {
		String table_settings_name = "TABLE_SETTINGS";
		String setting = "setting";
		String val = "value";
		String where = setting + " = ?";
		String[] whereArgs = new String[] { key} ;

		String ret = null;
		Cursor cursor = queryRows(table_settings_name, where, whereArgs, null);
		try {
			if (cursor == null || cursor.isAfterLast() || !cursor.moveToFirst()) {
				FileLogger.debug("return null");
				return null;
			}
			ret = CursorUtils.getString(cursor, val);
		} finally {
			if (cursor != null) cursor.close();
		}
		return ret;
	}

	public final void putSetting(String key, String val) {
		final String table_settings_name = "TABLE_SETTINGS";
		final String setting = "setting";
		final String value = "value";
		ContentValues values = new ContentValues();
		values.put(setting, key);
		values.put(value, val);
		insertOrReplaceRow(table_settings_name, values);
	}

	/**
	 * Only an all-digit stored value counts: "123" gives 123, while a missing setting, "-5" or
	 * "abc" gives -1.
	 */
	public final long getMyselfId() {
		String key = "myself_id";
		String val = getSetting(key);
		return val != null && val.matches("[0-9]+")? Long.valueOf(val): -1;
	}

	public final void setMyselfId(long myself_id) {
		putSetting("myself_id", String.valueOf(myself_id));
	}

	/**
	 * Runs immediately with foreign keys turned off, so no cascade fires while ids are rewritten.
	 * It first deletes rows whose ids are already at or above bigId, then adds bigId to every id
	 * between 1 and 100000 across the related tables, clears all invites, and turns foreign keys
	 * back on.
	 */
	public final void archiveLowIdRecords() {
		FileLogger.debug();

		String bigId = "10010000000";

		{
			execSqlLogged("PRAGMA foreign_keys=OFF");
		}
		{
			// Deleting ids at or above bigId first means the shifted ids, bigId+1 through
			// bigId+100000, cannot clash with an existing primary key.
			String query = "delete from TBL_CONTACT where id >= " + bigId + ";";
			execSqlLogged(query);
		}
		{
			String query = "delete from TBL_GROUP where owner >= " + bigId + ";";
			execSqlLogged(query);
		}
		{
			String query = "delete from TBL_GROUP_MEMBER where contact_id >= " + bigId + ";";
			execSqlLogged(query);
		}
		{
			String query = "delete from TBL_SESSION where contact_id >= " + bigId + ";";
			execSqlLogged(query);
		}
		{
			String query = "delete from TBL_CHAT_LOG where sender_id >= " + bigId + ";";
			execSqlLogged(query);
		}
		{
			final String table_friendship_request = "TABLE_FRIENDSHIP_REQUEST";
			String query = "delete from " + table_friendship_request +
							" where " + "contact_id" + " >= " + bigId + ";";
			execSqlLogged(query);
		}
		{
			// For example, contact 42 becomes 10010000042, with boxAdmin reset to 0 and boxUsers
			// to NULL. Ids outside 1 through 100000, such as 0 or 200000, are left unchanged.
			execSqlLogged("update TBL_CONTACT set id = id + " + bigId +
					                      " ,boxAdmin = 0" +
					                      " , boxUsers = null" +
					" where id between 1 and 100000;");
		}
		{
			execSqlLogged("update TBL_GROUP set owner = owner + " + bigId +
					" where owner between 1 and 100000;");
		}
		{
			execSqlLogged("update TBL_GROUP_MEMBER set contact_id = contact_id + " + bigId +
					" where contact_id between 1 and 100000;");
		}
		{
			execSqlLogged("update TBL_SESSION set contact_id = contact_id + " + bigId +
					" where contact_id between 1 and 100000;");
		}
		{
			String query = "update TBL_CHAT_LOG set sender_id = sender_id + " + bigId +
					" where sender_id between 1 and 100000;";
			execSqlLogged(query);
		}
		{
			final String table_friendship_request = "TABLE_FRIENDSHIP_REQUEST";
			String query = "update " + table_friendship_request +
					" set " + "contact_id" + " = " + "contact_id" + " + " + bigId +
					" where " + "contact_id" + " between " + "1 and 100000;";
			execSqlLogged(query);
		}
		{
			String query = "delete from TBL_GROUP_INVITE_APPLICATION;";
			execSqlLogged(query);
		}
		{
			execSqlLogged("PRAGMA foreign_keys=ON");
		}
	}

	/**
	 * Each value selects one branch of the switch in flushPendingWrites.
	 */
	private enum WriteOperation {
		INSERT, INSERT_OR_UPDATE, DELETE, UPDATE
	}

	/**
	 * One queued write with its arguments. enqueueWrite always sets nullColumnHack to null.
	 */
	private final class PendingWrite {
		WriteOperation operation;
		String table;
		String nullColumnHack;
		ContentValues values;
		String whereClause;
		String[] whereArgs;
	}

	/**
	 * Must be reentrant: flushPendingWrites holds it for the whole transaction while insertRow,
	 * updateRows and insertOrUpdateRow lock it again, and the timer task locks it before calling
	 * flush, which locks once more.
	 */
	private Lock lock = new ReentrantLock();

	// queues a write; the queue is flushed when full or 10 seconds after the first queued write
	private void enqueueWrite(WriteOperation operation, String table, ContentValues values,
			String whereClause, String[] whereArgs)
	{
		PendingWrite pw = new PendingWrite();
		pw.operation = operation;
		pw.table = table;
		pw.nullColumnHack = null;
		pw.values = values;
		pw.whereClause = whereClause;
		pw.whereArgs = whereArgs;

		try {
			lock.lock();
			pendingWrites.add(pw);
			// The size check comes after the add, so queuing the 1024th entry flushes on the
			// caller's thread, which also cancels any pending timer.
			if (pendingWrites.size() >= 1024) {
				flushPendingWrites();
			} else if (flushTimer == null) {
				// A timer is created only when none is pending, so the ten-second delay counts
				// from the first write queued since the last flush. Each batch gets its own Timer,
				// which the flush cancels.
				flushTimer = new Timer("flushTimer");
				flushTimer.schedule(new TimerTask() {
					@Override
					public final void run() {
						try {
							lock.lock();
							flushPendingWrites();
						} catch (final Exception e) {
							FileLogger.errorWithThrowable(null, e, "");
							throw e;
						} finally {
							lock.unlock();
						}
					}
				}, 10 * 1000);
			}
		} catch (final Exception e) {
			FileLogger.errorWithThrowable(null, e, "");
			throw e;
		} finally {
			lock.unlock();
		}
	}

	Timer flushTimer = null;
	/**
	 * Drained from the head and appended at the tail, so writes run in the order they were queued.
	 * It is accessed only while holding lock.
	 */
	LinkedList<PendingWrite> pendingWrites = new LinkedList<PendingWrite>();

	/**
	 * Takes the lock and keeps it until finishTransaction, then replays every queued write in FIFO
	 * order in one transaction. If any write throws, setTransactionSuccessful is skipped, so
	 * endTransaction rolls back the whole batch and the exception propagates. An empty queue
	 * commits an empty transaction.
	 */
	private void flushPendingWrites() {
		FileLogger.debug();

		lock.lock(); // lock db until transaction abandoned

		// The queue is about to be drained, so the pending timer is no longer needed.
		if (flushTimer != null) {
			flushTimer.cancel();
			flushTimer = null;
		}

		FileLogger.debug();

		getWritableDatabase().beginTransaction();
		try {
			while (!pendingWrites.isEmpty()) {
				final PendingWrite pw = pendingWrites.pop();
				switch (pw.operation) {
				case INSERT:
					insertRow(pw.table, pw.nullColumnHack, pw.values);
					break;
				case INSERT_OR_UPDATE:
					insertOrUpdateRow(pw.table, pw.values, pw.whereClause, pw.whereArgs);
					break;
				// Deletes have no helper method; this branch does the same locking, logging and
				// rethrowing as the other row helpers.
				case DELETE:

					String table = pw.table;
					String whereClause = pw.whereClause;
					String[] whereArgs = pw.whereArgs;
					if (PrefsStore.isInternalUpgrade() || AppHelper.isDevOrTestEnv()) {
						FileLogger.debug(table, whereClause, Arrays.deepToString(whereArgs));
					}
					try {
						lock.lock();
						int num = getWritableDatabase().delete(table, whereClause, whereArgs);
						if (PrefsStore.isInternalUpgrade() || AppHelper.isDevOrTestEnv()) {
							FileLogger.debugFormat("%d rows deleted", num);
						}
					} catch (final Exception e) {
						FileLogger.errorWithThrowable(null, e, "");
						throw e;
					} finally {
						lock.unlock();
					}

					break;
				case UPDATE:
					updateRows(pw.table, pw.values, pw.whereClause, pw.whereArgs);
					break;
				}
			}
			FileLogger.debug();
			getWritableDatabase().setTransactionSuccessful();
		} catch (final Exception e) {
			throw e;
		} finally {
			finishTransaction();
		}
	}

	/**
	 * Reports whether at least one chat-log row has ex0 equal to the given id, counting the rows
	 * of the returned cursor.
	 */
	public final boolean hasChatLogWithEx0(long contactid) {
		flushPendingWrites(); // ensure the record is stored in db

		String selection = String.format("%s = ?", "ex0");
		String selectionArgs[] = { Long.toString(contactid) };
		Cursor cursor = getInstance().queryChatLogsWhere(selection, selectionArgs, null);
		int count = cursor.getCount();
		cursor.close();
		return count > 0;
	}
}
