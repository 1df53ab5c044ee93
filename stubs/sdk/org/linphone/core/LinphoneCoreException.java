/*
 * Stand-in for the linphone SDK's org.linphone.core.LinphoneCoreException (a checked exception
 * thrown by the engine stand-in).
 */
package org.linphone.core;

public class LinphoneCoreException extends Exception {

    public LinphoneCoreException() {
        super();
    }

    public LinphoneCoreException(String detailMessage) {
        super(detailMessage);
    }
}
