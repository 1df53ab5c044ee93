package unnamed;

import java.net.URI;

import org.java_websocket.WebSocket.READYSTATE;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The push socket's base: an org.java-websocket client whose open and fragment hooks take the
 * forms PushClient overrides.
 */
public abstract class WebSocketClient extends org.java_websocket.client.WebSocketClient {

    private static final ThreadLocal<Boolean> READ_THREAD = new ThreadLocal<>();

    private volatile boolean connectCalled;

    public WebSocketClient(URI uri, WebSocketDraft draft) {
        super(uri, draft);
    }

    @Override
    public void connect() {
        connectCalled = true;
        super.connect();
    }

    /** The library runs this on the thread that reads the socket and delivers every message. */
    @Override
    public void run() {
        READ_THREAD.set(Boolean.TRUE);
        super.run();
    }

    /** Whether the caller is a socket's read thread, which must not wait for a reply. */
    public static boolean isReadThread() {
        return READ_THREAD.get() != null;
    }

    /** Also true between connect() and the handshake, where the library's own flag is still false. */
    @Override
    public boolean isConnecting() {
        return super.isConnecting() || (connectCalled && getReadyState() == READYSTATE.NOT_YET_CONNECTED);
    }

    @Override
    public final void onOpen(ServerHandshake handshake) {
        onOpen();
    }

    public abstract void onOpen();

    @Override
    public final void onFragment(Framedata frame) {
        onFragment(new WebSocketFrame(frame));
    }

    public void onFragment(WebSocketFrame fragment) {
    }
}
