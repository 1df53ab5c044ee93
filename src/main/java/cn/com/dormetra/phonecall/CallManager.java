/*
 * Creates and holds the single LinphoneCore of the process, with its settings file
 * filesDir/.linphonerc, and passes its global, call and registration events to registered
 * PhoneListeners according to the sub-interfaces each implements. A call state event also opens
 * the incoming-call screen, broadcasts call errors, ends the current conference when its call ends
 * and refreshes the status notification. The class also places and answers calls, mutes the
 * microphone, switches the audio mode and focus, and turns proximity sensor readings into
 * earpiece-or-speaker events. start must run before use: the static getters answer null, 0 or
 * false while the core is missing, but acceptCall and connect need it.
 */
package cn.com.dormetra.phonecall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.com.dormetra.ui.activity.CallIncommingActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.linphone.core.ErrorInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactoryImpl;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;

import unnamed.AppHelper;
import unnamed.Conference;
import unnamed.FileLogger;

/**
 * Owns the one LinphoneCore of the process and fans its events out to the registered
 * PhoneListeners. It also does the engine-side duties of a call: the incoming-call screen, the
 * call-error broadcast and the end of the current conference when its call ends or fails.
 */
public final class CallManager {

    /** toggle true means the earpiece (phone held to the ear), false the loudspeaker. */
    public interface AudioListener {
        void onAudioStateChanged(boolean toggle);
    }

    private static CallManager instance;
    /**
     * volatile because getCore and isCoreReady read it without the lock that start holds while
     * creating it.
     */
    private static volatile LinphoneCore core;
    /**
     * Set by start; prepareAudio, releaseAudio and the event handlers use it, and releaseAudio
     * returns early while it is null.
     */
    private static Context appContext;
    /**
     * Copy-on-write, so the event loops can iterate while listeners are added or removed from
     * other threads without locking.
     */
    private static final CopyOnWriteArrayList<PhoneListener> listeners = new CopyOnWriteArrayList<PhoneListener>();
    /**
     * Maps each AudioListener to the sensor listener made for it, so removeAudioListener can
     * unregister that same object; guarded by synchronizing on the map.
     */
    private static final Map<AudioListener, SensorEventListener> proximityListeners = new HashMap<AudioListener, SensorEventListener>();
    /**
     * One shared focus listener, so abandonAudioFocus in releaseAudio gives up the focus requested
     * in prepareAudio; it only logs changes.
     */
    private static final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            FileLogger.debug("audio focus", focusChange);
        }
    };

    private CallManager() {
    }

    public static synchronized CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    public static CallManager getController() {
        return getInstance();
    }

    /** Null until start has run. */
    public static LinphoneCore getCore() {
        return core;
    }

    public static boolean isCoreReady() {
        return core != null;
    }

    /**
     * Creates the core once, with its settings in filesDir/.linphonerc, and moves settings stored
     * by an older version into it.
     */
    public static synchronized void start(Context context) {
        // The application context is stored even when the core already exists.
        appContext = context.getApplicationContext();
        if (core != null) {
            return;
        }
        String rcFile = appContext.getFilesDir().getAbsolutePath() + "/.linphonerc";
        try {
            // On failure core stays null and the method returns, so a later start or ensureRunning
            // tries again.
            core = LinphoneCoreFactoryImpl.instance().createLinphoneCore(coreListener, rcFile, null, null, appContext);
        } catch (LinphoneCoreException e) {
            FileLogger.errorTagged("Cannot create LinphoneCore", e);
            return;
        }
        // SettingsManager.initialize reads the new core's config, so it has to follow core
        // creation.
        SettingsManager.initialize();
        SettingsApplier applier = new SettingsApplier(appContext);
        if (applier.hasAccounts()) {
            applier.applySettings();
        }
    }

    public static void ensureRunning() {
        if (core == null) {
            // Uses the AppHelper context, so the core can be started without an activity or
            // service at hand.
            start(AppHelper.getAppContext());
        }
    }

    /** Brings the core online: network state as the system reports it, SIP keep-alive on. */
    public void initialize() {
        LinphoneCore lc = getCore();
        if (lc == null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        lc.setNetworkReachable(info != null && info.isConnected());
        lc.enableKeepAlive(true);
    }

    // ------------------------------------------------------------------ listeners

    public static void addListener(PhoneListener listener) {
        // addIfAbsent keeps a listener from being added twice, so it gets each event once.
        listeners.addIfAbsent(listener);
    }

    public static void removeListener(PhoneListener listener) {
        listeners.remove(listener);
    }

    public static void register(PhoneListener listener) {
        addListener(listener);
    }

    public static void unregister(PhoneListener listener) {
        removeListener(listener);
    }

    // ------------------------------------------------------------------ calls

    public static LinphoneCall getCurrentCall() {
        return core == null ? null : core.getCurrentCall();
    }

    public static int getCallsNb() {
        return core == null ? 0 : core.getCallsNb();
    }

    public static boolean isMicMuted() {
        return core != null && core.isMicMuted();
    }

    public static void muteMic(boolean mute) {
        if (core != null) {
            core.muteMic(mute);
        }
    }

    /** Answers an incoming call; false when the core refuses. */
    public boolean acceptCall(LinphoneCall call, LinphoneCallParams params) {
        // getCore must be non-null here; only a LinphoneCoreException turns into false.
        try {
            getCore().acceptCallWithParams(call, params);
            return true;
        } catch (LinphoneCoreException e) {
            FileLogger.errorTagged("accept call failed", e);
            return false;
        }
    }

    /**
     * Calls user (a SIP user name at the default account's domain, or a full SIP address).
     * targetId names the party the call is for; it is only logged.
     */
    public void connect(String user, String targetId, boolean video) {
        LinphoneCore lc = getCore();
        String uri = user;
        // An address like alice@host only gets the sip: prefix; a bare name like 1001 becomes
        // sip:1001@ plus the default account's domain, or sip:1001 when there is no domain;
        // anything starting with sip: or sips: passes unchanged. An @ at index 0 takes the
        // bare-name branch.
        if (user.indexOf('@') > 0 && !user.startsWith("sip:") && !user.startsWith("sips:")) {
            uri = "sip:" + user;
        } else if (!user.startsWith("sip:") && !user.startsWith("sips:")) {
            LinphoneProxyConfig cfg = lc.getDefaultProxyConfig();
            String domain = cfg == null ? null : cfg.getDomain();
            uri = "sip:" + user + (domain == null ? "" : "@" + domain);
        }
        FileLogger.info("connect", uri, targetId, video);
        LinphoneCallParams params = lc.createDefaultCallParameters();
        params.setVideoEnabled(video);
        try {
            // An invite failure is only logged; the caller gets no result.
            lc.invite(uri, params);
        } catch (LinphoneCoreException e) {
            FileLogger.errorTagged("invite failed", e);
        }
    }

    // ------------------------------------------------------------------ audio

    public static BluetoothManager getAudioRouter() {
        return BluetoothManager.getInstance();
    }

    /** The proximity sensor tells the listener when the phone is held to the ear. */
    public static void addAudioListener(Activity activity, final AudioListener listener) {
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        final Sensor sensor = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sensor == null) {
            return;
        }
        SensorEventListener sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Near means below the smaller of the sensor's maximum range and 5; for example a
                // sensor with range 1 reporting 0 is near, and reporting 1 is far.
                boolean near = event.values[0] < Math.min(sensor.getMaximumRange(), 5f);
                listener.onAudioStateChanged(near);
            }

            @Override
            public void onAccuracyChanged(Sensor s, int accuracy) {
            }
        };
        // The check and the put share the lock, so a listener added twice keeps its first sensor
        // listener, and the second is never registered.
        synchronized (proximityListeners) {
            if (proximityListeners.containsKey(listener)) {
                return;
            }
            proximityListeners.put(listener, sensorListener);
        }
        sm.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public static void removeAudioListener(Activity activity, AudioListener listener) {
        SensorEventListener sensorListener;
        synchronized (proximityListeners) {
            sensorListener = proximityListeners.remove(listener);
        }
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Removing a listener that was never added, or was already removed, does nothing.
        if (sensorListener != null && sm != null) {
            sm.unregisterListener(sensorListener);
        }
    }

    /** Puts the audio system in call mode. */
    public void prepareAudio() {
        AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // Communication mode plus transient focus on the voice-call stream; releaseAudio undoes
        // both.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public static void releaseAudio() {
        // There is nothing to undo before start has stored the context.
        if (appContext == null) {
            return;
        }
        AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_NORMAL);
        am.abandonAudioFocus(focusListener);
    }

    // ------------------------------------------------------------------ engine events

    private static void onCallState(LinphoneCall call, LinphoneCall.State state, String message) {
        FileLogger.debug("call state", call, state, message);
        for (PhoneListener l : listeners) {
            // A listener may implement several sub-interfaces and then gets each matching
            // callback.
            if (l instanceof PhoneListener.CallStateListener) {
                ((PhoneListener.CallStateListener) l).onCallStateChanged(call, state, message);
            }
            if (l instanceof PhoneListener.CallFlagListener) {
                // Paused and PausedByRemote report the flag as true and Resuming reports false;
                // other states send no flag callback.
                if (state == LinphoneCall.State.Paused || state == LinphoneCall.State.PausedByRemote) {
                    ((PhoneListener.CallFlagListener) l).onCallFlagChanged(call, true, message);
                } else if (state == LinphoneCall.State.Resuming) {
                    ((PhoneListener.CallFlagListener) l).onCallFlagChanged(call, false, message);
                }
            }
        }

        if (state == LinphoneCall.State.IncomingReceived) {
            Intent intent = new Intent(appContext, CallIncommingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        } else if (state == LinphoneCall.State.Error) {
            ErrorInfo error = call.getErrorInfo();
            Intent intent = new Intent("cn.com.homedoorbroadcast.callerror");
            // Without ErrorInfo the engine's message is sent and the code is 0.
            intent.putExtra("error", error == null ? message : error.getDetails());
            intent.putExtra("errorcode", error == null ? 0 : error.getProtocolCode());
            appContext.sendBroadcast(intent);
        }
        // The current conference ends with its call.
        if ((state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error)
                && call == Conference.getCurrentConfCall()) {
            Conference.getCurrentConf().endConf();
        }
        // Every call state change refreshes the status notification, after the listeners and the
        // screen or broadcast above.
        StatusNotification.update(appContext, false);
    }

    private static final LinphoneCoreListener coreListener = new LinphoneCoreListener() {
        @Override
        public void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message) {
            for (PhoneListener l : listeners) {
                if (l instanceof PhoneListener.CoreStateListener) {
                    ((PhoneListener.CoreStateListener) l).onGlobalStateChanged(state, message);
                }
            }
        }

        @Override
        public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
            onCallState(call, state, message);
        }

        @Override
        public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg,
                                      LinphoneCore.RegistrationState state, String message) {
            FileLogger.debug("registration", cfg, state, message);
            for (PhoneListener l : listeners) {
                if (l instanceof PhoneListener.RegistrationListener) {
                    ((PhoneListener.RegistrationListener) l).onRegistrationChanged(state);
                }
                // Registration events reach listeners of both kinds; only CombinedListener also
                // gets the message text.
                if (l instanceof PhoneListener.CombinedListener) {
                    ((PhoneListener.CombinedListener) l).onRegistrationStateChanged(state, message);
                }
            }
            StatusNotification.update(appContext, false);
        }
    };
}
