/*
 * Checks PhoneCallStateHandler against Robolectric's telephony shadow. Call-state changes set
 * through the shadow must reach the handler's listeners and its in-progress flag, and the service
 * state decides whether emergency numbers can be dialled. JUnit makes a new instance for each
 * test, so each test gets its own handler and listener list, while the telephony shadow comes from
 * the application.
 */
package com.belrito.android.common.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The cellular call and service state as the application's PhoneCallStateHandler sees it. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallStateHandlerTest {

    private final PhoneCallStateHandler handler = new PhoneCallStateHandler(ClientCommonApplication.getInstance());
    private final ShadowTelephonyManager telephony = shadowOf((TelephonyManager)
            ClientCommonApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE));

    /**
     * Installs a service state with the given value and asks the handler straight away, so the
     * answer reflects only the state just set.
     */
    private boolean emergencyWith(int state) {
        ServiceState serviceState = new ServiceState();
        serviceState.setState(state);
        telephony.setServiceState(serviceState);
        return handler.canCallEmergencyNumbers();
    }

    @Test
    public void callInProgressFromOffhookToIdle() {
        final List<Integer> heard = new ArrayList<Integer>();
        // The listener records states only. The final check looks at the last three entries, so
        // any earlier notifications do not affect it.
        handler.addListener((state, number) -> heard.add(state));

        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(handler.isPhoneCallInProgress());
        // A ringing state during an off-hook call still counts as in progress; only the idle state
        // clears the flag.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550101");
        assertTrue(handler.isPhoneCallInProgress());
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(handler.isPhoneCallInProgress());
        assertEquals(Arrays.asList(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING,
                TelephonyManager.CALL_STATE_IDLE), heard.subList(heard.size() - 3, heard.size()));
    }

    @Test
    public void emergencyCallsNeedServiceOrEmergencyOnly() {
        assertTrue(emergencyWith(ServiceState.STATE_IN_SERVICE));
        assertTrue(emergencyWith(ServiceState.STATE_EMERGENCY_ONLY));
        assertFalse(emergencyWith(ServiceState.STATE_OUT_OF_SERVICE));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletsUseVoipForEmergencyCalls() {
        assertFalse(emergencyWith(ServiceState.STATE_IN_SERVICE));
    }
}
