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

    public boolean isIncoming() {
        return (status & 0x02) != 0;
    }

    /** An incoming request still waiting for my acceptance. */
    public boolean isAccepted() {
        return isIncoming() && !isFriend();
    }

    public boolean isInviter() {
        return isAccepted();
    }

    public boolean isRejected() {
        return (status & 0x200) != 0;
    }

    /** No request status to show: a friend, unless by a request I received. */
    public boolean isHidden() {
        return isFriend() && !isIncoming();
    }

    public boolean isActive() {
        return isFriend();
    }
}
