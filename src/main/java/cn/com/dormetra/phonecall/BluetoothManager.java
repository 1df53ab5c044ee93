/*
 * Lazily created singleton that moves call audio to a Bluetooth headset and back, reading the
 * headset state from the default BluetoothAdapter and the SCO state from the system AudioManager
 * each time it is asked.
 */
package cn.com.dormetra.phonecall;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import unnamed.AppHelper;

/**
 * Routes call audio to a connected Bluetooth headset (SCO) when there is one.
 */
public final class BluetoothManager {

    private static BluetoothManager instance;

    private BluetoothManager() {
    }

    public static synchronized BluetoothManager getInstance() {
        if (instance == null) {
            instance = new BluetoothManager();
        }
        return instance;
    }

    private static AudioManager audioManager() {
        return (AudioManager) AppHelper.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isAudioConnected() {
        return audioManager().isBluetoothScoOn();
    }

    /** SCO on while a headset is connected, off otherwise. */
    public void updateRoute() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The headset counts only when the adapter exists, is enabled and reports the HEADSET
        // profile as connected.
        boolean headset = adapter != null && adapter.isEnabled()
                && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        AudioManager am = audioManager();
        // Acting only when the wanted state differs from the AudioManager's keeps repeated calls
        // from starting or stopping SCO again.
        if (headset && !am.isBluetoothScoOn()) {
            am.startBluetoothSco();
            am.setBluetoothScoOn(true);
        } else if (!headset && am.isBluetoothScoOn()) {
            am.setBluetoothScoOn(false);
            am.stopBluetoothSco();
        }
    }
}
