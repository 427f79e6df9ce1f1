// Stands in for the native SIP engine (the JNI library the app drives through SipCallJniCallbacks).
// It keeps the calls it is given and reports their changes to the callbacks on the caller's
// thread; the far end's side (answer, ring in, hold, hang up) is acted by a run through the
// remote* methods, on the latest engine (get()).
package com.belrito.android.common.jni;

import java.util.LinkedHashMap;
import java.util.Map;

public class SipEngine {

    public static final int OUTGOING = 0;
    public static final int INCOMING = 1;
    public static final int ACTIVE = 2;

    private static class Call {
        String uri;
        boolean video;
        int state;
        boolean held;
    }

    private static SipEngine instance;

    private final SipCallJniCallbacks callbacks;
    private final Map<Integer, Call> calls = new LinkedHashMap<Integer, Call>();
    private int nextCallId = 1;
    private boolean muted;

    public SipEngine( SipCallJniCallbacks callbacks ) {
        this.callbacks = callbacks;
        instance = this;
    }

    public static SipEngine get() {
        return instance;
    }

    /** The id of the call placed or rung in last. */
    public synchronized int lastCallId() {
        return nextCallId - 1;
    }

    /** Places a call to a "sip:user@host" URI; returns its call id, or -1 for a malformed URI. */
    public synchronized int dial( String uri, boolean video ) {
        if ( uri == null || !uri.startsWith( "sip:" ) || uri.length() == 4 ) {
            return -1;
        }
        return add( uri, video, OUTGOING );
    }

    public boolean answer( int callId ) {
        synchronized ( this ) {
            Call call = calls.get( callId );
            if ( call == null || call.state != INCOMING ) {
                return false;
            }
            call.state = ACTIVE;
        }
        callbacks.onIncomingCallAcceptedSuccess( callId );
        return true;
    }

    public void hangUp( int callId ) {
        end( callId );
    }

    public synchronized boolean hold( int callId, boolean hold ) {
        Call call = calls.get( callId );
        if ( call == null || call.state != ACTIVE ) {
            return false;
        }
        call.held = hold;
        return true;
    }

    public synchronized void mute( boolean mute ) {
        muted = mute;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public synchronized boolean isHeld( int callId ) {
        Call call = calls.get( callId );
        return call != null && call.held;
    }

    /** The URI the call was placed to or came from, or null when the engine has no such call. */
    public synchronized String getRemoteUri( int callId ) {
        Call call = calls.get( callId );
        return call == null ? null : call.uri;
    }

    // The far end's side.

    public void remoteAnswer( int callId ) {
        Call call;
        synchronized ( this ) {
            call = calls.get( callId );
            if ( call == null || call.state != OUTGOING ) {
                return;
            }
            call.state = ACTIVE;
        }
        String user = userOf( call.uri );
        callbacks.onOutgoingCallAnswered( callId, call.video, user, user );
    }

    /** A call from name/number (a plain number or a SIP user) rings in; returns its call id. */
    public int remoteRingIn( String name, String number, boolean video ) {
        int callId;
        synchronized ( this ) {
            callId = add( number.startsWith( "sip:" ) ? number : "sip:" + number, video, INCOMING );
        }
        callbacks.onIncomingCall( callId, name, number, null, null, video );
        return callId;
    }

    public void remoteHold( int callId, boolean hold ) {
        synchronized ( this ) {
            Call call = calls.get( callId );
            if ( call == null || call.state != ACTIVE ) {
                return;
            }
        }
        if ( hold ) {
            callbacks.onRemoteHold( callId );
        } else {
            callbacks.onRemoteResume( callId );
        }
    }

    public void remoteHangUp( int callId ) {
        end( callId );
    }

    private int add( String uri, boolean video, int state ) {
        Call call = new Call();
        call.uri = uri;
        call.video = video;
        call.state = state;
        int callId = nextCallId++;
        calls.put( callId, call );
        return callId;
    }

    private void end( int callId ) {
        synchronized ( this ) {
            if ( calls.remove( callId ) == null ) {
                return;
            }
            if ( calls.isEmpty() ) {
                muted = false;
            }
        }
        callbacks.onCallTerminated( callId );
    }

    private static String userOf( String uri ) {
        String user = uri.substring( 4 );
        int at = user.indexOf( '@' );
        return at < 0 ? user : user.substring( 0, at );
    }
}
