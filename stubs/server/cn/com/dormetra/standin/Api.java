// Test stand-in for the app's backend (stubs/server): the REST endpoints the app calls, directly
// over HTTPS or through the push tunnel, with answers computed from the state in Backend and the
// push events each action sends to the users it concerns.
package cn.com.dormetra.standin;

import cn.com.dormetra.standin.Backend.Conf;
import cn.com.dormetra.standin.Backend.Group;
import cn.com.dormetra.standin.Backend.Member;
import cn.com.dormetra.standin.Backend.Pc;
import cn.com.dormetra.standin.Backend.Req;
import cn.com.dormetra.standin.Backend.Res;
import cn.com.dormetra.standin.Backend.User;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Api {
    private static final long SMS_VALID_MS = 10 * 60 * 1000L;
    private static final int MAX_REALNAME_GROUPS = 5;
    private static final int MAX_DEVICE_USERS = 5;

    private final Backend b;
    private final Hooks hooks;

    Api(Backend b) {
        this.b = b;
        this.hooks = new Hooks(b);
    }

    Res handle(Req r) {
        String m = r.method.toUpperCase();
        String[] p = r.path.replaceAll("^/+|/+$", "").split("/+");
        String head = p.length > 0 ? p[0] : "";
        if (head.equals("test")) {
            return hooks.handle(r, m, p);
        }
        if (head.equals("cas")) {
            return cas(r, m, p);
        }
        if (head.equals("image") && p.length >= 3 && p[1].equals("usericon")) {
            return avatar(r, m, p);
        }
        if (head.equals("upgrade")) {
            return upgrade(r, m, p);
        }
        if (!head.equals("api") || p.length < 2) {
            return Res.code(404);
        }
        String path = r.path;
        if (m.equals("POST") && path.equals("/api/sms")) {
            return sms(r);
        }
        if (m.equals("POST") && path.equals("/api/users")) {
            return signUp(r);
        }
        if (m.equals("GET") && path.equals("/api/token")) {
            return token(r);
        }
        if (m.equals("POST") && path.equals("/api/logs")) {
            b.logs.put(r.q("key") == null ? "" : r.q("key"), r.raw);
            return Res.ok(J.o());
        }
        if (r.caller == null) {
            return Res.code(401);
        }
        switch (p[1]) {
            case "me":
                return me(r.caller);
            case "users":
                return users(r, m, p);
            case "contacts":
                return contacts(r, m, p);
            case "groups":
                return groups(r, m, p);
            case "qrcodes":
                return qrcodes(r, m, p);
            case "pc":
                return pc(r, p.length > 2 ? p[2] : "");
            case "devices":
                return devices(r, m, p);
            case "orders":
                return orders(r, m, p);
            case "confs":
                return confs(r, m, p);
            case "sip":
                return sip(r);
            case "im":
                return im(r.caller);
            case "feedback":
                return feedback(r, m, p);
            default:
                return Res.code(404);
        }
    }

    // ------------------------------------------------------------------ sign-up and login

    private Res sms(Req r) {
        String mobile = J.s(r.body, "mobile", "");
        String type = J.s(r.body, "type", "");
        boolean exists = b.person(mobile) != null;
        if (mobile.isEmpty() || !(type.equals("SIGN_UP") || type.equals("SIGN_IN"))) {
            return Res.of(400, J.o("msg", "bad request"));
        }
        if (type.equals("SIGN_IN") && !exists) {
            return Res.of(404, J.o("msg", "unknown mobile"));
        }
        if (type.equals("SIGN_UP") && exists) {
            return Res.of(400, J.o("msg", "mobile already registered"));
        }
        String code = String.format("%06d", b.rnd.nextInt(1000000));
        b.smsCodes.put(mobile, code);
        b.lastSms.put(mobile, code);
        b.smsTimes.put(mobile, System.currentTimeMillis());
        // The code is only printed to the server's standard output, so the phone receives no text
        // message.
        System.out.println("SMS to " + mobile + ": " + code);
        return Res.ok(J.o());
    }

    private boolean codeValid(String mobile, String code) {
        Long t = b.smsTimes.get(mobile);
        return code != null && code.equals(b.smsCodes.get(mobile)) && t != null
                && System.currentTimeMillis() - t < SMS_VALID_MS;
    }

    private Res signUp(Req r) {
        String mobile = J.s(r.body, "mobile", "");
        if (b.person(mobile) != null) {
            return Res.of(409, J.o("msg", "exists"));
        }
        if (!codeValid(mobile, J.s(r.body, "code", null))) {
            return Res.of(400, J.o("msg", "bad code"));
        }
        User u = b.newPerson(mobile);
        return Res.ok(J.o("userID", u.id));
    }

    private Res cas(Req r, String m, String[] p) {
        if (p.length < 3 || !p[1].equals("v1") || !p[2].equals("tickets")) {
            return Res.code(404);
        }
        if (p.length == 3 && m.equals("POST")) {
            String mobile = r.form("username");
            User u = mobile == null ? null : b.person(mobile);
            if (u == null || !codeValid(mobile, r.form("password"))) {
                return Res.code(401);
            }
            b.smsCodes.remove(mobile);
            // A new login ends the person's earlier one: its tickets and token are revoked (401).
            b.tgts.values().removeIf(id -> id == u.id);
            b.tokens.remove(u.token);
            u.token = null;
            u.profiled = false;
            String tgt = "TGT-" + b.digits(12) + "-" + b.seq();
            b.tgts.put(tgt, u.id);
            Res res = Res.code(201);
            res.headers.put("Location", "https://" + r.host + "/cas/v1/tickets/" + tgt);
            return res;
        }
        if (p.length == 4) {
            Long uid = b.tgts.get(p[3]);
            if (uid == null) {
                return Res.code(404);
            }
            if (m.equals("DELETE")) {
                b.tgts.remove(p[3]);
                return Res.ok(J.o());
            }
            if (m.equals("POST")) {
                // CAS's REST protocol expects a service parameter when a service ticket is
                // requested; this ticket is issued without reading one and is not tied to any
                // service.
                String st = "ST-" + b.digits(12) + "-" + b.seq();
                b.sts.put(st, uid);
                return Res.bytes(200, st.getBytes(StandardCharsets.UTF_8), "text/plain");
            }
        }
        return Res.code(405);
    }

    private Res token(Req r) {
        Long uid = r.q("ticket") == null ? null : b.sts.remove(r.q("ticket"));
        if (uid == null) {
            return Res.code(401);
        }
        User u = b.user(uid);
        return Res.ok(J.o("userID", String.valueOf(u.id), "account", u.account, "token", b.tokenOf(u)));
    }

    // ------------------------------------------------------------------ users

    private Res me(User u) {
        u.profiled = true;
        ObjectNode n = J.o("userID", u.id, "name", u.name, "commName", u.nickname, "mail", u.mail, "sex", u.sex,
                "sign", u.sign, "stateOrProvince", u.state);
        if (u.device && u.admin > 0) {
            n.put("owner", String.valueOf(u.admin));
        }
        return Res.ok(n);
    }

    static String tpUser(User u) {
        return "mx" + u.id;
    }

    /** A user as the viewer sees him (remark and star are the viewer's). */
    ObjectNode userJson(User u, User viewer) {
        ObjectNode n = J.o("id", u.id, "type", u.device ? "DEVICE" : "PERSON", "nickname", u.nickname, "name", u.name,
                "sex", u.sex, "sign", u.sign, "mail", u.mail, "phoneNumber", u.device ? "" : u.account,
                "stateOrProvince", u.state, "tp_userid", tpUser(u));
        if (viewer != null) {
            n.put("remark", b.remarks.getOrDefault(viewer.id, new HashMap<>()).getOrDefault(u.id, ""));
            n.put("star", String.valueOf(Backend.setOf(b.stars, viewer.id).contains(u.id)));
        }
        if (u.device) {
            User admin = b.user(u.admin);
            n.put("sn", u.sn);
            n.put("model", u.model);
            n.set("admin", admin == null ? null : J.o("id", admin.id, "nickname", admin.nickname));
            ArrayNode us = J.a(new ArrayList<>());
            for (long id : u.users) {
                User x = b.user(id);
                us.add(J.o("id", id, "nickname", x == null ? "" : x.nickname));
            }
            n.set("users", us);
        }
        return n;
    }

    private Res users(Req r, String m, String[] p) {
        User c = r.caller;
        if (p.length == 2 && m.equals("GET")) {
            String q = r.q("account") == null ? "" : r.q("account").trim();
            ArrayNode found = J.a(new ArrayList<>());
            for (User u : b.users.values()) {
                boolean match = !q.isEmpty() && (u.account.equals(q) || String.valueOf(u.id).equals(q)
                        || (q.length() >= 5 && !u.device && u.account.endsWith(q)));
                if (match) {
                    found.add(J.o("userID", u.id, "type", u.device ? "DEVICE" : "PERSON", "name", u.name,
                            "commName", u.nickname));
                }
            }
            return found.size() == 0 ? Res.code(204) : Res.ok(found);
        }
        if (p.length == 3 && p[2].equals("query") && m.equals("POST")) {
            ArrayNode out = J.a(new ArrayList<>());
            for (long id : J.ids(r.body, "ids")) {
                User u = b.user(id);
                if (u != null) {
                    out.add(J.o("id", String.valueOf(id), "nickname", u.nickname));
                }
            }
            return Res.ok(J.o("users", out));
        }
        User u = p.length == 3 ? b.user(parse(p[2])) : null;
        if (u == null) {
            return Res.code(404);
        }
        if (m.equals("GET")) {
            return Res.ok(userJson(u, c));
        }
        if (m.equals("PUT")) {
            if (u.id != c.id && !(u.device && u.admin == c.id)) {
                return Res.code(403);
            }
            JsonNode f = r.body;
            u.nickname = J.s(f, "commName", J.s(f, "nickname", u.nickname));
            u.name = J.s(f, "name", u.name);
            u.mail = J.s(f, "mail", u.mail);
            u.sign = J.s(f, "sign", u.sign);
            u.state = J.s(f, "stateOrProvince", u.state);
            u.sex = (int) J.l(f, "sex", u.sex);
            notifyRelated(r, u, "mx.contact.user_updated", J.o("userid", String.valueOf(u.id)));
            return Res.ok(J.o());
        }
        return Res.code(405);
    }

    /** An event to everyone related to u, and to the caller's other sockets. */
    private void notifyRelated(Req r, User u, String name, ObjectNode fields) {
        Set<Long> to = b.related(u);
        to.remove(r.caller.id);
        b.pushAll(to, name, fields, r.caller.id);
        b.pushOthers(r, name, fields);
    }

    static long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ------------------------------------------------------------------ contacts

    private Res contacts(Req r, String m, String[] p) {
        User c = r.caller;
        if (p.length == 2 && m.equals("GET")) {
            ArrayNode list = J.a(new ArrayList<>());
            for (long id : Backend.setOf(b.friends, c.id)) {
                list.add(contactEntry(b.user(id), c, null));
            }
            ArrayNode pending = J.a(new ArrayList<>());
            for (long id : b.requests.getOrDefault(c.id, new HashMap<>()).keySet()) {
                pending.add(contactEntry(b.user(id), c, "request"));
            }
            for (long id : Backend.setOf(b.breaks, c.id)) {
                pending.add(contactEntry(b.user(id), c, "break"));
            }
            return Res.ok(J.o("contacts", list, "appendings", pending, "flag", String.valueOf(b.nextSeq)));
        }
        if (p.length == 2 && m.equals("POST")) {
            return addContact(r);
        }
        User peer = p.length == 3 ? b.user(parse(p[2])) : null;
        if (peer == null || !Backend.setOf(b.friends, c.id).contains(peer.id)) {
            return Res.code(404);
        }
        if (m.equals("DELETE")) {
            Backend.setOf(b.friends, c.id).remove(peer.id);
            Backend.setOf(b.friends, peer.id).remove(c.id);
            Backend.setOf(b.breaks, peer.id).add(c.id);
            Backend.setOf(b.stars, c.id).remove(peer.id);
            b.push(peer.id, "mx.contact.rmv_contact", J.o("userid", String.valueOf(c.id)), c.id);
            b.pushOthers(r, "mx.contact.self_rmv_contact", J.o("userid", String.valueOf(peer.id)));
            return Res.ok(J.o());
        }
        if (m.equals("PUT")) {
            if (J.has(r.body, "remark")) {
                String remark = J.s(r.body, "remark", "");
                b.remarks.computeIfAbsent(c.id, x -> new HashMap<>()).put(peer.id, remark);
                b.pushOthers(r, "mx.contact.self_mark_contact", J.o("userid", String.valueOf(peer.id), "remark", remark));
            }
            if (J.has(r.body, "star")) {
                boolean star = J.b(r.body, "star", false);
                Set<Long> s = Backend.setOf(b.stars, c.id);
                if (!star && !s.contains(peer.id)) {
                    return Res.code(404);
                }
                if (star) {
                    s.add(peer.id);
                } else {
                    s.remove(peer.id);
                }
                b.pushOthers(r, "mx.contact.self_star_contact", J.o("userid", String.valueOf(peer.id), "stared", star));
            }
            return Res.ok(J.o());
        }
        return Res.code(405);
    }

    private ObjectNode contactEntry(User u, User viewer, String action) {
        ObjectNode n = J.o("id", u.id, "type", u.device ? "DEVICE" : "PERSON", "nickname", u.nickname, "name", u.name,
                "remark", b.remarks.getOrDefault(viewer.id, new HashMap<>()).getOrDefault(u.id, ""),
                "star", String.valueOf(Backend.setOf(b.stars, viewer.id).contains(u.id)));
        if (action != null) {
            n.put("action", action);
        }
        return n;
    }

    /**
     * A request to become contacts, or the acceptance of one: friends once the target asked the
     * caller too, or at once when binding a box (the box accepts a bind by itself).
     */
    private Res addContact(Req r) {
        User c = r.caller;
        User t = b.user(J.l(r.body, "userid", -1));
        if (t == null || t.id == c.id) {
            return Res.code(404);
        }
        String comment = J.s(r.body, "desc", "");
        String addtype = J.s(r.body, "addtype", null);
        Set<Long> mine = Backend.setOf(b.friends, c.id);
        Map<Long, String> theirs = b.requests.getOrDefault(t.id, new HashMap<>());
        boolean friendsNow = mine.contains(t.id) || theirs.containsKey(c.id)
                || (t.device && "bind".equalsIgnoreCase(addtype));
        String usertype = c.device ? "DEVICE" : "PERSON";
        if (friendsNow) {
            theirs.remove(c.id);
            b.requests.getOrDefault(c.id, new HashMap<>()).remove(t.id);
            mine.add(t.id);
            Backend.setOf(b.friends, t.id).add(c.id);
            Backend.setOf(b.breaks, c.id).remove(t.id);
            Backend.setOf(b.breaks, t.id).remove(c.id);
            b.push(t.id, "mx.contact.add_contact", J.o("userid", String.valueOf(c.id), "nickname", c.nickname,
                    "usertype", usertype, "desc", "ok", "comment", comment, "addtype", addtype), c.id);
            b.pushOthers(r, "mx.contact.self_add_contact", J.o("userid", String.valueOf(t.id), "nickname", t.nickname,
                    "usertype", t.device ? "DEVICE" : "PERSON", "desc", "ok"));
            return Res.ok(J.o("desc", "ok"));
        }
        b.requests.computeIfAbsent(c.id, x -> new HashMap<>()).put(t.id, comment);
        Backend.setOf(b.breaks, c.id).remove(t.id);
        Backend.setOf(b.breaks, t.id).remove(c.id);
        b.push(t.id, "mx.contact.add_contact", J.o("userid", String.valueOf(c.id), "nickname", c.nickname,
                "usertype", usertype, "desc", "", "comment", comment, "addtype", addtype), c.id);
        b.pushOthers(r, "mx.contact.self_add_contact", J.o("userid", String.valueOf(t.id), "nickname", t.nickname,
                "usertype", t.device ? "DEVICE" : "PERSON", "desc", ""));
        return Res.ok(J.o("desc", "pending"));
    }

    // ------------------------------------------------------------------ groups

    ObjectNode groupJson(Group g, long viewer) {
        ArrayNode members = J.a(new ArrayList<>());
        for (Map.Entry<Long, Member> e : g.members.entrySet()) {
            members.add(memberJson(e.getKey(), e.getValue(), viewer));
        }
        ArrayNode pending = J.a(new ArrayList<>());
        for (long id : g.appendings) {
            pending.add(memberJson(id, new Member(), viewer));
        }
        return J.o("groupid", g.id, "tp_chatid", g.tpChatId, "name", g.name, "owner", String.valueOf(g.owner),
                "vip", false, "invite", g.invite, "open_id", g.openId, "sys", String.valueOf(g.sys),
                "share_id", g.shareOpen && !g.shareId.isEmpty() ? g.shareId : null,
                "members", members, "appendings", pending);
    }

    private ObjectNode memberJson(long id, Member mem, long viewer) {
        User u = b.user(id);
        return J.o("id", id, "nickname", u == null ? "" : u.nickname, "name", u == null ? "" : u.name,
                "type", u != null && u.device ? "DEVICE" : "PERSON", "phoneNumber", u == null || u.device ? "" : u.account,
                "organization", "", "remark", mem.remark, "gnick", mem.gnick, "is_attacher", mem.attacher);
    }

    private ObjectNode listEntry(Group g) {
        return J.o("id", g.id, "name", g.name, "invite", g.invite, "tp_chatid", g.tpChatId, "open_id", g.openId,
                "sys", String.valueOf(g.sys));
    }

    Group newGroup(String name, String invite, long owner) {
        Group g = new Group();
        g.id = String.valueOf(b.nextGroup++);
        g.tpChatId = String.valueOf(b.nextChat++);
        g.name = name == null ? "" : name;
        g.invite = "admin".equals(invite) ? "admin" : "free";
        g.owner = owner;
        g.members.put(owner, new Member());
        b.groups.put(g.id, g);
        return g;
    }

    private ObjectNode idList(Iterable<Long> ids) {
        ArrayNode a = J.a(new ArrayList<>());
        for (long id : ids) {
            a.add(J.o("id", String.valueOf(id)));
        }
        return J.o("members", a);
    }

    private Res groups(Req r, String m, String[] p) {
        User c = r.caller;
        if (p.length == 2 && m.equals("GET")) {
            ArrayNode saved = J.a(new ArrayList<>());
            ArrayNode other = J.a(new ArrayList<>());
            for (Group g : b.groups.values()) {
                if (g.dismissed || !(g.members.containsKey(c.id) || g.appendings.contains(c.id))) {
                    continue;
                }
                (g.saved.contains(c.id) ? saved : other).add(listEntry(g));
            }
            return Res.ok(J.o("groups", saved, "appendings", other));
        }
        if (p.length == 2 && m.equals("POST")) {
            return createGroup(r);
        }
        if (p.length == 3 && p[2].equals("join") && m.equals("POST")) {
            return joinGroup(r);
        }
        Group g = p.length >= 3 ? b.groups.get(p[2]) : null;
        if (g == null || g.dismissed) {
            return Res.code(404);
        }
        boolean member = g.members.containsKey(c.id);
        boolean pendingMember = g.appendings.contains(c.id);
        String sub = p.length >= 4 ? p[3] : "";
        switch (sub) {
            case "":
                if (m.equals("GET")) {
                    return member || pendingMember || !g.openId.isEmpty() ? Res.ok(groupJson(g, c.id)) : Res.code(403);
                }
                if (m.equals("PUT")) {
                    return updateGroup(r, g);
                }
                if (m.equals("DELETE")) {
                    return dismiss(r, g);
                }
                break;
            case "members":
                if (p.length == 4 && m.equals("POST")) {
                    return addMembers(r, g);
                }
                if (p.length == 5) {
                    long uid = p[4].equals("me") ? c.id : parse(p[4]);
                    if (m.equals("DELETE")) {
                        return removeMember(r, g, uid);
                    }
                    if (m.equals("PUT")) {
                        Member mem = g.members.get(uid);
                        if (!member) {
                            return Res.code(403);
                        }
                        if (mem == null) {
                            return Res.code(404);
                        }
                        mem.remark = J.s(r.body, "remark", mem.remark);
                        mem.gnick = J.s(r.body, "gnick", mem.gnick);
                        return Res.ok(J.o());
                    }
                }
                break;
            case "saved":
                if (!member && !pendingMember) {
                    return Res.code(403);
                }
                boolean save = J.b(r.body, "saved", true);
                if (save) {
                    g.saved.add(c.id);
                } else {
                    g.saved.remove(c.id);
                }
                b.push(c.id, save ? "mx.group.self_group_added" : "mx.group.self_group_removed", J.o("groupid", g.id), c.id);
                return Res.ok(J.o());
            case "shareid":
                if (!member) {
                    return Res.code(403);
                }
                if (m.equals("GET")) {
                    return Res.ok(J.o("share_id", g.shareId));
                }
                if (m.equals("POST")) {
                    String id;
                    do {
                        id = b.digits(10);
                    } while (shareGroup(id) != null);
                    g.shareId = id;
                    g.shareOpen = true;
                    return Res.ok(J.o("share_id", id));
                }
                if (m.equals("PUT")) {
                    g.shareOpen = J.b(r.body, "open", g.shareOpen);
                    return Res.ok(J.o());
                }
                break;
            case "attach":
                if (g.openId.isEmpty()) {
                    return Res.code(404);
                }
                if (m.equals("POST")) {
                    if (!member) {
                        Member mem = new Member();
                        mem.attacher = true;
                        Set<Long> before = new LinkedHashSet<>(g.members.keySet());
                        g.members.put(c.id, mem);
                        b.pushAll(before, "mx.group.group_change", J.o("groupid", g.id, "action", "new_attacher",
                                "members", idList(List.of(c.id)).get("members")), c.id);
                    }
                    return Res.ok(groupJson(g, c.id));
                }
                Member mem = g.members.get(c.id);
                if (mem == null || !mem.attacher) {
                    return Res.code(404);
                }
                if (m.equals("DELETE")) {
                    g.members.remove(c.id);
                }
                return Res.ok(J.o());
            case "conf": {
                Conf conf = g.confId == null ? null : b.confs.get(g.confId);
                return Res.ok(J.o(g.id, conf == null || conf.ended ? "" : conf.id));
            }
            default:
                break;
        }
        return Res.code(404);
    }

    private Group shareGroup(String shareId) {
        for (Group g : b.groups.values()) {
            if (shareId.equals(g.shareId)) {
                return g;
            }
        }
        return null;
    }

    private Res createGroup(Req r) {
        User c = r.caller;
        String invite = J.s(r.body, "invite", "free");
        if ("admin".equals(invite)) {
            int owned = 0;
            for (Group g : b.groups.values()) {
                if (!g.dismissed && g.realName() && g.owner == c.id) {
                    owned++;
                }
            }
            if (owned >= MAX_REALNAME_GROUPS) {
                return Res.of(413, J.o("msg", "too many real-name teams"));
            }
        }
        Group g = newGroup(J.s(r.body, "name", ""), invite, c.id);
        Set<Long> listed = new LinkedHashSet<>(J.ids(r.body, "members"));
        listed.addAll(J.ids(r.body, "appendings"));
        listed.remove(c.id);
        listed.removeIf(id -> b.user(id) == null);
        if (g.realName()) {
            g.saved.add(c.id);
            g.appendings.addAll(listed);
            b.pushAll(listed, "mx.group.authgroup_invited", J.o("groupid", g.id, "groupname", g.name,
                    "userid", String.valueOf(c.id), "username", c.nickname), c.id);
        } else {
            for (long id : listed) {
                g.members.put(id, new Member());
            }
            b.pushAll(listed, "mx.group.group_invite", J.o("groupid", g.id, "groupname", g.name,
                    "owner", String.valueOf(c.id)), c.id);
        }
        b.push(c.id, "mx.group.self_group_created", J.o("groupid", g.id, "groupname", g.name), c.id);
        return Res.ok(J.o("groupid", g.id, "tp_chatid", g.tpChatId));
    }

    private Res updateGroup(Req r, Group g) {
        User c = r.caller;
        if (!g.members.containsKey(c.id)) {
            return Res.code(403);
        }
        if (J.has(r.body, "owner")) {
            long owner = J.l(r.body, "owner", -1);
            if (g.owner != c.id || !g.members.containsKey(owner)) {
                return Res.code(403);
            }
            g.owner = owner;
        }
        if (J.has(r.body, "name")) {
            if (g.realName() && g.owner != c.id) {
                return Res.code(403);
            }
            g.name = J.s(r.body, "name", g.name);
        }
        b.pushAll(g.members.keySet(), "mx.group.group_change", J.o("groupid", g.id, "action", "info_change"), c.id);
        return Res.ok(J.o());
    }

    private Res dismiss(Req r, Group g) {
        if (g.owner != r.caller.id) {
            return Res.code(403);
        }
        g.dismissed = true;
        Set<Long> all = new LinkedHashSet<>(g.members.keySet());
        all.addAll(g.appendings);
        Conf conf = g.confId == null ? null : b.confs.get(g.confId);
        if (conf != null && !conf.ended) {
            endConf(conf, r.caller.id);
        }
        b.pushAll(all, "mx.group.group_dismiss", J.o("groupid", g.id), r.caller.id);
        return Res.ok(J.o());
    }

    private Res addMembers(Req r, Group g) {
        User c = r.caller;
        if (!g.members.containsKey(c.id)) {
            return Res.code(403);
        }
        Set<Long> ids = new LinkedHashSet<>(J.ids(r.body, "members"));
        ids.removeIf(id -> b.user(id) == null || g.members.containsKey(id));
        if (ids.isEmpty()) {
            return Res.ok(J.o());
        }
        if (!g.realName()) {
            Set<Long> before = new LinkedHashSet<>(g.members.keySet());
            for (long id : ids) {
                g.members.put(id, new Member());
                g.appendings.remove(id);
            }
            b.pushAll(before, "mx.group.group_change", J.o("groupid", g.id, "action", "new_member",
                    "members", idList(ids).get("members")), c.id);
            b.pushAll(ids, "mx.group.group_invite", J.o("groupid", g.id, "groupname", g.name,
                    "owner", String.valueOf(g.owner)), c.id);
        } else if (g.owner == c.id) {
            g.appendings.addAll(ids);
            g.applications.removeAll(ids);
            b.pushAll(ids, "mx.group.authgroup_invited", J.o("groupid", g.id, "groupname", g.name,
                    "userid", String.valueOf(c.id), "username", c.nickname), c.id);
        } else {
            g.applications.addAll(ids);
            b.push(g.owner, "mx.group.member_apply", apply(g, c, ids), c.id);
        }
        return Res.ok(J.o());
    }

    private ObjectNode apply(Group g, User applicant, Set<Long> ids) {
        ArrayNode list = J.a(new ArrayList<>());
        for (long id : ids) {
            User u = b.user(id);
            list.add(J.o("id", String.valueOf(id), "name", u.name, "nickname", u.nickname));
        }
        return J.o("groupid", g.id, "userid", String.valueOf(applicant.id), "username", applicant.name,
                "usernickname", applicant.nickname, "members", list);
    }

    private Res removeMember(Req r, Group g, long uid) {
        User c = r.caller;
        if (uid != c.id && g.owner != c.id) {
            return Res.code(403);
        }
        if (g.appendings.remove(uid)) {
            return Res.ok(J.o());
        }
        if (g.members.remove(uid) == null) {
            return Res.code(404);
        }
        g.saved.remove(uid);
        if (g.owner == uid && !g.members.isEmpty()) {
            g.owner = g.members.keySet().iterator().next();
        }
        Set<Long> to = new LinkedHashSet<>(g.members.keySet());
        to.add(uid);
        b.pushAll(to, "mx.group.group_kick", J.o("groupid", g.id, "userid", String.valueOf(uid)), c.id);
        if (uid == c.id) {
            b.push(uid, "mx.group.self_group_quit", J.o("groupid", g.id), c.id);
        }
        return Res.ok(J.o());
    }

    private Res joinGroup(Req r) {
        User c = r.caller;
        String shareId = J.s(r.body, "shareid", null);
        Group g = shareId != null ? shareGroup(shareId) : b.groups.get(J.s(r.body, "groupid", ""));
        if (g == null || g.dismissed || (shareId != null && !g.shareOpen)) {
            return Res.code(404);
        }
        if (g.members.containsKey(c.id)) {
            return Res.of(409, J.o("id", g.id));
        }
        if (shareId == null && !g.appendings.contains(c.id)) {
            return Res.code(404);
        }
        if (shareId != null && g.realName()) {
            g.applications.add(c.id);
            b.push(g.owner, "mx.group.member_apply", apply(g, c, Set.of(c.id)), c.id);
            return Res.ok(groupJson(g, c.id));
        }
        Set<Long> before = new LinkedHashSet<>(g.members.keySet());
        g.appendings.remove(c.id);
        g.members.put(c.id, new Member());
        if (g.realName()) {
            g.saved.add(c.id);
        }
        b.pushAll(before, "mx.group.group_change", J.o("groupid", g.id, "action", "new_member",
                "members", idList(List.of(c.id)).get("members")), c.id);
        return Res.ok(groupJson(g, c.id));
    }

    // ------------------------------------------------------------------ QR codes, PC login

    private Res qrcodes(Req r, String m, String[] p) {
        if (p.length == 2 && m.equals("POST")) {
            return Res.ok(J.o("id", newQr(r.body == null ? null : r.body.get("content"),
                    J.l(r.body, "ttl", 1), J.s(r.body, "unit", "day"))));
        }
        JsonNode content = p.length == 3 ? b.qrContent.get(p[2]) : null;
        if (content == null) {
            return Res.code(404);
        }
        ObjectNode d = content.isObject() ? ((ObjectNode) content).deepCopy() : J.o();
        if (b.expired(p[2])) {
            d.put("expired", true);
        }
        return Res.ok(J.o("dimension", d));
    }

    String newQr(JsonNode content, long ttl, String unit) {
        String id = "q" + b.digits(10) + "_" + b.seq();
        long ms = "minute".equals(unit) ? 60000L : "hour".equals(unit) ? 3600000L : 86400000L;
        b.qrContent.put(id, content == null ? J.o() : content);
        b.qrExpiry.put(id, System.currentTimeMillis() + ttl * ms);
        return id;
    }

    private Pc pcByLoginKey(String key) {
        for (Pc pc : b.pcs.values()) {
            if (key != null && key.equals(pc.loginKey)) {
                return pc;
            }
        }
        return null;
    }

    private Res pc(Req r, String action) {
        User c = r.caller;
        switch (action) {
            case "qrlogin": {
                Pc pc = b.pcs.get(J.s(r.body, "qrkey", ""));
                if (pc == null) {
                    return Res.code(404);
                }
                pc.loginKey = "LK-" + b.digits(12);
                pc.user = c.id;
                // The PC asks for the login once the phone's scan has been answered.
                Runnable ask = () -> {
                    synchronized (b) {
                        b.push(c.id, "mx.login.login_req", J.o("loginkey", pc.loginKey, "userid",
                                String.valueOf(pc.pcId), "ext_paras", "{\"req_url\":\"/pc\"}"), pc.pcId);
                    }
                };
                if (r.via != null) {
                    r.via.ch.eventLoop().execute(ask);
                } else {
                    ask.run();
                }
                return Res.ok(J.o());
            }
            case "login": {
                Pc pc = pcByLoginKey(J.s(r.body, "loginkey", null));
                Long uid = b.sts.remove(J.s(r.body, "ticket", ""));
                if (pc == null) {
                    return Res.code(404);
                }
                if (uid == null || uid != c.id) {
                    return Res.code(401);
                }
                for (Pc other : b.pcs.values()) {
                    if (other.user == c.id) {
                        other.loggedIn = false;
                    }
                }
                pc.user = c.id;
                pc.loggedIn = true;
                if (J.has(r.body, "bind")) {
                    pc.bind = r.body.get("bind");
                }
                return Res.ok(J.o());
            }
            case "cancel": {
                Pc pc = pcByLoginKey(J.s(r.body, "loginkey", null));
                if (pc != null) {
                    pc.loginKey = null;
                    pc.loggedIn = false;
                }
                return Res.ok(J.o());
            }
            case "kick":
                for (Pc pc : b.pcs.values()) {
                    if (pc.user == c.id && pc.loggedIn) {
                        pc.loggedIn = false;
                        b.push(c.id, "mx.userdefined.pclogout_status_req", J.o(), pc.pcId);
                    }
                }
                return Res.ok(J.o());
            case "bindinfo":
                for (Pc pc : b.pcs.values()) {
                    if (pc.user == c.id && pc.loggedIn) {
                        pc.bind = r.body;
                    }
                }
                return Res.ok(J.o());
            default:
                return Res.code(404);
        }
    }

    // ------------------------------------------------------------------ devices and orders

    private ObjectNode deviceJson(User d) {
        ObjectNode n = J.o("id", d.id, "name", d.name, "nickname", d.nickname, "sn", d.sn, "model", d.model);
        n.setAll(d.extra);
        return n;
    }

    private ObjectNode binder(User u, User d) {
        return J.o("userid", String.valueOf(u.id), "username", u.nickname, "deviceid", String.valueOf(d.id),
                "devicename", d.nickname);
    }

    private Set<Long> adminAndUsers(User d) {
        Set<Long> s = new LinkedHashSet<>();
        if (d.admin > 0) {
            s.add(d.admin);
        }
        s.addAll(d.users);
        return s;
    }

    private Res devices(Req r, String m, String[] p) {
        User c = r.caller;
        if (p.length == 2 && m.equals("GET")) {
            String sn = r.q("sn");
            for (User d : b.users.values()) {
                if (d.device && d.sn.equals(sn)) {
                    return Res.ok(J.o("userID", String.valueOf(d.id), "commName", d.nickname, "sn", d.sn, "model", d.model));
                }
            }
            return Res.code(404);
        }
        if (p.length == 3 && p[2].equals("mine")) {
            ArrayNode admin = J.a(new ArrayList<>());
            ArrayNode used = J.a(new ArrayList<>());
            for (User d : b.users.values()) {
                if (d.device && d.admin == c.id) {
                    admin.add(deviceJson(d));
                } else if (d.device && d.users.contains(c.id)) {
                    used.add(deviceJson(d));
                }
            }
            return Res.ok(J.o("devices", admin, "usedevices", used));
        }
        User d = p.length >= 4 ? b.user(parse(p[2])) : null;
        if (d == null || !d.device) {
            return Res.code(404);
        }
        switch (p[3]) {
            case "users":
                if (p.length == 5 && p[4].equals("me") && m.equals("POST")) {
                    return addBoxUser(d, c);
                }
                if (p.length == 4 && m.equals("POST")) {
                    List<Long> ids = J.ids(r.body, "users");
                    if (ids.size() == 1 && ids.get(0) == c.id) {
                        return addBoxUser(d, c);
                    }
                    if (d.admin != c.id) {
                        return Res.code(403);
                    }
                    for (long id : ids) {
                        if (b.user(id) != null && !d.users.contains(id)) {
                            ObjectNode f = binder(c, d);
                            f.put("comment", J.s(r.body, "comment", ""));
                            b.push(id, "mx.contact.bind_todevice", f, c.id);
                        }
                    }
                    return Res.ok(J.o());
                }
                if (p.length == 5 && m.equals("DELETE")) {
                    long uid = parse(p[4]);
                    if (uid != c.id && d.admin != c.id) {
                        return Res.code(403);
                    }
                    User u = b.user(uid);
                    if (u == null || !d.users.contains(uid)) {
                        return Res.code(404);
                    }
                    Set<Long> to = adminAndUsers(d);
                    d.users.remove(uid);
                    ObjectNode f = binder(u, d);
                    f.put("removeby", String.valueOf(c.id));
                    b.pushAll(to, "mx.contact.quitbinder", f, c.id);
                    return Res.ok(J.o());
                }
                break;
            case "admin":
                if (d.admin != c.id) {
                    return Res.code(403);
                }
                long admin = J.l(r.body, "admin", -1);
                if (b.user(admin) == null) {
                    return Res.code(404);
                }
                Set<Long> to = new LinkedHashSet<>(List.of(d.admin, admin));
                d.admin = admin;
                d.users.remove(admin);
                b.pushAll(to, "mx.contact.user_updated", J.o("userid", String.valueOf(d.id)), c.id);
                return Res.ok(J.o());
            case "control": {
                String cmd = J.s(r.body, "cmd", "");
                if (cmd.equals("switch")) {
                    cmd = J.s(r.body, "type", "") + (J.b(r.body, "on", false) ? "_on" : "_off");
                }
                return b.boxCommand(d, c.id, cmd, null) ? Res.ok(J.o()) : Res.code(404);
            }
            default:
                break;
        }
        return Res.code(404);
    }

    private Res addBoxUser(User d, User c) {
        if (!d.users.contains(c.id)) {
            if (d.users.size() >= MAX_DEVICE_USERS) {
                return Res.of(409, J.o("msg", "too many users"));
            }
            d.users.add(c.id);
        }
        b.pushAll(adminAndUsers(d), "mx.contact.newbinder", binder(c, d), c.id);
        return Res.ok(J.o());
    }

    private Res orders(Req r, String m, String[] p) {
        ObjectNode order = p.length >= 3 ? b.orders.get(p[2]) : null;
        if (order == null) {
            return Res.code(404);
        }
        List<Long> ids = b.orderDevices.get(p[2]);
        if (p.length == 3 && m.equals("GET")) {
            ArrayNode devices = J.a(new ArrayList<>());
            for (long id : ids) {
                User d = b.user(id);
                ObjectNode n = deviceJson(d);
                n.put("u_id", String.valueOf(d.id));
                n.put("status", b.orderClaims.containsKey(p[2]) ? "已领用" : "未领用");
                devices.add(n);
            }
            return Res.ok(J.o("order", order, "devices", devices));
        }
        if (p.length == 4 && p[3].equals("claim") && m.equals("POST")) {
            if (b.orderClaims.containsKey(p[2])) {
                return Res.code(409);
            }
            b.orderClaims.put(p[2], r.caller.id);
            for (long id : ids) {
                b.user(id).admin = r.caller.id;
            }
            return Res.ok(J.o());
        }
        return Res.code(404);
    }

    // ------------------------------------------------------------------ conferences

    ObjectNode confJson(Conf c, String host) {
        ObjectNode members = J.o();
        for (Map.Entry<Long, ObjectNode> e : c.members.entrySet()) {
            ObjectNode mem = e.getValue().deepCopy();
            mem.remove("applyTS");
            members.set(String.valueOf(e.getKey()), mem);
        }
        return J.o("id", c.id, "groupID", c.groupId, "type", c.type, "chairmanID", J.s(c.members.get(c.chairman), "conferMemberID", ""),
                "videoConf", c.video, "mode", c.mode, "start", true, "starttime", c.start,
                "sipURI", c.id, "speaker", "", "pptSharing", false, "pptShareID", "",
                "name", c.name, "members", members);
    }

    static String hostName(String host) {
        int i = host.lastIndexOf(':');
        return i > 0 && !host.endsWith("]") ? host.substring(0, i) : host;
    }

    private ObjectNode confMember(Conf c, long uid, boolean in, boolean video) {
        User u = b.user(uid);
        ObjectNode n = J.o("userID", String.valueOf(uid), "conferMemberID", in ? b.seq() : "",
                "name", u == null ? "" : u.nickname, "mute", false, "inConf", in, "video", video, "refreshTimes", 0,
                "videoStatus", 2, "cause", "", "applyFloor", false, "takeFloor", !"ChairControl".equals(c.mode)
                        || uid == c.chairman);
        c.members.put(uid, n);
        return n;
    }

    private ObjectNode confFields(Conf c, Object... kv) {
        ObjectNode n = J.o(kv);
        n.put("confID", c.id);
        n.put("groupID", c.groupId);
        return n;
    }

    private Res confs(Req r, String m, String[] p) {
        User u = r.caller;
        if (p.length == 2 && m.equals("POST")) {
            return createConf(r);
        }
        Conf c = p.length >= 3 ? b.confs.get(p[2]) : null;
        if (c == null || c.ended) {
            return Res.code(404);
        }
        boolean chair = c.chairman == u.id;
        if (p.length == 3) {
            if (m.equals("GET")) {
                return Res.ok(confJson(c, r.host));
            }
            if (m.equals("DELETE")) {
                return leaveConf(c, u, false);
            }
            if (m.equals("PUT")) {
                if (!chair) {
                    return Res.code(403);
                }
                c.mode = J.s(r.body, "mode", c.mode);
                b.pushAll(c.members.keySet(), "mx.conf.chaircontrol",
                        confFields(c, "chairControl", "ChairControl".equals(c.mode)), u.id);
                return Res.ok(J.o());
            }
        }
        String sub = p.length >= 4 ? p[3] : "";
        switch (sub) {
            case "join":
                joined(c, u, J.b(r.body, "video", c.video), r.host);
                return Res.ok(confJson(c, r.host));
            case "members":
                if (p.length == 4) {
                    for (long id : J.ids(r.body, "members")) {
                        if (b.user(id) == null || id == u.id) {
                            continue;
                        }
                        ObjectNode mem = c.members.get(id);
                        if (mem == null || !J.b(mem, "inConf", false)) {
                            confMember(c, id, false, c.video);
                            b.push(id, "mx.conf.conf_call_notify", callNotify(c, u, r.host), u.id);
                        }
                    }
                    return Res.ok(J.o());
                }
                return updateConfMember(r, c, p[4].equals("me") ? u.id : parse(p[4]));
            case "kick": {
                if (!chair) {
                    return Res.code(403);
                }
                for (long id : J.ids(r.body, "members")) {
                    ObjectNode mem = c.members.get(id);
                    if (mem == null) {
                        continue;
                    }
                    b.pushAll(c.members.keySet(), "mx.conf.kick_member_notify", confFields(c, "userID",
                            String.valueOf(id), "cause", "KICK_FROM_CONFER", "name", J.s(mem, "name", "")), u.id);
                    c.members.remove(id);
                }
                return Res.ok(J.o());
            }
            case "continue":
                c.continued = true;
                b.pushAll(c.members.keySet(), "mx.conf.continue", confFields(c), u.id);
                return Res.ok(J.o());
            case "streams":
                c.streams = r.body;
                return Res.ok(J.o());
            default:
                return Res.code(404);
        }
    }

    /**
     * A member comes into the conference: the others are told. A third member turns a one-to-one
     * call into a group of its members (mx.conf.create_group with the conference as it now is).
     */
    private ObjectNode joined(Conf c, User u, boolean video, String host) {
        ObjectNode mem = confMember(c, u.id, true, video);
        Set<Long> others = new LinkedHashSet<>(c.members.keySet());
        others.remove(u.id);
        b.pushAll(others, "mx.conf.add_member_notify", added(c, u, mem), u.id);
        if (c.type == 1 && c.members.values().stream().filter(n -> J.b(n, "inConf", false)).count() > 2) {
            Group g = newGroup("", "free", c.chairman);
            for (long id : c.members.keySet()) {
                g.members.putIfAbsent(id, new Member());
            }
            g.confId = c.id;
            c.groupId = g.id;
            c.type = 2;
            b.pushAll(c.members.keySet(), "mx.conf.create_group", confFields(c, "type", c.type,
                    "msg", confJson(c, host).toString()), u.id);
        }
        return mem;
    }

    private ObjectNode added(Conf c, User u, ObjectNode mem) {
        return confFields(c, "userID", String.valueOf(u.id), "conferMemberID", J.s(mem, "conferMemberID", ""),
                "video", J.b(mem, "video", c.video), "sipnumber", String.valueOf(u.id));
    }

    /**
     * The media server's report (the SIP stand-in's): u's call to the conference came up or ended.
     * Up, u comes in if not yet in, and is told of its own coming in; ended, u leaves it, or, never
     * in, declined it, which ends a one-to-one call.
     */
    Res sipCall(String confId, User u, boolean up, boolean video, String host) {
        Conf c = confId == null ? null : b.confs.get(confId);
        ObjectNode mem = c == null || c.ended ? null : c.members.get(u.id);
        if (mem == null) {
            return Res.code(404);
        }
        boolean in = J.b(mem, "inConf", false);
        if (up) {
            b.push(u.id, "mx.conf.add_member_notify", added(c, u, in ? mem : joined(c, u, video, host)), u.id);
        } else if (in) {
            leaveConf(c, u, true);
        } else {
            mem.put("cause", "CALL_REJECTED");
            if (c.type == 1) {
                endConf(c, u.id);
            }
        }
        return Res.ok(J.o());
    }

    private ObjectNode callNotify(Conf c, User inviter, String host) {
        return confFields(c, "confName", c.name, "type", c.type, "inviter", String.valueOf(inviter.id),
                "videoConf", c.video, "serverIP", hostName(host));
    }

    private Res createConf(Req r) {
        User u = r.caller;
        String gid = J.s(r.body, "groupID", null);
        Group g = gid == null ? null : b.groups.get(gid);
        if (g != null && g.confId != null && b.confs.containsKey(g.confId) && !b.confs.get(g.confId).ended) {
            Conf live = b.confs.get(g.confId);
            return Res.of(400, J.o("msg", J.a(List.of(J.o("id", live.id, "chairmanID", J.s(live.members.get(live.chairman), "conferMemberID", ""))))
                    .toString()));
        }
        Conf c = new Conf();
        c.id = "8" + b.digits(8);
        c.groupId = gid;
        c.type = (int) J.l(r.body, "type", 2);
        c.video = J.b(r.body, "videoConf", false);
        c.mode = J.s(r.body, "mode", "FreeSpeak");
        c.name = J.s(r.body, "name", "");
        c.chairman = u.id;
        c.start = System.currentTimeMillis();
        b.confs.put(c.id, c);
        confMember(c, u.id, true, c.video);
        List<Long> invited = new ArrayList<>();
        for (long id : J.ids(r.body, "members")) {
            if (id != u.id && b.user(id) != null) {
                confMember(c, id, false, c.video);
                invited.add(id);
            }
        }
        boolean chairControl = "ChairControl".equals(c.mode);
        if (g != null) {
            g.confId = c.id;
            b.pushAll(g.members.keySet(), "mx.conf.start_conf_notify", confFields(c, "chairman_userID",
                    String.valueOf(u.id), "onlyself", chairControl), u.id);
        }
        if (!chairControl) {
            b.pushAll(invited, "mx.conf.conf_call_notify", callNotify(c, u, r.host), u.id);
        }
        return Res.ok(confJson(c, r.host));
    }

    /**
     * Invitees who never came in nor declined are told their call went unanswered; the other members and the
     * group's members, that the conference ended.
     */
    private void endConf(Conf c, long by) {
        c.ended = true;
        Set<Long> to = new LinkedHashSet<>(c.members.keySet());
        for (Map.Entry<Long, ObjectNode> e : c.members.entrySet()) {
            if (J.s(e.getValue(), "conferMemberID", "").isEmpty() && J.s(e.getValue(), "cause", "").isEmpty()) {
                to.remove(e.getKey());
                e.getValue().put("cause", "NO_ANSWER");
                b.push(e.getKey(), "mx.conf.member_status", confFields(c, "conferMemberID", "", "cause", "NO_ANSWER"),
                        by);
            }
        }
        Group g = c.groupId == null ? null : b.groups.get(c.groupId);
        if (g != null) {
            to.addAll(g.members.keySet());
            g.confId = null;
        }
        b.pushAll(to, "mx.conf.end_conf_notify", confFields(c), by);
    }

    /** The chairman's leave ends the conference, but not when only its call hung up. */
    private Res leaveConf(Conf c, User u, boolean hungUp) {
        if (c.chairman == u.id && !hungUp) {
            endConf(c, u.id);
            return Res.ok(J.o());
        }
        ObjectNode mem = c.members.get(u.id);
        if (mem == null) {
            return Res.code(404);
        }
        mem.put("inConf", false);
        mem.put("cause", "NORMAL_CLEARING");
        Set<Long> others = new LinkedHashSet<>(c.members.keySet());
        others.remove(u.id);
        b.pushAll(others, "mx.conf.del_member_notify", confFields(c, "userID", String.valueOf(u.id),
                "name", u.nickname, "conferMemberID", J.s(mem, "conferMemberID", "")), u.id);
        boolean anyIn = false;
        for (ObjectNode n : c.members.values()) {
            anyIn |= J.b(n, "inConf", false);
        }
        if (!anyIn) {
            endConf(c, u.id);
        }
        return Res.ok(J.o());
    }

    private Res updateConfMember(Req r, Conf c, long uid) {
        User u = r.caller;
        ObjectNode mem = c.members.get(uid);
        if (mem == null) {
            return Res.code(404);
        }
        JsonNode f = r.body;
        boolean chair = c.chairman == u.id;
        if ((J.has(f, "mute") || J.has(f, "takeFloor")) && uid != u.id && !chair) {
            return Res.code(403);
        }
        String who = String.valueOf(uid);
        if (J.has(f, "mute")) {
            mem.put("mute", J.b(f, "mute", false));
            b.pushAll(c.members.keySet(), "mx.conf.mute_member_notify", confFields(c, "userID", who,
                    "name", J.s(mem, "name", ""), "mute", J.b(f, "mute", false)), u.id);
        }
        if (J.has(f, "takeFloor")) {
            boolean take = J.b(f, "takeFloor", false);
            mem.put("takeFloor", take);
            if (take) {
                mem.put("applyFloor", false);
            }
            b.pushAll(c.members.keySet(), "mx.conf.takeFloor", confFields(c, "userID", who, "takeFloor", take), u.id);
        }
        if (J.has(f, "applyFloor")) {
            boolean apply = J.b(f, "applyFloor", false);
            mem.put("applyFloor", apply);
            mem.put("applyTS", System.currentTimeMillis());
            ArrayNode afs = J.a(new ArrayList<>());
            for (ObjectNode n : c.members.values()) {
                if (J.b(n, "applyFloor", false)) {
                    afs.add(J.o("memberID", J.s(n, "conferMemberID", ""), "applyTS", J.l(n, "applyTS", 0)));
                }
            }
            b.pushAll(c.members.keySet(), "mx.conf.applyFloor", confFields(c, "afs", afs), u.id);
        }
        if (J.has(f, "videoStatus")) {
            mem.put("videoStatus", J.l(f, "videoStatus", 2));
            mem.put("refreshTimes", J.l(mem, "refreshTimes", 0) + 1);
            Set<Long> others = new LinkedHashSet<>(c.members.keySet());
            others.remove(uid);
            b.pushAll(others, "mx.conf.update_status_notify", confFields(c, "conferMemberID",
                    J.s(mem, "conferMemberID", ""), "userID", who, "refreshTimes", J.l(mem, "refreshTimes", 0),
                    "videoStatus", J.l(mem, "videoStatus", 2)), u.id);
        }
        return Res.ok(J.o());
    }

    // ------------------------------------------------------------------ accounts, feedback, files

    private Res sip(Req r) {
        User u = r.caller;
        String host = hostName(r.host);
        return Res.ok(J.o("username", String.valueOf(u.id), "password", u.sipPass, "host", host, "domain", host,
                "nodes", J.a(List.of(J.o("host", host, "domain", host, "weight", "10", "type", "udp")))));
    }

    private Res im(User u) {
        String id = tpUser(u);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((id + "YOUR_KEY_SUFFIX").getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte x : Arrays.copyOfRange(digest, 0, 8)) {
                hex.append(String.format("%02x", x));
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex.toString().getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec("YOUR_AES_IV_HERE".getBytes(StandardCharsets.UTF_8)));
            String pass = Base64.getEncoder().encodeToString(cipher.doFinal(u.imPass.getBytes(StandardCharsets.UTF_8)));
            return Res.ok(J.o("tp_info", J.o("tp_userid", id, "tp_pass", pass)));
        } catch (Exception e) {
            return Res.of(500, J.o("msg", e.toString()));
        }
    }

    private Res feedback(Req r, String m, String[] p) {
        if (p.length == 2 && m.equals("POST")) {
            String id = "F" + b.seq();
            ObjectNode f = r.body != null && r.body.isObject() ? ((ObjectNode) r.body).deepCopy() : J.o();
            f.put("user", String.valueOf(r.caller.id));
            b.feedbacks.put(id, f);
            return Res.ok(J.o("id", id));
        }
        if (p.length == 4 && p[3].equals("pictures") && m.equals("POST")) {
            if (!b.feedbacks.containsKey(p[2])) {
                return Res.code(404);
            }
            b.feedbackPictures.computeIfAbsent(p[2], x -> new ArrayList<>()).add(r.raw);
            return Res.ok(J.o());
        }
        return Res.code(404);
    }

    private Res avatar(Req r, String m, String[] p) {
        boolean down = p[2].equals("down");
        String key = down ? (p.length > 3 ? p[3] : "") : p[2];
        boolean small = key.endsWith("_S");
        User u = b.user(parse(small ? key.substring(0, key.length() - 2) : key));
        if (u == null) {
            return Res.code(404);
        }
        if (down && m.equals("GET")) {
            byte[] img = small ? u.avatarSmall : u.avatarFull;
            return img == null ? Res.code(404) : Res.bytes(200, img, "image/jpeg");
        }
        if (!down && (m.equals("PUT") || m.equals("POST"))) {
            if (r.caller == null || (r.caller.id != u.id && !(u.device && u.admin == r.caller.id))) {
                return Res.code(403);
            }
            if (small) {
                u.avatarSmall = r.raw;
            } else {
                u.avatarFull = r.raw;
            }
            b.pushAll(b.related(u), "mx.contact.icon_updated", J.o("userid", String.valueOf(u.id)), r.caller.id);
            return Res.ok(J.o());
        }
        return Res.code(405);
    }

    private Res upgrade(Req r, String m, String[] p) {
        if (p.length == 3 && p[1].equals("cu") && p[2].equals("update") && m.equals("POST")) {
            ObjectNode rel = b.release;
            if (rel == null) {
                return Res.ok(J.o("result", "success", "version", r.form("version") == null ? "" : r.form("version"), "forceUpdate", 0, "tips", "",
                        "url", "", "fileName", "", "totalSize", 0));
            }
            String file = J.s(rel, "fileName", "");
            return Res.ok(J.o("result", "success", "version", J.s(rel, "version", ""),
                    "forceUpdate", J.l(rel, "forceUpdate", 0), "tips", J.s(rel, "tips", ""),
                    "url", "https://" + r.host + "/upgrade/files/" + file, "fileName", file,
                    "totalSize", b.releaseFile.length));
        }
        if (p.length == 3 && p[1].equals("files") && m.equals("GET") && b.release != null
                && p[2].equals(J.s(b.release, "fileName", ""))) {
            return Res.bytes(200, b.releaseFile, "application/vnd.android.package-archive");
        }
        return Res.code(404);
    }
}
