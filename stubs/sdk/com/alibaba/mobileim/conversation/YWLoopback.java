/*
 * Stand-in for the Alibaba mobileim (OpenIM) SDK, which cannot be had here: the in-process
 * loopback that plays the IM server for every core made in this process. Written for this project
 * from the app's callers; not part of the SDK's API (plumbing of the stand-in).
 *
 * - Cores register by user id (the user of their last login).
 *   A message sent by one core is kept in the server-side history of
 *   its conversation and pushed to every other logged-in core concerned (P2P: the target's cores
 *   and the sender's other devices; tribe: every other logged-in core, since membership lives in
 *   the app's backend). The sending core itself gets no push. A P2P message for a user none of
 *   whose cores is logged in is kept, and pushed to that user's core after its next login.
 * - Every callback and push is posted to the main looper.
 * - Media are "uploaded" by copying them into <cache>/yw-loopback (or the folder already in use when
 *   the app's first login comes) and served over HTTP on 127.0.0.1 (JDK HttpServer, started on first use).
 */
package com.alibaba.mobileim.conversation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.mobileim.IYWP2PPushListener;
import com.alibaba.mobileim.IYWTribePushListener;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.YWContactFactory;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.login.YWLoginState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class YWLoopback {
    private static final YWLoopback INSTANCE = new YWLoopback();

    private volatile File mediaDir;
    private final List<CoreConversations> cores = new CopyOnWriteArrayList<>();
    // Server-side history: "p2p:<a>|<b>" (ids sorted) or "tribe:<id>" -> messages, oldest first.
    private final Map<String, List<YWMessage>> history = new HashMap<>();
    // P2P messages kept for a user who had no logged-in core: user id -> messages, oldest first.
    private final Map<String, List<YWMessage>> kept = new HashMap<>();
    private long lastMsgId;
    private HttpServer server;

    private YWLoopback() {
    }

    /** YWAPI.init: media go to the application's cache directory, unless media were stored before it. */
    public static void init(Context context) {
        if (context != null && INSTANCE.mediaDir == null) {
            INSTANCE.mediaDir = new File(context.getCacheDir(), "yw-loopback");
        }
    }

    /** A new core joins the loopback; returns its conversation service. */
    public static IYWConversationService attach(YWIMCore core, String userId, String appKey) {
        CoreConversations service = new CoreConversations(core, userId, appKey);
        INSTANCE.cores.add(service);
        return service;
    }

    /** A login signs the core in as the user it names (the server knows a client by its login). */
    public static void signIn(IYWConversationService service, String userId) {
        ((CoreConversations) service).userId = userId;
    }

    /** After a login: pushes the P2P messages kept for the core's user (each push is posted). */
    public static void handOver(IYWConversationService service) {
        CoreConversations receiver = (CoreConversations) service;
        List<YWMessage> messages;
        synchronized (INSTANCE) {
            messages = INSTANCE.kept.remove(receiver.userId);
        }
        if (messages == null) {
            return;
        }
        for (YWMessage m : messages) {
            LoopConversation view = receiver.p2p(m.getAuthorUserId());
            YWMessage copy = m.inConversation(view.id);
            view.appendLoaded(copy);
            receiver.pushP2P(YWContactFactory.createAPPContactImpl(m.getAuthorUserId(), receiver.appKey), copy);
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private synchronized long nextMsgId() {
        long id = Math.max(System.currentTimeMillis() * 1000, lastMsgId + 1);
        lastMsgId = id;
        return id;
    }

    private synchronized List<YWMessage> historyOf(String key) {
        List<YWMessage> list = history.get(key);
        if (list == null) {
            list = new ArrayList<>();
            history.put(key, list);
        }
        return list;
    }

    private synchronized List<YWMessage> snapshot(String key) {
        return new ArrayList<>(historyOf(key));
    }

    // ---------------------------------------------------------------------------------------
    // Sending and delivery

    void send(final CoreConversations sender, final LoopConversation conversation, YWMessage message,
              final IWxCallback callback) {
        String error = null;
        if (sender.core.getLoginState() != YWLoginState.success) {
            error = "not logged in";
        } else if (conversation.type == YWConversationType.Tribe && conversation.tribeId <= 0) {
            error = "no tribe";
        }
        if (error != null) {
            final String info = error;
            post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onError(-1, info);
                    }
                }
            });
            return;
        }

        long msgId = nextMsgId();
        YWMessage sent;
        try {
            // Media are copied to this device's disk and served from this device, so the URLs
            // written into messages resolve only on this device, whereas the SDK uploads media to
            // its servers.
            sent = upload(message, msgId, sender.userId, conversation.id);
        } catch (final IOException e) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onError(-1, String.valueOf(e));
                    }
                }
            });
            return;
        }
        synchronized (this) {
            historyOf(conversation.historyKey()).add(sent);
        }
        conversation.appendLoaded(sent);

        IYWContact author = YWContactFactory.createAPPContactImpl(sender.userId, sender.appKey);
        boolean reached = false;
        // Delivery reaches only cores made in this same process, so other processes and other
        // devices receive nothing, unlike the SDK, which delivers through its servers over the
        // network.
        for (CoreConversations receiver : cores) {
            if (receiver == sender || receiver.core.getLoginState() != YWLoginState.success) {
                continue;
            }
            if (conversation.type == YWConversationType.P2P) {
                String peer = conversation.peerUserId;
                String viewerPeer;
                if (receiver.userId.equals(peer)) {
                    viewerPeer = sender.userId;
                    reached = true;
                } else if (receiver.userId.equals(sender.userId)) {
                    viewerPeer = peer;      // another device of the sender
                } else {
                    continue;
                }
                LoopConversation view = receiver.p2p(viewerPeer);
                YWMessage copy = sent.inConversation(view.id);
                view.appendLoaded(copy);
                receiver.pushP2P(author, copy);
            } else {
                LoopConversation view = receiver.tribe(conversation.tribeId);
                YWMessage copy = sent.inConversation(view.id);
                view.appendLoaded(copy);
                receiver.pushTribe(view.tribe, copy);
            }
        }
        if (conversation.type == YWConversationType.P2P && !reached) {
            synchronized (this) {
                kept.computeIfAbsent(conversation.peerUserId, x -> new ArrayList<>()).add(sent);
            }
        }

        // Success is reported once the message is in this process's history and pushes are queued;
        // there is no network round trip, so the callback never waits on a server as it does in
        // the SDK.
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /** The message as the server keeps it: id, author, time, media replaced by their URLs. */
    private YWMessage upload(YWMessage m, long msgId, String author, String conversationId) throws IOException {
        long now = System.currentTimeMillis();
        switch (m.getSubType()) {
            case YWMessage.IMAGE: {
                String ext = m.format == null ? "jpg" : m.format;
                String url = store(m.localPath, msgId + "." + ext);
                String thumbUrl = m.localThumbPath == null || m.localThumbPath.equals(m.localPath)
                        ? url : store(m.localThumbPath, msgId + "_thumb." + ext);
                return new YWMessage(msgId, author, YWMessage.IMAGE, conversationId, now, url,
                        new YWMessageBody(thumbUrl, m.getMessageBody().getSummary(), null));
            }
            case YWMessage.AUDIO: {
                String ext = m.format == null ? "amr" : m.format;
                String name = msgId + "." + ext;
                File stored = new File(mediaDir(), name);
                String url = store(m.localPath, name) + "?filename=" + name + "&suffix=." + ext
                        + "&duration=" + m.durationSeconds + "&mediaSize=" + stored.length();
                return new YWMessage(msgId, author, YWMessage.AUDIO, conversationId, now, url,
                        new YWMessageBody(url, m.getMessageBody().getSummary(), null));
            }
            default:
                return new YWMessage(msgId, author, m.getSubType(), conversationId, now, m.getContent(),
                        m.getMessageBody());
        }
    }

    private File mediaDir() {
        File dir = mediaDir;
        if (dir == null) {
            dir = new File(System.getProperty("java.io.tmpdir"), "yw-loopback");
            mediaDir = dir;
        }
        dir.mkdirs();
        return dir;
    }

    private String store(String localPath, String name) throws IOException {
        File target = new File(mediaDir(), name);
        try (InputStream in = new FileInputStream(localPath); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
        return "http://127.0.0.1:" + port() + "/yw/" + name;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    private synchronized int port() throws IOException {
        if (server == null) {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.createContext("/yw/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    String path = exchange.getRequestURI().getPath();
                    File file = new File(mediaDir(), path.substring(path.lastIndexOf('/') + 1));
                    if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()) {
                        exchange.sendResponseHeaders(404, -1);
                        exchange.close();
                        return;
                    }
                    exchange.sendResponseHeaders(200, file.length());
                    try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
                        copy(in, out);
                    }
                }
            });
            s.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "yw-loopback-http");
                    t.setDaemon(true);
                    return t;
                }
            }));
            s.start();
            server = s;
        }
        return server.getAddress().getPort();
    }

    // ---------------------------------------------------------------------------------------
    // One core's conversations

    static final class CoreConversations implements IYWConversationService {
        final YWIMCore core;
        volatile String userId;
        final String appKey;
        private final List<IYWP2PPushListener> p2pListeners = new CopyOnWriteArrayList<>();
        private final List<IYWTribePushListener> tribeListeners = new CopyOnWriteArrayList<>();
        private final Map<String, LoopConversation> conversations = new HashMap<>();

        CoreConversations(YWIMCore core, String userId, String appKey) {
            this.core = core;
            this.userId = userId;
            this.appKey = appKey;
        }

        synchronized LoopConversation p2p(String peerUserId) {
            String id = "p2p:" + peerUserId;
            LoopConversation c = conversations.get(id);
            if (c == null) {
                c = new LoopConversation(this, id, YWConversationType.P2P, peerUserId, 0);
                conversations.put(id, c);
            }
            return c;
        }

        synchronized LoopConversation tribe(long tribeId) {
            String id = "tribe:" + tribeId;
            LoopConversation c = conversations.get(id);
            if (c == null) {
                c = new LoopConversation(this, id, YWConversationType.Tribe, null, tribeId);
                conversations.put(id, c);
            }
            return c;
        }

        void pushP2P(final IYWContact author, final YWMessage message) {
            post(new Runnable() {
                @Override
                public void run() {
                    for (IYWP2PPushListener l : p2pListeners) {
                        l.onPushMessage(author, Collections.singletonList(message));
                    }
                }
            });
        }

        void pushTribe(final YWTribe tribe, final YWMessage message) {
            post(new Runnable() {
                @Override
                public void run() {
                    for (IYWTribePushListener l : tribeListeners) {
                        l.onPushMessage(tribe, Collections.singletonList(message));
                    }
                }
            });
        }

        @Override
        public void addP2PPushListener(IYWP2PPushListener listener) {
            p2pListeners.add(listener);
        }

        @Override
        public void addTribePushListener(IYWTribePushListener listener) {
            tribeListeners.add(listener);
        }

        @Override
        public YWConversationCreater getConversationCreater() {
            return new YWConversationCreater() {
                @Override
                public YWConversation createConversationIfNotExist(IYWContact contact) {
                    return p2p(contact.getUserId());
                }

                @Override
                public YWConversation createTribeConversation(long tribeId) {
                    return tribe(tribeId);
                }
            };
        }

        @Override
        public YWConversation getConversationByUserId(String peerUserId) {
            return p2p(peerUserId);
        }

        @Override
        public YWConversation getTribeConversation(long tribeId) {
            return tribe(tribeId);
        }

        @Override
        public synchronized YWConversation getConversationByConversationId(String conversationId) {
            LoopConversation c = conversations.get(conversationId);
            if (c == null && conversationId != null) {
                if (conversationId.startsWith("p2p:")) {
                    c = p2p(conversationId.substring(4));
                } else if (conversationId.startsWith("tribe:")) {
                    try {
                        c = tribe(Long.parseLong(conversationId.substring(6)));
                    } catch (NumberFormatException e) {
                        c = null;
                    }
                }
            }
            return c;
        }
    }

    // ---------------------------------------------------------------------------------------
    // One conversation as one core sees it

    static final class LoopConversation extends YWConversation {
        final CoreConversations owner;
        final String id;
        final YWConversationType type;
        final String peerUserId;
        final long tribeId;
        final YWTribe tribe;
        private final YWConversationBody body;
        // The live list handed out by loadMessage, and how many history messages precede it.
        private List<YWMessage> loaded;
        private int loadedFrom;

        LoopConversation(CoreConversations owner, String id, YWConversationType type, String peerUserId, long tribeId) {
            this.owner = owner;
            this.id = id;
            this.type = type;
            this.peerUserId = peerUserId;
            this.tribeId = tribeId;
            if (type == YWConversationType.P2P) {
                this.tribe = null;
                this.body = new YWP2PConversationBody(YWContactFactory.createAPPContactImpl(peerUserId, owner.appKey));
            } else {
                this.tribe = new YWTribe(tribeId);
                this.body = new YWTribeConversationBody(tribe);
            }
        }

        String historyKey() {
            if (type == YWConversationType.Tribe) {
                return "tribe:" + tribeId;
            }
            String a = owner.userId, b = peerUserId;
            return a.compareTo(b) <= 0 ? "p2p:" + a + "|" + b : "p2p:" + b + "|" + a;
        }

        void appendLoaded(YWMessage message) {
            List<YWMessage> list;
            synchronized (this) {
                list = loaded;
            }
            if (list != null) {
                list.add(message);
            }
        }

        /** History as this core sees it: every message carries this conversation's id. */
        private List<YWMessage> viewOfHistory() {
            List<YWMessage> all = INSTANCE.snapshot(historyKey());
            List<YWMessage> view = new ArrayList<>(all.size());
            for (YWMessage m : all) {
                view.add(m.inConversation(id));
            }
            return view;
        }

        @Override
        public YWMessageSender getMessageSender() {
            return new YWMessageSender() {
                @Override
                public void sendMessage(YWMessage message, long timeoutSeconds, IWxCallback callback) {
                    INSTANCE.send(owner, LoopConversation.this, message, callback);
                }
            };
        }

        @Override
        public YWMessageLoader getMessageLoader() {
            return new YWMessageLoader() {
                @Override
                public List<YWMessage> loadMessage(int count, final IWxCallback callback) {
                    final List<YWMessage> list = Collections.synchronizedList(new ArrayList<YWMessage>());
                    synchronized (LoopConversation.this) {
                        loaded = list;
                    }
                    // History up to now goes in later; what is sent meanwhile is appended live.
                    final List<YWMessage> view = viewOfHistory();
                    final int from = Math.max(0, view.size() - count);
                    synchronized (LoopConversation.this) {
                        loadedFrom = from;
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            list.addAll(0, view.subList(from, view.size()));
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }
                    });
                    return list;
                }

                @Override
                public void loadMoreMessage(final IWxCallback callback) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            List<YWMessage> list;
                            int from;
                            synchronized (LoopConversation.this) {
                                list = loaded;
                                from = loadedFrom;
                                loadedFrom = Math.max(0, from - 20);
                            }
                            if (list != null && from > 0) {
                                List<YWMessage> view = viewOfHistory();
                                list.addAll(0, view.subList(Math.max(0, from - 20), from));
                            }
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }
                    });
                }
            };
        }

        @Override
        public YWConversationType getConversationType() {
            return type;
        }

        @Override
        public YWConversationBody getConversationBody() {
            return body;
        }

        @Override
        public String getConversationId() {
            return id;
        }
    }
}
