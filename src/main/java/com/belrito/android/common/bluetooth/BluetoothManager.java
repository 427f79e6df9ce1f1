/*
 * Tracks a Bluetooth headset through the headset profile proxy and moves call audio onto it by
 * starting SCO, mirroring the link in the waitingForSco and scoOn flags. Requests from the UI, the
 * ringtone and a finished cellular call all go through routeAudioThroughBluetoothUICommand, which
 * starts SCO only when a device is connected and no link is up or pending. Broadcast callbacks
 * arriving via BluetoothHandler then settle the flags, and each change is pushed to the registered
 * listeners. The proxy arrives asynchronously, so waitForServiceConnection lets a caller block up
 * to two seconds for it, and releaseManager stops SCO and closes the proxy.
 */
package com.belrito.android.common.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import com.belrito.android.utils.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Call audio over a Bluetooth headset: the headset profile tells whether a device is connected,
 * and the audio goes to it over SCO. A connected headset takes the audio by default.
 */
public class BluetoothManager implements BluetoothProfile.ServiceListener {

    private static final String TAG = Log.getTagClient( BluetoothManager.class );
    private static final long SERVICE_WAIT_MS = 2000;

    private final AudioManager audioManager;
    private final BluetoothAdapter adapter;
    /**
     * Counted down when the proxy connects, or at once in the constructor when there is no adapter
     * or the proxy request fails, so waiters then return immediately.
     */
    private final CountDownLatch serviceConnection = new CountDownLatch( 1 );
    /**
     * Copy-on-write so notifyListeners can iterate while another thread adds a listener or clears
     * the list.
     */
    private final List<BluetoothEventsListener> listeners = new CopyOnWriteArrayList<BluetoothEventsListener>();
    private volatile BluetoothHeadset headset;
    private volatile boolean waitingForSco;
    private volatile boolean scoOn;
    // the user's last choice, restored after a cellular call took the audio
    private volatile boolean wantBluetooth;
    /**
     * Set only when the ringtone itself started SCO, so stopping the ringtone tears down only a
     * link it created.
     */
    private boolean scoForRingtone;

    public BluetoothManager( Context context, AudioManager audioManager ) {
        this.audioManager = audioManager;
        adapter = BluetoothAdapter.getDefaultAdapter();
        if ( adapter == null || !adapter.getProfileProxy( context, this, BluetoothProfile.HEADSET ) ) {
            serviceConnection.countDown();
        }
    }

    @Override
    public void onServiceConnected( int profile, BluetoothProfile proxy ) {
        headset = (BluetoothHeadset) proxy;
        serviceConnection.countDown();
        // A headset already connected when the proxy arrives takes the audio straight away.
        if ( isBluetoothDeviceAvailable() ) {
            routeAudioThroughBluetoothUICommand();
        }
        notifyListeners();
    }

    @Override
    public void onServiceDisconnected( int profile ) {
        headset = null;
        scoOn = false;
        waitingForSco = false;
        notifyListeners();
    }

    public void addListener( BluetoothEventsListener listener ) {
        if ( !listeners.contains( listener ) ) {
            listeners.add( listener );
        }
    }

    public void waitForServiceConnection() {
        try {
            // Returns after at most SERVICE_WAIT_MS even if the proxy never connects, so callers
            // still have to check isBluetoothDeviceAvailable afterwards.
            serviceConnection.await( SERVICE_WAIT_MS, TimeUnit.MILLISECONDS );
        } catch ( InterruptedException e ) {
            // Restores the interrupt flag so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }

    public boolean isBluetoothDeviceAvailable() {
        // Read once into a local so that onServiceDisconnected nulling the field between the check
        // and the call cannot cause a NullPointerException.
        BluetoothHeadset proxy = headset;
        return proxy != null && !proxy.getConnectedDevices().isEmpty();
    }

    public boolean isWaitingForAudioRouteChange() {
        return waitingForSco;
    }

    public boolean isAudioThroughBluetooth() {
        return scoOn;
    }

    public void routeAudioThroughBluetoothUICommand() {
        // The wish is recorded even when no device is connected, so mobileCallEnded can act on it
        // later.
        wantBluetooth = true;
        // Both flags guard against a second startBluetoothSco while a link is up or still being
        // set up.
        if ( isBluetoothDeviceAvailable() && !scoOn && !waitingForSco ) {
            Log.d( TAG, "[bluetoothDevice] starting SCO" );
            waitingForSco = true;
            audioManager.setMode( AudioManager.MODE_IN_COMMUNICATION );
            audioManager.startBluetoothSco();
        }
    }

    public void routeAudioThroughDeviceUICommand() {
        wantBluetooth = false;
        stopSco();
    }

    /** The ringtone is heard in the headset while it rings. */
    public void notifyBluetoothRingtoneStarted() {
        // The ringtone claims SCO only when no link exists, so if the audio is already on the
        // headset, stopping the ringtone leaves it there.
        if ( isBluetoothDeviceAvailable() && !scoOn && !waitingForSco ) {
            scoForRingtone = true;
            routeAudioThroughBluetoothUICommand();
        }
    }

    public void notifyBluetoothRingtoneStopped() {
        if ( scoForRingtone ) {
            scoForRingtone = false;
            routeAudioThroughDeviceUICommand();
        }
    }

    /** A cellular call took the SCO link; the audio goes back to the headset if it was there. */
    public void mobileCallEnded() {
        // Both flags are cleared first so the guard in routeAudioThroughBluetoothUICommand does
        // not skip the restart while they still claim a link.
        if ( wantBluetooth ) {
            scoOn = false;
            waitingForSco = false;
            routeAudioThroughBluetoothUICommand();
        }
    }

    public void releaseManager() {
        // SCO is stopped before the listeners are cleared, so they still hear the final route
        // change.
        stopSco();
        listeners.clear();
        if ( headset != null ) {
            adapter.closeProfileProxy( BluetoothProfile.HEADSET, headset );
            headset = null;
        }
    }

    void onHeadsetConnectionChanged( int state ) {
        // A newly connected headset takes the audio at once and sets wantBluetooth; connecting and
        // disconnecting states only notify.
        if ( state == BluetoothProfile.STATE_CONNECTED ) {
            routeAudioThroughBluetoothUICommand();
        } else if ( state == BluetoothProfile.STATE_DISCONNECTED ) {
            scoOn = false;
            waitingForSco = false;
        }
        notifyListeners();
    }

    void onScoAudioStateChanged( int state ) {
        Log.d( TAG, "[bluetoothDevice] SCO state " + state );
        if ( state == AudioManager.SCO_AUDIO_STATE_CONNECTED ) {
            waitingForSco = false;
            scoOn = true;
            // The SCO route is switched on only once the link is confirmed, not when it is
            // requested.
            audioManager.setBluetoothScoOn( true );
        } else if ( state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED ) {
            waitingForSco = false;
            scoOn = false;
        } else {
            // Other states, such as connecting or error, change no flag and notify no one.
            return;
        }
        notifyListeners();
    }

    private void stopSco() {
        // Does nothing when no link is up or pending, so repeated handset choices neither call
        // stopBluetoothSco nor notify.
        if ( scoOn || waitingForSco ) {
            scoOn = false;
            waitingForSco = false;
            audioManager.setBluetoothScoOn( false );
            audioManager.stopBluetoothSco();
            notifyListeners();
        }
    }

    private void notifyListeners() {
        // Listeners run on the calling thread, which may be a broadcast or profile callback
        // thread.
        for ( BluetoothEventsListener listener : listeners ) {
            listener.onAudioRouteChanged();
        }
    }
}
