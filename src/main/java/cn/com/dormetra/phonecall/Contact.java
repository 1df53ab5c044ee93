/*
 * Keeps an in-memory registry of contacts keyed by id. Alongside it are static friend, pending and
 * starred sets, and each contact carries its names, relation, device fields, member ids and
 * avatar. Static methods turn server JSON (contact lists, single-contact details, the user's own
 * profile) into registry entries: they obtain or create each contact, apply the fields and write
 * it through ChatDatabase. A setter posts the contact to the shared batched notifier only when its
 * value changes. Relation and id changes also post numeric codes as a contact enters or leaves a
 * set. Avatars live in cache-directory files and weak references and are downloaded through an
 * asynchronous loader.
 */
package cn.com.dormetra.phonecall;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppContext;
import unnamed.AppHelper;
import unnamed.ApiClient;
import unnamed.AsyncImageLoader;
import unnamed.AsyncImageLoader.LoadCallback;
import unnamed.BatchedNotifier;
import unnamed.BitmapUtils2;
import unnamed.FileLogger;
import unnamed.JsonUtil;
import unnamed.MainThread;
import unnamed.Member;
import unnamed.PrefsStore;
import unnamed.SortableName;

/**
 * Instances are built only by the private constructors, which are reached from create, the static
 * initializer, reset and updateSelf. Every instance with a non-negative id is therefore registered
 * in contactsById by setId.
 */
@SuppressWarnings("boxing")
public final class Contact {
    /**
     * Type code tested by isOtherType; any present JSON type string other than PERSON
     * (case-insensitive) maps to this value.
     */
    public static int TYPE_OTHER = 0;

    /**
     * Type code given to ids created from contact lists, member lists and fetches, and the one
     * isPerson tests.
     */
    public static int TYPE_PERSON = 1;

    /**
     * The logged-in user's contact. It starts with id -1, which setId never enters into
     * contactsById. reset replaces it, and so does updateSelf when the server reports a different
     * id. isSelf compares by reference, so a caller still holding an older self instance stops
     * matching after a replacement.
     */
    public static Contact self;

    /**
     * 通知联系人的变化
     */
    public static BatchedNotifier<Contact> cache;

    /**
     * Registry of every contact whose id is non-negative. It is also the lock object for registry
     * changes in obtainOrCreate, setId, getAll, reset, updateSelf and removeContact; getById reads
     * it without taking the lock.
     */
    private static TreeMap<Long, Contact> contactsById;

    /**
     * Contacts whose relation reports isFriend. Only setRelation adds or removes entries and only
     * reset clears the set; getFriends hands out this live set.
     */
    private static HashSet<Contact> friends;

    /**
     * Contacts with a non-null relation that is not a friend relation, kept in step by
     * setRelation.
     */
    private static HashSet<Contact> pending;

    /**
     * Contacts whose starred2 flag is true, maintained by setStarred.
     */
    private static HashSet<Contact> starred;

    static {
        // Creates the two photo directories that getPhotoPath writes into. The step is skipped
        // entirely when no cache directory path is available.
        String cacheDir = AppContext.getCacheDirPath(false);
        if (cacheDir != null) {
            File file = new File(cacheDir + "/contact_photo");
            if (!file.exists()) {
                file.mkdirs();
            }
            file = new File(cacheDir + "/contact_photo_full");
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        // The notifier and the registry must exist before self is built below, because the
        // constructor's setters post to cache and setId locks contactsById.
        cache = new BatchedNotifier<Contact>(500L);
        contactsById = new TreeMap<Long, Contact>();
        friends = new HashSet<Contact>();
        pending = new HashSet<Contact>();
        // starred can be created after this line because setStarred(false) on a fresh instance
        // finds starred2 already false and never touches the set.
        self = new Contact(-1, AppHelper.selfContactType);
        starred = new HashSet<Contact>();

    }

    /**
     * Listeners receive the batched posts from every changing setter, both the plain posts and the
     * coded ones (1, 2, 101, 102, 111, 112). To detach a listener, pass the same instance to
     * removeListener.
     */
    public static void addListener(BatchedNotifier.Listener<Contact> listener) {
        cache.addListener(listener);
    }

    public static void removeListener(BatchedNotifier.Listener<Contact> listener) {
        cache.removeListener(listener);

    }

    public static boolean isSelfOtherType() {
        return self.isOtherType();
    }

    /**
     * Returns null both when the database is not initialized and when the id is unknown. It never
     * creates or fetches a contact.
     */
    public static Contact getById(long id) {
        if (!ChatDatabase.isInitialized()) {
            return null;
        }

        Contact contact;

        contact = contactsById.get(id);

        return contact;
    }

    /**
     * Accepts only strings of one or more ASCII digits, so "-5", " 12" or "" give null. A digit
     * string too long for a long makes Long.valueOf throw NumberFormatException.
     */
    public static Contact findByIdString(String idStr) {
        if (idStr == null || !idStr.matches("[0-9]+")) {
            return null;
        }
        return getById(Long.valueOf(idStr));
    }

    /**
     * For an unknown non-negative id this creates the contact, saves it and starts a server
     * refresh with request flag true.
     */
    public static Contact obtain(long id, int type) {
        return obtainOrCreate(id, type, true, true);
    }

    /**
     * Looks up or creates the contact under the registry lock. A contact is created only for a
     * non-negative id, so an unknown negative id returns null. create registers the new object
     * through setId in its constructor, which is fine here because the nested lock on contactsById
     * is reentrant. The isInitialized argument is true at this point, so a new contact is always
     * saved. With callFetchApi, refreshWith later fills fields through updateContact, and the
     * contact is returned at once with empty names.
     */
    public static Contact obtainOrCreate(final long userId, final int type,
                                         final boolean callFetchApi, final boolean requestFlag) {

        if (!ChatDatabase.isInitialized()) {
            return null;
        }

        Contact contact = null;
        synchronized (contactsById) {
            if (contactsById.containsKey(userId)) {
                contact = contactsById.get(userId);
            } else if (userId >= 0) {
                contact = create(userId, type, ChatDatabase.isInitialized());
                if (callFetchApi) {
                    contact.refreshWith(requestFlag, null);
                }
            }
        }
        return contact;
    }

    /**
     * Long.valueOf throws NumberFormatException for null or non-numeric text; there is no digit
     * pre-check as in findByIdString.
     */
    public static Contact obtainByString(String userId, int type) {
        return obtainOrCreate(Long.valueOf(userId), type, true, true);
    }

    public static Contact fetchById(final long userIdL) {
        Contact contact = getById(userIdL);
        final Contact[] found = {contact};

        if (contact == null) {
            // On success, a contact that was not found is created as TYPE_PERSON and saved, then
            // updateContact fills it from the response. Failures are ignored.
            ApiClient.fetchContactById(false, String.valueOf(userIdL), new ApiClient.ResultCallback() {

                @Override
                public void onSuccess(JSONObject result) {
                    if (found[0] == null) {
                        found[0] = create(userIdL, TYPE_PERSON, true);
                    }

                    updateContact(result);
                }

                @Override
                public void onFailure(int httpCode, JSONObject result) {
                }
            });
        }
        return found[0];
    }

    public static Contact findByAccount(String account) {
        junit.framework.Assert.assertTrue("not support", false);
        Collection<Contact> allContacts = Contact.getAll();
        for (Contact contact : allContacts) {
            String avAccount = null;
            String avAccountPc = null;
            Accounts.Account accountAVAccount = contact.findAccount("AVACCOUNT");
            Accounts.Account accountAvAccountPc = contact.findAccount("AVACCOUNTPC");

            avAccount = (accountAVAccount == null) ? "" : accountAVAccount.name;
            avAccountPc = (accountAvAccountPc == null) ? "" : accountAvAccountPc.name;
            if ((avAccount != null && avAccount.equals(account)) || (avAccountPc != null && avAccountPc.equals(account))) {
                return contact;
            }
        }
        return null;
    }

    /**
     * Returns a snapshot copied under the lock, so callers can iterate while contacts are added or
     * removed. The id order of the TreeMap is lost in the HashSet.
     */
    public static Collection<Contact> getAll() {
        synchronized (contactsById) {
            return new HashSet<Contact>(contactsById.values());
        }
    }

    /**
     * Returns the live set, which setRelation changes; callers iterating it while relations change
     * should copy it first, as syncContacts does.
     */
    public static HashSet<Contact> getFriends() {
        return friends;
    }

    public static HashSet<Contact> getStarred() {
        return starred;
    }

    /**
     * Empties the registry and all three sets and replaces self with a fresh id -1 instance. No
     * removal notifications are posted, and Contact objects still held elsewhere are simply no
     * longer registered.
     */
    public static void reset() {
        FileLogger.debug();
        synchronized (contactsById) {
            contactsById.clear();
        }
        friends.clear();
        pending.clear();
        starred.clear();
        self = new Contact(-1, AppHelper.selfContactType);
    }

    /**
     * Requires a userID field; getLong throws without one, and parseList logs and skips that item.
     * An unknown id is created, saved and refreshed before the type, name and commName values here
     * are applied. A negative id or an uninitialized database leaves contact null, and the first
     * setter call then throws, which is also caught by parseList.
     */
    private static Contact createUserFromJSON(JSONObject contactJson) throws Exception {
        long userId = contactJson.getLong("userID");
        Contact contact = getById(userId);
        if (contact == null) {
            contact = obtainOrCreate(userId, Contact.TYPE_PERSON, true, true);
        }

        if (!contactJson.isNull("type")) {
            String type = contactJson.get("type").toString();
            if ("PERSON".equalsIgnoreCase(type)) {
                contact.setType(Contact.TYPE_PERSON);
            } else {
                contact.setType(Contact.TYPE_OTHER);
            }
        }
        if (!contactJson.isNull("name")) {
            contact.setName(contactJson.getString("name"));
        }

        if (!contactJson.isNull("commName")) {
            contact.setNickname(contactJson.getString("commName"));
        }

        return contact;
    }

    /**
     * Returns null when result is null, has no "array" key, or "array" is not a JSON array.
     * Otherwise the list may be shorter than the array, because items that fail are logged and
     * skipped. An id listed twice yields the same Contact object twice.
     */
    public static ArrayList<Contact> parseList(JSONObject result) {
        if (result == null || result.isNull("array")) {
            return null;
        }

        ArrayList<Contact> contactSet = new ArrayList<Contact>();
        JSONArray array = null;
        try {
            array = result.getJSONArray("array");
        } catch (Exception ex) {
            FileLogger.errorTagged(null, ex);
            return null;
        }
        for (int i = 0; i < array.length(); i++) {
            Contact contact = null;
            try {
                // The cast throws ClassCastException for a non-object element, which is caught
                // below like any parse failure.
                JSONObject itemJson = (JSONObject) array.get(i);
                contact = createUserFromJSON(itemJson);

            } catch (Exception ex) {
                FileLogger.errorTagged(null, ex);
            } finally {
                if (contact != null) {
                    contactSet.add(contact);
                }
            }
        }

        return contactSet;
    }

    /**
     * Applies the server's profile of the logged-in user to self. The assertion requires self to
     * be either the initial id -1 instance or the id the database already records as its own.
     */
    public static void updateSelf(JSONObject result) {
        if (result == null) {
            return;
        }

        ChatDatabase database = ChatDatabase.getInstance();

        try {

            // Without userID nothing is applied, even when name or other fields are present.
            if (!result.isNull("userID")) {
                long userId = (result.getLong("userID"));
                junit.framework.Assert.assertTrue(
                        self.contactId == -1 || self.contactId == database.getMyselfId());

                if (userId == (self.contactId + 10010000000L) &&
                        self.contactId >= 0 && self.contactId < 100000000) {
                    database.setMyselfId(userId);
                    database.archiveLowIdRecords();
                    AppHelper.isDebugBuild();
                    java.lang.System.exit(0);

                } else {
                    // When the server reports a different id, the old self row is deleted and
                    // unregistered and a new self object is built with the server id. Its
                    // constructor registers it through setId. Fields from the old object are not
                    // carried over; the fields below are refilled from this response.
                    if (userId != self.contactId) {
                        synchronized (contactsById) {
                            database.setMyselfId(userId);
                            database.deleteContact(self);
                            contactsById.remove(self.getId());
                            self = new Contact(userId, AppHelper.selfContactType);
                        }
                    }

                    if (!result.isNull("name")) {
                        self.setName(result.getString("name"));
                    }

                    if (!result.isNull("commName")) {
                        String str = result.getString("commName");
                        self.setNickname(str);

                    }

                    if (!result.isNull("mail")) {
                        String str = result.getString("mail");
                        self.setMail(str);
                    }

                    if (!result.isNull("sex")) {
                        int sex = result.getInt("sex");
                        // applySexCode translates the server's 0/1/2 coding into the local -1/1/0
                        // values.
                        self.applySexCode(sex);
                    }

                    if (!result.isNull("sign")) {
                        String str = result.getString("sign");
                        self.setSign(str);
                    }

                    // Only the presence of a non-null owner value matters, not its content, and
                    // only when self is of the other type.
                    if (self.isOtherType() && !result.isNull("owner")) {
                        PrefsStore.setBoxAsUser();
                    }

                    if (!result.isNull("stateOrProvince")) {
                        String state = result.getString("stateOrProvince");
                        self.setState(state);
                    }

                    // This single save covers every field set above. An exception part-way skips
                    // it, although fields already set stay in memory and have already been posted.
                    database.saveContact(self);
                }
            }
        } catch (Exception err) {
            FileLogger.errorTagged(null, err);
        }
    }

    /**
     * syncContacts runs before the caller's onSuccess, so the caller sees updated sets. A failure
     * is logged and forwarded. userCallback may be null.
     */
    public static void requestContacts(final boolean requestFlag,
                                       final ApiClient.ResultCallback userCallback) {

        ApiClient.requestContactList(requestFlag, new ApiClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                syncContacts(result);
                if (userCallback != null) {
                    userCallback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(int httpCode, JSONObject errorResult) {
                FileLogger.info("requestContact_list failed.");
                if (userCallback != null) {
                    userCallback.onFailure(httpCode, errorResult);
                }
            }
        });
    }

    // 根据联系人列表的返回结果更新本地数据
    public static void syncContacts(JSONObject result) {
        // Parses "contacts" and "appendings" into id sets, which also creates and updates those
        // contacts. It then clears the relation of each current friend the server no longer
        // confirms. Example: friend 200000001 is missing from contacts but present in appendings
        // with an outgoing relation, so it is kept. Missing from both, it gets setRelation(null),
        // leaves friends, and its row is updated.
        if (result == null) {
            return;
        }

        ChatDatabase database = ChatDatabase.getInstance();
        try {
            Set<Long> friendIdSet = parseIdSet(result, true, database);
            // Parsed second, so an id present in both lists ends with the relation from appendings
            // rather than ACCEPTED.
            Set<Long> sentIdSet = parseIdSet(result, false, database);

            // contacts message will turn relation into accepted
            // appendings message will turn relation into send_pending

            Object[] contacts = friends.toArray();

            // verify if current relation is effective
            for (Object item : contacts) {
                // The loop walks an array snapshot because setRelation(null) removes the contact
                // from friends, which would break iteration over the live set.
                Contact contact = (Contact) item;
                if (!friendIdSet.contains(contact.contactId)) {
                    if (contact.relation.isOutgoing() && sentIdSet.contains(contact.contactId)) {
                        continue;
                    }

                    contact.setRelation(null);
                    database.updateContact(contact);
                }
            }
            // The server flag is stored only after the whole sync has succeeded; any exception
            // skips it. A missing flag passes null.
            PrefsStore.saveContactListServerFlag(JsonUtil.getString(result, "flag", null));
        } catch (Exception err) {
            FileLogger.errorTagged(null, err);
        }
    }

    /**
     * Shared by both lists: isContacts picks the key and the relation rule. A missing or null list
     * yields an empty set, which makes syncContacts drop every friend that is not
     * outgoing-and-appended. An item without "id" makes getLong throw, aborting the whole sync.
     */
    private static Set<Long> parseIdSet(JSONObject result, boolean isContacts,
                                        ChatDatabase database) throws JSONException {
        String listName = isContacts ? "contacts" : "appendings";

        if (result.isNull(listName)) {
            return new HashSet<Long>();
        }
        JSONArray jsonArray = result.getJSONArray(listName);
        Set<Long> friendIdSet = new HashSet<Long>();

        for (int j = 0; j < jsonArray.length(); j++) {
            JSONObject itemJson = jsonArray.getJSONObject(j);
            long userId = itemJson.getLong("id");
            // Ids below 100000000 and self's own id are skipped: they join neither the returned
            // set nor the registry.
            if (userId < 100000000 || userId == self.contactId) {
                continue;
            }

            friendIdSet.add(userId);

            // callFetchApi is false because the list item already carries the fields. When the
            // database is not initialized, friend is null, yet the id has already been added to
            // the set.
            Contact friend = obtainOrCreate(userId, TYPE_PERSON, false, true);
            if (friend != null) {
                if (!itemJson.isNull("type")) {
                    boolean contactType = AppContext.equalsIgnoreCaseSafe(
                            itemJson.getString("type"), "PERSON");

                    friend.setType(contactType ? TYPE_PERSON : TYPE_OTHER);
                }

                if (!itemJson.isNull("nickname")) {
                    friend.setNickname(itemJson.getString("nickname"));
                }

                if (!itemJson.isNull("name")) {
                    friend.setName(itemJson.getString("name"));
                }

                if (!itemJson.isNull("remark")) {
                    friend.setRemark(itemJson.getString("remark"));
                }

                if (!itemJson.isNull("star")) {
                    String starredStr = itemJson.getString("star");
                    // "true" in any letter case stars the contact; any other present string
                    // unstars it.
                    friend.setStarred(starredStr.equalsIgnoreCase("true"));
                }

                if (isContacts) {
                    friend.setRelation(ParticipantStatus.ACCEPTED);
                } else {
                    // For appendings, a missing action or "break" gives PEER_REMOVED and any other
                    // action gives SEND_PENDING.
                    String action = JsonUtil.getString(itemJson, "action", null);
                    if (action == null || action.equals("break")) {
                        friend.setRelation(ParticipantStatus.PEER_REMOVED);
                    } else {
                        friend.setRelation(ParticipantStatus.SEND_PENDING);
                    }
                }

                database.updateContact(friend);
            }
        }

        return friendIdSet;
    }

    /**
     * Applies a single-contact JSON to an already registered contact. A missing id or an unknown
     * one is ignored and nothing is created. Fields absent or null in the JSON keep their current
     * values.
     */
    public static void updateContact(JSONObject result) {
        if (result == null) {
            return;
        }

        ChatDatabase database = ChatDatabase.getInstance();
        try {

            if (!result.isNull("id")) {
                long userId = result.getLong("id");
                Contact contact = getById(userId);

                if (contact != null) {
                    if (!result.isNull("type")) {
                        boolean contactType = AppContext.equalsIgnoreCaseSafe(
                                result.getString("type"), "PERSON");

                        contact.setType(contactType ? TYPE_PERSON : TYPE_OTHER);
                    }
                    if (!result.isNull("nickname")) {
                        contact.setNickname(result.getString("nickname"));
                    }
                    if (!result.isNull("name")) {
                        contact.setName(result.getString("name"));
                    }

                    if (!result.isNull("sex")) {
                        contact.applySexCode(result.getInt("sex"));
                    }

                    if (!result.isNull("sign")) {
                        contact.setSign(result.getString("sign"));
                    }

                    if (!result.isNull("remark")) {
                        contact.setRemark(result.getString("remark"));
                    }

                    if (!result.isNull("star")) {
                        String starredStr = result.getString("star");
                        contact.setStarred(starredStr.equalsIgnoreCase("true"));
                    }

                    if (!result.isNull("phoneNumber")) {
                        contact.setPhone(result.getString("phoneNumber"));
                    }

                    if (!result.isNull("tp_userid")) {
                        //第三方对接
                        String thirdPartyId = result.getString("tp_userid");
                        // thirdPartyId has no setter, so the change check and the notifier post
                        // are done inline here.
                        if (!AppContext.equalsSafe(contact.thirdPartyId, thirdPartyId)) {
                            contact.thirdPartyId = thirdPartyId;
                            cache.post(contact);
                        }
                    }

                    if (!result.isNull("stateOrProvince")) {
                        contact.setState(result.getString("stateOrProvince"));
                    }

                    // Runs after type has been applied above, so a type change in the same JSON
                    // already decides whether the admin and member blocks run.
                    if (contact.isOtherType() && !result.isNull("admin")) {
                        JSONObject contactAdminJSONObject = result.getJSONObject("admin");

                        long adminId = JsonUtil.getLong(contactAdminJSONObject, "id", -1L);
                        String nickname = JsonUtil.getString(contactAdminJSONObject, "nickname", null);

                        // The admin is obtained, created and refreshed if needed. Its nickname is
                        // written to the database only when setNickname reports a change.
                        Contact admin = obtainOrCreate(adminId, TYPE_PERSON, true, true);

                        // save to db
                        if (nickname != null) {
                            if (admin.setNickname(nickname)) {
                                database.updateContact(admin);
                            }
                        }

                        // set admin
                        contact.setAdminId(adminId);
                    }
                    // The member list replaces userIds as a whole, and setUserIds posts only when
                    // the new list differs. An item without an id contributes -1.
                    if (contact.isOtherType() && !result.isNull("users")) {
                        ArrayList<Long> list = new ArrayList<Long>();
                        JSONArray jsonArray = result.getJSONArray("users");

                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject itemJson = jsonArray.getJSONObject(j);
                            long userId2 = JsonUtil.getLong(itemJson, "id", -1L);
                            String nickname = JsonUtil.getString(itemJson, "nickname", null);

                            Contact user = Contact.obtainOrCreate(userId2, Contact.TYPE_PERSON, true,
                                    true);
                            // save to db
                            if (nickname != null) {
                                if (user.setNickname(nickname)) {
                                    database.updateContact(user);
                                }
                            }

                            list.add(userId2);
                        }
                        contact.setUserIds(list);
                    }

                    //解析设备特有属性
                    if (contact.isOtherType()) {
                        // serial number
                        if (!result.isNull("sn")) {
                            contact.setSerialNumber(result.getString("sn"));
                        }

                        // device model
                        if (!result.isNull("model")) {
                            contact.setDeviceModel(result.getString("model"));
                        }
                    }

                    // One database write covers all field changes above. An exception before it
                    // skips the write, although the in-memory fields already changed.
                    database.updateContact(contact);
                }
            }

        } catch (Exception err) {
            FileLogger.errorTagged(null, err);
        }
    }

    /**
     * The constructor registers the contact in contactsById through setId whenever id >= 0, even
     * when saveToDb is false.
     */
    public static Contact create(long id, int type, boolean saveToDb) {
        Contact contact = new Contact(id, type);
        if (saveToDb) {
            ChatDatabase.getInstance().saveContact(contact);
        }
        return contact;
    }

    /**
     * Refreshes with request flag true.
     */
    public final void refresh(ApiClient.ResultCallback userCallback) {
        refreshWith(true, userCallback);
    }

    /**
     * updateContact applies the response before the caller's callback runs. Failures skip
     * updateContact and are only forwarded.
     */
    public final void refreshWith(boolean requestFlag, final ApiClient.ResultCallback userCallback) {
        ApiClient.fetchContact(requestFlag, this, new ApiClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                updateContact(result);
                if (userCallback != null) {
                    userCallback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(int httpCode, JSONObject errorResult) {
                if (userCallback != null) {
                    userCallback.onFailure(httpCode, errorResult);
                }
            }
        });
    }

    /**
     * Pair of strings whose equality compares both fields, with nulls handled by equalsSafe. A
     * null or a different type is unequal.
     */
    public static final class Pair2 {
        String first;
        String second;

        public Pair2(String str, String str2) {
            first = str;
            second = str2;
        }

        @SuppressWarnings("rawtypes")
        public final boolean equals(Object obj) {
            if (obj == null || !(obj instanceof Pair2)) {
                return false;
            }
            Pair2 em2 = (Pair2) obj;
            if (AppContext.equalsSafe(first, em2.first) &&
                    AppContext.equalsSafe(second, em2.second)) {
                return true;
            }

            return false;
        }
    }

    /**
     * Holds at most one Account per type key. addAccount upper-cases the key with the default
     * locale, while getByType matches the key exactly, so lookups must pass the upper-cased form.
     */
    public static final class Accounts {
        /**
         * accountType => Account
         */
        private HashMap<String, Account> accountsByType;

        public Accounts() {
            accountsByType = new HashMap<String, Account>();
        }

        /**
         * Plain holder whose fields are package-private and filled by addAccount. equals compares
         * all four fields, with nulls handled by equalsSafe.
         */
        public static final class Account {
            String name;
            String domain;
            String host;
            String type;

            @SuppressWarnings("rawtypes")
            public final boolean equals(Object obj) {
                if (!(obj instanceof Account)) {
                    return false;
                }
                Account he = (Account) obj;

                return AppContext.equalsSafe(name, he.name) &&
                        AppContext.equalsSafe(domain, he.domain) &&
                        AppContext.equalsSafe(host, he.host) &&
                        AppContext.equalsSafe(type, he.type);
            }

            /**
             * org.json removes a key when put is given a null value, so null fields are simply
             * absent from the output.
             */
            final JSONObject toJson() {
                JSONObject j = new JSONObject();
                try {
                    j.put("name", name);
                    j.put("domain", domain);
                    j.put("host", host);
                    j.put("type", type);
                } catch (Exception ex) {
                    FileLogger.errorTagged(null, ex);
                }
                return j;
            }

            public String toString() {
                return toJson().toString();
            }

        }

        public final Account getByType(String type) {
            return accountsByType.get(type);
        }

        @SuppressWarnings("rawtypes")
        public final boolean equals(Object obj) {
            if (!(obj instanceof Accounts)) {
                return false;
            }
            Accounts al = (Accounts) obj;

            return (AppContext.equalsSafe(accountsByType, al.accountsByType));
        }

        /**
         * Serializes the accounts as a JSON array, in the HashMap's iteration order.
         */
        public String toString() {
            JSONArray jaList = new JSONArray();

            for (Account acc : accountsByType.values()) {
                jaList.put(acc.toJson());
            }
            return jaList.toString();
        }
    }

    /**
     * The constructor sets this to -1 before calling setId, so setId sees a change for any id
     * other than -1.
     */
    private long contactId;

    private int type; // person or other

    /**
     * name, nickname and remark are never null. Setters replace the text inside each holder, so a
     * holder returned by getDisplayHolder stays current.
     */
    private SortableName name;

    private SortableName nickname;

    /**
     * isMale tests 1 and isFemale tests 0. The constructor sets -1, for which getSexLabel gives an
     * empty label.
     */
    private int sex;

    private SortableName remark;

    private String phone;

    private String sign;

    /**
     * Mirrors membership in the static starred set.
     */
    private boolean starred2;

    private String mail;

    private String state;

    private String region;

    /**
     * null means no relation. setRelation keeps friends and pending consistent with this value.
     */
    private ParticipantStatus relation;

    /**
     * Used only for other-type contacts; it stays 0 until setAdminId is called.
     */
    private long adminId;

    /**
     * Member ids of an other-type contact. Setters may replace the list object, and the add and
     * remove helpers change it in place.
     */
    private ArrayList<Long> userIds;

    /**
     * Weak references let the bitmaps be reclaimed; getPhotoBitmap decodes the file again when a
     * reference is cleared.
     */
    private transient WeakReference<Bitmap> smallPhoto;

    private transient WeakReference<Bitmap> largePhoto;

    private String serialNumber;

    /**
     * 设备型号
     */
    private String deviceModel;

    /** 第三方对接 **/
    private String thirdPartyId;

    /**
     * 最后一次请求时间
     */
    long lastFetchTime = 0;

    /**
     * Set after each successful full-size download. When a caller passes null cacheOnly for a full
     * avatar, loadAvatarOrCache compares this time with AlarmManager.INTERVAL_DAY to choose
     * cacheOnly.
     */
    long photoUpdateTime = 0;

    /**
     * Stays null until the first addAccount call.
     */
    private Accounts accounts;

    /**
     * Fields go through the setters, so a new contact posts change notifications and, for id >= 0,
     * enters contactsById inside setId. setStarred(false) changes nothing on a fresh object.
     */
    private Contact(long contactId, int type, String name, String nickname, String phone) {
        this.contactId = -1;
        this.name = new SortableName();
        this.nickname = new SortableName();
        this.remark = new SortableName();
        this.userIds = new ArrayList<Long>();

        setId(contactId);
        setType(type);
        setName(name);
        setNickname(nickname);
        setSex(-1);
        setPhone(phone);
        setStarred(false);
    }

    private Contact(long id, int type) {
        this(id, type, "", "", "");
    }

    public final long getId() {
        return contactId;
    }

    public final String getIdString() {
        return String.valueOf(contactId);
    }

    /**
     * Moves the registry entry: it removes the old key, adds the new one when id >= 0, and posts a
     * leave and an enter code for the set the contact belongs to. The junit assertion throws
     * AssertionFailedError when another contact already holds the id. Example: a friend moving
     * from 5 to 7 posts 2, then 1. Self is in no set, so its id changes post no codes here.
     */
    public final void setId(long id) {
        synchronized (contactsById) {
            if (contactId == id) {
                return;
            }

            junit.framework.Assert.assertTrue(
                    String.format(Locale.getDefault(), "id=%d", id),
                    !contactsById.containsKey(id));
            // For a freshly constructed contact the old key is -1, which is never stored, so this
            // removal does nothing.
            contactsById.remove(this.contactId);

            HashSet<Contact> set = currentSet();
            if (set != null) {
                cache.post(this, (set == friends ? 2 : 102));
            }

            this.contactId = id;

            if (id >= 0) {
                contactsById.put(id, this);
            }

            set = currentSet();
            if (set != null) {
                cache.post(this, (set == friends ? 1 : 101));
            }
        }

    }

    public final int getType() {
        return type;
    }

    /**
     * Returns whether the type changed, posting only in that case.
     */
    public final boolean setType(int newType) {
        if (type != newType) {
            type = newType;
            cache.post(this);
            return true;
        }
        return false;
    }

    public final boolean isOtherType() {
        return (type == TYPE_OTHER);
    }

    public final boolean isPerson() {
        return (type == TYPE_PERSON);
    }

    /**
     * Trimmed, while setName compares against the untrimmed text, so changing " Li" to "Li" counts
     * as a change and posts.
     */
    public final String getName() {
        return name.getName().trim();
    }

    /**
     * Only self and contacts sharing an active real-name group with self expose their name; every
     * other contact gets "".
     */
    public final String getDisplayName() {
        return (isSelf() || isInGroup()) ? getName() : "";
    }

    /**
     * null is stored as "", so clearing a name and setting "" behave alike.
     */
    public final boolean setName(String newName) {
        if (newName == null) {
            newName = "";
        }

        if (AppContext.equalsSafe(name.getName(), newName)) {
            return false;
        }

        name.setName(newName);
        cache.post(this);
        return true;
    }

    public final String getNickname() {
        return nickname.getName().trim();

    }

    public final boolean setNickname(String newNickname) {
        if (newNickname == null) {
            newNickname = "";
        }

        if (AppContext.equalsSafe(nickname.getName(), newNickname)) {
            return false;
        }

        nickname.setName(newNickname);
        cache.post(this);
        return true;
    }

    /**
     * The priority is the remark if it is non-empty after trimming, then the name if this contact
     * shares a group with self, else the nickname. Example: a remark of "  " trims to empty, so a
     * group member named "Li" shows "Li".
     */
    public final SortableName getDisplayHolder() {
        if (getRemark() != null && getRemark().length() > 0) {
            return remark;
        } else if (isInGroup() && getName() != null && getName().length() > 0) {
            return name;
        }
        return nickname;
    }

    public final String getNameOrDefault() {
        return this.getNameOrPlaceholder(true);
    }

    /**
     * The text is returned untrimmed from the chosen holder. Only an empty result, with
     * usePlaceholder true, is replaced by the placeholder, and that case is logged with the id.
     */
    public final String getNameOrPlaceholder(boolean usePlaceholder) {
        SortableName holder = getDisplayHolder();
        String defaultStr = holder.getName();
        if ((defaultStr == null || defaultStr.length() == 0) && usePlaceholder) {
            defaultStr = "<未命名>";
            FileLogger.warn("<未命名> " + contactId);
        }
        return defaultStr;
    }

    /**
     * Uses the same holder choice as the display name, without the placeholder.
     */
    public final boolean hasName() {
        String contactName = getNameOrPlaceholder(false);
        return contactName != null && contactName.length() > 0;
    }

    public final int getSex() {
        return sex;
    }

    /**
     * Posts only when the value changes.
     */
    public final void setSex(int sex) {
        if (this.sex != sex) {
            this.sex = sex;
            cache.post(this);
        }
    }

    /**
     * Maps server codes to local values: 0 to -1, 1 to 1 and 2 to 0. Any other code leaves sex
     * unchanged.
     */
    private void applySexCode(int sex) {
        switch (sex) {
            case 0:
                this.setSex(-1);
                break;
            case 1:
                this.setSex(1);
                break;
            case 2:
                this.setSex(0);
                break;
        }
    }

    public final boolean isFemale() {
        return sex == 0;
    }

    public final boolean isMale() {
        return sex == 1;
    }

    /**
     * Gives a label for 0 and 1 only; -1 and every other value give "".
     */
    public final String getSexLabel() {
        String sexStr = "";
        switch (sex) {
            case 0:
                sexStr = "女";
                break;
            case 1:
                sexStr = "男";
                break;

        }

        return sexStr;
    }

    public final String getPhone() {
        return phone;
    }

    /**
     * With onlySaved true and no shared group the result is "". Otherwise a non-empty stored phone
     * is used, and every remaining branch of the conditional yields "". The prefix that
     * AppHelper.formatPhoneNumber produces for "86" is then stripped once from the start.
     */
    public final String getDisplayPhone(boolean onlySaved) {
        String phone = (onlySaved && !isInGroup()) ? "" :
                (this.phone != null && this.phone.length() > 0) ?
                        this.phone :
                        isOtherType() ?
                                "" :
                                (this.phone == null) ?
                                        "" :
                                        this.phone;

        String ccPrefix = AppHelper.formatPhoneNumber("86");
        if (phone.startsWith(ccPrefix)) {
            phone = phone.substring(ccPrefix.length());
        }

        return phone;

    }

    /**
     * null is stored as is; unlike setName, there is no conversion to "".
     */
    public final boolean setPhone(String newPhone) {
        if (AppContext.equalsSafe(this.phone, newPhone)) {
            return false;
        }

        this.phone = newPhone;
        cache.post(this);
        return true;
    }

    public final String getRemark() {
        return remark.getName().trim();

    }

    /**
     * null is stored as "". A remark that is empty after trimming makes getDisplayHolder fall back
     * to the name or nickname.
     */
    public final boolean setRemark(String remarkStr) {
        if (remarkStr == null) {
            remarkStr = "";
        }
        if (AppContext.equalsSafe(remark.getName(), remarkStr)) {
            return false;
        }

        remark.setName(remarkStr);
        cache.post(this);
        return true;
    }

    /**
     * A null sign reads as "", and whitespace is trimmed only on read.
     */
    public final String getSign() {
        return sign == null ? "" : sign.trim();
    }

    public final boolean setSign(String signStr) {
        if (AppContext.equalsSafe(sign, signStr)) {
            return false;
        }

        sign = signStr;
        cache.post(this);
        return true;
    }

    /**
     * Small avatars go to contact_photo/<id>.jpg and full ones to contact_photo_full/<id>.jpg, the
     * directories made in the static block. Example: id 42 with full true gives
     * <cache>/contact_photo_full/42.jpg.
     */
    public final String getPhotoPath(boolean full) {
        String path = AppContext.getCacheDirPath(false) + String
                .format("/contact_photo%s/%d.jpg", full ? "_full" : "", contactId);
        return path;
    }

    private Uri getPhotoUri(boolean full) {
        String path = getPhotoPath(full);
        return Uri.fromFile(new File(path));
    }

    /**
     * Returns the weakly cached bitmap, or decodes the file and caches the result. A failed decode
     * stores null, so the next call tries the disk again.
     */
    public final Bitmap getPhotoBitmap(boolean full) {
        final Bitmap smallPhotoBitmap = (smallPhoto != null) ? smallPhoto.get() : null;
        final Bitmap largePhotoBitmap = (largePhoto != null) ? largePhoto.get() : null;

        if (full) {
            if (largePhotoBitmap == null) {
                Uri uri = getPhotoUri(full);
                Bitmap bitmap = BitmapUtils2.decodeFile(uri.getPath());
                largePhoto = (bitmap == null) ? null : new WeakReference<Bitmap>(bitmap);
                return bitmap;
            }
            return largePhotoBitmap;

        } else {
            if (smallPhotoBitmap == null) {
                Uri uri = getPhotoUri(full);
                Bitmap bitmap = BitmapUtils2.decodeFile(uri.getPath());
                smallPhoto = (bitmap == null) ? null : new WeakReference<Bitmap>(bitmap);
                return bitmap;
            }
        }

        return smallPhotoBitmap;
    }

    /**
     * Decodes the file at the URI's path; a failed decode reaches setPhoto as null and clears the
     * cached photos.
     */
    public final void setPhotoFromUri(Uri uri) {
        Bitmap bitmap = BitmapUtils2.decodeFile(uri.getPath());
        setPhoto(bitmap);
    }

    /**
     * A null bitmap clears both references, posting only if something was cached, and leaves the
     * files on disk. Otherwise an image larger than 512 on either side becomes exactly 512x512 for
     * the large copy, and one larger than 64 becomes 64x64 for the small copy, without keeping the
     * aspect ratio. Example: 800x600 gives 512x512 and 64x64, and both are saved. A 50x50 image
     * serves as both copies, but only the small file is written.
     */
    public final void setPhoto(Bitmap bitmap) {
        if (bitmap == null) {
            if (smallPhoto != null || largePhoto != null) {
                smallPhoto = largePhoto = null;
                cache.post(this);
            }
            return;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Bitmap largeBitmap = bitmap;
        if (w > 512 || h > 512) {
            largeBitmap = Bitmap.createScaledBitmap(bitmap, 512, 512, true);
        }
        largePhoto = new WeakReference<Bitmap>(largeBitmap);

        if (w > 64 || h > 64) {
            bitmap = Bitmap.createScaledBitmap(bitmap, 64, 64, true);
        }
        smallPhoto = new WeakReference<Bitmap>(bitmap);

        // 保存smallPhoto
        BitmapUtils2.saveBitmap(bitmap, getPhotoPath(false));

        // 保存大头像
        if (w > 64 || h > 64) {
            BitmapUtils2.saveBitmap(largeBitmap, getPhotoPath(true));
        }
        cache.post(this);
    }

    public final boolean isStarred() {
        return starred2;
    }

    /**
     * Keeps the static starred set in step and posts twice: a plain post, then 111 when starring
     * or 112 when unstarring.
     */
    public final boolean setStarred(boolean newStarred) {
        if (starred2 != newStarred) {
            starred2 = newStarred;

            if (starred2) {
                starred.add(this);
            } else {
                starred.remove(this);
            }
            cache.post(this);
            cache.post(this, (starred2 ? 111 : 112));
            return true;
        }

        return false;
    }

    public final ParticipantStatus getRelation() {
        return relation;
    }

    /**
     * Captures the old set before changing the relation. It then updates friends and pending: an
     * isFriend relation goes to friends, any other non-null relation to pending, and null to
     * neither. Next it posts a leave code (2 or 102) and an enter code (1 or 101). Example:
     * pending to friends posts 102, then 1. A change between two friend relations posts 2, then 1.
     */
    public final boolean setRelation(ParticipantStatus newRelation) {
        if (relation != newRelation) {
            FileLogger.debug(contactId, newRelation);

            HashSet<Contact> oldSet = currentSet();
            relation = newRelation;

            if (newRelation == null) {
                friends.remove(this);
                pending.remove(this);
            } else if (newRelation.isFriend()) {
                friends.add(this);
                pending.remove(this);
            } else {
                friends.remove(this);
                pending.add(this);
            }

            if (oldSet != null) {
                cache.post(this, (oldSet == friends ? 2 : 102));
            }

            HashSet<Contact> newSet = currentSet();
            if (newSet != null) {
                cache.post(this, (newSet == friends ? 1 : 101));
            }

            // Re-posts an existing call log on CallLog's own notifier so views of it refresh;
            // passing false means no log is created here.
            CallLog log = CallLog.get(this, false);
            if (log != null) {
                CallLog.cache.post(log);
            }

            return true;
        }

        return false;
    }

    /**
     * Returns -1 when there is no relation.
     */
    public final int getRelationStatus() {
        return (relation == null ? -1 : relation.status);
    }

    public final void setRelationCode(int code) {
        setRelation(ParticipantStatus.fromCode(code));
    }

    /**
     * Counts friend relations. With includeFromSide false, outgoing friend relations are excluded.
     */
    public final boolean isAcceptedFriend(boolean includeFromSide) {
        return (relation != null && relation.isFriend() &&
                (includeFromSide || !relation.isOutgoing()));
    }

    /**
     * True for an accepted friend that is not outgoing, or for anyone sharing an active real-name
     * group with self.
     */
    public final boolean isConnected() {
        return (isAcceptedFriend(false) || isInGroup());
    }

    public final boolean isSelf() {
        return this == self;
    }

    public final Accounts getAccounts() {
        return accounts;
    }

    private Accounts.Account findAccount(String type) {
        return (accounts == null) ? null : accounts.getByType(type);
    }

    /**
     * host fills both domain and host. The key is type upper-cased, so a second account of the
     * same type replaces the first. A null type throws NullPointerException at toUpperCase.
     */
    public final void addAccount(String username, String host, String type) {
        if (accounts == null) {
            accounts = new Accounts();
        }

        Accounts.Account account = new Accounts.Account();
        account.domain = host;
        account.type = type;
        account.name = username;
        account.host = host;

        accounts.accountsByType.put(account.type.toUpperCase(Locale.getDefault()), account);

    }

    /**
     * Returns null for self, so self's id and relation changes post no set codes. friends is
     * checked before pending.
     */
    private HashSet<Contact> currentSet() {
        if (this == self)
            return null;

        if (friends.contains(this))
            return friends;
        else if (pending.contains(this)) {
            return pending;
        } else {
            return null;
        }
    }

    /**
     * Scans every real-name group on each call. getDisplayName, getDisplayPhone and
     * getDisplayHolder may call it, so their cost grows with the number of groups.
     */
    public final boolean isInGroup() {
        // The result is whether any non-dismissed real-name group holds both this contact and
        // self.
        for (ChatGroup group : ChatGroup.getRealNameGroups(false)) {
            if (!group.isDismissed() && group.containsMember(this) && group.containsMember(self)) {
                return true;
            }
        }

        return false;
    }

    public final long getAdminId() {
        return adminId;
    }

    public final boolean setAdminId(long newAdminId) {
        if (adminId != newAdminId) {
            adminId = newAdminId;
            cache.post(this);
            return true;
        }

        return false;
    }

    /**
     * Only other-type contacts have an admin name; an unknown admin id gives "".
     */
    public final String getAdminName() {
        Contact admin;
        admin = isOtherType() ? Contact.getById(adminId) : null;
        return (admin == null) ? "" : admin.getNameOrPlaceholder(true);
    }

    /**
     * Joins member labels with "、". An id with no registered contact shows as the raw number.
     * Example: ids [7, 9], where 7 is registered with the name "Li" and 9 is unknown, give "Li、9".
     */
    public final String getUsersText() {

        if (userIds == null || userIds.size() == 0) {
            return ("");
        }

        String text = "";
        for (int i = 0; i < userIds.size(); i++) {
            Contact user = Contact.getById(userIds.get(i));

            if (text.length() > 0) {
                text += "、";
            }

            text += (user == null) ? userIds.get(i) : user.getNameOrPlaceholder(true);
        }

        if (text.length() == 0) {
            text = ("<未设置>");
        }

        return (text);
    }

    /**
     * Returns the live list; changes made by the caller post no notification.
     */
    public final ArrayList<Long> getUserIds() {
        return userIds;
    }

    /**
     * Creates, saves and refreshes any unknown member. A negative id or an uninitialized database
     * adds a null entry.
     */
    public final ArrayList<Contact> getUsers() {
        ArrayList<Contact> list = new ArrayList<Contact>();
        for (long id : userIds) {
            list.add(obtainOrCreate(id, TYPE_PERSON, true, true));
        }

        return list;
    }

    /**
     * Adopts the caller's list object rather than copying it, and posts only when its contents
     * differ.
     */
    public final boolean setUserIds(ArrayList<Long> newList) {
        if (!AppContext.equalsSafe(userIds, newList)) {
            userIds = newList;
            cache.post(this);
            return true;
        }

        return false;
    }

    /**
     * Joins the ids with ";": [3, 15] gives "3;15", and an empty list gives "".
     */
    public final String getUserIdsString() {
        String listStr = "";

        if (userIds != null) {
            StringBuilder strBld = new StringBuilder();
            for (int i = 0; i < userIds.size(); i++) {
                if (i != 0) {
                    strBld.append(";");
                }
                strBld.append(userIds.get(i));
            }
            listStr = strBld.toString();
        }

        return listStr;
    }

    /**
     * Inverse of getUserIdsString. Tokens that are not digits or have 16 or more characters are
     * dropped, so "3;x;15" gives [3, 15]. Fifteen digits always fit in a long, so Long.valueOf
     * cannot overflow here.
     */
    public final void setUserIdsString(String str) {
        try {
            if (str == null) {
                str = "";
            }

            ArrayList<Long> list = new ArrayList<Long>();
            String[] array = str.split(";");
            for (String s : array) {
                if (AppContext.isDigits(s) && s.length() < 16) {
                    list.add(Long.valueOf(Long.valueOf(s)));
                }
            }

            setUserIds(list);

        } catch (Exception ex) {
            FileLogger.errorWithThrowable(null, ex, "setBoxUsersString error");
        }
    }

    /**
     * Changes the list in place without posting, unlike setUserIds.
     */
    public final void addUserId(long id) {
        userIds.add(Long.valueOf(id));
    }

    public final void addUserIds(Collection<Long> ids) {
        userIds.addAll(ids);
    }

    /**
     * Long.valueOf makes remove(Object) match the id by value rather than treat it as an index.
     */
    public final void removeUser(Contact user) {
        this.userIds.remove(Long.valueOf(user.getId()));
    }

    /**
     * Always false for person contacts. Example: with includeAdmin true, an other-type contact
     * whose adminId equals self's id gives true.
     */
    public final boolean isManagedByMe(boolean includeAdmin, boolean includeUser) {
        return isOtherType() &&
                (includeAdmin && adminId == self.getId() ||
                        includeUser && userIds != null && userIds.contains(self.getId()));
    }

    public final String getSerialNumber() {
        return serialNumber;
    }

    public final boolean setSerialNumber(String serialNumer) {
        if (!AppContext.equalsSafe(this.serialNumber, serialNumer)) {
            this.serialNumber = serialNumer;
            cache.post(this);
            return true;
        }

        return false;
    }

    public final String getDeviceModel() {
        return deviceModel;
    }

    public final boolean setDeviceModel(String device) {
        if (!AppContext.equalsSafe(this.deviceModel, device)) {
            this.deviceModel = device;
            cache.post(this);
            return true;
        }

        return false;
    }

    public final String getThirdPartyId() {
        return thirdPartyId;
    }

    /**
     * Takes the first pinyin letter of the display holder, upper-cased. Empty pinyin, or a first
     * character outside A–Z, gives '#'.
     */
    public final Character getIndexLetter() {
        SortableName holder = getDisplayHolder();
        String pinyin = holder.getPinyin();
        char ascii;
        ascii = (pinyin == null || pinyin.length() == 0) ?
                '#' :
                Character.toUpperCase(pinyin.charAt(0));

        if (ascii < 'A' || ascii > 'Z') {
            ascii = '#';
        }

        return ascii;
    }

    public final String getMail() {
        return mail;
    }

    /**
     * null is stored as "", and a post happens only on a change.
     */
    public final void setMail(String mail) {
        if (mail == null) {
            mail = "";
        }

        if (!AppContext.equalsSafe(this.mail, mail)) {
            this.mail = mail;
            cache.post(this);
        }
    }

    public final String getState() {
        return state;
    }

    /**
     * null is stored as "", like setMail.
     */
    public final void setState(String state) {
        if (state == null) {
            state = "";
        }

        if (!AppContext.equalsSafe(this.state, state)) {
            this.state = state;
            cache.post(this);
        }
    }

    public final String getRegion() {
        return region;
    }

    /**
     * Unlike setState, null is stored as is.
     */
    public final boolean setRegion(String region) {
        if (!AppContext.equalsSafe(this.region, region)) {
            this.region = region;
            cache.post(this);
            return true;
        }
        return false;
    }

    /**
     * Ignored for non-positive ids and for self. It clears the relation and deletes the
     * conversation and call log. It then checks whether the contact is still referenced, keeping
     * the row if so and deleting it otherwise.
     */
    public final void removeContact() {
        FileLogger.warnFormat("id=%d", contactId);

        if (!(contactId > 0) || this.equals(self)) {
            return;
        }

        ChatDatabase database = ChatDatabase.getInstance();

        // forcely delete friendship with other
        setRelation(null);

        // delete conversation
        Conversation conversation = Conversation.findByPeer(this, false);
        if (conversation != null) {
            Conversation.delete(conversation);
        }
        // delete calllog
        CallLog log = CallLog.get(this, false);
        if (log != null) {
            CallLog.delete(log);
        }

        boolean isInGroup = false;

        for (ChatGroup chatGroup : ChatGroup.getAllGroups()) {
            if (chatGroup.getMemberSet().contains(this)) {
                isInGroup = true;
                break;
            }
        }

        // A contact that is a group member, or the admin or a user of an other-type contact, stays
        // registered, because those lookups go through getById. The user check runs only when no
        // group membership was found.
        boolean shouldUpdDb = isInGroup;
        // check if admin or user of others.
        if (!isInGroup) {
            Collection<Contact> all = Contact.getAll();
            for (Contact contact : all) {
                if (contact.isOtherType() &&
                        ((contact.adminId == contactId) ||
                                (contact.userIds.contains(contactId)))) {
                    shouldUpdDb = true;
                    break;
                }
            }
        }

        // 如果引用，只改relation，否则删除记录
        if (shouldUpdDb) {
            database.updateContact(this);
        } else {
            synchronized (contactsById) {
                contactsById.remove(contactId);
                database.deleteContact(this);
            }
        }
    }

    /**
     * Adds a local plain-text chat message that names the contact, using the placeholder when it
     * has no name.
     */
    private void notifyAddedFriend() {
        String contactName = this.getNameOrPlaceholder(true);
        String plain = String.format("你已添加了%s，现在可以开始聊天了", contactName);

        ChatMessage.createContactPlainText(this, plain);

    }

    /**
     * Decides the new relation in this order. An outgoing relation becomes SEND_PENDING. An
     * incoming one becomes RECV_ACCEPTED. Otherwise a "desc" of "ok" gives SEND_ACCEPTED, and a
     * null relation becomes SEND_PENDING. notifyAddedFriend runs only when the relation actually
     * changes, so a repeated reply adds no second message. The call log is created if missing.
     */
    public final void onAcceptResponse(JSONObject response, final String remark) {
        if (!(contactId > 0) || this.equals(self)) {
            return;
        }

        ChatDatabase database = ChatDatabase.getInstance();

        String result = JsonUtil.getString(response, "desc", "");
        boolean isOk = result.equalsIgnoreCase("ok");

        CallLog log = CallLog.get(this, true);
        if (remark != null) {
            log.setRemark(remark);
        }

        ParticipantStatus oldRelation = relation;

        if (oldRelation != null && oldRelation.isOutgoing()) {
            setRelation(ParticipantStatus.SEND_PENDING);

        } else if (oldRelation != null && oldRelation.isIncoming()) {
            if (oldRelation != ParticipantStatus.RECV_ACCEPTED) {
                setRelation(ParticipantStatus.RECV_ACCEPTED);
                notifyAddedFriend();
            }

        } else if (isOk) {
            if (oldRelation != ParticipantStatus.SEND_ACCEPTED) {
                setRelation(ParticipantStatus.SEND_ACCEPTED);
                notifyAddedFriend();
            }
        } else if (oldRelation == null) {
            setRelation(ParticipantStatus.SEND_PENDING);
        }

        database.saveContact(this);
        // An other-type self drops an active log entry; otherwise the entry is saved as a
        // friendship request.
        if (self.isOtherType() && log.isActive()) {
            CallLog.delete(log);
        } else {
            database.saveFriendshipRequest(log);
        }

    }

    /**
     * Reads "desc", "comment" and, for an other-type self, "addtype". With "bind", the request is
     * accepted at once and a friend request is sent back, whose success runs onAcceptResponse with
     * the same comment. Otherwise the relation is chosen from "desc" and the current relation.
     */
    public final void onRequestResponse(JSONObject response) {
        if (!(contactId > 0) || this.equals(self)) {
            return;
        }

        ChatDatabase database = ChatDatabase.getInstance();

        String result = JsonUtil.getString(response, "desc", "");
        boolean isOk = result.equalsIgnoreCase("ok");

        final String comment = JsonUtil.getString(response, "comment", null);

        CallLog log = CallLog.get(this, true);
        log.setRemark(comment);

        ParticipantStatus oldRelation = relation;
        if (self.isOtherType()) {
            String addType = JsonUtil.getString(response, "addtype", null);

            if (addType != null && addType.equalsIgnoreCase("bind")) {
                // 绑定添加，直接接受
                setRelation(ParticipantStatus.RECV_ACCEPTED);
                log.setTime(Calendar.getInstance());
                database.saveContact(this);
                database.saveFriendshipRequest(log);

                junit.framework.Assert.assertTrue(self.isOtherType());
                if (self.isOtherType()) {
                    String accNickName = getNameOrPlaceholder(true);
                    String plain = String.format("%s通过扫码添加你为好友，现在可以开始聊天了.", accNickName);

                    ChatMessage.createContactPlainText(this, plain);
                }

                ApiClient.ResultCallback callback = new ApiClient.ResultCallback() {

                    @Override
                    public void onSuccess(JSONObject result) {
                        onAcceptResponse(result, comment);
                    }

                    @Override
                    public void onFailure(int httpCode, JSONObject errorResult) {
                    }
                };
                ApiClient.sendFriendRequest(true, contactId, type,
                        getNickname(), null, null, callback);

                return;
            }
        }

        database.saveContact(this);

        // "ok", or any outgoing relation, leads to SEND_ACCEPTED with one added-friend message. No
        // relation, or an incoming one still awaiting acceptance, becomes RECV_PENDING_UNREAD and
        // stamps the log time.
        if (isOk) {
            if (oldRelation != ParticipantStatus.SEND_ACCEPTED) {
                setRelation(ParticipantStatus.SEND_ACCEPTED);
                notifyAddedFriend();
            }

        } else if (oldRelation != null && oldRelation.isOutgoing()) {
            if (oldRelation != ParticipantStatus.SEND_ACCEPTED) {
                setRelation(ParticipantStatus.SEND_ACCEPTED);
                notifyAddedFriend();
            }

        } else if (oldRelation == null ||
                (oldRelation.isIncoming() && oldRelation.isAwaitingAcceptance())) {
            setRelation(ParticipantStatus.RECV_PENDING_UNREAD);
            log.setTime(Calendar.getInstance());

        } else if ((oldRelation.status & 0x30) == 16) {
            if (oldRelation != ParticipantStatus.SEND_ACCEPTED) {
                setRelation(ParticipantStatus.SEND_ACCEPTED);
                notifyAddedFriend();
            }
        }

        database.saveContact(this);
        if (self.isOtherType() && log.isActive()) {
            CallLog.delete(log);
        } else {
            database.saveFriendshipRequest(log);
        }
    }

    /**
     * The URL pattern from AppHelper is filled with the id; a negative id gives null.
     */
    public final String getUrl(boolean full) {
        if (contactId < 0) {
            return null;
        } else {
            String avatarUrl = AppHelper.getAvatarUrl(full);
            return String.format(Locale.getDefault(), avatarUrl, contactId);
        }
    }

    public final BitmapDrawable loadAvatar(Context context, final LoadCallback userCallback) {
        return loadAvatarOrCache(false, context, false, userCallback);
    }

    /**
     * A null context falls back to the application context.
     */
    public final BitmapDrawable loadAvatarOrCache(final boolean full, Context context,
                                                  Boolean cacheOnly, final LoadCallback userCallback) {
        if (context == null) {
            context = AppContext.getAppContext();
        }
        BitmapDrawable rc = null;
        // 请求大头像但只有小头像时，先返回小头像
        BitmapDrawable fallback = null;
        final Bitmap smallPhotoBitmap = getPhotoBitmap(false);
        final Bitmap largePhotoBitmap = getPhotoBitmap(true);

        // A small request accepts either cached bitmap, preferring the small one. For a full
        // request only the large one is a result, and the small one is kept as the fallback.
        if (!full) {
            if (smallPhotoBitmap != null || largePhotoBitmap != null) {
                Bitmap bitmap = smallPhotoBitmap != null ? smallPhotoBitmap : largePhotoBitmap;
                rc = new BitmapDrawable(context.getResources(), bitmap);
            }

        } else if (largePhotoBitmap != null) {
            rc = new BitmapDrawable(context.getResources(), largePhotoBitmap);
        } else if (smallPhotoBitmap != null) {
            fallback = new BitmapDrawable(context.getResources(), smallPhotoBitmap);
        }

        String url = (contactId < 0) ?
                null :
                String.format(Locale.getDefault(), AppHelper.getAvatarDownloadUrl(full),
                        contactId);
        // A negative id reports progress 0 and returns null, even if a fallback was found.
        if (url == null) {
            if (userCallback != null) {
                userCallback.onProgress(0);
            }
            rc = null;
            fallback = null;
        } else {

            long now = System.currentTimeMillis();

            // Derived only for full requests where the caller passed null: more than INTERVAL_DAY
            // since photoUpdateTime makes cacheOnly true.
            if (cacheOnly == null && full) {
                cacheOnly = (now - photoUpdateTime > AlarmManager.INTERVAL_DAY);
            }

            // A loader is made only when nothing was found in memory, or when cacheOnly is true.
            if (rc == null || cacheOnly) {
                AsyncImageLoader loader = new AsyncImageLoader(context, url, getPhotoPath(full),
                        new LoadCallback() {

                            /**
                             * 加载成功后的回调
                             *
                             * @return 不需要图片则return true
                             */
                            @Override
                            public boolean onLoaded(BitmapDrawable bitmap, String url,
                                                    boolean downloaded) {

                                // A caller callback returning true stops further handling, and the
                                // downloaded image is then not stored.
                                if (userCallback != null) {
                                    if (userCallback.onLoaded(bitmap, url, downloaded)) {
                                        return true;
                                    }
                                }

                                // Downloaded images go through setPhoto, which rescales them and
                                // rewrites the files. A full download also stamps photoUpdateTime.
                                if (downloaded) {
                                    Bitmap newBitmap = BitmapUtils2.toBitmap(bitmap);
                                    if (newBitmap != null) {
                                        setPhoto(newBitmap);
                                        if (full) {
                                            photoUpdateTime = System.currentTimeMillis();
                                        }
                                    }
                                }

                                return false;
                            }

                            @Override
                            public void onProgress(int progress) {
                                // Progress 404 deletes both avatar files and clears the cached
                                // bitmaps before the progress is forwarded.
                                if (progress == 404) {
                                    (new File(getPhotoPath(false))).delete();
                                    (new File(getPhotoPath(true))).delete();
                                    setPhoto(null);

                                }

                                if (userCallback != null) {
                                    userCallback.onProgress(progress);
                                }
                            }
                        });

                // A real load runs when cacheOnly is true or more than 60000 ms have passed since
                // lastFetchTime, and only such a load updates lastFetchTime. Example: two calls 30
                // s apart with cacheOnly false, where the second finds nothing in memory: that
                // second call only consults the loader's cache.
                if (cacheOnly || (now - lastFetchTime > 60000)) {
                    loader.cancel();
                    rc = loader.load(cacheOnly);
                    lastFetchTime = now;
                } else {
                    rc = loader.loadCached();
                    if (rc == null && userCallback != null) {
                        userCallback.onProgress(0);
                    }
                }
            }

            // A result found without waiting is also delivered to the callback, with downloaded
            // false.
            if (rc != null && userCallback != null) {
                userCallback.onLoaded(rc, url, false);
            }
        }

        // When the full image is missing, the small fallback is returned, while any loader started
        // above may still deliver the full one through the callback.
        return (rc != null) ? rc : fallback;
    }

    /**
     * The record's id is the contact id as text, and its display name is the placeholder-backed
     * name.
     */
    public final Member toContactRecord() {
        Member record = new Member(String.valueOf(contactId));

        record.setDisplayName(getNameOrPlaceholder(true));
        return record;
    }

    public final void showAvatar(final boolean full, final ImageView imageView) {
        showAvatarWith(full, imageView, false);
    }

    /**
     * The loaded flag lets only the first non-null drawable from the callback reach the main
     * thread; later deliveries are ignored. When nothing is available at once, the icon chosen by
     * AppHelper.getCallStateIcon is shown. For full requests a small-avatar load is then started
     * with the same callback.
     */
    public final void showAvatarWith(final boolean full, final ImageView imageView,
                                     final Boolean cacheOnly) {
        if (imageView == null) {
            return;
        }
        final boolean[] loaded = new boolean[1];

        LoadCallback callback = new LoadCallback() {
            @Override
            public boolean onLoaded(final BitmapDrawable drawable, String url, boolean downloaded) {
                if (drawable != null && !loaded[0]) {
                    loaded[0] = true;

                    MainThread.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageDrawable(drawable);
                        }
                    });
                }
                return false;
            }

            public void onProgress(int progress) {
            }
        };

        BitmapDrawable drawable = loadAvatarOrCache(full, null, cacheOnly, callback);

        if (drawable != null) {
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setImageResource(AppHelper.getCallStateIcon(this));

            if (full) {
                loadAvatarOrCache(false, null, false, callback);
            }
        }
    }

    /**
     * Ids with no registered contact are skipped, so the list can be shorter than the array. A
     * null array gives an empty list.
     */
    public static ArrayList<Contact> getByIds(long[] ids) {
        ArrayList<Contact> list = new ArrayList<Contact>();
        if (ids != null) {
            for (long id : ids) {
                Contact contact = Contact.getById(id);
                if (contact != null) {
                    list.add(contact);
                }
            }
        }
        return list;
    }

    public final String toString() {
        return "Contact " + contactId;
    }

}
