/*
 * Tracks the SIP calls known to the engine, keyed by call id in insertion order. Each call moves
 * from outgoing or incoming to active until it ends. User actions such as dial, answer, hang up,
 * mute and hold go to the engine this object owns. The engine reports back through the callback
 * methods, which update the map and the call's fields. Each change is announced to the registered
 * listeners, which then read state back, mainly through getCurrentCall. When an incoming call ends
 * without being answered, declined or taken elsewhere, a missed call notice is posted.
 */
package com.belrito.android.common.sip;

import android.content.Context;
import android.content.Intent;

import com.belrito.android.common.activity.InCallActivity;
import com.belrito.android.common.jni.SipCallJniCallbacks;
import com.belrito.android.common.jni.SipEngine;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.util.RoomBridgeData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Keeps the SIP calls and their state, driven by the engine's callbacks. Listeners hear of every
 * change and read the state back; the latest call still up is the current one.
 */
public class SipCallManager implements SipCallJniCallbacks {

    private static final String TAG = Log.getTagClient( SipCallManager.class );

    /**
     * A call never returns from active to an earlier state; when it ends it leaves the map instead
     * of taking an ended state.
     */
    public static final int STATE_OUTGOING = 0;
    public static final int STATE_INCOMING = 1;
    public static final int STATE_ACTIVE = 2;

    /**
     * Carries no details, so listeners re-read the manager after each change.
     */
    public interface CallListener {
        void onCallsChanged();
    }

    /**
     * Id, direction and room data are fixed at creation; the other fields change as engine events
     * and user actions arrive.
     */
    public static class Call {
        private final int id;
        private final boolean incoming;
        private final RoomBridgeData roomData;
        private String name;
        private String number;
        private boolean video;
        private int state;
        private boolean onHold;
        /**
         * Set when the far end holds the call, separate from onHold, which tracks this side's
         * hold.
         */
        private boolean remoteHold;
        // set once the user (or another device) took or declined it: such a call is not missed
        private boolean handled;

        /**
         * The start state comes from the direction: incoming calls ring as STATE_INCOMING and
         * placed calls begin as STATE_OUTGOING.
         */
        Call( int id, String name, String number, boolean video, boolean incoming, RoomBridgeData roomData ) {
            this.id = id;
            this.name = name;
            this.number = number;
            this.video = video;
            this.incoming = incoming;
            this.roomData = roomData;
            state = incoming ? STATE_INCOMING : STATE_OUTGOING;
        }

        public String getName() { return name; }
        public boolean isVideo() { return video; }
        public int getState() { return state; }
        public boolean isOnHold() { return onHold; }
        public boolean isRemoteHold() { return remoteHold; }
        public RoomBridgeData getRoomData() { return roomData; }
    }

    private final Context context;
    private final SipEngine engine;
    /**
     * Insertion order is what getCurrentCall uses to pick the newest call; putting an id that is
     * already present keeps its old position.
     */
    private final Map<Integer, Call> calls = new LinkedHashMap<Integer, Call>();
    private final List<CallListener> listeners = new ArrayList<CallListener>();
    /**
     * Mute is sent to the engine as a whole rather than per call, and it is cleared when the last
     * call ends.
     */
    private boolean muted;

    public SipCallManager( Context context ) {
        // The application context lets the manager start the in-call screen from any callback
        // without holding on to an activity.
        this.context = context.getApplicationContext();
        engine = new SipEngine( this );
    }

    public synchronized void addListener( CallListener listener ) {
        listeners.add( listener );
    }

    public synchronized void removeListener( CallListener listener ) {
        listeners.remove( listener );
    }

    /**
     * Walks the whole map and keeps the last entry, so with calls 3 then 7 added it returns 7;
     * returns null when no call is up.
     */
    public synchronized Call getCurrentCall() {
        Call current = null;
        for ( Call call : calls.values() ) {
            current = call;
        }
        return current;
    }

    public boolean isVideoCall() {
        Call call = getCurrentCall();
        return call != null && call.video;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    /** Places a call to the SIP URI; false when the engine refuses it. */
    public boolean makeCall( String uri, String number, boolean video, RoomBridgeData roomData ) {
        // Dials outside the lock; a negative id means the engine refused, and nothing is recorded.
        int callId = engine.dial( uri, video );
        Log.d( TAG, "makeCall " + uri + " video " + video + " -> " + callId );
        if ( callId < 0 ) {
            return false;
        }
        synchronized ( this ) {
            // The number doubles as display name until onOutgoingCallAnswered supplies a name.
            calls.put( callId, new Call( callId, number, number, video, false, roomData ) );
        }
        // The in-call screen is started before listeners hear of the new call.
        showInCallScreen();
        notifyListeners();
        return true;
    }

    public void answer() {
        Call call = getCurrentCall();
        // Only a ringing incoming call is answered; its state turns active only when
        // onIncomingCallAcceptedSuccess arrives.
        if ( call != null && call.state == STATE_INCOMING ) {
            engine.answer( call.id );
        }
    }

    /** Ends the current call; a ringing incoming call is declined. */
    public void hangUp() {
        Call call = getCurrentCall();
        if ( call != null ) {
            // Marked handled before the engine ends it, so the later onCallTerminated for a
            // declined incoming call posts no missed call notice.
            call.handled = true;
            engine.hangUp( call.id );
        }
    }

    public void setMute( boolean mute ) {
        // The engine is told first, then the flag is stored and listeners are told.
        engine.mute( mute );
        synchronized ( this ) {
            muted = mute;
        }
        notifyListeners();
    }

    public void setHold( boolean hold ) {
        Call call = getCurrentCall();
        // The local hold flag changes only when the engine accepts the request; if it refuses,
        // listeners hear nothing.
        if ( call != null && engine.hold( call.id, hold ) ) {
            call.onHold = hold;
            notifyListeners();
        }
    }

    private synchronized Call find( int callId ) {
        return calls.get( callId );
    }

    /**
     * NEW_TASK is required to start an activity from a non-activity context; SINGLE_TOP reuses an
     * in-call screen already on top instead of stacking another.
     */
    private void showInCallScreen() {
        Intent intent = new Intent( context, InCallActivity.class );
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        context.startActivity( intent );
    }

    /**
     * Listeners are copied under the lock and called outside it, so a listener may add or remove
     * listeners during notification without a ConcurrentModificationException.
     */
    private void notifyListeners() {
        List<CallListener> copy;
        synchronized ( this ) {
            copy = new ArrayList<CallListener>( listeners );
        }
        for ( CallListener listener : copy ) {
            listener.onCallsChanged();
        }
    }

    /**
     * Both answer paths end here; setting handled keeps an answered incoming call from counting as
     * missed when it later ends.
     */
    private void setActive( int callId ) {
        Call call = find( callId );
        if ( call != null ) {
            call.state = STATE_ACTIVE;
            call.handled = true;
            notifyListeners();
        }
    }

    @Override
    public void onIncomingCall( int callId, String name, String number, String emergencyName, String emergencyNumber, boolean isVideoCall ) {
        synchronized ( this ) {
            // Incoming calls carry no room data.
            calls.put( callId, new Call( callId, name, number, isVideoCall, true, null ) );
        }
        // The in-call screen offers answer and decline while it rings.
        showInCallScreen();
        notifyListeners();
    }

    @Override
    public void onIncomingCallAcceptedSuccess( int callId ) {
        setActive( callId );
    }

    @Override
    public void onOutgoingCallAnswered( int callId, boolean isVideo, String name, String phoneNum ) {
        // Video and name from the answer override what was dialled; a null name keeps the number
        // shown so far.
        Call call = find( callId );
        if ( call != null ) {
            call.video = isVideo;
            if ( name != null ) {
                call.name = name;
            }
            setActive( callId );
        }
    }

    @Override
    public void onRemoteHold( int callId ) {
        setRemoteHold( callId, true );
    }

    @Override
    public void onRemoteResume( int callId ) {
        setRemoteHold( callId, false );
    }

    /**
     * Ids no longer in the map are ignored.
     */
    private void setRemoteHold( int callId, boolean hold ) {
        Call call = find( callId );
        if ( call != null ) {
            call.remoteHold = hold;
            notifyListeners();
        }
    }

    @Override
    public void onOutgoingCallRejected( int callId ) {
        // A rejected outgoing call is cleaned up like any ended call; because it is outgoing, it
        // never raises a missed call notice.
        onCallTerminated( callId );
    }

    @Override
    public void onCallCompletedElsewhere( int callId ) {
        // Answered on another device of the user: its end is not a missed call.
        Call call = find( callId );
        // Listeners are not told here, because nothing they show changes until the call
        // terminates.
        if ( call != null ) {
            call.handled = true;
        }
    }

    @Override
    public void onCallTerminated( int callId ) {
        Call call;
        // Removal and the mute reset share one lock, so mute clears exactly when the last call is
        // removed.
        synchronized ( this ) {
            call = calls.remove( callId );
            if ( calls.isEmpty() ) {
                muted = false;
            }
        }
        // An unknown or already removed id is ignored, so a second terminate event for the same
        // call notifies nobody.
        if ( call == null ) {
            return;
        }
        // For example, an incoming call that rang out with no answer, hangUp or completion
        // elsewhere posts a missed call notice with its number.
        if ( call.incoming && !call.handled ) {
            ClientCommonApplication.getInstance().getAppNotificationManager().showMissedCallNotification( call.number );
        }
        notifyListeners();
    }

    @Override
    public void onDowngradeToAudio( int callId ) {
        setVideo( callId, false );
    }

    @Override
    public void onUpgradeToVideoAccepted( int callId ) {
        setVideo( callId, true );
    }

    /**
     * Downgrade and upgrade both end here; unknown ids are ignored.
     */
    private void setVideo( int callId, boolean video ) {
        Call call = find( callId );
        if ( call != null ) {
            call.video = video;
            notifyListeners();
        }
    }

    // The engine stand-in raises none of the events below; they are logged.

    @Override
    public void onVideoInvite( int callId ) {
        Log.d( TAG, "onVideoInvite " + callId );
    }

    @Override
    public void onEarlyMediaReceived( int callId ) {
        Log.d( TAG, "onEarlyMediaReceived " + callId );
    }

    @Override
    public void onCallRingSplash( int callId ) {
        Log.d( TAG, "onCallRingSplash " + callId );
    }

    @Override
    public void onTransferFailed() {
        Log.d( TAG, "onTransferFailed" );
    }

    @Override
    public void onConferenceCreateSuccess( int conferenceId ) {
        Log.d( TAG, "onConferenceCreateSuccess " + conferenceId );
    }

    @Override
    public void onConferenceCreateFailed( int conferenceId ) {
        Log.d( TAG, "onConferenceCreateFailed " + conferenceId );
    }

    @Override
    public void onConferenceParticipantAddSuccess() {
        Log.d( TAG, "onConferenceParticipantAddSuccess" );
    }

    @Override
    public void onConferenceParticipantAddFailed( String username ) {
        Log.d( TAG, "onConferenceParticipantAddFailed " + username );
    }
}
