/*
 * Groups the callback interfaces for Linphone core events under one marker type, so any of them
 * can be handled as a PhoneListener. CombinedListener joins the call flag, call state and core
 * state callbacks and adds a status code callback and a registration callback that, unlike
 * RegistrationListener's, also carries a message.
 */
package cn.com.dormetra.phonecall;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public interface PhoneListener {
    public abstract interface CoreStateListener extends PhoneListener
    {
        public abstract void onGlobalStateChanged(LinphoneCore.GlobalState state,
                                                  String message);
    }
    public abstract interface CallStateListener extends PhoneListener
    {
        public abstract void onCallStateChanged(LinphoneCall call,
                                                LinphoneCall.State state,
                                                String message);
    }

    public abstract interface CallFlagListener extends PhoneListener
    {
        public abstract void onCallFlagChanged(LinphoneCall call,
                                               boolean isOnHold,
                                               String sipStatusString);
    }
    public abstract interface RegistrationListener extends PhoneListener
    {
        public abstract void onRegistrationChanged(LinphoneCore.RegistrationState state);
    }
    public abstract interface CombinedListener extends CallFlagListener,
            CallStateListener,
            CoreStateListener
    {
        public abstract void onStatusCode(String message, int code);

        public abstract void onRegistrationStateChanged(LinphoneCore.RegistrationState state,
                                                        String message);
    }
    /**
     * Declares no methods; it only scopes the AudioRoute values for earpiece, speaker and
     * Bluetooth.
     */
    public abstract interface AudioRouteHolder extends PhoneListener
    {
        public static enum AudioRoute
        {
            EARPIECE,  SPEAKER,  BLUETOOTH;
        }
    }
    /**
     * Adds no methods to PhoneListener.
     */
    public abstract interface BaseListener extends PhoneListener {}
}
