package unnamed;

/**
 * The draft each new push connection is made with.
 */
public final class DefaultWebSocketDraft extends WebSocketDraft {

    public DefaultWebSocketDraft() {
        super();
    }
}
