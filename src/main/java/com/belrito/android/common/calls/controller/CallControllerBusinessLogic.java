package com.belrito.android.common.calls.controller;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.belrito.android.common.bluetooth.BluetoothEventsListener;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.listener.TelephonyStateListener;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.welmelin.android.common.util.StringUtils;

/**
 * Joins the SIP calls to the audio: an answered call gets audio focus, the headset receiver and
 * Bluetooth (and the video tuning), the end of the last call releases them. Also follows the
 * cellular call state and gives the in-call screen its actions.
 */
public class CallControllerBusinessLogic implements SipCallManager.CallListener, TelephonyStateListener,
        BluetoothEventsListener, AudioController.SpeakerphoneListener {

    private final SipCallManager sipCallManager;
    private final AudioController audioController;
    private BluetoothEventsListener audioRouteListener;
    private boolean audioStarted;
    private int mobileCallState = TelephonyManager.CALL_STATE_IDLE;

    public CallControllerBusinessLogic( Context context, PhoneCallStateHandler phoneCallStateHandler ) {
        sipCallManager = new SipCallManager( context );
        audioController = new AudioController( context, sipCallManager,
                (AudioManager) context.getSystemService( Context.AUDIO_SERVICE ), this );
        sipCallManager.addListener( this );
        phoneCallStateHandler.addListener( this );
    }

    public SipCallManager getSipCallManager() {
        return sipCallManager;
    }

    /** The in-call screen's hook for audio route changes (speaker, handset, Bluetooth). */
    public void setAudioRouteListener( BluetoothEventsListener listener ) {
        audioRouteListener = listener;
    }

    @Override
    public synchronized void onCallsChanged() {
        SipCallManager.Call call = sipCallManager.getCurrentCall();
        if ( call == null ) {
            if ( audioStarted ) {
                audioStarted = false;
                audioController.release();
            }
        } else if ( !audioStarted && call.getState() == SipCallManager.STATE_ACTIVE ) {
            audioStarted = true;
            audioController.requestAudioFocus();
            audioController.registerHeadsetPlugReceiver();
            audioController.initBluetooth();
            audioController.setBluetoothListener( this );
            if ( call.isVideo() ) {
                // it waits for the Bluetooth service, which connects on the main thread
                new Thread( new Runnable() {
                    @Override
                    public void run() {
                        audioController.tuneAudioForVideoCall();
                    }
                } ).start();
            }
        }
    }

    @Override
    public void onCallStateChanged( int state, String incomingNumber ) {
        if ( mobileCallState == TelephonyManager.CALL_STATE_OFFHOOK && state == TelephonyManager.CALL_STATE_IDLE ) {
            audioController.onMobileCallEnded();
        }
        mobileCallState = state;
    }

    @Override
    public void onAudioRouteChanged() {
        BluetoothEventsListener listener = audioRouteListener;
        if ( listener != null ) {
            listener.onAudioRouteChanged();
        }
    }

    @Override
    public void onSpeakerPhoneSwitched( boolean isOn ) {
        onAudioRouteChanged();
    }

    public boolean isBluetoothDeviceAvailable() {
        return audioController.isBluetoothDeviceAvailable();
    }

    public boolean isAudioThroughBluetooth() {
        return audioController.isAudioThroughBluetooth();
    }

    public boolean getSpeakerOn() {
        return audioController.getSpeakerOn();
    }

    /** True while the current call is the call of this chat's room: its room id is the room JID's local part. */
    public boolean hasActiveCallForChat( GroupChatBean chatBean ) {
        SipCallManager.Call call = sipCallManager.getCurrentCall();
        RoomBridgeData roomData = call == null ? null : call.getRoomData();
        return roomData != null && !StringUtils.isEmpty( roomData.getRoomId() )
                && chatBean.getSessionId().startsWith( roomData.getRoomId() + "@" );
    }

    public void toggleMute() {
        sipCallManager.setMute( !sipCallManager.isMuted() );
    }

    public void toggleHold() {
        SipCallManager.Call call = sipCallManager.getCurrentCall();
        if ( call != null ) {
            sipCallManager.setHold( !call.isOnHold() );
        }
    }

    public void toggleSpeaker() {
        audioController.switchSpeakerphone( !getSpeakerOn() );
    }

    /** With a Bluetooth device the source goes round: Bluetooth, speaker, handset. */
    public void switchAudioSource() {
        if ( isAudioThroughBluetooth() ) {
            audioController.audioThroughSpeaker();
        } else if ( getSpeakerOn() ) {
            audioController.audioThroughHandset();
        } else {
            audioController.audioThroughBluetooth();
        }
    }

    public void answerCall() {
        sipCallManager.answer();
    }

    public void endCall() {
        sipCallManager.hangUp();
    }
}
