package com.belrito.android.common.module;

import com.belrito.android.common.sip.SipCallManager;

import java.util.TreeMap;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Which in-call functions the current call offers, in slot order (codes as TabletCallControlGrid
 * draws them: 0 mute, 1 hold, 2 speaker or audio source).
 */
public class CallFunctionManager {

    private static final int MUTE = 0;
    private static final int HOLD = 1;
    private static final int SPEAKER = 2;

    private static CallFunctionManager instance;

    public static synchronized CallFunctionManager getInstance() {
        if ( instance == null ) {
            instance = new CallFunctionManager();
        }
        return instance;
    }

    /** A ringing call offers none, a call being placed mute and speaker, a call in progress also hold. */
    public TreeMap<Integer, Integer> getVisibleCallControlFunctions() {
        TreeMap<Integer, Integer> functions = new TreeMap<Integer, Integer>();
        SipCallManager.Call call = ClientCommonApplication.getInstance().getCallControllerBusinessLogic()
                .getSipCallManager().getCurrentCall();
        if ( call == null || call.getState() == SipCallManager.STATE_INCOMING ) {
            return functions;
        }
        functions.put( functions.size(), MUTE );
        if ( call.getState() == SipCallManager.STATE_ACTIVE ) {
            functions.put( functions.size(), HOLD );
        }
        functions.put( functions.size(), SPEAKER );
        return functions;
    }
}
