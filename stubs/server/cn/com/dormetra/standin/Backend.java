// Test stand-in for the app's backend (stubs/server): the state kept in memory, the push channel
// (identify, heartbeat, notify_req with acks, queues for offline users, pub_req, the http_req
// tunnel) and the simulated boxes and PC that answer what the app publishes to them.
package cn.com.dormetra.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

final class Backend {

    // ------------------------------------------------------------------ model

    static final class User {
        final long id;
        final boolean device;
        String account = "", nickname = "", name = "", mail = "", sign = "", state = "", token;
        int sex;
        String sn = "", model = "", ver = "", uuid = "";
        long admin = -1;
        final LinkedHashSet<Long> users = new LinkedHashSet<>();
        ObjectNode extra = J.o();          // order and express fields of a device
        byte[] avatarFull, avatarSmall;
        String sipPass, imPass;
        String callUuid;                   // a box's running call
        boolean profiled = true;           // false from a login until it reads its profile
        final List<JsonNode> log = new ArrayList<>();   // what a box was sent

        User(long id, boolean device) {
            this.id = id;
            this.device = device;
        }
    }

    static final class Member {
        String remark = "", gnick = "";
        boolean attacher;
    }

    static final class Group {
        String id, name = "", invite = "free", tpChatId, openId = "", shareId = "", confId;
        boolean sys, shareOpen, dismissed;
        long owner;
        final LinkedHashMap<Long, Member> members = new LinkedHashMap<>();
        final LinkedHashSet<Long> appendings = new LinkedHashSet<>();
        final LinkedHashSet<Long> applications = new LinkedHashSet<>();
        final Set<Long> saved = new HashSet<>();

        boolean realName() {
            return "admin".equals(invite);
        }
    }

    static final class Conf {
        String id, groupId, name, mode;
        int type;
        long chairman, start;
        boolean video, ended, continued;
        final LinkedHashMap<Long, ObjectNode> members = new LinkedHashMap<>();
        JsonNode streams;
    }

    static final class Pc {
        String qrKey, loginKey;
        long pcId;
        long user = -1;
        boolean loggedIn;
        JsonNode bind;
    }

    static final class Sock {
        final Channel ch;
        User user;
        final LinkedHashMap<String, ObjectNode> unacked = new LinkedHashMap<>();

        Sock(Channel ch) {
            this.ch = ch;
        }
    }

    /** One request, direct or through the tunnel. */
    static final class Req {
        String method, path, host = "127.0.0.1", contentType;
        Map<String, List<String>> query = new HashMap<>();
        JsonNode body;
        byte[] raw = new byte[0];
        String auth;
        User caller;
        Sock via;

        String q(String k) {
            List<String> v = query.get(k);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String form(String k) {
            List<String> v = new QueryStringDecoder("?" + new String(raw, java.nio.charset.StandardCharsets.UTF_8))
                    .parameters().get(k);
            return v == null || v.isEmpty() ? null : v.get(0);
        }
    }

    /** One reply: a JSON body, bytes, or nothing. */
    static final class Res {
        int code;
        JsonNode json;
        byte[] bytes;
        String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        static Res of(int code, JsonNode json) {
            Res r = new Res();
            r.code = code;
            r.json = json;
            return r;
        }

        static Res ok(JsonNode json) {
            return of(200, json);
        }

        static Res code(int code) {
            return of(code, null);
        }

        static Res bytes(int code, byte[] data, String type) {
            Res r = of(code, null);
            r.bytes = data;
            r.type = type;
            return r;
        }
    }

    // ------------------------------------------------------------------ state

    final SecureRandom rnd = new SecureRandom();
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, String> smsCodes = new HashMap<>(), lastSms = new HashMap<>();
    final Map<String, Long> smsTimes = new HashMap<>();
    final Map<String, Long> tgts = new HashMap<>(), sts = new HashMap<>(), tokens = new HashMap<>();
    final Map<Long, Set<Long>> friends = new HashMap<>();
    final Map<Long, Map<Long, String>> requests = new HashMap<>();     // from -> to -> comment
    final Map<Long, Set<Long>> breaks = new HashMap<>();               // user -> peers who removed him
    final Map<Long, Map<Long, String>> remarks = new HashMap<>();
    final Map<Long, Set<Long>> stars = new HashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, JsonNode> qrContent = new HashMap<>();
    final Map<String, Long> qrExpiry = new HashMap<>();
    final Map<String, Pc> pcs = new LinkedHashMap<>();                 // by qr key
    final Map<String, ObjectNode> orders = new LinkedHashMap<>();      // oid -> order fields
    final Map<String, List<Long>> orderDevices = new HashMap<>();
    final Map<String, Long> orderClaims = new HashMap<>();
    final Map<String, Conf> confs = new LinkedHashMap<>();
    final Map<String, JsonNode> feedbacks = new LinkedHashMap<>();
    final Map<String, List<byte[]>> feedbackPictures = new HashMap<>();
    final Map<String, byte[]> logs = new LinkedHashMap<>();
    ObjectNode release;                                                // version, forceUpdate, tips, fileName
    byte[] releaseFile;
    final Map<Channel, Sock> socks = new LinkedHashMap<>();
    final Map<Long, ArrayDeque<ObjectNode>> queues = new HashMap<>();
    long nextPerson = 10010000001L, nextDevice = 20000000001L, nextGroup = 500001, nextChat = 9100000001L, nextSeq = 1;

    final Api api = new Api(this);

    // ------------------------------------------------------------------ helpers

    User user(long id) {
        return users.get(id);
    }

    User person(String account) {
        for (User u : users.values()) {
            if (!u.device && u.account.equals(account)) {
                return u;
            }
        }
        return null;
    }

    User newPerson(String account) {
        User u = new User(nextPerson++, false);
        u.account = account;
        u.sipPass = digits(8);
        u.imPass = digits(8);
        users.put(u.id, u);
        return u;
    }

    User newDevice(String sn, String model) {
        User u = new User(nextDevice++, true);
        u.sn = sn;
        u.model = model;
        u.account = sn;
        u.sipPass = digits(8);
        u.imPass = digits(8);
        users.put(u.id, u);
        return u;
    }

    String tokenOf(User u) {
        if (u.token == null) {
            u.token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(u.token, u.id);
        }
        return u.token;
    }

    String digits(int n) {
        StringBuilder sb = new StringBuilder();
        // Codes and passwords drawn here are random per run; the first digit is 1 to 9, so an
        // 8-digit result never starts with 0.
        sb.append(1 + rnd.nextInt(9));
        while (sb.length() < n) {
            sb.append(rnd.nextInt(10));
        }
        return sb.toString();
    }

    String seq() {
        return String.valueOf(nextSeq++);
    }

    static Set<Long> setOf(Map<Long, Set<Long>> map, long k) {
        return map.computeIfAbsent(k, x -> new LinkedHashSet<>());
    }

    /** Everyone who shows u somewhere: friends, group co-members, the device's admin and users, u. */
    Set<Long> related(User u) {
        Set<Long> out = new LinkedHashSet<>(setOf(friends, u.id));
        for (Group g : groups.values()) {
            if (!g.dismissed && (g.members.containsKey(u.id) || g.appendings.contains(u.id))) {
                out.addAll(g.members.keySet());
            }
        }
        for (User d : users.values()) {
            if (d.device && (d.admin == u.id || d.users.contains(u.id))) {
                out.add(d.id);
            }
        }
        if (u.device) {
            if (u.admin > 0) {
                out.add(u.admin);
            }
            out.addAll(u.users);
        }
        out.add(u.id);
        return out;
    }

    // ------------------------------------------------------------------ push: sending

    static ObjectNode event(String name, ObjectNode fields, Long from) {
        ObjectNode ev = J.o("id", UUID.randomUUID().toString(), "name", name);
        if (from != null) {
            ev.set("headers", J.o("from", String.valueOf(from)));
        }
        if (fields != null) {
            for (Map.Entry<String, JsonNode> e : fields.properties()) {
                if (!ev.has(e.getKey())) {
                    ev.set(e.getKey(), e.getValue());
                }
            }
        }
        return ev;
    }

    List<Sock> socksOf(long uid) {
        List<Sock> out = new ArrayList<>();
        for (Sock s : socks.values()) {
            if (s.user != null && s.user.id == uid && s.ch.isActive()) {
                out.add(s);
            }
        }
        return out;
    }

    /** An event to a user's live sockets; kept for him while he has none. */
    void push(long uid, String name, ObjectNode fields, Long from) {
        deliver(uid, event(name, fields, from), null, true);
    }

    /** An event to the actor's sockets other than the one he acted through; never queued. */
    void pushOthers(Req r, String name, ObjectNode fields) {
        if (r.caller != null) {
            deliver(r.caller.id, event(name, fields, r.caller.id), r.via, false);
        }
    }

    void pushAll(Iterable<Long> uids, String name, ObjectNode fields, Long from) {
        for (Long uid : new LinkedHashSet<Long>(toList(uids))) {
            push(uid, name, fields.deepCopy(), from);
        }
    }

    static List<Long> toList(Iterable<Long> it) {
        List<Long> l = new ArrayList<>();
        it.forEach(l::add);
        return l;
    }

    /**
     * A person without a live socket gets the event queued when queue is set, while a device
     * without one is played by boxReceives here, so a test needs no real box connected.
     */
    void deliver(long uid, ObjectNode ev, Sock except, boolean queue) {
        User u = users.get(uid);
        List<Sock> live = socksOf(uid);
        live.remove(except);
        if (live.isEmpty()) {
            if (u != null && u.device) {
                boxReceives(u, ev);
            } else if (queue) {
                queues.computeIfAbsent(uid, x -> new ArrayDeque<>()).add(ev);
            }
            return;
        }
        for (Sock s : live) {
            send(s, ev);
        }
    }

    void send(Sock s, ObjectNode ev) {
        s.unacked.put(J.s(ev, "id", ""), ev);
        write(s.ch, J.o("type", "notify_req", "event", ev));
    }

    static void write(Channel ch, JsonNode msg) {
        ch.writeAndFlush(new TextWebSocketFrame(msg.toString()));
    }

    // ------------------------------------------------------------------ push: receiving

    synchronized void opened(Channel ch) {
        socks.put(ch, new Sock(ch));
    }

    /** A closed socket's unacknowledged events wait for the user's next connection. */
    synchronized void closed(Channel ch) {
        Sock s = socks.remove(ch);
        if (s != null && s.user != null && socksOf(s.user.id).isEmpty() && !s.unacked.isEmpty()) {
            ArrayDeque<ObjectNode> q = queues.computeIfAbsent(s.user.id, x -> new ArrayDeque<>());
            List<ObjectNode> back = new ArrayList<>(s.unacked.values());
            for (int i = back.size() - 1; i >= 0; i--) {
                q.addFirst(back.get(i));
            }
        }
    }

    synchronized void message(Channel ch, String text) {
        Sock s = socks.get(ch);
        JsonNode msg = J.parse(text);
        if (s == null || msg == null) {
            return;
        }
        switch (J.s(msg, "type", "")) {
            case "identify_req": {
                Long uid = tokens.get(J.s(msg, "token", ""));
                if (uid == null) {
                    ch.writeAndFlush(new TextWebSocketFrame(J.o("type", "identify_res",
                            "response", J.o("code", 401)).toString())).addListener(ChannelFutureListener.CLOSE);
                    return;
                }
                s.user = users.get(uid);
                write(ch, J.o("type", "identify_res", "response", J.o("code", 200)));
                handOver(s);
                break;
            }
            case "heartbeat":
                write(ch, J.o("type", "heartbeat_res"));
                break;
            case "notify_res":
                s.unacked.remove(J.s(msg, "id", ""));
                break;
            case "pub_req":
                if (s.user != null) {
                    publish(s, msg.get("event"));
                }
                break;
            case "http_req":
                write(ch, tunnel(s, msg));
                handOver(s);
                break;
            default:
                break;
        }
    }

    /**
     * The events kept for the socket's user, once his latest login has read its profile (GET /api/me):
     * the app learns who it is from the profile before it handles events that name him.
     */
    private void handOver(Sock s) {
        // Events stay queued while the user's latest login has not read its profile; the next
        // http_req through the tunnel calls handOver again and flushes them then.
        ArrayDeque<ObjectNode> q = s.user == null || !s.user.profiled ? null : queues.remove(s.user.id);
        while (q != null && !q.isEmpty()) {
            send(s, q.poll());
        }
    }

    /** Runs a tunnelled request through the same handlers as a direct one. */
    private ObjectNode tunnel(Sock s, JsonNode msg) {
        JsonNode request = msg.get("request");
        Req r = new Req();
        r.method = J.s(request, "method", "GET");
        QueryStringDecoder d = new QueryStringDecoder(J.s(request, "url", "/"));
        r.path = d.path();
        r.query = d.parameters();
        JsonNode headers = request == null ? null : request.get("headers");
        r.host = J.s(headers, "Host", r.host);
        r.auth = J.s(headers, "Authorization", null);
        // Only a JSON body is carried over; raw stays empty, so form() finds no fields in a
        // tunnelled request.
        r.body = request != null && request.has("body") && !request.get("body").isNull() ? request.get("body") : null;
        r.via = s;
        Res res = handle(r);
        // The tunnel reply carries only the status code, a fixed reason of OK below 400 or Error
        // otherwise, empty headers and any JSON body; byte replies lose their bytes, and
        // proxy_code is always 0.
        ObjectNode response = J.o("code", String.valueOf(res.code), "reason", res.code < 400 ? "OK" : "Error",
                "headers", J.o());
        if (res.json != null) {
            response.set("body", res.json);
        }
        return J.o("type", "http_res", "id", J.s(msg, "id", ""), "proxy_code", "0", "response", response);
    }

    /** Every request: the caller is the owner of the Authorization token. */
    synchronized Res handle(Req r) {
        Long uid = r.auth == null ? null : tokens.get(r.auth);
        r.caller = uid == null ? null : users.get(uid);
        try {
            return api.handle(r);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A handler's runtime exception becomes a 500 whose msg is the exception text, so the
            // caller still gets a reply.
            return Res.of(500, J.o("msg", String.valueOf(e)));
        }
    }

    private void publish(Sock s, JsonNode event) {
        JsonNode notify = event == null ? null : event.get("notify");
        if (notify == null || !notify.isObject()) {
            return;
        }
        String name = J.s(notify, "name", "");
        boolean any = "any".equals(J.s(notify, "pub_type", "online"));
        for (JsonNode rcv : event.path("receivers")) {
            long to;
            try {
                to = Long.parseLong(rcv.asText());
            } catch (NumberFormatException e) {
                continue;
            }
            ObjectNode ev = event(name, ((ObjectNode) notify).deepCopy(), s.user.id);
            User target = users.get(to);
            if (target == null) {
                continue;
            }
            if (to == s.user.id) {
                if (name.equals("mx.userdefined.pclogin_status_req")) {
                    for (Pc pc : pcs.values()) {
                        if (pc.user == to && pc.loggedIn) {
                            push(to, "mx.userdefined.pclogin_status_rsp", J.o(), pc.pcId);
                        }
                    }
                } else {
                    deliver(to, ev, s, false);
                }
            } else if (target.device && socksOf(to).isEmpty()) {
                boxReceives(target, ev);
            } else {
                deliver(to, ev, null, any);
            }
        }
    }

    // ------------------------------------------------------------------ simulated boxes

    /** What a box without a connection does with an event sent to it. */
    void boxReceives(User box, ObjectNode ev) {
        box.log.add(ev);
        String name = J.s(ev, "name", "");
        long from = J.l(ev.get("headers"), "from", -1);
        if (name.equals("mx.box.modify_name")) {
            String uuid = J.s(ev, "uuid", "");
            // The simulated box accepts a rename when it has no uuid of its own or the request's
            // uuid matches, and answers expired otherwise.
            boolean ok = box.uuid.isEmpty() || box.uuid.equals(uuid);
            if (ok) {
                box.nickname = J.s(ev, "boxname", box.nickname);
                pushAll(related(box), "mx.contact.user_updated", J.o("userid", String.valueOf(box.id)), box.id);
            }
            if (from > 0) {
                push(from, "mx.box.modify_status", J.o("status", ok ? "ok" : "expired"), box.id);
            }
        } else if (name.equals("mx.bindbox.p2pcall")) {
            boxCommand(box, from, J.s(ev, "command_type", ""), J.s(ev, "uuid", null));
        }
    }

    /**
     * A box's answer to a call command: its new call state, pushed to the one who sent it. A call
     * rings at once; the callee answers it 2 s later (Connected, StreamsRunning) unless it ended.
     */
    boolean boxCommand(User box, long from, String cmd, String uuid) {
        String state;
        switch (cmd) {
            case "call":
            case "p2p_start":
                String call = box.callUuid = UUID.randomUUID().toString();
                state = "OutgoingRinging";
                // The simulated callee always answers after a fixed 2 s; answered runs on a pool
                // thread and, being synchronized, waits for any handler holding the Backend lock.
                CompletableFuture.delayedExecutor(2, TimeUnit.SECONDS).execute(() -> answered(box, from, call));
                break;
            case "hangup":
            case "p2p_end":
                state = "CallReleased";
                break;
            case "mic_on":
            case "speaker_on":
                state = "unmute";
                break;
            case "mic_off":
            case "speaker_off":
                state = "mute";
                break;
            default:
                return false;
        }
        // Hangup and mute commands report the running call's uuid when there is one, else the uuid
        // the command carried.
        String id = box.callUuid != null ? box.callUuid : uuid;
        if (state.equals("CallReleased")) {
            box.callUuid = null;
        }
        if (from > 0) {
            push(from, "mx.box.state.push", J.o("state", state, "uuid", id), box.id);
        }
        return true;
    }

    /** The callee answers the box's call, unless it ended meanwhile. */
    private synchronized void answered(User box, long from, String call) {
        // A hangup or a newer call within those 2 s changes callUuid, so the stale answer is
        // dropped.
        if (from > 0 && call.equals(box.callUuid)) {
            for (String state : List.of("Connected", "StreamsRunning")) {
                push(from, "mx.box.state.push", J.o("state", state, "uuid", call), box.id);
            }
        }
    }

    // ------------------------------------------------------------------ state for tests

    synchronized ObjectNode snapshot() {
        ObjectNode out = J.o();
        ObjectNode us = J.o();
        for (User u : users.values()) {
            ObjectNode n = api.userJson(u, null);
            n.put("account", u.account);
            n.set("friends", J.a(setOf(friends, u.id)));
            n.set("requests", J.node(requests.getOrDefault(u.id, new HashMap<>()).keySet()));
            n.set("log", J.a(u.log));
            n.put("online", !socksOf(u.id).isEmpty());
            n.put("queued", queues.containsKey(u.id) ? queues.get(u.id).size() : 0);
            n.put("hasAvatar", u.avatarFull != null);
            us.set(String.valueOf(u.id), n);
        }
        out.set("users", us);
        ObjectNode gs = J.o();
        for (Group g : groups.values()) {
            ObjectNode n = api.groupJson(g, -1);
            n.put("dismissed", g.dismissed);
            n.set("applications", J.a(g.applications));
            n.set("saved", J.a(g.saved));
            n.put("conf", g.confId);
            gs.set(g.id, n);
        }
        out.set("groups", gs);
        ObjectNode cs = J.o();
        for (Conf c : confs.values()) {
            ObjectNode n = api.confJson(c, "127.0.0.1");
            n.put("ended", c.ended).put("continued", c.continued);
            n.set("streams", c.streams);
            cs.set(c.id, n);
        }
        out.set("confs", cs);
        ObjectNode ps = J.o();
        for (Pc pc : pcs.values()) {
            ps.set(pc.qrKey, J.o("loginkey", pc.loginKey, "pcId", pc.pcId, "user", pc.user,
                    "loggedIn", pc.loggedIn, "bind", pc.bind));
        }
        out.set("pcs", ps);
        ObjectNode os = J.o();
        for (Map.Entry<String, ObjectNode> e : orders.entrySet()) {
            os.set(e.getKey(), J.o("order", e.getValue(), "devices", J.a(orderDevices.get(e.getKey())),
                    "claimedBy", orderClaims.get(e.getKey())));
        }
        out.set("orders", os);
        ObjectNode fs = J.o();
        for (Map.Entry<String, JsonNode> e : feedbacks.entrySet()) {
            fs.set(e.getKey(), J.o("fields", e.getValue(), "pictures",
                    feedbackPictures.getOrDefault(e.getKey(), new ArrayList<>()).size()));
        }
        out.set("feedback", fs);
        ObjectNode ls = J.o();
        for (Map.Entry<String, byte[]> e : logs.entrySet()) {
            ls.put(e.getKey(), e.getValue().length);
        }
        out.set("logs", ls);
        out.set("release", release);
        return out;
    }

    /** Queued events of a user (taken out when clear is set). */
    synchronized JsonNode queue(long uid, boolean clear) {
        ArrayDeque<ObjectNode> q = clear ? queues.remove(uid) : queues.get(uid);
        return J.a(q == null ? new ArrayList<ObjectNode>() : new ArrayList<>(q));
    }

    /** Whether a QR code has passed its time to live. */
    boolean expired(String qrId) {
        Long t = qrExpiry.get(qrId);
        return t != null && t <= System.currentTimeMillis();
    }

    static <T> void removeIf(Iterable<T> it, java.util.function.Predicate<T> p) {
        for (Iterator<T> i = it.iterator(); i.hasNext(); ) {
            if (p.test(i.next())) {
                i.remove();
            }
        }
    }
}
