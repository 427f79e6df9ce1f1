/*
 * Tracks whether a phone call is active and whether the cellular service can place emergency
 * calls, by registering a private PhoneStateListener with the TelephonyManager in the constructor
 * for both call-state and service-state events. Call-state events update the in-progress flag and
 * are then forwarded to every registered TelephonyStateListener. Service-state events only update
 * the emergency flag and are not forwarded. Both flags are read through getters, and the emergency
 * getter can be overridden to false on tablets by a build-time property.
 */
package com.belrito.android.common.calls;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.listener.TelephonyStateListener;
import com.belrito.android.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

public class PhoneCallStateHandler {

    private static final String TAG = "TelephoneCallStateHandler";

    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;
    private List<TelephonyStateListener> listeners;
    /**
     * Both flags stay false until the first matching callback arrives.
     */
    private boolean isPhoneCallInProgress;
    private boolean canCallEmergencyNumbers;

    public PhoneCallStateHandler( Context ctx ) {
        // The list and listener are built before listen() so that callbacks coming from the
        // registration find them initialised.
        listeners = new ArrayList<TelephonyStateListener>();
        phoneStateListener = new DefaultPhoneStateListener();

        telephonyManager = (TelephonyManager) ctx.getSystemService( Context.TELEPHONY_SERVICE );

        telephonyManager.listen( phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE );
    }

    public void addListener( TelephonyStateListener listener ) {
        listeners.add( listener );
    }

    public void removeListener( TelephonyStateListener listener ) {
        listeners.remove( listener );
    }

    public boolean isPhoneCallInProgress() {
        return isPhoneCallInProgress;
    }

    /**
     * A tablet built with ALWAYS_USE_VOIP_FOR_EMERGENCY_CALLS_ON_TABLET gets false whatever the
     * service state. On other devices the last service callback decides, for example
     * STATE_IN_SERVICE gives true and STATE_OUT_OF_SERVICE gives false.
     */
    public boolean canCallEmergencyNumbers() {
        boolean isTablet = ClientCommonApplication.getInstance().isTablet();

        if ( isTablet && UCBuildTimeProperties.ALWAYS_USE_VOIP_FOR_EMERGENCY_CALLS_ON_TABLET ) {
            return false;
        } else {
            return this.canCallEmergencyNumbers;
        }
    }

    private class DefaultPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged( int state, String incomingNumber ) {
            switch ( state ) {
                case TelephonyManager.CALL_STATE_IDLE: {
                    Log.d( TAG, "CALL_STATE_IDLE" );
                    isPhoneCallInProgress = false;
                    break;
                }
                case TelephonyManager.CALL_STATE_OFFHOOK:{
                    Log.d( TAG, "CALL_STATE_OFFHOOK" );
                    isPhoneCallInProgress = true;
                    break;
                }
                // Ringing leaves the in-progress flag unchanged, so an unanswered incoming call
                // never counts as in progress.
                case TelephonyManager.CALL_STATE_RINGING: {
                    Log.d( TAG, "CALL_STATE_RINGING" );
                    break;
                }
                default :
                    break;
            }

            // Every state is forwarded, including ringing and unknown values, after the flag has
            // been updated.
            for ( TelephonyStateListener listener : listeners ) {
                listener.onCallStateChanged( state, incomingNumber );
            }
        }

        @Override
        public void onServiceStateChanged( ServiceState serviceState ) {
            final int state = serviceState.getState();
            // Emergency-only service still counts as able to call emergency numbers, while out of
            // service or powered off does not.
            canCallEmergencyNumbers = ServiceState.STATE_EMERGENCY_ONLY == state || ServiceState.STATE_IN_SERVICE == state;
        }
    }
}
