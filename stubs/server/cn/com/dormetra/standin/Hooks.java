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
//   POST /test/im/{uid} {to | group, text | image | audio}  -> {}: that person sends a text, or an image or voice
//                                       (AMR) file of this machine, from their own IM core in the loopback, to the user
//                                       `to` or into the group
//   POST /test/call/{uid} {to, video?}   -> {confId}: that person calls the user `to` (a conference with them,
//                                       then the call rings on the app's SIP engine)
//   POST /test/hangup/{uid}          -> {}: that person hangs up the call of /test/call, before or after the answer
//   POST /test/refuse/{uid} {code?}  -> {confId}: that person, called by the user, declines (603, the default) or is
//                                       busy (486): the user's call to their conference fails with that SIP status
//   POST /test/sip/{uid}?conf=C&up=U&video=V -> the SIP stand-in's report: that user's call to conference C
//                                       came up (U true) or ended, as the media server tells the backend
package cn.com.dormetra.standin;

import cn.com.dormetra.standin.Backend.Conf;
import cn.com.dormetra.standin.Backend.Group;
import cn.com.dormetra.standin.Backend.Member;
import cn.com.dormetra.standin.Backend.Pc;
import cn.com.dormetra.standin.Backend.Req;
import cn.com.dormetra.standin.Backend.Res;
import cn.com.dormetra.standin.Backend.User;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.phonecall.CallManager;

import android.media.MediaPlayer;
import android.net.Uri;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.YWLoginParam;
import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCoreImpl;

import unnamed.Conference;

final class Hooks {
    private final Backend b;
    /** The IM core of each person who sent through /test/im, and the call each person made through /test/call. */
    private final Map<Long, YWIMCore> imCores = new ConcurrentHashMap<>();
    private final Map<Long, LinphoneCall> calls = new ConcurrentHashMap<>();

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
                Res res = act(u, J.s(body, "method", "GET"), J.s(body, "path", "/"),
                        body != null && J.has(body, "body") ? body.get("body") : null, r.host);
                return Res.ok(J.o("code", res.code, "body", res.json));
            }
            case "im":
                return b.user(id) == null ? Res.code(404) : im(id, body);
            case "call": {
                User u = b.user(id);
                long to = J.l(body, "to", -1);
                if (u == null || b.user(to) == null) {
                    return Res.code(404);
                }
                boolean video = J.b(body, "video", false);
                String confId = J.s(act(u, "POST", "/api/confs", J.o("type", 1, "videoConf", video, "mode", "FreeSpeak",
                        "members", J.a(List.of(String.valueOf(to)))), r.host).json, "id", "");
                // the media server calls the user once the backend has told the app of the conference
                for (int i = 0; i < 100 && Conference.getOrCreateConf(confId, false) == null; i++) {
                    sleep(50);
                }
                calls.put(id, ((LinphoneCoreImpl) CallManager.getCore()).simulateIncomingCall("srv", confId, video));
                return Res.ok(J.o("confId", confId));
            }
            case "hangup": {
                LinphoneCall call = calls.remove(id);
                if (call == null) {
                    return Res.code(404);
                }
                act(b.user(id), "DELETE", "/api/confs/" + call.getRemoteAddress().getDisplayName(), null, r.host);
                // the media server drops the leg after the backend's notice, on which the app ends the call itself
                for (int i = 0; i < 100 && !call.isEnded(); i++) {
                    sleep(50);
                }
                ((LinphoneCoreImpl) CallManager.getCore()).remoteHangup(call);
                return Res.ok(J.o());
            }
            case "refuse": {
                LinphoneCall call = CallManager.getCore().getCurrentCall();
                Conf c = call == null || call.getDirection() != CallDirection.Outgoing ? null
                        : b.confs.get(call.getRemoteAddress().getUserName());
                ObjectNode mem = c == null ? null : c.members.get(id);
                if (mem == null) {
                    return Res.code(404);
                }
                int code = (int) J.l(body, "code", 603);
                mem.put("cause", code == 486 ? "USER_BUSY" : "CALL_REJECTED");
                ((LinphoneCoreImpl) CallManager.getCore()).remoteError(call, code, J.s(mem, "cause", ""));
                return Res.ok(J.o("confId", c.id));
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

    /** A request to the backend made as that user, through the same handlers as the app's. */
    private Res act(User u, String method, String path, JsonNode body, String host) {
        Req as = new Req();
        as.method = method;
        QueryStringDecoder d = new QueryStringDecoder(path);
        as.path = d.path();
        as.query = d.parameters();
        as.body = body;
        as.host = host;
        as.caller = u;
        return b.api.handle(as);
    }

    /** The person sends from their own IM core (signed in on first use), as the app's peers do. */
    private Res im(long from, JsonNode body) {
        YWIMCore core = imCores.computeIfAbsent(from, k -> {
            YWIMCore c = YWAPI.createIMCore(Api.tpUser(b.user(k)), "YOUR_OPENIM_APP_KEY");
            c.getLoginService().login(YWLoginParam.createLoginParam(Api.tpUser(b.user(k)), ""), null);
            return c;
        });
        Group g = b.groups.get(J.s(body, "group", ""));
        User to = b.user(J.l(body, "to", -1));
        if (g == null && to == null) {
            return Res.code(404);
        }
        YWConversation conv = g != null ? core.getConversationService().getTribeConversation(Long.parseLong(g.tpChatId))
                : core.getConversationService().getConversationByUserId(Api.tpUser(to));
        YWMessage message;
        if (J.has(body, "image")) {
            File image = new File(J.s(body, "image", ""));
            BufferedImage img;
            try {
                img = ImageIO.read(image);
            } catch (Exception e) {
                img = null;
            }
            if (img == null) {
                return Res.of(400, J.o("msg", "not an image: " + image));
            }
            String name = image.getName();
            message = YWMessageChannel.createImageMessage(image.getPath(), image.getPath(), img.getWidth(), img.getHeight(),
                    (int) image.length(), name.substring(name.lastIndexOf('.') + 1),
                    YWEnum.SendImageResolutionType.ORIGINAL_IMAGE);
        } else if (J.has(body, "audio")) {
            // its length as the host's media player reads it from the file
            File audio = new File(J.s(body, "audio", ""));
            MediaPlayer player = MediaPlayer.create(PhoneCallApplication.getInstance(), Uri.fromFile(audio));
            if (player == null) {
                return Res.of(400, J.o("msg", "not a voice file: " + audio));
            }
            message = YWMessageChannel.createAudioMessage(audio.getPath(), Math.round(player.getDuration() / 1000f),
                    (int) audio.length(), "amr");
            player.release();
        } else {
            message = YWMessageChannel.createTextMessage(J.s(body, "text", ""));
        }
        final String[] error = new String[1];
        final CountDownLatch sent = new CountDownLatch(1);
        conv.getMessageSender().sendMessage(message, 120, new IWxCallback() {
            @Override
            public void onSuccess(Object... result) {
                sent.countDown();
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onError(int code, String info) {
                error[0] = info;
                sent.countDown();
            }
        });
        try {
            sent.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return error[0] == null ? Res.ok(J.o()) : Res.of(500, J.o("msg", error[0]));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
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
