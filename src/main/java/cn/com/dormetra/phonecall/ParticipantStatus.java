package cn.com.dormetra.phonecall;

/**
 * The friend relation with a contact, stored as its int status. Bits: 0x01 I sent the request,
 * 0x02 I received it, 0x10 we are friends, 0x100 nothing left for me to do (no badge), 0x200 the
 * peer removed me.
 */
public enum ParticipantStatus {
    /** A friend from the server's contact list. */
    ACCEPTED(0x110),
    SEND_PENDING(0x101),
    SEND_ACCEPTED(0x111),
    RECV_PENDING_UNREAD(0x002),
    RECV_PENDING_READ(0x102),
    RECV_ACCEPTED(0x112),
    PEER_REMOVED(0x301);

    public final int status;

    ParticipantStatus(int status) {
        this.status = status;
    }

    /** Null for -1 (no relation) or any unknown code. */
    public static ParticipantStatus fromCode(int code) {
        for (ParticipantStatus s : values()) {
            if (s.status == code) {
                return s;
            }
        }
        return null;
    }

    public boolean isFriend() {
        return (status & 0x10) != 0;
    }

    public boolean isBound() {
        return isFriend();
    }

    /** A request I sent that is not accepted: an accepted one is not outgoing. */
    public boolean isOutgoing() {
        return (status & 0x11) == 0x01;
    }

    /** A request I received, or a friend: nothing waits on the peer (新的朋友 shows no waiting text). */
    public boolean isIncoming() {
        return (status & 0x12) != 0;
    }

    /** An incoming request still waiting for my acceptance. */
    public boolean isAwaitingAcceptance() {
        return isIncoming() && !isFriend();
    }

    /** No code asks for the request texts: under a pending request's accept button they would stay once accepted. */
    public boolean isInviter() {
        return false;
    }

    public boolean isRejected() {
        return (status & 0x200) != 0;
    }

    /** No relation left to show: the peer removed me, so the row offers to ask again. */
    public boolean isHidden() {
        return isRejected();
    }

    public boolean isActive() {
        return isFriend();
    }
}
