/*
 * Holds one chat group's local state (id, name, owner, members, pending members, flag bits, chat
 * and open ids, conference status) and keeps static registries of all groups: maps by id, chatid
 * and openid, and sets of saved, pending, favourite and real-name groups. Setters compare the old
 * and new value and, only on change, update those registries and post change codes through the
 * shared batched notifier, so listeners get separate saved-set and pending-set events. Server
 * replies come in through syncGroups for the group list and updateGroupFromJson for one group's
 * details, which call the setters and persist through ChatDatabase. Lookups by id and chatid
 * return null until ChatDatabase is initialized, and clearAll empties the registries without
 * touching the database.
 */
package cn.com.dormetra.phonecall;

import android.content.ContentValues;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.com.dormetra.ui.entity.CallItemHolder;
import unnamed.ApiClient;
import unnamed.AppContext;
import unnamed.FileLogger;
import unnamed.JsonUtil;
import unnamed.SortableName;

/**
 * 群组的数据结构
 *
 */
public final class ChatGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Prefix that stripTempGroupPrefix removes from the front of a chatid.
     */
    public static final String TEMP_GROUP_ID_PREFIX_CHATID = "temp-chatid-";

    /**
     * Each flag is one bit of the flags field, and checkFlag accepts exactly these nine values,
     * one at a time.
     */
    public static final int FLAG_REALNAME = 1;            // 实名群
    public static final int FLAG_CONFIRM = 2;
    public static final int FLAG_VIP = 4;
    /**
     * Decides which of the saved and pending sets holds the group; setFlags moves the group
     * between them when this bit changes.
     */
    public static final int FLAG_SAVED = 0x10;            // 群是否已保存
    public static final int FLAG_DND = 8;                 // 消息免打扰
    /**
     * Set by loadDetails on a 404 reply and cleared again by updateGroupFromJson whenever details
     * arrive.
     */
    public static final int FLAG_DISMISSED = 0x20;        // 群已解散(服务器返回404时设置)
    public static final int FLAG_SHOW_NAME_IN_SESSION = 0x40;
    public static final int FLAG_SYS_GROUP = 0x80;          // 系统群
    /**
     * Set when the details JSON has a non-null share_id and cleared when it does not.
     */
    public static final int FLAG_JOIN_SHAREID = 0x100;

    /**
     * Registry keyed by group id; setId, findGroupById, getAllGroups, removeGroup and clearAll
     * synchronize on this map.
     */
    private static TreeMap<String, ChatGroup> mapGroup = new TreeMap<>();
    /**
     * Registry keyed by chatid, kept in step by setChatid and removeGroup.
     */
    private static TreeMap<String, ChatGroup> mapECGroup = new TreeMap<>();
    /**
     * Registry keyed by openid, kept in step by setOpenid.
     */
    private static TreeMap<String, ChatGroup> mapOpenGroup = new TreeMap<>();
    /**
     * ChatGroup does not override equals or hashCode, so these sets hold groups by identity; the
     * constructor puts each new group into the pending set.
     */
    private static HashSet<ChatGroup> setGroupsSaved = new HashSet<>();
    private static HashSet<ChatGroup> setGroupsPending = new HashSet<>();
    /**
     * Kept equal to the groups whose favourite field is true, through setFavourite.
     */
    private static HashSet<ChatGroup> setFavourite = new HashSet<>();    // 加入通讯录的群


    /**
     * Starts empty so the constructor's setId call sees a change and registers the group under its
     * real id.
     */
    private String id = "";                // String，唯一标识
    private String name;
    private SortableName realGroupNameWithPinyin = new SortableName();
    private InConfStatus inConfStatus = InConfStatus.UNKNOWN;
    private JSONObject inConfJson;
    /**
     * Pending timer that downgrades a definite conference status after five minutes; replaced on
     * each new IN or NOT_IN.
     */
    private Timer inConfResetTimer = null;
    private String chatid = "";
    /**
     * Null means the group has no openid; setOpenid turns an empty string into null.
     */
    private String openid = null;
    private Contact owner = null;

    // key is Contact type
    private ConcurrentHashMap<Contact, MemberInfo> mapMemberInfo = new ConcurrentHashMap<>();

    /**
     * New groups start with only the show-name bit, so they are neither saved nor real-name until
     * setFlags changes that.
     */
    private int flags = FLAG_SHOW_NAME_IN_SESSION;
    /**
     * Kept apart from mapMemberInfo: addMember and updateMember drop a contact from here, and
     * addPendingMember drops it from the members.
     */
    private HashSet<Contact> pendingMembers;

    private boolean favourite;

    /**
     * The group joins the pending set before setId runs, so setId finds it in a set and posts
     * MOD_PENDING for the old id and ADD_PENDING for the new one.
     */
    public ChatGroup(String groupid, String name) {
        setGroupsPending.add(this);
        favourite = false;
        pendingMembers = new HashSet<Contact>();

        setId(groupid);
        setName(name);
    }

    public unnamed.SortableName getRealGroupNameWithPinyin() {
        return realGroupNameWithPinyin;
    }

    /**
     * A group with id g1, name Team and flags 0x50 prints as g1("Team", 80).
     */
    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "%s(\"%s\", %d)", id, name, flags);
    }

    // region group id
    public final String getId() {
        return id;
    }

    /**
     * Re-keys the group in mapGroup under the new id; both the current and new id must be
     * non-null, and junit assertions throw AssertionFailedError otherwise.
     */
    public final void setId(String groupid) {
        synchronized (mapGroup) {
            Assert.assertNotNull(this.id);
            Assert.assertNotNull(groupid);

            if (!unnamed.AppContext.equalsSafe(id, groupid)) {
                mapGroup.remove(id);

                // Notifications go only to a group that sits in the saved or pending set; the code
                // depends on which set holds it.
                HashSet<ChatGroup> set = getSavedOrPendingSet();
                if (set != null) {
                    if (groupid.equals("")) {
                        // Changing to an empty id is reported as a deletion from the group's set
                        // rather than a modification.
                        sChangedNotifier.post(this, (set == setGroupsSaved) ? ON_CHANGED_DEL_SAVED : ON_CHANGED_DEL_PENDING);
                    } else {
                        sChangedNotifier.post(this, (set == setGroupsSaved) ? ON_CHANGED_MOD_SAVED : ON_CHANGED_MOD_PENDING);
                    }
                }

                this.id = groupid;

                // The new id, empty or not, is registered, and the assertion fails if another
                // group already holds it in mapGroup.
                if (groupid.length() >= 0) {
                    Assert.assertTrue(!mapGroup.containsKey(groupid));
                    mapGroup.put(groupid, this);

                    set = getSavedOrPendingSet();
                    if (set != null) {
                        sChangedNotifier.post(this, (set == setGroupsSaved) ? ON_CHANGED_ADD_SAVED : ON_CHANGED_ADD_PENDING);
                    }
                }
            }
        }
    }
    // endregion

    // region name
    public final String getName() {
        return name;
    }

    public final String getDisplayName() {
        // With no usable name, builds a label from the owner plus one other member; for owner Ann
        // and members Ann, Bob, Cid it yields "Ann、Bob..." (which other member appears depends on
        // map iteration order), and with two members there is no trailing ellipsis.
        String nameWithoutDeleted;
        if ((name == null || name.trim().length() <= 0)) {
            // A null owner gives "<null>" from getMemberDisplayName, which is non-empty, so the
            // loop then only appends.
            nameWithoutDeleted = getMemberDisplayName(owner);
            for (Contact contact : mapMemberInfo.keySet()) {
                if (nameWithoutDeleted.length() == 0) {
                    nameWithoutDeleted = getMemberDisplayName(contact);
                } else {
                    if (contact != owner) {
                        nameWithoutDeleted += "、" + getMemberDisplayName(contact);
                        if (mapMemberInfo.size() >= 3)
                            nameWithoutDeleted += "...";
                        break;
                    }
                }
            }
        } else {
            nameWithoutDeleted = name.trim();
        }

        return nameWithoutDeleted;
    }

    public final void setName(String newName) {
        // Only a real change updates the sortable name and notifies; setting the same name again
        // does nothing.
        if (!unnamed.AppContext.equalsSafe(this.name, newName)) {
            name = newName;

            this.realGroupNameWithPinyin.setName(newName);

            // The single-argument post becomes MOD_SAVED or MOD_PENDING for the group's current
            // set; ON_CHANGED_GROUP_NAME follows for listeners that only care about the name.
            sChangedNotifier.post(this);
            sChangedNotifier.post(this, ON_CHANGED_GROUP_NAME);   // 仅通知群名改变
            // Re-posts an existing conversation so its displayed title picks up the new name; no
            // conversation is created here.
            Conversation c = Conversation.findByContact(this, false);
            if (c != null) {
                Conversation.dispatcher.post(c);
            }
        }
    }

    public final void renameGroup(String newName, Contact operator) {
        // Same change test as setName, plus a plain-text notice naming the operator, or a neutral
        // notice when the operator is null.
        if (!unnamed.AppContext.equalsSafe(name, newName)) {
            setName(newName);
            if (operator != null) {
                String content = operator.isSelf()
                        ? "您"
                        : operator.getNameOrDefault();
                ChatMessage.createPlainText(this, content + "已将群改名为" + newName);
            } else {
                ChatMessage.createPlainText(this, "群名已修改为" + newName);
            }
        }
    }
    // endregion

    // region owner
    public final Contact getOwner() {
        return owner;
    }

    public final void setOwner(Contact contact) {
        // Contact must be non-null in practice: the containsKey check below goes to
        // ConcurrentHashMap, which throws on a null key.
        if (owner != contact) {
            // A notice is written only when one owner replaces another and the conversation
            // already has a message, so the first owner set during loading stays silent.
            if (owner != null && contact != null) {    // Add message
                Conversation c = Conversation.findByContact(this, false);
                if (c != null && c.getLastMessage() != null) {
                    if (contact != Contact.self) {
                        ChatMessage.createPlainText(this, getMemberDisplayName(contact) + "已成为新群主");
                    } else {
                        ChatMessage.createPlainText(this, "您已成为新群主");
                        sChangedNotifier.post(this, ON_CHANGED_GROUP_OWNER);    // 当自己成为群主时发此通知
                    }
                }
            }

            // The owner is assigned before the membership check so the placeholder entry below
            // belongs to the new owner.
            owner = contact;

            // 确保'群主'在'群成员'中
            if (!mapMemberInfo.containsKey(contact)) {
                // Placeholder member entry with empty nickname and remark; addMember lets the
                // owner through its duplicate check so real values can replace it.
                mapMemberInfo.put(contact, new MemberInfo("", "", false));
            }

            sChangedNotifier.post(this);
        }
    }

    public final void setOwnerById(long guid) {
        // Goes through Contact.obtain with TYPE_PERSON, so the owner is always resolved as a
        // person contact.
        setOwner(Contact.obtain(guid, Contact.TYPE_PERSON));
    }

    private boolean isOwner(Contact contact) {
        return owner == contact;
    }

    public final boolean isSelfOwner() {
        // Owner comparison is by reference against the shared Contact.self instance.
        return isOwner(Contact.self);
    }

    public final boolean isSelfGroupOwner() {
        // Gives the same result as isSelfOwner.
        return isOwner(Contact.self);
    }
    //endregion

    // region members
    public final boolean addMember(Contact contact, String nickname, String remark, boolean attacher) {
        // Returns true and posts ON_CHANGED_ADD_MEMBER only when the contact was not yet a member
        // or is the owner; an existing non-owner member is left unchanged and false is returned.
        Assert.assertNotNull(contact);

        boolean changed = false;

        synchronized (mapMemberInfo) {
            // The owner exception lets real nickname and remark overwrite the blank placeholder
            // that setOwner inserts.
            if (contact == owner || !mapMemberInfo.containsKey(contact)) {
                if (nickname == null)
                    nickname = "";
                // A null nickname becomes "" here, but a null remark is stored as given, unlike
                // updateMember which turns both into "".
                mapMemberInfo.put(contact, new MemberInfo(nickname, remark, attacher));
                // Adding a member also takes the contact out of the pending set, without deleting
                // a database row.
                removePendingMember(contact, false);

                changed = true;
                sChangedNotifier.post(this, ON_CHANGED_ADD_MEMBER, contact);
            }
        }

        return changed;
    }

    public final boolean removeMember(Contact contact, boolean toDb) {
        // A null contact or a non-member returns false with no notification and no database write.
        boolean ret = (contact != null && mapMemberInfo.remove(contact) != null);
        if(ret) {
            // With toDb the member row is deleted from ChatDatabase; callers pass false when the
            // contact is only moving to the pending set.
            if (toDb) {
                ChatDatabase.getInstance().deleteGroupMember(this, contact);
            }

            sChangedNotifier.post(this, ON_CHANGED_DEL_MEMBER, contact);
        }
        return ret;
    }

    public final boolean removeMemberById(long guid) {
        return removeMember(Contact.getById(guid), true);
    }

    private boolean updateMember(Contact contact, String nickname, String remark, boolean attacher) {
        // Changes only an existing member; a non-member returns false, so setNickname and
        // setRemark cannot add members.
        Assert.assertNotNull(contact);

        synchronized (mapMemberInfo) {
            if (mapMemberInfo.containsKey(contact)) {
                if (nickname == null)
                    nickname = "";
                if (remark == null)
                    remark = "";

                MemberInfo memberInfo = mapMemberInfo.get(contact);
                // Compares all three fields after nulls became "", so a stored null remark from
                // addMember counts as different from a null passed here.
                boolean equal = unnamed.AppContext.equalsSafe(memberInfo.nickname, nickname) && unnamed.AppContext.equalsSafe(memberInfo.remark, remark)
                        && unnamed.AppContext.equalsSafe(memberInfo.attacher, attacher);
                if (!equal) {
                    memberInfo.nickname = nickname;
                    memberInfo.remark = remark;
                    memberInfo.attacher = attacher;

                    // A successful update also clears any pending status for the contact.
                    removePendingMember(contact, false);

                    sChangedNotifier.post(this, ON_CHANGED_MOD_MEMBER);
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean addOrUpdateMember(Contact contact, String nickname, String remark, boolean attacher) {
        // Returns true whenever the contact is added; for an existing member it returns
        // updateMember's answer, false when nothing differs.
        synchronized (mapMemberInfo) {
            if (mapMemberInfo.containsKey(contact)) {
                return updateMember(contact, nickname, remark, attacher);
            } else {
                addMember(contact, nickname, remark, attacher);
                return true;
            }
        }
    }

    public final String getNickname(Contact contact) {
        // A non-member yields ""; a null contact throws NullPointerException from
        // ConcurrentHashMap.get.
        MemberInfo mi = mapMemberInfo.get(contact);
        return mi == null ? "" : mi.nickname;
    }

    public final boolean setNickname(Contact contact, String newNickname) {
        // Keeps the other two fields by reading them first; because isAttacher reports false when
        // the group has no openid, this writes attacher false on such groups.
        return updateMember(contact, newNickname, getRemark(contact), isAttacher(contact));
    }

    public final String getRemark(Contact contact) {
        MemberInfo mi = mapMemberInfo.get(contact);
        return mi == null ? "" : mi.remark;
    }

    public final boolean setRemark(Contact contact, String newRemark) {
        // Same read-then-write pattern as setNickname, with the same attacher behaviour.
        return updateMember(contact, getNickname(contact), newRemark, isAttacher(contact));
    }

    public final boolean isAttacher(Contact contact) {
        // Reports false whenever the group has no openid, whatever the stored flag, and for null
        // contacts or non-members.
        boolean attacher = false;
        if (hasOpenid() && contact != null) {
            MemberInfo mi = mapMemberInfo.get(contact);
            attacher = (mi == null ? false : mi.attacher);
        }
        return attacher;
    }
    // endregion

    public final boolean hasFlag(int flag) {
        // checkFlag rejects combined masks, so hasFlag(FLAG_SAVED | FLAG_DND) fails the assertion
        // instead of testing either bit.
        checkFlag(flag);
        return (flags & flag) != 0;
    }

    public final boolean isRealName() {
        return hasFlag(FLAG_REALNAME);
    }

    public final boolean isDismissed() {
        return hasFlag(FLAG_DISMISSED);
    }

    public final boolean isShowNameInSession() { return hasFlag(FLAG_SHOW_NAME_IN_SESSION); }

    public final boolean isSysGroup() { return hasFlag(FLAG_SYS_GROUP); }

    public final int getFlags() {
        return flags;
    }

    public final void setFlags(int flags) {
        // Applies a whole new bit set; only the SAVED and REALNAME bits have side effects on the
        // static sets.
        if (this.flags != flags) {
            // Old bit values are read before the assignment so transitions can be detected
            // afterwards.
            boolean savedBefore = hasFlag(ChatGroup.FLAG_SAVED);
            boolean realnameBefore = hasFlag(ChatGroup.FLAG_REALNAME);

            this.flags = flags;

            // Posted while set membership is still old, so it carries the modification code of the
            // set the group is leaving.
            sChangedNotifier.post(this);

            // 只有'群已保存'的标记改变时, 所属的群集合才发生改变
            boolean savedAfter = hasFlag(ChatGroup.FLAG_SAVED);
            if (savedBefore != savedAfter) {
                HashSet<ChatGroup> set = getSavedOrPendingSet();
                // Stays -1 for a group in neither set, such as one already removed, so no old-set
                // event is posted.
                int notifySavedOld = -1;
                if (set != null) {
                    // Captured before the move because getSavedOrPendingSet will answer with the
                    // new set afterwards.
                    notifySavedOld = set == setGroupsSaved ? ON_CHANGED_MOD_SAVED : ON_CHANGED_MOD_PENDING;
                }

                if (savedAfter) {
                    setGroupsSaved.add(this);
                    setGroupsPending.remove(this);
                } else {
                    setGroupsSaved.remove(this);
                    setGroupsPending.add(this);
                }

                // Both modification codes (3 and 103) are positive, so this only skips the -1
                // case; for a pending group becoming saved it posts MOD_PENDING and then
                // ADD_SAVED.
                if (notifySavedOld > 0) {
                    sChangedNotifier.post(this, notifySavedOld);    // old group set
                }

                set = getSavedOrPendingSet();
                if (set != null) {
                    sChangedNotifier.post(this, set == setGroupsSaved ? ON_CHANGED_ADD_SAVED : ON_CHANGED_ADD_PENDING);    // new group set
                }
            }

            // The real-name set is locked here as in getRealNameGroups and removeGroup.
            boolean realnameAfter = hasFlag(ChatGroup.FLAG_REALNAME);
            if (realnameBefore != realnameAfter) {
                synchronized (setGroupsRealName) {
                    if (realnameAfter) {
                        setGroupsRealName.add(this);
                    } else {
                        setGroupsRealName.remove(this);
                    }
                }
                sChangedNotifier.post(this);
            }
        }
    }

    private static void checkFlag(int flag) {
        // Exactly one known flag must be passed; junit assertions throw AssertionFailedError even
        // when Java assertions are disabled.
        Assert.assertTrue(flag == FLAG_REALNAME
                || flag == FLAG_CONFIRM
                || flag == FLAG_VIP
                || flag == FLAG_SAVED
                || flag == FLAG_DND
                || flag == FLAG_DISMISSED
                || flag == FLAG_SHOW_NAME_IN_SESSION
                || flag == FLAG_SYS_GROUP
                || flag == FLAG_JOIN_SHAREID
                );
    }

    public final void setFlag(int flag, boolean on) {
        // With flags 0x40, setFlag(FLAG_SAVED, true) passes 0x50 to setFlags and
        // setFlag(FLAG_SAVED, false) passes 0x40 back, which changes nothing.
        checkFlag(flag);
        if (on) {
            setFlags(flags | flag);
        } else {
            setFlags(flags & ~flag);
        }
    }

    // region favourite
    public final boolean isFavourite() {
        return favourite;
    }

    public final void setFavourite(boolean tf) {
        // Keeps the favourite field and setFavourite set in step, then posts the generic
        // modification plus the add or delete favourite code.
        if (favourite != tf) {
            favourite = tf;
            if (favourite) {
                setFavourite.add(this);
            } else {
                setFavourite.remove(this);
            }
            sChangedNotifier.post(this);
            sChangedNotifier.post(this, favourite ? ON_CHANGED_ADD_FAVOURITE : ON_CHANGED_DEL_FAVOURITE);
        }
    }
    // endregion

    // region pending members
    public final boolean isPending(Contact contact) {
        return pendingMembers.contains(contact);
    }

    public final boolean addPendingMember(Contact contact) {
        // Moving to pending first drops any member entry without a database write; the result is
        // true if either the member removal or the pending insert changed something.
        boolean changed = removeMember(contact, false);
        if (!pendingMembers.contains(contact)) {
            pendingMembers.add(contact);
            changed = true;
            // Posted only for a new pending contact, not when the contact was already pending.
            sChangedNotifier.post(this, ON_CHANGED_ADD_PENDING_MEMBER);
        }
        return changed;
    }

    private void removePendingMember(Contact contact, boolean toDb) {

        // With toDb the contact's group-member row is deleted as well; updateGroupFromJson uses
        // that for pending contacts the server no longer lists.
        if (pendingMembers.contains(contact)) {
            pendingMembers.remove(contact);
            if (toDb) {
                ChatDatabase.getInstance().deleteGroupMember(this, contact);
            }
            sChangedNotifier.post(this, ON_CHANGED_DEL_PENDING_MEMBER);
        }
    }

    public final HashSet<Contact> getPendingMembers() {
        // Returns a copy, so callers can remove pending members while iterating over it.
        return new HashSet<Contact>(pendingMembers);
    }

    public final boolean hasPendingMembers() {
        return pendingMembers.size() > 0;
    }
    // endregion

    // region chatid
    public final String getChatid() {
        return chatid;
    }

    public final boolean setChatid(String chatid) {
        // Returns true only on a change; the old key is dropped from mapECGroup before the new one
        // is registered.
        boolean changed = false;
        if (!unnamed.AppContext.equalsSafe(this.chatid, chatid)) {
            if (this.chatid != null)
                mapECGroup.remove(this.chatid);

            this.chatid = chatid;

            // Any non-null chatid, the empty string included, is registered in mapECGroup.
            if (chatid != null && chatid.length() >= 0)
                mapECGroup.put(chatid, this);

            changed = true;
        }
        return changed;
    }
    // endregion

    // region openid
    public final String getOpenid() {
        return openid;
    }

    public final boolean hasOpenid() {
        return openid != null && openid.length() > 0;
    }

    public final boolean setOpenid(String openid, boolean isJoin) {
        boolean changed = false;
        // An empty openid is stored as null, so hasOpenid and mapOpenGroup treat it as no openid.
        if (openid != null && openid.length() == 0) {
            openid = null;
        }

        if (!unnamed.AppContext.equalsSafe(this.openid, openid)) {
            if (this.openid != null)
                mapOpenGroup.remove(this.openid);

            this.openid = openid;

            if (openid != null && openid.length() >= 0) {
                mapOpenGroup.put(openid, this);
                // With isJoin and an open database, a welcome notice is added only when no
                // conversation exists yet or it has no last message.
                if (isJoin && ChatDatabase.isInitialized()) {
                    Conversation conversation = Conversation.findByContact(this, false);
                    if (conversation == null || conversation.getLastMessage() == null) {
                        ChatMessage.createPlainText(this, "欢迎进入" + name);
                    }
                }
            }

            changed = true;
        }
        return changed;
    }
    // endregion

    public final boolean isSelfOwnedWithMembers(boolean saved) {
        // True only when self owns the group and Session.findByTypeAndStatus returns a non-empty
        // list for the given saved value.
        return isOwner(Contact.self)
                && Session.findByTypeAndStatus(this, saved).size() > 0;
    }

    private HashSet<ChatGroup> getSavedOrPendingSet() {
        // The saved set is checked first; null means the group is in neither set, as after
        // removeGroup or clearAll.
        return setGroupsSaved.contains(this) ? setGroupsSaved :
                (setGroupsPending.contains(this) ? setGroupsPending : null);
    }

    public final InConfStatus getInConfStatus() {
        return inConfStatus;
    }

    public final void setInConfStatus(InConfStatus inConfStatus) {
        // Posts IN and NOT_IN under their own codes and any other status as a generic
        // modification, then refreshes the group's conversation.
        if (this.inConfStatus != inConfStatus) {
            unnamed.FileLogger.debugFormat("setInConf(%s) groupid=%s", inConfStatus, id);
            this.inConfStatus = inConfStatus;

            if (inConfStatus == InConfStatus.IN) {
                sChangedNotifier.post(this, ON_CHANGED_GROUP_IN_CONF);
            } else if (inConfStatus == InConfStatus.NOT_IN) {
                sChangedNotifier.post(this, ON_CHANGED_GROUP_NO_INCONF);
            } else {
                sChangedNotifier.post(this);
            }

            Conversation c = Conversation.findByContact(this, false);
            if (c != null) {
                Conversation.dispatcher.post(c);
            }

            // Only IN and NOT_IN arm the reset timer; the downgraded statuses set by the timer do
            // not arm another.
            if (inConfStatus == InConfStatus.IN || inConfStatus == InConfStatus.NOT_IN) {
                if (inConfResetTimer != null) {
                    inConfResetTimer.cancel();
                }
                inConfResetTimer = new Timer("inConfResetTimer(" + this.id + ")");
                inConfResetTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Clearing the field first keeps the later setInConfStatus call from
                        // cancelling this running timer again.
                        if (inConfResetTimer != null) {
                            inConfResetTimer.cancel();
                            inConfResetTimer = null;
                        }
                        // 超时后将确定的状态降为对应的不确定状态
                        InConfStatus current = getInConfStatus();
                        InConfStatus next = null;
                        // IN (flag 5, low bits 1) maps to MAYBE_IN (9) and NOT_IN (6, low bits 2)
                        // maps to MAYBE_NOT (10), the two values whose bit 8 is set without bit 4.
                        for (InConfStatus s : InConfStatus.values()) {
                            if (s.isSureNotIn() && s.getStatusFlag() == current.getStatusFlag()) {
                                next = s;
                                break;
                            }
                        }
                        setInConfStatus(next);
                    }
                }, 5 * 60 * 1000);
            }
        }
    }

    public JSONObject getInConfJson() {
        return inConfJson;
    }

    public void setInConfJson(JSONObject inConfJson) {
        this.inConfJson = inConfJson;
    }

    public final void queryInConfStatus(boolean force, final AppContext.BiConsumer<ChatGroup, JSONObject> callback) {
        // Without force, IN and NOT_IN (the values isMaybeIn accepts) answer at once with null
        // JSON and no server call.
        if (!force && inConfStatus.isMaybeIn()) {
            callback.accept(this, null);
            return;
        }

        // Second stage: given a conference id, fetch that conference's info and set the status
        // from the result.
        final AppContext.ResultCallback confIdCallback = new AppContext.ResultCallback() {
            @Override
            public void onSuccess(Object arg) {
                final String confId = (String) arg;
                // An empty or null id means the group has no conference, so the status becomes
                // NOT_IN without a second request.
                if (confId != null && confId.length() > 0) {
                    ApiClient.queryConfInfo(false, confId,
                            new ApiClient.ResultCallback() {
                                @Override
                                public void onSuccess(JSONObject json) {
                                    if (json != null) {
                                        // A reply marks the group IN and stores the JSON with the
                                        // conference id added under confID.
                                        ChatGroup.this.setInConfStatus(InConfStatus.IN);
                                        try {
                                            json.put("confID", confId);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        ChatGroup.this.setInConfJson(json);
                                    }
                                    if (callback != null) {
                                        callback.accept(ChatGroup.this, json);
                                    }
                                }

                                @Override
                                public void onFailure(int errorCode, JSONObject content) {
                                    // Only 404 is taken as not in a conference; other failures
                                    // keep the current status and just report null.
                                    if (errorCode == 404) {
                                        ChatGroup.this.setInConfStatus(InConfStatus.NOT_IN);
                                        ChatGroup.this.setInConfJson(null);
                                    }
                                    if (callback != null) {
                                        callback.accept(ChatGroup.this, null);
                                    }
                                }
                            });
                } else {
                    unnamed.FileLogger.warn("该群现在还没有会议. ");
                    ChatGroup.this.setInConfStatus(InConfStatus.NOT_IN);
                    ChatGroup.this.setInConfJson(null);
                    if (callback != null) {
                        callback.accept(ChatGroup.this, null);
                    }
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.accept(ChatGroup.this, null);
                }
            }
        };

        // One-element array lets the anonymous callback below record the conference id it found.
        final String[] groupConfId = new String[1];
        ApiClient.queryGroupConfId(id, new ApiClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // The server keys the conference id by this group's id; the value may be a plain
                // string or the text of a JSON array.
                String s = JsonUtil.optString(json, ChatGroup.this.getId(), null);

                //获取到confId不为null且为数组
                if (s != null && s.startsWith("[") && s.endsWith("]")) {
                    // For a value such as ["c1","c2"] the array's first element, c1, is used as
                    // the conference id.
                    JSONArray array = JsonUtil.getJsonArray(json, ChatGroup.this.getId());
                    if (array != null) {
                        s = JsonUtil.getStringAt(array, 0);
                    }
                }

                if (s != null && s.length() > 0) {
                    groupConfId[0] = s;
                    if (confIdCallback != null) {
                        confIdCallback.onSuccess(s);
                    }
                } else {
                    markNotIn();
                }
            }

            @Override
            public void onFailure(int errorCode, JSONObject content) {
                markNotIn();
            }

            private void markNotIn() {
                // Shared by an empty answer and a failed request: status becomes NOT_IN, the
                // stored JSON is cleared, and the first stage reports failure so the caller gets
                // null.
                ChatGroup.this.setInConfStatus(InConfStatus.NOT_IN);
                ChatGroup.this.setInConfJson(null);
                if (confIdCallback != null) {
                    confIdCallback.onFailure();
                }
            }
        });
    }

    /**
     * Codes below 101 describe the saved set; codes from 101 up describe the pending set,
     * favourites, members and group fields.
     */
    public static final int ON_CHANGED_ADD_SAVED = 1;
    public static final int ON_CHANGED_DEL_SAVED = 2;
    public static final int ON_CHANGED_MOD_SAVED = 3;

    /**
     * Shares its value with ON_CHANGED_ADD_PENDING, so it marks where the non-saved codes start.
     */
    public static final int ON_CHANGED_USER_BEGIN = 101;

    public static final int ON_CHANGED_ADD_PENDING = 101;
    public static final int ON_CHANGED_DEL_PENDING = 102;
    public static final int ON_CHANGED_MOD_PENDING = 103;
    public static final int ON_CHANGED_ADD_FAVOURITE = 111;
    public static final int ON_CHANGED_DEL_FAVOURITE = 112;

    public static final int ON_CHANGED_ADD_MEMBER = 121;
    public static final int ON_CHANGED_DEL_MEMBER = 122;
    public static final int ON_CHANGED_MOD_MEMBER = 123;
    public static final int ON_CHANGED_ADD_PENDING_MEMBER = 131;
    public static final int ON_CHANGED_DEL_PENDING_MEMBER = 132;
    public static final int ON_CHANGED_GROUP_NAME = 133;
    public static final int ON_CHANGED_GROUP_IN_CONF = 134;
    public static final int ON_CHANGED_GROUP_NO_INCONF = 135;
    public static final int ON_CHANGED_GROUP_OWNER = 136; //当自己成为群主时发此通知

    /**
     * Shared notifier for all groups; the one-argument post is overridden to send MOD_SAVED or
     * MOD_PENDING according to the group's set.
     */
    static unnamed.BatchedNotifier<ChatGroup> sChangedNotifier = new unnamed.BatchedNotifier<ChatGroup>(500L) {
        @Override
        public final void post(ChatGroup group) {
            // A group in neither set gets MOD_PENDING here.
            post(group, setGroupsSaved.contains(group) ? ON_CHANGED_MOD_SAVED : ON_CHANGED_MOD_PENDING);
        }
    };

    public static void addChangeListener(unnamed.BatchedNotifier.Listener<ChatGroup> listener) {
        sChangedNotifier.addListener(listener);
    }

    public static void removeChangeListener(unnamed.BatchedNotifier.Listener<ChatGroup> listener) {
        sChangedNotifier.removeListener(listener);
    }

    public static ChatGroup findGroupById(String groupid) {
        // Returns null while the database is not initialized or the id is null, even if the group
        // is registered.
        ChatGroup ret = null;
        synchronized (mapGroup) {
            if (ChatDatabase.isInitialized() && groupid != null) {
                ret = mapGroup.get(groupid);
            }
        }
        return ret;
    }

    public static ChatGroup getOrCreateGroup(String groupid) {
        // Returns null before database initialization; otherwise an unknown id creates a group
        // with an empty name, saves it, and starts a forced detail load.
        if (!ChatDatabase.isInitialized()) {
            return null;
        }

        ChatGroup group = findGroupById(groupid);
        if (group == null && groupid != null) {
            group = new ChatGroup(groupid, "");
            // 直接保存到数据库
            ChatDatabase.getInstance().saveGroup(group);
            // The details load asynchronously, so the returned group may still lack its name,
            // owner and members.
            group.loadDetails(true, true, null);
        }
        return group;
    }

    public static ChatGroup findGroupByChatid(String chatid) {
        // Same initialization and null checks as findGroupById, without locking.
        return ChatDatabase.isInitialized() && chatid != null ? mapECGroup.get(chatid) : null;
    }

    public static Collection<ChatGroup> getAllGroups() {
        synchronized (mapGroup) {
            // Snapshot copy taken under the lock, so callers can iterate while groups are added or
            // removed.
            return new HashSet<>(mapGroup.values());
        }
    }

    // 返回本地中已保存的群
    public static Collection<ChatGroup> getSavedGroups() {
        // Snapshot of the saved set at call time.
        return new HashSet<>(setGroupsSaved);
    }

    ///获取实名群组
    private static HashSet<ChatGroup> setGroupsRealName = new HashSet<>();
    public static Collection<ChatGroup> getRealNameGroups(boolean ihas) {
        // Only groups that have self as a member are returned; with ihas true they must also be
        // saved, with false saved and unsaved ones both qualify.
        synchronized (setGroupsRealName) {
            HashSet<ChatGroup> result = new HashSet<>();
            for (ChatGroup g : setGroupsRealName) {
                if (!g.containsMember(Contact.self))
                    continue;
                if (!ihas || g.hasFlag(ChatGroup.FLAG_SAVED))
                    result.add(g);
            }

            return result;
        }
    }

    /**
     * 删除
     */
    public static void removeGroup(ChatGroup group) {
        unnamed.FileLogger.debug();

        // Computed first because the group is taken out of both sets further down; a group in
        // neither set is reported with DEL_PENDING.
        int notify = (group.getSavedOrPendingSet() == setGroupsSaved) ? ON_CHANGED_DEL_SAVED : ON_CHANGED_DEL_PENDING;    // 提取old group set

        // Conversations and sessions go first, then the database row, then every static registry
        // entry, and the deletion event is posted last.
        Conversation c = Conversation.findByContact(group, false);
        if (c != null) {
            Conversation.delete(c);
        }

        List<Session> listS = Session.findByType(group, null);
        for (Session s : listS) {
            Session.delete(s);
        }

        ChatDatabase.getInstance().deleteGroup(group);

        synchronized (mapGroup) {
            mapGroup.remove(group.id);
        }
        mapECGroup.remove(group.chatid);
        setGroupsSaved.remove(group);
        setGroupsPending.remove(group);
        setFavourite.remove(group);
        synchronized (setGroupsRealName) {
            setGroupsRealName.remove(group);
        }

        sChangedNotifier.post(group, notify);
    }

    public static void clearAll() {
        // Empties member and pending data and every registry in memory only; nothing is deleted
        // from the database and no change event is posted.
        for (ChatGroup g : getAllGroups()) {
            g.mapMemberInfo.clear();
            g.pendingMembers.clear();
        }

        synchronized (mapGroup) {
            mapGroup.clear();
        }

        mapECGroup.clear();
        setGroupsSaved.clear();
        setGroupsPending.clear();
        setFavourite.clear();
        synchronized (setGroupsRealName) {
            setGroupsRealName.clear();
        }
    }

    /**
     * 更新/绑定登陆状态下的群列表(包括已保存群和临时群)
     */
    public static void syncGroups(JSONObject json) {
        // A null reply is ignored; a JSONException stops processing at that point, leaving earlier
        // changes in place.
        if (json == null) {
            return;
        }

        ChatDatabase db = ChatDatabase.getInstance();

        try {
            // 得到groups、appendings的groupid列表
            Set<String> listGroups = parseGroupList(json, true, db);
            Set<String> listPendingGroups = parseGroupList(json, false, db);

            // remove saved groups
            Object[] groups = setGroupsSaved.toArray();
            for (Object o : groups) {
                ChatGroup g = (ChatGroup) o;

                boolean found = false;
                if (listGroups != null) {
                    found = listGroups.contains(g.id);
                }

                // A saved group missing from the groups array loses FLAG_SAVED, which moves it to
                // the pending set; when the reply has no groups key every saved group is treated
                // that way.
                if (!found) {
                    g.setFlag(FLAG_SAVED, false);
                    db.updateGroup(g);
                }
            }

            groups = setGroupsPending.toArray();
            for (Object o : groups) {
                ChatGroup g = (ChatGroup) o;

                boolean found = false;
                if (listPendingGroups != null) {
                    found = listPendingGroups.contains(g.id);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //返回JSON中所有groups和appendings的groupids
    private static Set<String> parseGroupList(JSONObject json, boolean isGroups, ChatDatabase db) throws JSONException {
        // Returns the ids in the named array, or null when the key is absent or JSON null.
        String lName;
        if (isGroups) {
            lName = "groups";
        } else {
            lName = "appendings";
        }

        if (!json.isNull(lName)) {
            JSONArray groups = json.getJSONArray(lName);
            Set<String> groupIdSet = new HashSet<>();

            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);

                String groupid = group.getString("id");
                groupIdSet.add(groupid);
                // Relies on the database being initialized, since getOrCreateGroup returns null
                // before that.
                ChatGroup g = getOrCreateGroup(groupid);

                String groupname = JsonUtil.optString(group, "name", null);
                String invite = JsonUtil.optString(group, "invite", "free");
                String chatid = JsonUtil.optString(group, "tp_chatid", "");
                String openid = JsonUtil.optString(group, "open_id", "");
                String sys = JsonUtil.optString(group, "sys", null);
                // FLAG_SAVED follows the array the group came from, so a group listed under
                // appendings becomes pending.
                g.setFlag(FLAG_SAVED, isGroups);
                g.setName(groupname);
                // Real-name status is derived from the invite mode: "admin" sets it, any other
                // value or a missing one (default "free") clears it.
                g.setFlag(FLAG_REALNAME, invite.equals("admin"));
                g.setChatid(chatid);
                g.setOpenid(openid, true);
                // The sys field must be the text true, in any letter case, for the group to be
                // marked as a system group.
                g.setFlag(FLAG_SYS_GROUP, sys != null && sys.equalsIgnoreCase("true"));

                db.updateGroup(g);
            }
            return groupIdSet;
        }

        return null;
    }

    /**
     * 获取某个指定群组的详细资料
     */
    public static void updateGroupFromJson(JSONObject json) {

        // Ignored for null JSON or before database initialization; any exception aborts the rest
        // of the update, but changes already made stay.
        if (json == null || !ChatDatabase.isInitialized()) {
            return;
        }

        ChatDatabase db = ChatDatabase.getInstance();

        try {
            // Without a groupid the reply is skipped; tp_chatid is also required, since getString
            // throws when it is missing.
            if (!json.isNull("groupid")) {  //正常群， 有groupid
                String groupid = json.getString("groupid");
                String chatid = json.getString("tp_chatid");

                ChatGroup g;
                // Locking mapGroup keeps the lookup and the id reassignment of a chatid-only group
                // together.
                synchronized (mapGroup) {

                    // 如果groupid不存在, 按chatid查找群
                    g = findGroupById(groupid);
                    if (g == null) {

                        g = findGroupByChatid(chatid);
                        if (g == null) {
                            unnamed.FileLogger.warn("group == null");
                            return;
                        }

                        // A group known only by chatid takes the server's groupid, both in the
                        // database and in memory.
                        db.updateGroupId(g, groupid);
                        g.setId(groupid);
                    }
                }

                // Any detail reply means the group exists, so a previous dismissal mark is
                // cleared.
                g.setFlag(FLAG_DISMISSED, false);

                // 更新chatid的特殊处理
                ChatGroup existsG = findGroupByChatid(chatid);
                if (existsG != null && existsG != g) {
                    unnamed.FileLogger.debug();

                    // 将旧群的会话合并到本群的会话, 再删除旧群
                    Conversation toC = Conversation.findByContact(existsG, false);
                    if (toC != null) {
                        Conversation fromC = Conversation.findByContact(g, true);
                        unnamed.FileLogger.debug();

                        if (fromC != null && toC != fromC) {
                            // getLastMessage
                            if (toC.getLastMessage() != null) {
                                // fromC keeps the later of the two last messages: with fromC at
                                // 10:00 and toC at 10:05, toC's message replaces it; a missing
                                // fromC timestamp also lets toC's message win.
                                ChatMessage from_last = toC.getLastMessage();
                                if (fromC.getLastMessage() != null) {
                                    Calendar from_calendar = fromC.getLastMessage().getTimestamp();
                                    Calendar to_calendar = from_last.getTimestamp();

                                    if (from_calendar == null || (to_calendar != null && from_calendar.before(to_calendar))) {
                                        fromC.setLastMessage(from_last);
                                    }
                                } else {
                                    fromC.setLastMessage(from_last);
                                }
                            }

                            // Unread Count
                            fromC.setUnreadCount(fromC.getUnreadCount() + toC.getUnreadCount());

                            {
                                // ChatLog
                                String[] args = new String[]{Long.toString(toC.sessionId)};
                                // Moves every chat log row of toC's session to fromC's session,
                                // drops cached messages for toC, and only then deletes toC.
                                ContentValues values = new ContentValues();
                                values.put("session_id", fromC.sessionId);
                                ChatDatabase.getInstance().updateChatLogs("session_id = ?", args, values);

                                ChatMessage.evictSession(toC);
                            }

                            Conversation.delete(toC);
                        }
                    }

                    // removeGroup also drops the chatid entry from mapECGroup, which at that point
                    // belongs to the other group.
                    removeGroup(existsG);

                    // Clearing first forces setChatid to see a change, so this group is registered
                    // under the chatid again even if its field already held that value.
                    g.setChatid("");
                    g.setChatid(chatid);
                }

                {

                    if (!json.isNull("name")) {
                        String newName = json.getString("name");
                        g.setName(newName);
                    }

                    // An empty owner string is skipped so getLong is not asked to parse it.
                    if (!json.isNull("owner") && json.getString("owner").length() > 0) {
                        long id = json.getLong("owner");
                        g.setOwnerById(id);
                    }

                    if (!json.isNull("vip")) {
                        boolean vip = json.getBoolean("vip");
                        g.setFlag(ChatGroup.FLAG_VIP, vip);
                    }

                    json.isNull("vipname");

                    if (!json.isNull("invite")) {
                        g.setFlag(ChatGroup.FLAG_REALNAME, JsonUtil.optString(json, "invite", "free").equals("admin"));
                    }

                    // When both are present, tp_chatid is applied last and wins.
                    if (!json.isNull("chatid")) {
                        String ci = json.getString("chatid");
                        g.setChatid(ci);
                    }

                    if (!json.isNull("tp_chatid")) {
                        String ci = json.getString("tp_chatid");
                        g.setChatid(ci);
                    }
                    // FLAG_JOIN_SHAREID mirrors whether share_id is present and non-null.
                    if (!json.isNull("share_id")) {
                        g.setFlag(FLAG_JOIN_SHAREID, true);
                    } else if (json.isNull("share_id")) {
                        g.setFlag(FLAG_JOIN_SHAREID, false);
                    }

                    // A missing open_id becomes "" and then null in setOpenid, which takes away a
                    // previous openid.
                    g.setOpenid(JsonUtil.optString(json, "open_id", ""), true);
                }

                // 获取群成员
                Set<Long> listMemberIds = parseMemberList(g, json, "members", db);
                // Both arrays are required; getJSONArray throws when either is missing, which ends
                // the update before stale members are removed.
                Set<Long> listAppendingIds = parseMemberList(g, json, "appendings", db);

                // 删除已不存在的member
                for (Contact contact : g.getMemberSet()) {
                    // Iterates a copy, so removal during the loop is fine; contacts listed in
                    // neither array are deleted from memory and the database.
                    boolean found = listMemberIds.contains(contact.getId()) || listAppendingIds.contains(contact.getId());
                    if (!found) {
                        g.removeMember(contact, true);
                    }
                }

                // 删除已不存在的pending
                for (Contact contact : g.getPendingMembers()) {
                    // Pending contacts missing from both arrays are dropped with their database
                    // rows.
                    boolean found = listMemberIds.contains(contact.getId()) || listAppendingIds.contains(contact.getId());
                    if (!found) {
                        g.removePendingMember(contact, true);
                    }
                }

                // 自己是群成员的实名群尚未保存时, 保存该群
                if (g.hasSelfMember() && g.hasFlag(FLAG_REALNAME) && !g.hasFlag(FLAG_SAVED)) {
                    // A real-name group that includes self is saved on the server and locally
                    // marked saved, which moves it to the saved set.
                    ApiClient.saveGroup(true, g, null);
                    g.setFlag(FLAG_SAVED, true);
                }

                db.updateGroup(g);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //返回每个members、appendings和devices的member ID对象的列表
    private static Set<Long> parseMemberList(ChatGroup g, JSONObject json, String lName, ChatDatabase db) throws JSONException {
        // Any list name other than members, appendings or devices falls back to person contacts
        // that are not pending.
        int defaultType = Contact.TYPE_PERSON;
        boolean pending = false;

        if (lName.equals("members")) {
            defaultType = Contact.TYPE_PERSON;
        } else if (lName.equals("appendings")) {
            defaultType = Contact.TYPE_PERSON;
            pending = true;
        } else if (lName.equals("devices")) {
            defaultType = Contact.TYPE_OTHER;
        }

        // getJSONArray throws when the list is missing, so the caller must supply it.
        JSONArray members = json.getJSONArray(lName);
        int ignoreUpdateContactCount = 0;
        int ignoreUpdateMemberCount = 0;
        Set<Long> listIds = new HashSet<>();
        for (int i = 0; i < members.length(); i++) {
            JSONObject memberContact = members.getJSONObject(i);

            long id = memberContact.getLong("id");
            listIds.add(id);

            // Contact fields from the reply are applied first; the database contact row is written
            // only when some setter reported a change.
            Contact c = Contact.obtainOrCreate(id, defaultType, false, true);

            {
                boolean updateContact = false;

                String nickname = JsonUtil.optString(memberContact, "nickname", null);
                if (c.setNickname(nickname)) {
                    updateContact = true;
                }

                String name = JsonUtil.optString(memberContact, "name", null);
                if (c.setName(name)) {
                    updateContact = true;
                }

                String type = JsonUtil.optString(memberContact, "type", null);
                if (type != null && c.setType(type.equalsIgnoreCase("PERSON") ? Contact.TYPE_PERSON : Contact.TYPE_OTHER)) {
                    updateContact = true;
                }

                String phoneNumber = JsonUtil.optString(memberContact, "phoneNumber", null);
                if (c.setPhone(phoneNumber))
                    updateContact = true;

                String organization = JsonUtil.optString(memberContact, "organization", null);
                if (c.setRegion(organization))
                    updateContact = true;

                // Unchanged contacts and members are only counted, for one summary debug line at
                // the end.
                if (updateContact) {
                    db.updateContact(c);
                } else {
                    ignoreUpdateContactCount += 1;
                }
            }

            {
                String remark = JsonUtil.optString(memberContact, "remark", null);
                String nickname = JsonUtil.optString(memberContact, "gnick", null);
                boolean attacher = JsonUtil.getBoolean(memberContact, "is_attacher", false);

                boolean updateMember = false;
                synchronized (g.mapMemberInfo) {
                    // A contact that is neither member nor pending is added straight away and
                    // always saved.
                    if (!g.containsMember(c) && !g.isPending(c)) {
                        if (pending) {
                            g.addPendingMember(c);
                        } else {
                            g.addMember(c, nickname, remark, attacher);
                        }
                        updateMember = true;
                    } else {
                        // A member listed under appendings moves to pending; a pending contact
                        // listed under members becomes a member through addOrUpdateMember, which
                        // clears its pending status.
                        if (pending) {
                            updateMember = g.addPendingMember(c);
                        } else {
                            updateMember = g.addOrUpdateMember(c, nickname, remark, attacher);
                        }
                    }
                }
                if (updateMember) {
                    db.saveGroupMember(g, c);
                } else {
                    ignoreUpdateMemberCount += 1;
                }
            }
        }

        if (ignoreUpdateContactCount != 0 || ignoreUpdateMemberCount != 0) {
            unnamed.FileLogger.debug("ignoreUpdateContactCount=%d, ignoreUpdateMemberCount=%d", ignoreUpdateContactCount, ignoreUpdateMemberCount);
        }

        return listIds;
    }

    public void fetchMemberInfo(final ApiClient.ResultCallback callback) {
        // Queries the server for every current member's user record and copies each returned
        // nickname onto the matching contact.
        HashSet<String> userIdSet = new HashSet<>();

        List<Contact> listContact = new ArrayList<>(this.getMemberSet());
        for (Contact c : listContact) {
            userIdSet.add(c.getIdString());
        }

        // A group with no members answers at once with null JSON and logs an error instead of
        // querying.
        if (userIdSet.size() == 0) {
            callback.onSuccess(null);
            unnamed.FileLogger.error("无成员的异常群");
        } else {
            ApiClient.ResultCallback c = new ApiClient.ResultCallback() {

                @Override
                public void onSuccess(JSONObject json) {
                    // The caller is told of success before the users array is parsed.
                    if (callback != null) {
                        callback.onSuccess(json);
                    }

                    // 解析user域
                    unnamed.FileLogger.debug(json);
                    try {
                        // Parsing stops at the first exception, such as an entry without nickname,
                        // leaving earlier entries applied.
                        JSONArray jlUsers = json.getJSONArray("users");
                        if (jlUsers == null || jlUsers.length() == 0) {
                            return;
                        }

                        for (int i = 0; i < jlUsers.length(); i++) {
                            JSONObject jUserD = jlUsers.getJSONObject(i);
                            String id = jUserD.getString("id");
                            String nickname = jUserD.getString("nickname");
                            Contact c = Contact.findByIdString(id);
                            if (c != null) {
                                c.setNickname(nickname);
                            }
                        }
                    } catch (Exception e) {
                        unnamed.FileLogger.errorTagged(null, e);
                    }
                }

                @Override
                public void onFailure(int errorCode, JSONObject content) {
                    if (callback != null) {
                        callback.onFailure(errorCode, content);
                    }
                }
            };
            ApiClient.queryUsers(userIdSet, c);
        }
    }

    public void addMembers(final HashSet<Contact> listMembersToAdd, final ApiClient.ResultCallback callback) {
        // Sends the add request and applies the result locally; for real-name groups the invite
        // message or session is created immediately, before the server answers.
        final ChatGroup g = this;

        // 1. 请求服务器添加群成员
        ApiClient.ResultCallback c1 = new ApiClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                ChatDatabase db = ChatDatabase.getInstance();

                // Contacts already members are skipped; real-name groups add new ones as pending
                // only when self is owner, and other groups add them as full members with a join
                // notice.
                synchronized (g.mapMemberInfo) {
                    for (Contact c : listMembersToAdd) {
                        if (!g.containsMember(c)) {
                            // In a real-name group not owned by self nothing is stored locally on
                            // success.
                            if (g.isRealName()) {
                                if (g.isSelfOwner()) {
                                    g.addPendingMember(c);
                                    db.saveGroupMember(g, c);
                                }
                            } else {
                                g.addMember(c, "", "", false);
                                db.saveGroupMember(g, c);

                                String fromName = c.getNameOrDefault();
                                String notice;
                                notice = fromName + "已加入会议群";

                                ChatMessage.createPlainText(g, notice);
                            }
                        }
                    }
                }

                if (callback != null) {
                    callback.onSuccess(json);
                }
            }

            @Override
            public void onFailure(int errorCode, JSONObject content) {
                // Error -1 counts as success when at least one requested contact is already a
                // member; the failure content is passed as the success JSON.
                if (errorCode == -1) {
                    // 任一成员已在群中时按成功处理
                    boolean exists = false;
                    for (Contact c : listMembersToAdd) {
                        if (g.containsMember(c)) {
                            exists = true;
                            break;
                        }
                    }
                    if (exists) {
                        if (callback != null) {
                            callback.onSuccess(content);
                        }
                        return;
                    }
                }

                if (callback != null) {
                    callback.onFailure(errorCode, content);
                }
            }
        };
        // Both branches send the same request; real-name groups additionally record invites or a
        // session on the client.
        if (this.isRealName()) {
            {

                ApiClient.addGroupMembers(g, listMembersToAdd, c1);
            }

            // As owner, one group invite message is created for each contact; otherwise one
            // session is created listing them with their flag set to false.
            if (g.isOwner(Contact.self)) {
                for (Contact c : listMembersToAdd) {
                    {
                        ChatMessage.createGroupInvite(this.id, null, Contact.self, c);
                    }
                }
            } else {
                ArrayList<CallItemHolder> list = new ArrayList<>();
                for (Contact c : listMembersToAdd) {
                    CallItemHolder p = new CallItemHolder(c);
                    p.setFlag(false);
                    list.add(p);
                }

                Session.create(g, Contact.self, list);
            }
        } else {
            ApiClient.addGroupMembers(g, listMembersToAdd, c1);
        }
    }

    public static String stripTempGroupPrefix(String chatid) {
        // "temp-chatid-abc" becomes "abc", other strings come back unchanged, and null stays null.
        return chatid != null
                ? (chatid.startsWith(TEMP_GROUP_ID_PREFIX_CHATID) ? chatid.substring(TEMP_GROUP_ID_PREFIX_CHATID.length()) : chatid)
                : null;
    }

    /**
     * Keepalive period in milliseconds, 30 seconds.
     */
    static final long OpenGroupAttachKeepliveInterval = 30 * 1000;
    /**
     * Owned by joinOpenGroup and cancelled by leaveOpenGroup; one timer per group at a time.
     */
    Timer openGroupAttachKeepliveTimer;

    public void joinOpenGroup(String key, final ApiClient.ResultCallback callback, final ApiClient.ResultCallback keepaliveCallback) {
        // Does nothing for a group without an openid, and then the callback is never called.
        if (hasOpenid()) {
            final ChatGroup g = this;

            final boolean showEnterNotice = true;
            final boolean startKeepalive = true;

            ApiClient.attachOpenGroup(id, key, new ApiClient.ResultCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    // Self is recorded as an attacher member before the reply is applied; if the
                    // reply's member lists leave self out, updateGroupFromJson removes this entry
                    // again.
                    g.addOrUpdateMember(Contact.self, Contact.self.getNickname(), "", true);

                    updateGroupFromJson(json);

                    if (showEnterNotice && Conversation.findByContact(g, false) != null) {
                        ChatMessage.createPlainText(g, "您已进入" + g.getName());
                    }

                    // Keepalive first runs 30 seconds after joining, then every 30 seconds (30 *
                    // 1000 ms), until leaveOpenGroup or a later join cancels it.
                    if (startKeepalive) {
                        // Any earlier keepalive timer is cancelled before a new one is started.
                        if (g.openGroupAttachKeepliveTimer != null) {
                            g.openGroupAttachKeepliveTimer.cancel();
                        }
                        g.openGroupAttachKeepliveTimer = new Timer("openGroupAttachKeepliveTimer");
                        g.openGroupAttachKeepliveTimer.schedule(new TimerTask() {

                            @Override
                            public void run() {
                                ApiClient.keepOpenGroupAlive(g.getId(), keepaliveCallback);
                            }
                        }, OpenGroupAttachKeepliveInterval, OpenGroupAttachKeepliveInterval);
                    }

                    if (callback != null) {
                        callback.onSuccess(json);
                    }
                }

                @Override
                public void onFailure(int errorCode, JSONObject content) {
                    if (showEnterNotice && Conversation.findByContact(g, false) != null) {
                        ChatMessage.createPlainText(g, "加入群聊失败");
                    }
                    if (callback != null) {
                        callback.onFailure(errorCode, content);
                    }
                }
            });
        }
    }

    public void leaveOpenGroup() {
        // The keepalive timer stops whether or not self is attached.
        if (openGroupAttachKeepliveTimer != null) {
            openGroupAttachKeepliveTimer.cancel();
            openGroupAttachKeepliveTimer = null;
        }

        // Only an attached self is detached: the attacher flag is cleared, the server is told,
        // then self is removed from members and the database.
        if (isAttacher(Contact.self)) {
            Contact self = Contact.self;
            updateMember(self, getNickname(self), getRemark(self), false);

            ApiClient.detachOpenGroup(id);
            removeMember(self, true);

            if (Conversation.findByContact(this, false) != null) {
                ChatMessage.createPlainText(this, "您已结束群聊");
            }
        }
    }

    public void refreshDetails(ApiClient.ResultCallback callback) {
        // Always forces the load and skips dismissed groups.
        loadDetails(true, true, callback);
    }

    // Set once the details have been loaded from the server.
    private boolean detailsLoaded = false;

    public final boolean isStatusLoaded() {
        // False until a detail load for this instance succeeds; it is never reset afterwards.
        return detailsLoaded;
    }

    /** A group not kept in the contacts may be removed with its chat. */
    public final boolean isRemovable() {
        // Decided only by the saved flag, so every pending group counts as removable.
        return !hasFlag(FLAG_SAVED);
    }

    public void loadDetails(boolean forceLoad, boolean skipDismissed, final ApiClient.ResultCallback callback) {
        // With skipDismissed, a group marked dismissed makes no request and never calls the
        // callback.
        if (skipDismissed && hasFlag(FLAG_DISMISSED))
            return;

        final ChatGroup g = this;
        ApiClient.getGroupDetails(forceLoad, g, new ApiClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                updateGroupFromJson(json);
                // Set after the reply is applied and before the caller's callback runs.
                detailsLoaded = true;
                if (callback != null) {
                    callback.onSuccess(json);
                }
            }

            @Override
            public void onFailure(int errorCode, JSONObject content) {
                // On failure the caller is told first, and the local state changes follow.
                if (callback != null) {
                    callback.onFailure(errorCode, content);
                }

                // 403 removes self from the members, and 404 marks the group dismissed and saves
                // that flag.
                if (errorCode == 403) {
                    g.removeMember(Contact.self, true);
                } else if (errorCode == 404) {
                    g.setFlag(FLAG_DISMISSED, true);

                    ChatDatabase.getInstance().updateGroup(g);
                } else if (errorCode == -1) {
                    unnamed.FileLogger.error("获取群详情失败。");
                }
            }
        });
    }

    /**
     * Each value combines a low pair of bits for in or not in with a high pair for the certainty
     * bits 4 and 8.
     */
    public enum InConfStatus {
        // 低两位: 1=在会议中, 2=不在会议中; 4=状态已确定, 8=状态不确定
        UNKNOWN(0),
        IN(5),
        NOT_IN(6),
        MAYBE_IN(9),
        MAYBE_NOT(10);

        public static final int FLAG_IN_STATUS_UNKNOWN = 0;
        public static final int FLAG_IN_STATUS_YES = 1;
        public static final int FLAG_IN_STATUS_NO = 2;
        public static final int FLAG_SURE_STATUS_UNKNOWN = 0;
        public static final int FLAG_SURE_STATUS_YES = 4;
        public static final int FLAG_SURE_STATUS_NO = 8;

        private int flag;

        private InConfStatus(int flag) {
            this.flag = flag;
        }

        public int getStatusFlag() {
            // Low two bits: IN gives 1, NOT_IN 2, MAYBE_IN 1, MAYBE_NOT 2, UNKNOWN 0.
            return flag & 0x3;
        }

        public boolean isMaybeIn() {
            // Addition binds tighter than &, so this is flag & 12 == 4, true only for IN (5) and
            // NOT_IN (6).
            return (flag & 4 + 8) == FLAG_SURE_STATUS_YES;
        }

        public boolean isSureNotIn() {
            // flag & 12 == 8 holds only for MAYBE_IN (9) and MAYBE_NOT (10).
            return (flag & 4 + 8) == FLAG_SURE_STATUS_NO;
        }

        public InConfStatus getMatchingStatus() {
            // Returns the IN or NOT_IN value with the same low bits: MAYBE_IN gives IN and
            // MAYBE_NOT gives NOT_IN, while UNKNOWN finds no match and gets null.
            InConfStatus[] allStatus = values();
            for (InConfStatus s : allStatus) {
                if (s.isMaybeIn() && (s.flag & 3) == (flag & 3)) {
                    return s;
                }
            }
            return null;
        }
    }

    /**
     * Per-member group data; the fields are mutated in place by updateMember.
     */
    private static final class MemberInfo {
        String nickname;
        String remark;
        boolean attacher;

        MemberInfo(String nickname, String remark, boolean attacher) {
            this.nickname = nickname;
            this.remark = remark;
            this.attacher = attacher;
        }
    }

    public boolean containsMember(Contact contact) {
        return mapMemberInfo.containsKey(contact);
    }

    public boolean hasSelfMember() {
        return mapMemberInfo.containsKey(Contact.self);
    }

    public int getMemberCount() {
        return mapMemberInfo.size();
    }

    public HashSet<Contact> getMemberSet() {
        // Copy of the keys, so callers may add or remove members while iterating.
        return new HashSet<Contact>(mapMemberInfo.keySet());

    }

    public List<Contact> getSortedMembers() {
        // Orders members with the owner first and self last, the rest by display name; with owner
        // Ann, self Zoe and members Cid and Bob the order is Ann, Bob, Cid, Zoe.
        List<Contact> listAll = new ArrayList<Contact>(this.getMemberSet());
        Collections.sort(listAll, new Comparator<Contact>() {

            @Override
            public int compare(Contact fContact, Contact tContact) {
                // Owner checks come before self checks, so self stays first when self is the
                // owner.
                if (fContact == ChatGroup.this.getOwner()) {
                    return -1;
                } else if (tContact == ChatGroup.this.getOwner()) {
                    return 1;
                } else if (fContact == Contact.self) {
                    return 1;
                } else if (tContact == Contact.self) {
                    return -1;
                } else {
                    return ChatGroup.this.getMemberDisplayName(fContact).compareTo(ChatGroup.this.getMemberDisplayName(tContact));
                }
            }
        });

        return listAll;
    }

    public String getMemberDisplayName(Contact contact) {
        // A null contact gives "<null>".
        String rt = null;
        if (contact == null) {
            rt = "<null>";
        } else {
            // In a real-name group self uses the trimmed real name when it is non-blank.
            if (contact == Contact.self) {
                if (hasFlag(ChatGroup.FLAG_REALNAME)) {
                    String realName = Contact.self.getName();
                    if (realName != null && realName.trim().length() > 0) {
                        return realName.trim();
                    }
                }
            }

            // Real-name groups use the contact's name and other groups the per-group nickname.
            if (hasFlag(ChatGroup.FLAG_REALNAME)) {
                rt = contact.getName();
            } else {
                rt = getNickname(contact);

            }
            // A blank choice falls back to self's own nickname or to the contact's
            // getNameOrDefault; a member with nickname "" in a normal group shows the latter.
            if (rt == null || rt.trim().length() == 0) {
                if (contact == Contact.self) {
                    rt = Contact.self.getNickname();
                } else {
                    rt = contact.getNameOrDefault();
                }
            }
        }
        return rt;
    }

    public boolean isSelfAttacher() {
        return this.isAttacher(Contact.self);
    }

    public boolean isSelfNotAttacher() {
        // True only when the group has an openid and self is a member whose attacher flag is
        // false; a non-member gets false here and from isSelfAttacher too.
        Contact self = Contact.self;
        boolean notAttacher = false;
        if (hasOpenid() && self != null) {
            MemberInfo mi = mapMemberInfo.get(self);
            notAttacher = mi != null && !mi.attacher;
        }
        return notAttacher;
    }
}
