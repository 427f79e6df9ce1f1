package com.belrito.android.common.listener;

public interface TelephonyStateListener {
    /** A cellular call state change (TelephonyManager.CALL_STATE_*). */
    void onCallStateChanged( int state, String incomingNumber );
}
