package com.belrito.android.common.calls;

import android.content.Context;

import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.welmelin.android.common.util.StringUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Places calls through the SIP engine. Callers check the call licence before calling.
 */
public class CallHelper {

    private Context context;

    public CallHelper( Context context ) {
        this.context = context;
    }

    public void makeVoiceCall( String number ) {
        call( number, false, null );
    }

    public void makeVideoCall( String number ) {
        call( number, true, null );
    }

    /** Dials a room's conference number; the bridge data ties the call to the room. */
    public void makeVoiceCall( String number, RoomBridgeData roomBridgeData ) {
        call( number, false, roomBridgeData );
    }

    /** Dials a SIP URL as it is, e.g. "sip:100;roomid=7@domain". */
    public void makeVoiceCallToURL( String sipUrl, RoomBridgeData roomBridgeData ) {
        call( sipUrl, false, roomBridgeData );
    }

    private void call( String number, boolean video, RoomBridgeData roomBridgeData ) {
        String target = number == null ? null : number.trim();
        boolean placed = !StringUtils.isEmpty( target )
                && getSipCallManager().makeCall( toSipUri( target ), target, video, roomBridgeData );
        if ( !placed ) {
            BackgroundToast.show( context, context.getString( R.string.call_failed ) );
        }
    }

    /**
     * A SIP address gets the scheme; a number loses its visual separators and gets the own domain,
     * keeping its parameters ("5550100;roomid=7" -> "sip:5550100;roomid=7@domain").
     */
    private static String toSipUri( String number ) {
        if ( number.startsWith( "sip:" ) ) {
            return number;
        }
        if ( number.contains( "@" ) ) {
            return "sip:" + number;
        }
        String domain = ClientCommonApplication.getInstance().getUCConfiguration().getDomain();
        return "sip:" + number.replaceAll( "[\\s().-]", "" ) + "@" + domain;
    }

    private SipCallManager getSipCallManager() {
        return ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getSipCallManager();
    }
}
