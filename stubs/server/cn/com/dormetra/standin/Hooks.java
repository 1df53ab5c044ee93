// Test stand-in for the app's backend (stubs/server): the hooks under /test/ that only tests use:
// act as another user through the same handlers, create people, boxes, orders, PC login keys,
// QR codes, open groups and a newer release, push any event, and read the state and SMS codes.
//   GET  /test/sms?mobile=M          -> {mobile, code}: the last code "sent" to M
//   POST /test/users {mobile?, nickname?, name?}          -> {userID, account, token} (existing mobile: that person)
//   POST /test/devices {sn?, model?, nickname?, admin?, users?, uuid?, ver?, ...device fields} -> {userID, sn}
//   POST /test/orders {oid?, order?:{...}, devices?:[{sn, model, ...}]}               -> {oid, devices}
//   POST /test/pc                    -> {qrkey, pcId, qrid}: a PC waiting for a login, and its QR code
//   POST /test/pc/{qrkey}/logout     -> the PC logs out (pclogout_status_req to its user)
//   POST /test/qrcodes {content, ttl?, unit?}              -> {id} (ttl 0: already expired)
//   POST /test/groups {name?, owner?, invite?, open? (true), sys?, members?} -> {groupid, open_id, owner}
//   POST /test/release {version?, forceUpdate?, tips?, fileName?, size?}       -> the release now offered
//   POST /test/as/{uid} {method, path, body?}             -> {code, body}: a request made as that user
//   POST /test/push/{uid} {name, fields?, from?}           -> any event to that user
//   GET|DELETE /test/queue/{uid}     -> the events kept for that user while offline (DELETE takes them out)
//   GET  /test/state                 -> users (friends, requests, box logs), groups, confs, PCs, orders, feedback, logs
//   POST /test/sip/{uid}?conf=C&up=U&video=V -> the SIP stand-in's report: that user's call to conference C
//                                       came up (U true) or ended, as the media server tells the backend
package cn.com.dormetra.standin;

import cn.com.dormetra.standin.Backend.Group;
import cn.com.dormetra.standin.Backend.Member;
import cn.com.dormetra.standin.Backend.Pc;
import cn.com.dormetra.standin.Backend.Req;
import cn.com.dormetra.standin.Backend.Res;
import cn.com.dormetra.standin.Backend.User;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Hooks {
    private final Backend b;

    Hooks(Backend b) {
        this.b = b;
    }

    Res handle(Req r, String m, String[] p) {
        String what = p.length > 1 ? p[1] : "";
        long id = p.length > 2 ? Api.parse(p[2]) : -1;
        JsonNode body = r.body;
        switch (what) {
            case "sms": {
                String mobile = r.q("mobile");
                String code = mobile == null ? null : b.lastSms.get(mobile);
                return code == null ? Res.code(404) : Res.ok(J.o("mobile", mobile, "code", code));
            }
            case "state":
                return Res.ok(b.snapshot());
            case "users": {
                String mobile = J.s(body, "mobile", "00860000" + b.digits(7));
                User u = b.person(mobile) != null ? b.person(mobile) : b.newPerson(mobile);
                u.nickname = J.s(body, "nickname", u.nickname);
                u.name = J.s(body, "name", u.name);
                return Res.ok(J.o("userID", u.id, "account", u.account, "token", b.tokenOf(u)));
            }
            case "devices": {
                User d = device(body);
                return Res.ok(J.o("userID", d.id, "sn", d.sn));
            }
            case "orders": {
                String oid = J.s(body, "oid", "O" + b.digits(9));
                ObjectNode order = J.o("oid", oid, "user", "", "mobile", "", "amount", "0",
                        "otime", String.valueOf(System.currentTimeMillis() / 1000), "rec_address", "", "rec_name", "",
                        "rec_phone", "");
                if (body != null && body.get("order") instanceof ObjectNode) {
                    order.setAll((ObjectNode) body.get("order"));
                    order.put("oid", oid);
                }
                List<Long> ids = new ArrayList<>();
                JsonNode devices = body == null ? null : body.get("devices");
                if (devices == null || !devices.isArray() || devices.size() == 0) {
                    devices = J.a(List.of(J.o()));
                }
                for (JsonNode dn : devices) {
                    User d = device(dn);
                    d.extra.put("oid", oid);
                    ids.add(d.id);
                }
                b.orders.put(oid, order);
                b.orderDevices.put(oid, ids);
                return Res.ok(J.o("oid", oid, "devices", J.a(ids)));
            }
            case "pc": {
                if (p.length == 4 && p[3].equals("logout")) {
                    Pc pc = b.pcs.get(p[2]);
                    if (pc == null) {
                        return Res.code(404);
                    }
                    if (pc.loggedIn) {
                        pc.loggedIn = false;
                        b.push(pc.user, "mx.userdefined.pclogout_status_req", J.o(), pc.pcId);
                    }
                    return Res.ok(J.o());
                }
                Pc pc = new Pc();
                pc.qrKey = "QK" + b.digits(12);
                pc.pcId = b.nextDevice++;
                b.pcs.put(pc.qrKey, pc);
                String qr = b.api.newQr(J.o("plat", "PC", "qrkey", pc.qrKey, "action", "login"), 1, "day");
                return Res.ok(J.o("qrkey", pc.qrKey, "pcId", pc.pcId, "qrid", qr));
            }
            case "qrcodes":
                return Res.ok(J.o("id", b.api.newQr(body == null ? null : body.get("content"),
                        J.l(body, "ttl", 1), J.s(body, "unit", "day"))));
            case "groups": {
                User owner = b.user(J.l(body, "owner", -1));
                if (owner == null) {
                    owner = b.newPerson("00860000" + b.digits(7));
                }
                Group g = b.api.newGroup(J.s(body, "name", ""), J.s(body, "invite", "free"), owner.id);
                if (J.b(body, "open", true)) {
                    g.openId = "OG" + b.digits(8);
                }
                g.sys = J.b(body, "sys", false);
                for (long m2 : J.ids(body, "members")) {
                    if (b.user(m2) != null) {
                        g.members.put(m2, new Member());
                    }
                }
                return Res.ok(J.o("groupid", g.id, "open_id", g.openId, "owner", owner.id));
            }
            case "release": {
                b.release = J.o("version", J.s(body, "version", "9.9.9.9"), "forceUpdate", J.l(body, "forceUpdate", 0),
                        "tips", J.s(body, "tips", ""), "fileName", J.s(body, "fileName", "update.apk"));
                b.releaseFile = new byte[(int) J.l(body, "size", 4096)];
                b.rnd.nextBytes(b.releaseFile);
                return Res.ok(b.release);
            }
            case "as": {
                User u = b.user(id);
                if (u == null) {
                    return Res.code(404);
                }
                Req as = new Req();
                as.method = J.s(body, "method", "GET");
                QueryStringDecoder d = new QueryStringDecoder(J.s(body, "path", "/"));
                as.path = d.path();
                as.query = d.parameters();
                as.body = body != null && J.has(body, "body") ? body.get("body") : null;
                as.host = r.host;
                as.caller = u;
                Res res = b.api.handle(as);
                return Res.ok(J.o("code", res.code, "body", res.json));
            }
            case "push": {
                if (b.user(id) == null) {
                    return Res.code(404);
                }
                ObjectNode fields = body != null && body.get("fields") instanceof ObjectNode
                        ? ((ObjectNode) body.get("fields")).deepCopy() : J.o();
                long from = J.l(body, "from", -1);
                b.push(id, J.s(body, "name", ""), fields, from > 0 ? from : null);
                return Res.ok(J.o());
            }
            case "queue":
                return Res.ok(b.queue(id, m.equals("DELETE")));
            case "sip":
                return b.user(id) == null ? Res.code(404) : b.api.sipCall(r.q("conf"), b.user(id),
                        "true".equals(r.q("up")), "true".equals(r.q("video")), r.host);
            default:
                return Res.code(404);
        }
    }

    /** A box from {sn, model, nickname, admin, users, uuid, ver, ...order and express fields}. */
    private User device(JsonNode n) {
        User d = b.newDevice(J.s(n, "sn", "SN" + b.digits(10)), J.s(n, "model", "MX-BOX"));
        d.nickname = J.s(n, "nickname", "box" + d.sn.substring(Math.max(0, d.sn.length() - 4)));
        d.name = J.s(n, "name", d.nickname);
        d.uuid = J.s(n, "uuid", "");
        d.ver = J.s(n, "ver", "");
        d.admin = J.l(n, "admin", -1);
        for (long u : J.ids(n, "users")) {
            d.users.add(u);
        }
        if (n != null) {
            for (Map.Entry<String, JsonNode> e : n.properties()) {
                if (!List.of("sn", "model", "nickname", "name", "uuid", "ver", "admin", "users").contains(e.getKey())) {
                    d.extra.set(e.getKey(), e.getValue());
                }
            }
        }
        return d;
    }
}
