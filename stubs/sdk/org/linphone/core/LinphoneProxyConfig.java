/*
 * Stand-in for the linphone SDK's org.linphone.core.LinphoneProxyConfig: one SIP account of the
 * engine stand-in (identity, proxy, registration flag and registration state).
 */
package org.linphone.core;

public final class LinphoneProxyConfig {

    private String identity;
    private String proxy;
    private String route;
    private boolean registerEnabled;
    private String contactParameters;
    private volatile LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

    LinphoneProxyConfig(String identity, String proxy, String route, boolean registerEnabled) {
        this.identity = identity;
        this.proxy = proxy;
        this.route = route;
        this.registerEnabled = registerEnabled;
    }

    public synchronized String getIdentity() {
        return identity;
    }

    /**
     * This setter and the others here take effect at once; in the SDK, changes to a proxy config
     * are applied only when done() follows edit().
     */
    public synchronized void setIdentity(String identity) {
        this.identity = identity;
    }

    /** The domain part of the identity. */
    public synchronized String getDomain() {
        return LinphoneAddress.parse(identity).getDomain();
    }

    public synchronized String getProxy() {
        return proxy;
    }

    public synchronized void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public synchronized String getRoute() {
        return route;
    }

    public synchronized void enableRegister(boolean enable) {
        this.registerEnabled = enable;
    }

    public synchronized boolean registerEnabled() {
        return registerEnabled;
    }

    public synchronized void setContactParameters(String params) {
        this.contactParameters = params;
    }

    public synchronized String getContactParameters() {
        return contactParameters;
    }

    public LinphoneCore.RegistrationState getState() {
        return state;
    }

    public boolean isRegistered() {
        return state == LinphoneCore.RegistrationState.RegistrationOk;
    }

    void setState(LinphoneCore.RegistrationState state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "LinphoneProxyConfig[" + identity + " via " + proxy + " " + state + "]";
    }
}
