/*
 * Wraps one received library frame so callers can read its payload bytes without using the
 * library's frame type.
 */
package unnamed;

import java.nio.ByteBuffer;

import org.java_websocket.framing.Framedata;

/**
 * One received WebSocket frame.
 */
public final class WebSocketFrame {
    private final Framedata frame;

    WebSocketFrame(Framedata frame) {
        this.frame = frame;
    }

    public ByteBuffer getPayloadData() {
        return frame.getPayloadData();
    }
}
