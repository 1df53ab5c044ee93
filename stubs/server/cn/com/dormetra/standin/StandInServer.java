// Test stand-in for the app's backend (stubs/server): one loopback port that takes TLS and plain
// connections alike and serves HTTP(S) and the push WebSocket at /push/subscribe, because the app
// derives its https and ws addresses from one host setting. Start it with start(port) from a test,
// or run main with a port (0 = a free one); it prints the port and the SMS codes it "sends".
// The certificate comes from the PKCS12 keystore named by -Dstandin.keystore
// (default target/standin.p12, password -Dstandin.storepass, default "changeit"). start sets
// -Dstandin.port to the bound port: the SIP stand-in reports calls to conferences there.
package cn.com.dormetra.standin;

import cn.com.dormetra.standin.Backend.Req;
import cn.com.dormetra.standin.Backend.Res;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.OptionalSslHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;

public final class StandInServer {
    private static final int MAX_BODY = 64 * 1024 * 1024;

    private static EventLoopGroup boss, workers;
    private static Channel server;

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in backend on port " + port);
        server.closeFuture().sync();
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with empty state; returns the bound port. */
    public static synchronized int start(int port) throws Exception {
        stop();
        final SslContext ssl = sslContext();
        final Backend b = new Backend();
        boss = new NioEventLoopGroup(1);
        workers = new NioEventLoopGroup();
        server = new ServerBootstrap().group(boss, workers).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new OptionalSslHandler(ssl), new HttpServerCodec(),
                                new HttpObjectAggregator(MAX_BODY),
                                new WebSocketServerProtocolHandler("/push/subscribe", null, true, MAX_BODY),
                                new WebSocketFrameAggregator(MAX_BODY), new Frames(b), new Requests(b));
                    }
                })
                .bind(InetAddress.getLoopbackAddress(), port).sync().channel();
        int bound = ((InetSocketAddress) server.localAddress()).getPort();
        System.setProperty("standin.port", String.valueOf(bound));
        return bound;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.close().syncUninterruptibly();
            boss.shutdownGracefully();
            workers.shutdownGracefully();
            server = null;
        }
    }

    private static SslContext sslContext() throws Exception {
        String file = System.getProperty("standin.keystore", "target/standin.p12");
        char[] pass = System.getProperty("standin.storepass", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        return SslContextBuilder.forServer(kmf).build();
    }

    /** Push socket frames. */
    private static final class Frames extends SimpleChannelInboundHandler<TextWebSocketFrame> {
        private final Backend b;

        Frames(Backend b) {
            this.b = b;
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
                b.opened(ctx.channel());
            }
            super.userEventTriggered(ctx, evt);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            b.closed(ctx.channel());
            super.channelInactive(ctx);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
            b.message(ctx.channel(), frame.text());
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }
    }

    /** Plain and TLS HTTP requests. */
    private static final class Requests extends SimpleChannelInboundHandler<FullHttpRequest> {
        private final Backend b;

        Requests(Backend b) {
            this.b = b;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest http) {
            Req r = new Req();
            r.method = http.method().name();
            QueryStringDecoder d = new QueryStringDecoder(http.uri());
            r.path = d.path();
            r.query = d.parameters();
            r.host = http.headers().get(HttpHeaderNames.HOST, r.host);
            r.auth = http.headers().get(HttpHeaderNames.AUTHORIZATION);
            r.contentType = http.headers().get(HttpHeaderNames.CONTENT_TYPE, "");
            r.raw = ByteBufUtil.getBytes(http.content());
            String text = new String(r.raw, StandardCharsets.UTF_8).trim();
            if (r.contentType.contains("json") || text.startsWith("{") || text.startsWith("[")) {
                r.body = J.parse(text);
            }
            Res res = b.handle(r);
            byte[] out = res.bytes != null ? res.bytes : res.json != null
                    ? res.json.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
            FullHttpResponse reply = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    HttpResponseStatus.valueOf(res.code), Unpooled.wrappedBuffer(out));
            if (res.code != 204) {
                reply.headers().set(HttpHeaderNames.CONTENT_TYPE, res.bytes != null ? res.type : "application/json;charset=utf-8");
                reply.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, out.length);
            }
            for (Map.Entry<String, String> e : res.headers.entrySet()) {
                reply.headers().set(e.getKey(), e.getValue());
            }
            boolean keepAlive = HttpUtil.isKeepAlive(http);
            if (keepAlive) {
                reply.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
                ctx.writeAndFlush(reply);
            } else {
                ctx.writeAndFlush(reply).addListener(ChannelFutureListener.CLOSE);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }
    }
}
