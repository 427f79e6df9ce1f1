package com.belrito.android.common.bluetooth;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public class BluetoothReceiver extends BroadcastReceiver {

    private final BluetoothHandler bluetoothHandler;

    public BluetoothReceiver( BluetoothHandler bluetoothHandler ) {
        this.bluetoothHandler = bluetoothHandler;
    }

    /** Headset connections and SCO audio state. */
    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter( BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED );
        filter.addAction( AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED );
        return filter;
    }

    @Override
    public void onReceive( Context context, Intent intent ) {
        // The SCO state is sticky: the stale state delivered on registration is not news.
        if ( !isInitialStickyBroadcast() ) {
            bluetoothHandler.handle( intent );
        }
    }
}
