package com.belrito.android.common.bluetooth;

/**
 * Hears that the call audio route changed: a headset came or went, or audio moved to or from it.
 */
public interface BluetoothEventsListener {
    void onAudioRouteChanged();
}
