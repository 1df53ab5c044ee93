package unnamed;

/**
 * SIP account flags for the registration-failure report. Whether SIP is registered is
 * PhoneCallApplication.isRegistered.
 */
public final class SipStats {

    /** Set once the server has handed out a SIP account. */
    public static boolean accountFetched;

    private SipStats() {
    }
}
