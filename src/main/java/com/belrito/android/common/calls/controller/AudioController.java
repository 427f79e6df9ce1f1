/*
 * Manages call audio: audio focus, speakerphone state, wired-headset broadcasts and Bluetooth
 * routing through a BluetoothManager, BluetoothHandler and BluetoothReceiver chain. Callers turn
 * features on separately with initBluetooth, registerHeadsetPlugReceiver and requestAudioFocus,
 * and release() undoes all of them. The bluetoothManager field is the shared state: null means no
 * Bluetooth support, so every Bluetooth query returns false and every Bluetooth command is
 * skipped. Background threads read that field once, because release() may clear it concurrently.
 * All speaker changes pass through switchSpeakerphone, which reports them to the
 * SpeakerphoneListener.
 */
package com.belrito.android.common.calls.controller;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.belrito.android.common.bluetooth.BluetoothEventsListener;
import com.belrito.android.common.bluetooth.BluetoothHandler;
import com.belrito.android.common.bluetooth.BluetoothManager;
import com.belrito.android.common.bluetooth.BluetoothReceiver;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

class AudioController {

    protected static final String TAG = Log.getTagClient( AudioController.class );

    private Context mContext;
    private SipCallManager sipCallManager;
    private AudioManager audioManager;
    private BluetoothManager bluetoothManager;
    private BluetoothHandler bluetoothHandler;
    private BluetoothReceiver bluetoothReceiver;
    private BroadcastsHandler receiver;
    private SpeakerphoneListener speakerphoneListener;
    private ComponentName remoteControlResponder;

    /**
     * This same instance must be passed to abandonAudioFocus so that AudioManager matches the
     * release to the earlier request. Focus changes are only logged.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange( int focusChange ) {
            Log.d(TAG, "[audioFocus] onAudioFocusChange: " + focusChange );
        }
    };

    public AudioController( Context context, SipCallManager sipCallManager, AudioManager audioManager, SpeakerphoneListener speakerphoneListener ) {
        this.mContext = context;
        this.sipCallManager = sipCallManager;
        this.audioManager = audioManager;
        this.speakerphoneListener = speakerphoneListener;
    }

    /**
     * Takes effect only after initBluetooth has created the manager. Until then, the listener is
     * dropped without notice.
     */
    public void setBluetoothListener( BluetoothEventsListener bluetoothListener ) {
        if ( bluetoothManager != null ) {
            bluetoothManager.addListener( bluetoothListener );
        }
    }

    public void requestAudioFocus() {
        // The result code is logged but not acted on, so a refused request does not stop the call
        // audio setup.
        int result = audioManager.requestAudioFocus( audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT );
        Log.d( TAG, "[audioFocus] result from request: " + result);
    }

    private void abandonAudioFocus() {
        if ( audioManager != null ) {
            int result = audioManager.abandonAudioFocus( audioFocusListener );
            Log.d( TAG, "[audioFocus] result from request: " + result);
        }
    }

    public void registerHeadsetPlugReceiver() {
        receiver = new BroadcastsHandler();
        mContext.registerReceiver( receiver, new IntentFilter( Intent.ACTION_HEADSET_PLUG ) );
    }

    /**
     * Exceptions are swallowed so that unregistering a receiver that is not registered, for
     * example on a second release(), does not throw.
     */
    private void unregisterHeadsetPlugReceiver() {
        if ( receiver != null ) {
            try {
                mContext.unregisterReceiver( receiver );
            } catch( Exception e ) {}
        }
    }

    /**
     * AudioManager is touched only when the state differs, but the listener is told every time.
     * For example, if the speaker is already off, switchSpeakerphone(false) changes nothing yet
     * still reports false.
     */
    public void switchSpeakerphone( boolean isOn ) {
        if ( isOn != getSpeakerOn() ) {
            Log.d(TAG, "[bluetoothDevice] switchSpeakerphone " + isOn);
            setSpeakerOn( isOn );
        }

        if ( speakerphoneListener != null ) {
            speakerphoneListener.onSpeakerPhoneSwitched( isOn );
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void initBluetooth() {

        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        // The null check makes repeated calls create the chain only once. The Bluetooth receiver
        // is registered both for Bluetooth intents and as the media-button component.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && bluetoothManager == null && app.hasBluetoothHardware() ) {
            bluetoothManager = new BluetoothManager( mContext, audioManager );
            bluetoothHandler = new BluetoothHandler( bluetoothManager );
            bluetoothReceiver = new BluetoothReceiver( bluetoothHandler );

            IntentFilter btIntentFilter = BluetoothReceiver.createIntentFilter();
            mContext.registerReceiver( bluetoothReceiver, btIntentFilter );

            remoteControlResponder = new ComponentName( app.getPackageName(), BluetoothReceiver.class.getName() );
            audioManager.registerMediaButtonEventReceiver( remoteControlResponder );
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void resetBluetooth() {
        // The field is cleared first so that queries and the background threads see no Bluetooth
        // while teardown continues. Each unregister step has its own try block, so one failing
        // step does not skip the next one.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && bluetoothManager != null ) {
            bluetoothManager.releaseManager();
            bluetoothManager = null;

            try {
                Log.d( TAG, "[bluetoothDevice] resetBluetooth audio manager mode: " + audioManager.getMode() );
                // The audio mode is put back to normal as part of the Bluetooth teardown.
                audioManager.setMode( AudioManager.MODE_NORMAL );
                Log.d( TAG, "[bluetoothDevice] resetBluetooth audio changed manager mode: " + audioManager.getMode() );
                audioManager.unregisterMediaButtonEventReceiver( remoteControlResponder );
            } catch ( Exception e ) {
                Log.e( TAG, "BT", e );
            }

            try {
                mContext.unregisterReceiver( bluetoothReceiver );
            } catch ( Exception e ) {
                Log.e( TAG, "BT", e );
            }
        }
    }

    public boolean isBluetoothDeviceAvailable() {
        return bluetoothManager != null && bluetoothManager.isBluetoothDeviceAvailable();
    }

    public boolean isWaitingForAudioRouteChange() {
        return bluetoothManager != null && bluetoothManager.isWaitingForAudioRouteChange();
    }

    public boolean isAudioThroughBluetooth() {
        return bluetoothManager != null && bluetoothManager.isAudioThroughBluetooth();
    }

    public void notifyBluetoothRingtoneStarted() {
        if ( bluetoothManager != null ) {
            bluetoothManager.notifyBluetoothRingtoneStarted();
        }
    }

    public void notifyBluetoothRingtoneStopped() {
        if ( bluetoothManager != null ) {
            bluetoothManager.notifyBluetoothRingtoneStopped();
        }
    }

    private void setSpeakerOn( boolean on ) {
        audioManager.setSpeakerphoneOn( on );
    }

    public boolean getSpeakerOn() {
        return audioManager.isSpeakerphoneOn();
    }

    /**
     * Turning the speaker off here also notifies the listener.
     */
    private void resetAudioManager() {
        if ( audioManager != null ) {
            switchSpeakerphone(false);
        }
    }

    /**
     * Routing runs on a new thread, including waitForServiceConnection, so the caller does not
     * wait. Because of this, the speaker state changes after this method returns.
     */
    public void audioThroughSpeaker() {
        Log.d( TAG, "[bluetoothDevice] audioThroughSpeaker "  );
        new RouteAudioToDeviceThread( true ).start();
    }

    public void audioThroughHandset() {
        Log.d( TAG, "[bluetoothDevice] audioThroughHandset "  );
        new RouteAudioToDeviceThread( false ).start();
    }

    public void audioThroughBluetooth() {
        Log.d( TAG, "[bluetoothDevice] audioThroughBluetooth "  );
        // The speaker is turned off first so that the Bluetooth route is not overridden by the
        // loudspeaker.
        switchSpeakerphone( false );
        if ( bluetoothManager != null ) {
            bluetoothManager.routeAudioThroughBluetoothUICommand();
        }
    }

    public void tuneAudioForVideoCall() {
        if ( bluetoothManager != null ) {
            // This runs on the caller's thread before the routing checks, so the Bluetooth state
            // is read after the service connection step.
            bluetoothManager.waitForServiceConnection();
        }

        // Audio is left alone only when a Bluetooth device is available and is already carrying
        // audio or is switching to it. Otherwise a wired headset selects the handset route with
        // the speaker off, and no headset selects the speaker. For example, with no Bluetooth and
        // no headset, the speaker is turned on asynchronously.
        if ( !(isBluetoothDeviceAvailable() &&
               (isWaitingForAudioRouteChange() || isAudioThroughBluetooth()) )) {
            Log.d( TAG, "[bluetoothDevice] tuneAudioForVideoCall in if" );
            if ( audioManager.isWiredHeadsetOn() ) {
                audioThroughHandset();
            } else {
                audioThroughSpeaker();
            }
        }
    }

    /**
     * Bluetooth is torn down first, which also restores normal audio mode, then focus is released,
     * the speaker is turned off and the headset receiver is removed.
     */
    public void release() {
        resetBluetooth();
        abandonAudioFocus();
        resetAudioManager();
        unregisterHeadsetPlugReceiver();
    }

    public void onMobileCallEnded() {
        if ( bluetoothManager != null ) {
            // Bluetooth handling for the ended mobile call is deferred by one second off the
            // caller's thread. An interrupt only shortens the wait. The second null check, on the
            // field read once, covers resetBluetooth clearing the manager during the delay.
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep( 1000 );
                    } catch ( InterruptedException ie ) {}

                    BluetoothManager manager = bluetoothManager;
                    if ( manager != null ) {
                        manager.mobileCallEnded();
                    }
                }
            }.start();
        }
    }

    public class BroadcastsHandler extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            Log.d( TAG, "[bluetoothDevice] wiredheadset broadcast" );
            if ( Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) ) {
                // A state extra of 1 or 2 counts as plugged in, and any other value, such as 0,
                // counts as unplugged.
                int state = intent.getExtras().getInt("state");

                if ( ( state == 1 ) || ( state == 2 ) ) {
                    // Only video calls react to headset changes. On voice calls the speaker is
                    // left as it is.
                    if( sipCallManager.isVideoCall() ) {
                        switchSpeakerphone( false );
                    }

                    Log.v( TAG, "[BroadcastsHandler] ACTION_HEADSET_PLUG no speaker, headset is plug" );
                } else {
                    Log.v( TAG, "[BroadcastsHandler] ACTION_HEADSET_PLUG speaker, headset is unplug" );
                    if ( sipCallManager.isVideoCall() ) {
                        // The direct field access is reached only after isBluetoothDeviceAvailable
                        // has shown the manager is non-null. The speaker turns on unless a
                        // Bluetooth device is carrying the audio.
                        if ( !isBluetoothDeviceAvailable() || !bluetoothManager.isAudioThroughBluetooth() ) {
                            switchSpeakerphone( true );
                        }
                    }
                }
            }
        }
    }

    private class RouteAudioToDeviceThread extends Thread {
        private boolean switchSpeakerOn = false;

        public RouteAudioToDeviceThread( boolean switchSpeakerOn ) {
            this.switchSpeakerOn = switchSpeakerOn;
        }

        @Override
        public void run() {
            // Read once: release() may clear the field meanwhile.
            BluetoothManager manager = bluetoothManager;
            if ( manager != null ) {
                manager.routeAudioThroughDeviceUICommand();
                manager.waitForServiceConnection();
            }
            // The speaker change, and so the listener callback, happens on this background thread
            // after any Bluetooth routing step.
            switchSpeakerphone( switchSpeakerOn );
        }
    }

    /**
     * Invoked from whichever thread calls switchSpeakerphone, including the routing thread.
     */
    public interface SpeakerphoneListener {
        // called every time the speakerphone is switched on or off
        void onSpeakerPhoneSwitched( boolean isOn );
    }
}
