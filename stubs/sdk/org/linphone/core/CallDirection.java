/*
 * Stand-in for the linphone SDK's org.linphone.core.CallDirection. The app compares toString()
 * with "CallOutgoing" and "Callincoming".
 */
package org.linphone.core;

public final class CallDirection {

    public static final CallDirection Outgoing = new CallDirection("CallOutgoing");
    public static final CallDirection Incoming = new CallDirection("Callincoming");

    private final String name;

    private CallDirection(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
