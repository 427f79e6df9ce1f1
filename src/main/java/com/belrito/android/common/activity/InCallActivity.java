/*
 * Mirrors the current call of the controller's SipCallManager. onCreate registers for call and
 * audio-route changes. Both callbacks post the same refresh Runnable to the UI thread, and
 * refresh() redraws the name, the state text, the answer button and the control grid, or finishes
 * the screen once no current call remains. Clicks go to the controller: the answer button
 * directly, grid buttons according to their Integer tag. onDestroy removes both listeners.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.bluetooth.BluetoothEventsListener;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.view.TabletCallControlGrid;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The screen of the current call: who, its state, and the call controls. It closes when the last
 * call ends.
 */
public class InCallActivity extends FragmentActivity implements View.OnClickListener,
        SipCallManager.CallListener, BluetoothEventsListener {

    private CallControllerBusinessLogic controller;
    private TextView nameView;
    private TextView stateView;
    private View answerButton;
    private TabletCallControlGrid grid;

    /**
     * One Runnable is reused for every change event, so no new object is made per event.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.in_call_activity );
        nameView = (TextView) findViewById( R.id.in_call_name );
        stateView = (TextView) findViewById( R.id.in_call_state );
        answerButton = findViewById( R.id.in_call_answer );
        grid = (TabletCallControlGrid) findViewById( R.id.in_call_controls );
        answerButton.setOnClickListener( this );
        grid.setOnClickListener( this );

        controller = ClientCommonApplication.getInstance().getCallControllerBusinessLogic();
        controller.getSipCallManager().addListener( this );
        controller.setAudioRouteListener( this );
        // Draws the screen once at start; with no current call, this finishes the activity
        // straight away.
        refresh();
    }

    @Override
    protected void onDestroy() {
        controller.getSipCallManager().removeListener( this );
        controller.setAudioRouteListener( null );
        super.onDestroy();
    }

    @Override
    public void onCallsChanged() {
        runOnUiThread( refresh );
    }

    @Override
    public void onAudioRouteChanged() {
        runOnUiThread( refresh );
    }

    @Override
    public void onClick( View v ) {
        if ( v == answerButton ) {
            controller.answerCall();
            return;
        }
        Object function = v.getTag();
        // Grid buttons carry an Integer tag that names their function; views without one are
        // ignored.
        if ( !(function instanceof Integer) ) {
            return;
        }
        // Tags 0, 1 and 2 are the same indexes that refresh() passes to setButtonSelected; 14 ends
        // the call, and any other tag does nothing.
        switch ( (Integer) function ) {
            case 0:
                controller.toggleMute();
                break;
            case 1:
                controller.toggleHold();
                break;
            case 2:
                // With a Bluetooth device present, this button cycles the audio source; otherwise
                // it toggles the speaker.
                if ( controller.isBluetoothDeviceAvailable() ) {
                    controller.switchAudioSource();
                } else {
                    controller.toggleSpeaker();
                }
                break;
            case 14:
                controller.endCall();
                break;
            default:
                break;
        }
    }

    private void refresh() {
        SipCallManager.Call call = controller.getSipCallManager().getCurrentCall();
        if ( call == null ) {
            finish();
            return;
        }
        boolean ringing = call.getState() == SipCallManager.STATE_INCOMING;
        nameView.setText( call.getName() );
        int state;
        // State precedence is: outgoing, then incoming, then local hold, then remote hold, then
        // active. For example, a call held at both ends shows the on-hold text, and an incoming
        // video call shows the incoming video text.
        if ( call.getState() == SipCallManager.STATE_OUTGOING ) {
            state = R.string.call_state_calling;
        } else if ( ringing ) {
            state = call.isVideo() ? R.string.call_state_incoming_video : R.string.call_state_incoming;
        } else if ( call.isOnHold() ) {
            state = R.string.call_state_on_hold;
        } else if ( call.isRemoteHold() ) {
            state = R.string.call_state_remote_hold;
        } else {
            state = call.isVideo() ? R.string.call_state_video : R.string.call_state_active;
        }
        stateView.setText( state );
        // The answer button shows only while the call is ringing.
        answerButton.setVisibility( ringing ? View.VISIBLE : View.GONE );

        // The grid is rebuilt first and the selection states are set afterwards, on every refresh.
        grid.rebuild();
        grid.setButtonSelected( 0, controller.getSipCallManager().isMuted() );
        grid.setButtonSelected( 1, call.isOnHold() );
        // The speaker highlight applies only without Bluetooth, because button 2 then toggles the
        // speaker instead of switching the source.
        if ( !controller.isBluetoothDeviceAvailable() ) {
            grid.setButtonSelected( 2, controller.getSpeakerOn() );
        }
    }
}
