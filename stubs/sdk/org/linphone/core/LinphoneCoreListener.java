/*
 * Stand-in for the linphone SDK's org.linphone.core.LinphoneCoreListener: the events the engine
 * stand-in (LinphoneCoreImpl) reports to the app's CallManager.
 */
package org.linphone.core;

public interface LinphoneCoreListener {

    void globalState(LinphoneCore core, LinphoneCore.GlobalState state, String message);

    void callState(LinphoneCore core, LinphoneCall call, LinphoneCall.State state, String message);

    void registrationState(LinphoneCore core, LinphoneProxyConfig proxyConfig,
                           LinphoneCore.RegistrationState state, String message);
}
