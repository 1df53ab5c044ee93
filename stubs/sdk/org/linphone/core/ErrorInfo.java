/*
 * Stand-in for the linphone SDK's org.linphone.core.ErrorInfo: the SIP status code and reason of
 * a failed call, as set by the engine stand-in.
 */
package org.linphone.core;

public final class ErrorInfo {

    private final int protocolCode;
    private final String phrase;
    private final String details;

    public ErrorInfo(int protocolCode, String phrase, String details) {
        this.protocolCode = protocolCode;
        this.phrase = phrase;
        this.details = details;
    }

    public int getProtocolCode() {
        return protocolCode;
    }

    public String getPhrase() {
        return phrase;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return protocolCode + " " + phrase;
    }
}
