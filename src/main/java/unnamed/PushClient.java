/*
 * Keeps one WebSocket connection to the push server alive and turns the JSON frames it receives
 * into changes to local app state. The static ConnectionKeeper runs a background thread that
 * creates, reconnects and closes the client. Once a client is identified, the thread sends a
 * heartbeat every 30 seconds, and it polls less often as the link stays idle. On open, the client
 * sends an identify request, and it counts as usable only after a non-401 identify_res; publishing
 * sends nothing before that. Each notify_req is acknowledged, handed to registered listeners by
 * name prefix, and then handled by built-in branches that update groups, contacts, devices and
 * settings. start2 and stop only set flags, which the thread acts on during its next pass.
 */
package unnamed;

import android.content.Intent;
import android.os.SystemClock;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.R;
import cn.com.dormetra.phonecall.CallManager;
import cn.com.dormetra.phonecall.ChatDatabase;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.ChatMessage;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Conversation;
import cn.com.dormetra.phonecall.MatchedBoxManager;
import cn.com.dormetra.phonecall.ParticipantStatus;
import cn.com.dormetra.phonecall.Session;
import cn.com.dormetra.ui.entity.CallItemHolder;
import cn.com.dormetra.ui.entity.KeyedFlag;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushClient extends WebSocketClient {

    private static PushClient currentClient = null;

    public interface EventListener {

        /**
         * Runs on the push thread with the event name, the whole event object, and the sender
         * taken from the event headers, or null when the event has no headers.
         */
        boolean onEvent(String event, JSONObject object, String from);
    }

    /**
     * Maps each listener to its set of name prefixes, where "*" matches every event. This map is
     * also the lock object for itself and for pendingRemovals.
     */
    private static HashMap<EventListener, HashSet<String>> listenersByPrefix = new HashMap<>();
    /**
     * Listeners queued by markForRemoval. The queue is drained under the lock before and after
     * each dispatch round, so a listener can unregister itself from inside onEvent without the map
     * changing while it is being iterated.
     */
    private static HashSet<EventListener> pendingRemovals = new HashSet<>();

    /**
     * Built during class initialization, so the push thread starts the first time PushClient is
     * touched. Because enabled starts true, the thread tries to connect before start2 is ever
     * called.
     */
    private static final ConnectionKeeper connectionKeeper = new ConnectionKeeper();
    /**
     * Elapsed-realtime milliseconds of the last received frame or start2 call. The keeper uses it
     * to choose its poll interval and to cut a wait short; it is static, so it carries across
     * reconnects.
     */
    private static long lastActivityTime = 0;

    /**
     * Becomes true only on a successful identify_res and is cleared on close. isClientOpen
     * requires it, so no heartbeat or publish goes out before the server has accepted the token.
     */
    private boolean identified = false;
    /**
     * Heartbeats sent since the last heartbeat_res; every reply resets it to zero.
     */
    private int missedHeartbeats = 0;
    /**
     * Set when the second heartbeat in a row goes unanswered. The next frame of any kind then
     * refreshes the current conference and clears this flag.
     */
    private boolean heartbeatMissed = false;

    public PushClient(URI uri, WebSocketDraft draft) {
        super(uri, draft);
    }

    @Override
    public void onFragment(WebSocketFrame fragment) {
        // Fragments are only logged, never reassembled or dispatched.
        FileLogger.debug("received fragment: " + new String(fragment.getPayloadData().array()));
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        FileLogger.debug("Connection closed by " + (remote ? "remote peer" : "us"));
        // Cleared first so that isClientOpen turns false at once and the keeper thread builds a
        // new client on its next pass.
        identified = false;
        // Only the first of onClose or onError after a successful identify reports, because each
        // one clears pushActive. For example, an error followed by a close on the same connection
        // produces one error report and no close report.
        if(AppConfig.pushActive){
            AppHelper.reportEvent("push_connect_close_count");
            AppHelper.reportEventWithParam("push_connect_close_reason", "push_close_reason", "close errorCode:"+code+" and close_reason"+(remote ? "remote peer:" : "us:") + reason);
            AppConfig.pushActive = false;
        }
    }

    @Override
    public void onError(Exception ex) {
        FileLogger.warnTagged(null, ex);
        // A null exception is logged but not reported, and pushActive stays unchanged.
        if(ex != null && AppConfig.pushActive){
            AppHelper.reportEventWithParam("push_connect_error_reason", "push_error", ex.toString());
            AppConfig.pushActive = false;
        }
    }

    @Override
    public void onOpen() {
        FileLogger.debug("opened connection");
        // The missed-heartbeat mark is static in spirit but stored per client, so a new connection
        // starts clean here.
        heartbeatMissed = false;
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "identify_req");
            // The token is the second element of the credentials array.
            obj.put("token", ApiClient.getCredentials()[1]);
            obj.put("platform", "mobile-android");
            // The server must answer with identify_res before this client counts as open. Until
            // then the keeper sends no heartbeats and sendPublish drops every message.
            this.send(obj.toString());
            FileLogger.debug("connect: identify_req");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(String s) {
        // after receive a new message, set lastActivityTime
        lastActivityTime = SystemClock.elapsedRealtime();
        // receive push activity after heartbeat missing, refresh current conf
        if(heartbeatMissed){
            // Any frame arriving after two unanswered heartbeats shows the link has recovered. The
            // current conference, if there is one, is refreshed once so that any state missed in
            // the meantime is picked up.
            FileLogger.debug("曾丢过心跳包，但现在push又检测到活动了,若有会议，刷新其详情");
            Conference currentConference = Conference.getCurrentConf();
            if(currentConference != null){
                currentConference.refreshConf();
            }
            heartbeatMissed = false;
        }
        try {
            // Any parse or handler exception is caught at the bottom and only logged, so a bad
            // frame never ends the connection.
            JSONObject obj = new JSONObject(s);
            // isNull is true for a missing key as well as for a JSON null.
            if (obj.isNull("type")) {
                FileLogger.error("misses event type");
                return;
            }
            String eventType = obj.getString("type");
            // http_res frames are left out of this log and go to HttpResponseHandler instead.
            if (!AppContext.equalsSafe(eventType, "http_res")) {
                FileLogger.debug("received: " + s);
            }
            switch(eventType) {
                case "heartbeat_res":
                    // Because any reply resets the count, the close threshold in sendHeartbeat
                    // only counts consecutive misses.
                    missedHeartbeats = 0;
                    break;

                case "notify_req": {
                    // Waits on ChatDatabase.ready before acknowledging or dispatching, so no
                    // notify handler runs before the database is ready. Later frames wait behind
                    // this one.
                    ChatDatabase.ready.block();

                    JSONObject ev = obj.getJSONObject("event");
                    // The ack is sent before dispatch, so the server sees the event as delivered
                    // even if a handler throws afterwards. Events without an id are never acked.
                    String id = JsonUtil.getStringOrDefault(ev, "id", null);
                    if (id != null) {
                        JSONObject res = new JSONObject();
                        res.put("type", "notify_res");
                        res.put("id", id);
                        send(res.toString());
                    }
                    String from = null;
                    if(!ev.isNull("headers")){
                        JSONObject headers = ev.getJSONObject("headers");
                        // If headers is present but has no "from", getString throws. The exception
                        // is caught below and the event is dropped without dispatch, although its
                        // ack has already been sent.
                        from = headers.getString("from");
                    }
                    String eventName = ev.getString("name");

                    dispatchEvent(eventName, ev, from);
                    break;
                }

                case "identify_res": {
                    // A code missing from the response counts as 200, which means success.
                    JSONObject response = JsonUtil.getJsonObject(obj, "response");
                    int code =  JsonUtil.getInt(response, "code", 200);
                    // On 401, the app handles the error code and the client stays unidentified.
                    // The socket may stay open, but the keeper sends no heartbeats on it and
                    // publishes are dropped until it closes.
                    if (code == 401){
                        ApiClient.getCredentials();
                        PhoneCallApplication.handleErrorCode(code);
                        identified = false;
                    } else {
                        identified = true;
                        AppConfig.pushActive = true;
                        // pushActive is set only here, so the close and error reports count only
                        // connections that were identified.
                        PhoneCallApplication.onPushClientStarted();
                    }
                    break;
                }
                case "http_res": {
                    HttpResponseHandler.handleResponse(obj);
                    break;
                }
            }
        } catch (Exception ex) {
            FileLogger.errorTagged(null, ex);
        }
    }

    /**
     * The keeper calls this about every 30 seconds. With no replies, the count reaches 1, 2, 3 and
     * 4 at roughly 0, 30, 60 and 90 seconds. heartbeatMissed is set at 2, and the client is closed
     * at 4, about 90 seconds after the first unanswered heartbeat.
     */
    public void sendHeartbeat(){
        send(JsonUtil.parseJson("{\"type\": \"heartbeat\"}").toString());
        missedHeartbeats++;
        // Testing for exactly 2 marks the miss once per streak instead of on every later
        // heartbeat.
        if(missedHeartbeats == 2){
            heartbeatMissed = true;
            FileLogger.debug("has missed a Heartbeat");
        }
        if (missedHeartbeats > 3){
            FileLogger.warn("missedHeartbeatCount > 3, close client");
            // After close the socket is neither open nor connecting, so the keeper replaces the
            // client on its next pass.
            close();
        }
    }

    /**
     * Wraps the single target in a list. Like every publish, it is dropped silently when no
     * identified client exists.
     */
    public static void publishEvent(String target, String event, String pubType, HashMap<String, Object> values){
        ArrayList<String> targets = new ArrayList<String>();
        targets.add(target);
        sendPublish(targets, event, pubType, values);
    }

    /**
     * The user id is sent as its decimal string as the only receiver.
     */
    public static void publishToUser(long selfId, String name, String pubType, HashMap<String, Object> values ) {
        publishEvent(String.valueOf(selfId), name, pubType, values);
    }

    private static void sendPublish(ArrayList<String> targets, String event, String pubType, HashMap<String, Object> values) {
        // When the client is not identified, nothing is sent and nothing is queued or retried.
        if(connectionKeeper.isClientOpen()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("type", "pub_req");
                // Each request gets a fresh random UUID as its id.
                obj.put("id", UUID.randomUUID().toString());
                JSONObject eventObj = new JSONObject();
                JSONArray receiversObj = new JSONArray();
                for(String target : targets)
                    receiversObj.put(target);
                eventObj.put("receivers", receiversObj);
                JSONObject notifyObj = new JSONObject();
                notifyObj.put("name", event);
                notifyObj.put("pub_type", pubType);
                notifyObj.put("nty_type", "app");
                // Caller values are merged in after the fixed keys, so a key named name, pub_type
                // or nty_type overwrites the built-in value.
                if (values != null) {
                    for (Map.Entry<String, Object> thisEntry : values.entrySet()) {
                        notifyObj.put(thisEntry.getKey(), thisEntry.getValue());
                    }
                }
                eventObj.put("notify", notifyObj);
                obj.put("event", eventObj);
                // Sends through the keeper's current client instead of through an instance, which
                // is why this method is static.
                connectionKeeper.client.send(obj.toString());
                FileLogger.info("sent: ", obj.toString());
            } catch (Exception e) {
                FileLogger.error(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the push thread. Listeners are called first, under the lock; the built-in handlers
     * below run outside it. A JSONException from a handler propagates to the catch in onMessage,
     * which skips the rest of that handler.
     */
    private static void dispatchEvent(String name, JSONObject ev, String from) throws JSONException {
        synchronized (listenersByPrefix) {
            // Applies removals queued since the previous dispatch before any listener is called.
            for (EventListener listener : pendingRemovals)
                listenersByPrefix.remove(listener);
            pendingRemovals.clear();
            for (Map.Entry<EventListener, HashSet<String>> listener : listenersByPrefix.entrySet()) {
                for (String prefix : listener.getValue()) {
                    // For example, a listener registered for "mx.conf." receives "mx.conf.start".
                    // The break means a listener matching several of its prefixes is called only
                    // once per event.
                    if (prefix.equals("*") || name.startsWith(prefix)) {
                        listener.getKey().onEvent(name, ev, from);
                        break;
                    }
                }
            }
            // Removals requested by listeners during this round take effect now, not when the next
            // event arrives.
            for (EventListener listener : pendingRemovals)
                listenersByPrefix.remove(listener);
            pendingRemovals.clear();
        }
        ChatDatabase db;
        // The built-in handling runs whether or not a listener also handled the event.
        if (name.startsWith("mx.group.")) {
            // Group events are ignored entirely until the database is initialized. The contact
            // branch below calls getInstance without this check.
            if (!ChatDatabase.isInitialized()) return;
            db = ChatDatabase.getInstance();
            if (name.equals("mx.group.group_invite")) {
                String groupid = ev.getString("groupid");
                String groupname = JsonUtil.getStringOrDefault(ev, "groupname", null);
                long owner = JsonUtil.getLongOrDefault(ev, "owner", -1);
                // Existence is checked before getOrCreateGroup, because that call always leaves
                // the group in place.
                boolean already = ChatGroup.findGroupById(groupid) != null;
                ChatGroup group = ChatGroup.getOrCreateGroup(groupid);
                group.setName(groupname);
                db.updateGroup(group);
                // Invitations where the user is the owner add no notice. For others, a group that
                // was already known also has its details refreshed.
                if (owner != Contact.self.getId()) {
                    ChatMessage.createPlainText(group, "您已加入会议群");
                    if (already) group.refreshDetails(null);
                }
            } else if (name.equals("mx.group.group_kick")) {  //会议被踢
                String groupid = ev.getString("groupid");
                long userid = JsonUtil.getLongOrDefault(ev, "userid", -1);
                ChatGroup group = ChatGroup.findGroupById(groupid);
                if (group == null) return;
                // A missing userid, which reads as -1, is handled the same way as the user being
                // kicked.
                if (userid == -1 || userid == Contact.self.getId()) {
                    group.removeMemberById(userid);
                    // Only groups without an openid are deleted or given a notice here. For a
                    // group with one, only the member removal applies.
                    if (!group.hasOpenid()) {    // 无openid群被踢
                        Conversation conv = Conversation.findByContact(group,false);
                        // A kicked group with nothing unread is deleted and refreshed, and the
                        // handler returns without a toast or notice. With unread messages, the
                        // group stays and gets a toast plus a system message whose wording depends
                        // on isRealName.
                        if (conv == null || !conv.hasUnreadMessages()) {//被踢的无openid群没有未读消息
                            FileLogger.warn("无意义的记录删掉");
                            ChatGroup.removeGroup(group);
                            ApiClient.refreshGroup(group, null);
                            return;
                        }
                        PhoneCallApplication instance = PhoneCallApplication.getInstance();
                        ViewUtils.showToast(instance.getString(R.string.kick_already, group.getDisplayName()));
                        if (group.isRealName()) {
                            ChatMessage.createPlainText(group, "您已退出实名团队");
                        } else {
                            ChatMessage.createPlainText(group, "您已退出会议群");
                        }
                        ApiClient.refreshGroup(group, null);
                    }
                } else {    //被踢的是其他人
                    Contact other = Contact.getById(userid);
                    // The member is always removed. A leave notice is added unless the group has
                    // an openid and the person is an attacher.
                    if (!group.hasOpenid() || !group.isAttacher(other)) {
                        group.removeMemberById(userid);
                        // For an unknown user, a placeholder contact is created and refreshed, and
                        // LeaveGroupCallback posts the notice once the details arrive.
                        if (other == null) {
                            other = Contact.create(userid, Contact.TYPE_PERSON, true);
                            other.refresh(new LeaveGroupCallback(other, group));
                        } else {
                            String otherName = other.getNameOrDefault();
                            if (group.isRealName()) {
                                ChatMessage.createPlainText(group, otherName+"已退出实名团队");
                            } else {
                                ChatMessage.createPlainText(group, otherName+"已退出会议群");
                            }
                        }
                    } else {
                        group.removeMemberById(userid);
                    }
                }
            }else if(name.equals("mx.group.group_dismiss")){//群解散
                String groupid = ev.getString("groupid");
                ChatGroup group = ChatGroup.findGroupById(groupid);
                if (group == null) return;
                Conversation conv = Conversation.findByContact(group,false);
                // If the user owns the group, it is deleted. Otherwise it is deleted only when the
                // user is no longer a member and nothing is unread. In every other case, flag 32
                // is set, flag 16 is cleared, the group is saved, and a toast and notice are
                // added.
                if (!ChatDatabase.isInitialized() || !group.isSelfOwner()) {
                    if (!group.hasSelfMember() && ChatDatabase.isInitialized() && (conv == null || !conv.hasUnreadMessages())) {
                        ChatGroup.removeGroup(group);
                    } else {
                        group.setFlag(32, true);
                        group.setFlag(16, false);
                        db.updateGroup(group);
                        ViewUtils.showToast(PhoneCallApplication.getInstance().getString(R.string.dismiss_already, group.getName()));
                        ChatMessage.createPlainText(group, "群主已解散此群");
                    }
                }else {
                     ChatGroup.removeGroup(group);
                }
            }else if (name.equals("mx.group.group_change")) {
                String groupid = ev.getString("groupid");
                String action = JsonUtil.getStringOrDefault(ev, "action", null);
                ChatGroup group = ChatGroup.findGroupById(groupid);
                // An unknown group is created with an empty name, saved, and has its details
                // fetched asynchronously. Members from this same event are then added to it.
                if (group == null) {
                    group = new ChatGroup(groupid, "");
                    ChatDatabase.getInstance().saveGroup(group);
                    group.refreshDetails(null);
                }
                if (group == null) return;
                // new_attacher takes the same path as new_member, but isnew is passed to addMember
                // and to the join runnable.
                boolean isnew = AppContext.equalsIgnoreCaseSafe(action, "new_attacher");
                if (AppContext.equalsIgnoreCaseSafe(action, "new_member") || isnew) {
                    JSONArray memArr = JsonUtil.getJsonArray(ev, "members");
                    if (memArr != null) {
                        for (int num = 0; num < memArr.length(); num++) {
                            JSONObject objItem = memArr.getJSONObject(num);
                            long id = JsonUtil.getLongOrDefault(objItem, "id", -1);
                            Contact other = Contact.obtainOrCreate(id, Contact.TYPE_PERSON, false, true);
                            // A null contact or a failed addMember returns from the whole
                            // dispatch, so any remaining members in the array are skipped.
                            if (other == null) return;
                            if (!group.containsMember(other)) {
                                if (!group.addMember(other, "", "", isnew)) return;
                                db.saveGroupMember(group, other);
                            } else {
                                // Members already in the group are skipped without a notice, so a
                                // repeated event adds nothing twice.
                                continue;
                            }
                            Runnable after = new JoinGroupRunnable(other, isnew, group);
                            // The join notice runs at once when the contact's name is known;
                            // otherwise it runs after a contact refresh.
                            if (other.hasName())
                                after.run();
                            else
                                other.refresh(new RunnableCallback(after));
                        }
                    }
                } else if (AppContext.equalsIgnoreCaseSafe(action, "info_change")) {
                    // The old name is captured before the refresh so the callback can compare it
                    // with the new one.
                    String orgInfo = group.getName();
                    group.refreshDetails(new RenameGroupCallback(orgInfo, group));
                }
            }else if (name.equals("mx.group.member_apply")) {
                String groupid = JsonUtil.getStringOrDefault(ev, "groupid", null);
                long operatorid = JsonUtil.getLongOrDefault(ev, "userid", -1);
                String operatorname = JsonUtil.getStringOrDefault(ev, "username", null);
                String operatornickname = JsonUtil.getStringOrDefault(ev, "usernickname", null);
                JSONArray members = JsonUtil.getJsonArray(ev, "members");
                ChatGroup group = ChatGroup.findGroupById(groupid);
                // Nothing happens when the group is unknown or the member list is missing or
                // empty.
                if (group == null || members == null || members.length() == 0){
                    return;
                }
                ArrayList<CallItemHolder> memlist=new ArrayList<CallItemHolder>();
                for(int i = 0; i < members.length(); i++){
                    JSONObject obj = members.getJSONObject(i);
                    long id = JsonUtil.getLongOrDefault(obj, "id", -1);
                    String name1 = JsonUtil.getStringOrDefault(obj, "name", null);
                    String nickname = JsonUtil.getStringOrDefault(obj, "nickname", null);
                    Contact member = Contact.obtain(id, Contact.TYPE_PERSON);
                    // Name and nickname are overwritten only when the event carries them, but each
                    // member is saved either way.
                    if(name1 != null) member.setName(name1);
                    if(nickname != null) member.setNickname(nickname);
                    db.updateContact(member);
                    CallItemHolder itemHolder=new CallItemHolder(member);
                    itemHolder.setFlag(false);
                    memlist.add(itemHolder);
                }
                Contact operator = Contact.obtain(operatorid, Contact.TYPE_PERSON);
                if(operatorname != null) operator.setName(operatorname);
                if(operatornickname != null) operator.setNickname(operatornickname);
                db.updateContact(operator);
                // Opens a session for the group with the applying operator and the collected
                // member holders.
                Session.create(group,operator,memlist);
            }else if (name.equals("mx.group.authgroup_invited")) {
                String groupid = JsonUtil.getStringOrDefault(ev, "groupid", null);
                String groupname = JsonUtil.getStringOrDefault(ev, "groupname", null);
                long operatorid = JsonUtil.getLongOrDefault(ev, "userid", -1);
                String operatorname = JsonUtil.getStringOrDefault(ev, "username", null);
                Contact operator = Contact.obtain(operatorid, Contact.TYPE_PERSON);
                // Invitations sent by the user themselves are ignored.
                if(operator.isSelf()) return;
                if(operatorname != null){
                    operator.setName(operatorname);
                    db.updateContact(operator);
                }
                ChatMessage.createGroupInvite(groupid, groupname, operator, Contact.self);
            } else if (name.equals("mx.group.chatid_added")) {
                String groupid = JsonUtil.getStringOrDefault(ev, "groupid", null);
                String chatid = JsonUtil.getStringOrDefault(ev, "chatid", null);
                ChatGroup group = ChatGroup.findGroupById(groupid);
                // Both chatid events store the new chatid the same way; an unknown group is
                // ignored.
                if(group != null) {
                    group.setChatid(chatid);
                }
            } else if (name.equals("mx.group.tp_chatid_added")) {
                String groupid = JsonUtil.getStringOrDefault(ev, "groupid", null);
                String chatid = JsonUtil.getStringOrDefault(ev, "chatid", null);
                ChatGroup group = ChatGroup.findGroupById(groupid);
                if(group != null) {
                    group.setChatid(chatid);
                }
            }else if (name.equals("mx.group.self_group_created")){
                String groupid = ev.getString("groupid");
                String groupname = JsonUtil.getStringOrDefault(ev, "groupname", null);
                ChatGroup group = ChatGroup.findGroupById(groupid);
                // Only a group not yet known gets a name, a save and the creation notice, so a
                // repeated event adds no second notice.
                if (group == null) {
                    group = ChatGroup.getOrCreateGroup(groupid);
                    group.setName(groupname);
                    db.updateGroup(group);
                    ChatMessage.createPlainText(group,"创建会议群成功");
                }
            } else if (name.equals("mx.group.self_group_added")) {
                ChatGroup group = ChatGroup.getOrCreateGroup(ev.getString("groupid"));
                // Flag 16 is written and saved only when it changes, in this branch and in the
                // next one.
                if (!group.hasFlag(16)) {
                    group.setFlag(16, true);
                    db.updateGroup(group);
                }
            } else if (name.equals("mx.group.self_group_removed")) {
                ChatGroup group = ChatGroup.findGroupById(ev.getString("groupid"));
                if (group != null && group.hasFlag(16)) {
                    group.setFlag(16, false);
                    db.updateGroup(group);
                }
            }else if (name.equals("mx.group.self_group_quit")) {
                String groupid = ev.getString("groupid");
                ChatGroup group = ChatGroup.findGroupById(groupid);
                // Groups with an openid are kept when the user quits.
                if (group != null && !group.hasOpenid()) {
                    ChatGroup.removeGroup(group);
                }
            }
        }else if(name.startsWith("mx.contact.")){
            db = ChatDatabase.getInstance();
            if (name.equals("mx.contact.add_contact")) {
                long userId = ev.getLong("userid");
                String nickname = JsonUtil.getStringOrDefault(ev, "nickname", null);
                String usertype = JsonUtil.getStringOrDefault(ev, "usertype", null);
                // usertype is compared with PERSON ignoring case; any other value, including a
                // missing one, gives TYPE_OTHER.
                Contact contact = Contact.obtain(userId, AppContext.equalsIgnoreCaseSafe(usertype, "PERSON") ? Contact.TYPE_PERSON : Contact.TYPE_OTHER);
                contact.setNickname(nickname);

                // The nickname is set before onRequestResponse sees the event, and the contact is
                // saved afterwards.
                contact.onRequestResponse(ev);
                db.updateContact(contact);
            } else if(name.equals("mx.contact.self_add_contact")){
                long userId = ev.getLong("userid");
                String nickname = JsonUtil.getStringOrDefault(ev, "nickname", null);
                String usertype = JsonUtil.getStringOrDefault(ev, "usertype", null);
                String accepttext = JsonUtil.getStringOrDefault(ev, "desc", null);

                Contact contact = Contact.obtain(userId, AppContext.equalsIgnoreCaseSafe(usertype, "PERSON") ? Contact.TYPE_PERSON : Contact.TYPE_OTHER);
                if (contact != null) {
                    contact.setNickname(nickname);
                    contact.onAcceptResponse(ev, null);
                    db.updateContact(contact);
                }
            }else if(name.equals("mx.contact.self_rmv_appendings")){
                // A contact not known locally is ignored, here and in the next branch.
                long userId = ev.getLong("userid");
                Contact contact = Contact.getById(userId);
                if (contact != null) {
                    contact.setStarred(false);
                    db.updateContact(contact);
                }
            } else if (name.equals("mx.contact.self_rmv_contact")) {
                long userId = ev.getLong("userid");
                Contact contact = Contact.getById(userId);
                if (contact != null) {
                    contact.setStarred(false);
                    db.updateContact(contact);
                }
            } else if (name.equals("mx.contact.rmv_contact")) {
                long userId = ev.getLong("userid");
                Contact contact = Contact.getById(userId);
                // Only an active relation is set to PEER_REMOVED, so a repeated event changes
                // nothing.
                if (contact != null && contact.getRelation().isActive()) {
                    contact.setRelation(ParticipantStatus.PEER_REMOVED);
                    db.updateContact(contact);
                }
            } else if (name.equals("mx.contact.icon_updated")) {
                // userid is read as a string. If it is missing, Long.valueOf throws and the event
                // is abandoned.
                Contact contact = Contact.getById(Long.valueOf(JsonUtil.getStringOrDefault(ev, "userid", null)));
                if (contact != null) {
                    // The first argument forces the avatar to be fetched again.
                    contact.loadAvatarOrCache(true, null, true, null);
                }
            } else if (name.equals("mx.contact.bind_todevice")) {
                long userid = ev.getLong("userid");
                // All five fields are required, because getString and getLong throw for missing
                // keys. The handler then ends before anything changes.
                String username = ev.getString("username");
                long deviceid = ev.getLong("deviceid");
                String devicename = ev.getString("devicename");
                String comment=ev.getString("comment");
                Contact contact = Contact.obtain(userid, Contact.TYPE_PERSON);
                // The nickname is rewritten and saved only when it differs, and the same applies
                // to the device below.
                if (username != null && !username.equals(contact.getNickname())) {
                    contact.setNickname(username);
                    db.updateContact(contact);
                }
                Contact device = Contact.obtain(deviceid, Contact.TYPE_OTHER);
                if (devicename != null && !devicename.equals(device.getNickname())) {
                    device.setNickname(devicename);
                    db.updateContact(device);
                }
                ChatMessage.createSetBoxUser(contact, Contact.self, device,comment);
            } else if (name.equals("mx.contact.newbinder")) {
                long userid = ev.getLong("userid");
                String username = ev.getString("username");
                long deviceId = ev.getLong("deviceid");
                String deviceName = ev.getString("devicename");
                Contact contact = Contact.obtain(userid, Contact.TYPE_PERSON);
                if (username != null && !username.equals(contact.getNickname())) {
                    contact.setNickname(username);
                    db.updateContact(contact);
                }
                Contact device = Contact.obtain(deviceId, Contact.TYPE_OTHER);
                if (deviceName != null && !deviceName.equals(device.getNickname())) {
                    device.setNickname(deviceName);
                    db.updateContact(device);
                }
                // The device gains the user id, and the notice is posted in the device's
                // conversation.
                device.addUserId(userid);
                ChatMessage.createContactPlainText(device, String.format("%s已成为使用人", contact.getNameOrDefault()));
            } else if (name.equals("mx.contact.quitbinder")) {
                long userid = ev.getLong("userid");
                String username = ev.getString("username");
                long deviceId = ev.getLong("deviceid");
                String deviceName = ev.getString("devicename");
                long removeBy = ev.getLong("removeby");
                Contact contact = Contact.obtain(userid, Contact.TYPE_PERSON);
                if (username != null && !username.equals(contact.getNickname())) {
                    contact.setNickname(username);
                    db.updateContact(contact);
                }
                Contact device = Contact.obtain(deviceId, Contact.TYPE_OTHER);
                if (deviceName != null && !deviceName.equals(device.getNickname())) {
                    device.setNickname(deviceName);
                    db.updateContact(device);
                }
                device.removeUser(contact);
                String message = null;
                // The wording depends on who removed the user. For example, with userid 5 and
                // removeby 5, the user gave up the right. If the remover is the local user, they
                // revoked it. Otherwise a third party did, and an empty name is used when that
                // party is not known locally.
                if (removeBy == userid) {
                    message = String.format("%s已放弃使用人权限", contact.isSelf() ? "您" : contact.getNameOrDefault());
                } else {
                    Contact removeByUser = Contact.getById(removeBy);
                    String removeName = removeByUser != null ? removeByUser.getNameOrDefault() : "";
                    if (removeByUser != null && removeByUser.isSelf()) {
                        message = String.format("您已将%s的使用人权限收回", contact.getNameOrDefault());
                    } else {
                        message = String.format("%s被%s收回使用人权限", contact.getNameOrDefault(), removeName);
                    }
                }
                ChatMessage.createContactPlainText(device, message);
            } else if (name.equals("mx.contact.user_updated")) {
                long userid = ev.getLong("userid");
                Contact contact = Contact.obtain(userid, Contact.TYPE_PERSON);
                // Refetches the contact, passing true and no callback.
                contact.refreshWith(true, null);
            }  else if (name.equals("mx.contact.self_star_contact")) {
                long userid = ev.getLong("userid");
                boolean stared = ev.getBoolean("stared");
                FileLogger.debug("LSD","id:"+userid+"stared"+stared);
                Contact contact = Contact.obtain(userid, Contact.TYPE_PERSON);
                contact.setStarred(stared);
            } else if (name.equals("mx.contact.self_mark_contact")) {
                long userid = ev.getLong("userid");
                String remark = ev.getString("remark");
                FileLogger.debug("LSD","id:"+userid+"remark"+remark);
                Contact contact = Contact.obtain(userid, Contact.TYPE_PERSON);
                contact.setRemark(remark);
            }
        }else if(name.startsWith("mx.conf.")){
            // Conference events are handed over whole to a separate dispatcher.
            ConfMessageDispatcher.dispatchConfMessage(name, ev);
        } else if(name.startsWith("mx.fx.")){
            if (name.equals("mx.fx.rouse")) {
                // On rouse, registrations are refreshed only when a call core exists.
                if (CallManager.getCore() != null) {
                    if (CallManager.getCore() == null) return;
                    CallManager.getCore().refreshRegisters();
                }
            }
        }else if(name.equals("mx.param.config")){
            String param_name = ev.getString("param_name");
            String param_value = ev.getString("param_value");
            // Only tls_on is stored; any other parameter name is ignored.
            if(param_name.equals("tls_on")){
                PrefsStore.saveTlsOn(param_value);
            }
        }else if(name.equals("mx.box.state.push") || name.equals("mx.bindbox.p2pcall")){
            String state = null;
            String uuid = null;
            // Missing fields are caught here. With no state, nothing changes. If state is read but
            // uuid is missing, callUuid becomes null.
            try {
                state = ev.getString("state");
                uuid = ev.getString("uuid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(state != null){
                MatchedBoxManager.callUuid = uuid;
                // Only a CallReleased state sends the end-call broadcast; the uuid is stored for
                // every state.
                if(state.equals("CallReleased")){
                    PhoneCallApplication.getInstance().sendBroadcast(new Intent("cn.com.homedoorbroadcast.p2p.endcall"));
                }
            }
        }else if (name.equals("mx.feed.finish_problem")) {
            String feedid = JsonUtil.getStringOrDefault(ev, "feedid", null);
            boolean isconfFeed = JsonUtil.getBoolean(ev, "immediately", false);
            // A null or empty feedid is ignored.
            if(!"".equals(feedid) && feedid != null){
                FileLogger.debug("LogUtil", "feedid:"+feedid+",isconfFeed："+isconfFeed);
                KeyedFlag keyedFlag = new KeyedFlag();
                keyedFlag.setKey(feedid);
                keyedFlag.setFlag(isconfFeed);
                // The contains check keeps the same entry from being queued twice, and an upload
                // starts only when a new entry was added.
                if(!LogUploader.pendingLogs.contains(keyedFlag)){
                    LogUploader.pendingLogs.add(keyedFlag);
                    LogUploader.getInstance().uploadLogs();
                }
            }
        }else if(name.equals("mx.user.imaccountnew")){
            // Cleared first, so loadCredentials asks the server for the new account.
            ChatDatabase.getInstance().putSetting("openimu", null);
            ChatDatabase.getInstance().putSetting("openimp", null);
            OpenImAdapter.loadCredentials();
        }
    }

    /**
     * Calling this several times for one listener collects its prefixes into one set, with
     * duplicates collapsed. A listener still queued in pendingRemovals is removed at the next
     * dispatch even after it is added again here.
     */
    public static void addListener(EventListener listener, String prefix) {
        synchronized (listenersByPrefix) {
            if (!listenersByPrefix.containsKey(listener))
                listenersByPrefix.put(listener, new HashSet<String>());
            listenersByPrefix.get(listener).add(prefix);
        }
    }

    /**
     * Removes the listener at once. Calling this from inside onEvent would change the map while
     * dispatchEvent iterates it, so markForRemoval is the one to use there.
     */
    public static void removeListener(EventListener listener) {
        synchronized (listenersByPrefix) {
            listenersByPrefix.remove(listener);
        }
    }

    /**
     * Deferred removal, applied at the next drain in dispatchEvent.
     */
    public static void markForRemoval(EventListener listener) {
        synchronized (listenersByPrefix) {
            pendingRemovals.add(listener);
        }
    }

    /**
     * Owns the current client and the single push thread that reconnects it. start2 and stop only
     * write this object's flags.
     */
    private static final class ConnectionKeeper {
        PushClient client;
        /**
         * enabled decides whether the thread connects or keeps disconnecting. restartRequested
         * forces the current client to close on the next pass.
         */
        boolean enabled = true, restartRequested = false;

        public ConnectionKeeper() {
            startThread();
        }

        /**
         * Clearing restartRequested here means one stop request is satisfied by a single close.
         */
        private void disconnect(){
            if(client != null){
                client.close();
                client = null;
            }
            restartRequested = false;
        }

        /**
         * "Open" means identified by the server, not just that the socket is connected.
         */
        private boolean isClientOpen(){
            return client != null && client.identified;
        }

        private void startThread() {
            Runnable target = new Runnable() {
                public final void run() {
                    try {
                        // Starting from the thread's start time means the first heartbeat goes out
                        // no sooner than 30 seconds later.
                        long lastHeartbeatTime = SystemClock.elapsedRealtime();
                        while(true) {
                            if(enabled) {
                                if(restartRequested)
                                    disconnect();
                                // Reconnects when there is no client, or when its socket is
                                // neither open nor connecting. disconnect runs first so a stale
                                // client is closed and dropped before it is replaced.
                                if (client == null || (!client.isOpen() && !client.isConnecting())) {
                                    try {
                                        String url;
                                        disconnect();
                                        // The URL is read again on each reconnect, so a change of
                                        // server environment takes effect on the next connection.
                                        url = ServerEnvironment.getCurrent().getPushWsUrl();
                                        client = new PushClient(new URI(url),new DefaultWebSocketDraft());
                                        currentClient = client;
                                        client.connect();
                                    } catch (Exception e) {
                                        FileLogger.debugThrowable(e);
                                    }
                                }
                                if(isClientOpen()){
                                    long now = SystemClock.elapsedRealtime();
                                    // Sends when more than 30 seconds have passed, or when now is
                                    // earlier than the recorded time. For example, last 10000 and
                                    // now 40001 sends; last 10000 and now 40000 does not.
                                    if (now < lastHeartbeatTime || now > lastHeartbeatTime + 30 * 1000) {
                                        client.sendHeartbeat();
                                        lastHeartbeatTime = now;
                                    }
                                }
                            } else {
                                // While disabled, this runs on every pass. With no client, it only
                                // clears restartRequested.
                                disconnect();
                            }
                            // poll less often the longer no message has arrived
                            long currentTime = SystemClock.elapsedRealtime();
                            // Idle time picks the pause. For example, 90 seconds idle gives 5
                            // seconds, 200 seconds gives 15, ten minutes gives 30, and more than
                            // an hour gives 60. Otherwise the pause is one second.
                            long idleTime = (currentTime - lastActivityTime);
                            long waitTime = 1000;
                            if (idleTime > 60000) {
                                waitTime = 5000;
                                if (idleTime > 120000) {
                                    waitTime = 15000;
                                    if (idleTime > 300000) {
                                        waitTime = 30000;
                                        if (idleTime > 3600000) {
                                            waitTime = 60000;
                                        }
                                    }
                                }
                            }
                            // Waits in one-second steps. The wait ends early once lastActivityTime
                            // moves past currentTime, so a new frame or a start2 call brings
                            // polling back within about a second.
                            while (lastActivityTime < currentTime &&
                                    SystemClock.elapsedRealtime() < currentTime + waitTime) {
                                AppContext.sleepQuietly(1000);
                            }
                        }
                    } catch (Exception args) {
                        args.printStackTrace();
                    } finally {
                        AppContext.sleepQuietly(1000);
                        startThread();
                    }
                }
            };
            new Thread(target, "pushthread").start();
        }
    }

    /**
     * Enables the keeper only when the network is available and the user is logged in. Resetting
     * lastActivityTime wakes the thread from a long wait and brings back one-second polling.
     */
    public static void start2(){
        FileLogger.debug("start");
        lastActivityTime = SystemClock.elapsedRealtime();
        connectionKeeper.enabled = PhoneCallApplication.isNetworkAvailable() && PhoneCallApplication.hasLogin();
    }

    /**
     * The thread closes the client on its next pass and then keeps disconnecting until start2
     * enables it again.
     */
    public static void stop(){
        FileLogger.debug("stop");
        connectionKeeper.enabled = false;
        connectionKeeper.restartRequested = true;
    }

    public static boolean isRunning(){
        // True only while a client exists and has been identified, and the same holds for
        // isOnline.
        return connectionKeeper.isClientOpen();
    }

    public static boolean isOnline(){
        return connectionKeeper.isClientOpen();
    }

    /** True from stop() until the keeper has closed the client it had: that client is not this login's. */
    public static boolean isStopping(){
        return connectionKeeper.restartRequested;
    }

    /**
     * The keeper must already hold a client. Unlike sendPublish, there is no identify check, so
     * this can also send before identify_res.
     */
    public static void sendRaw(String json) {
        connectionKeeper.client.send(json);
    }
}
