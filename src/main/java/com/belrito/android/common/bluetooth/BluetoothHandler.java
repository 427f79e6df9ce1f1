/*
 * Maps the two broadcast actions BluetoothReceiver forwards onto BluetoothManager, a headset
 * profile connection change and a SCO audio state update, passing the state extra of each; any
 * other action is ignored.
 */
package com.belrito.android.common.bluetooth;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Turns the Bluetooth broadcasts that BluetoothReceiver gets into BluetoothManager events.
 */
public class BluetoothHandler {

    private final BluetoothManager bluetoothManager;

    public BluetoothHandler( BluetoothManager bluetoothManager ) {
        this.bluetoothManager = bluetoothManager;
    }

    void handle( Intent intent ) {
        if ( BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals( intent.getAction() ) ) {
            // A missing state extra reads as disconnected, so the manager clears its SCO flags
            // rather than starting audio.
            bluetoothManager.onHeadsetConnectionChanged(
                    intent.getIntExtra( BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED ) );
        } else if ( AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals( intent.getAction() ) ) {
            // A missing extra reads as SCO_AUDIO_STATE_ERROR, which onScoAudioStateChanged ignores
            // without notifying anyone.
            bluetoothManager.onScoAudioStateChanged(
                    intent.getIntExtra( AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR ) );
        }
    }
}
