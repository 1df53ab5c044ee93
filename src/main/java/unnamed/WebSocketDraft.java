package unnamed;

import org.java_websocket.drafts.Draft_6455;

/**
 * The WebSocket protocol version the push socket speaks (RFC 6455).
 */
public class WebSocketDraft extends Draft_6455 {

    public WebSocketDraft() {
        super();
    }
}
