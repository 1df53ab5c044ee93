package unnamed;

import java.net.URI;

import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The push socket's base: an org.java-websocket client whose open and fragment hooks take the
 * forms PushClient overrides.
 */
public abstract class WebSocketClient extends org.java_websocket.client.WebSocketClient {

    public WebSocketClient(URI uri, WebSocketDraft draft) {
        super(uri, draft);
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
