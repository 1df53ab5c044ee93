/*
 * Stand-in for the linphone SDK's org.linphone.core.LinphoneAddress: a SIP address
 * ("Display" <sip:user@domain;params>) split into its parts.
 */
package org.linphone.core;

/**
 * Splits a SIP address into display name, user and domain; unlike the SDK, port and URI parameters
 * are not kept apart, so "u@h:5060;transport=tls" gives domain "h:5060" and asStringUriOnly
 * "sip:u@h:5060".
 */
public final class LinphoneAddress {

    private String displayName;
    private final String userName;
    private final String domain;

    public LinphoneAddress(String displayName, String userName, String domain) {
        this.displayName = displayName;
        this.userName = userName;
        this.domain = domain;
    }

    /**
     * Parses "sip:user@domain", "user@domain", "\"Name\" <sip:user@domain;transport=tls>" or a
     * bare user name (then the domain is null).
     */
    public static LinphoneAddress parse(String address) {
        String s = address.trim();
        String display = null;
        int lt = s.indexOf('<');
        if (lt >= 0) {
            display = s.substring(0, lt).trim();
            if (display.startsWith("\"") && display.endsWith("\"") && display.length() >= 2) {
                display = display.substring(1, display.length() - 1);
            }
            if (display.isEmpty()) {
                display = null;
            }
            int gt = s.indexOf('>', lt);
            s = s.substring(lt + 1, gt < 0 ? s.length() : gt);
        }
        if (s.startsWith("sips:")) {
            s = s.substring(5);
        } else if (s.startsWith("sip:")) {
            s = s.substring(4);
        }
        int semi = s.indexOf(';');
        if (semi >= 0) {
            s = s.substring(0, semi);
        }
        int at = s.indexOf('@');
        if (at < 0) {
            return new LinphoneAddress(display, s, null);
        }
        return new LinphoneAddress(display, s.substring(0, at), s.substring(at + 1));
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public String asStringUriOnly() {
        return "sip:" + userName + (domain == null ? "" : "@" + domain);
    }

    public String asString() {
        return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }

    @Override
    public String toString() {
        return asString();
    }
}
