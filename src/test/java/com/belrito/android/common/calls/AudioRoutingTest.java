/*
 * Exercises call audio routing while a Bluetooth headset is connected, using Robolectric's
 * Bluetooth, audio and telephony shadows. The @Before method reuses the setup of CallsTest and its
 * static handles, registers a connected headset profile, places and answers a voice call, and then
 * reports the SCO link as connected through a broadcast. The tests then cycle the audio-source
 * control, or take the audio mode and SCO link away as a cellular call would. Each step is checked
 * through AudioManager state and the description text of the control.
 */
package com.belrito.android.common.calls;

import static com.belrito.android.common.calls.CallsTest.button;
import static com.belrito.android.common.calls.CallsTest.callId;
import static com.belrito.android.xmpp.XmppSession.waitFor;
import static com.belrito.android.xsilibrary.XsiSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.belrito.android.common.activity.InCallActivity;

import org.belrito.android.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** A Bluetooth headset (Robolectric's shadows) during a call: routing, the audio-source button, a cellular call. */
@RunWith(RobolectricTestRunner.class)
public class AudioRoutingTest {

    /**
     * A plain CallsTest instance whose setUp fills the static app, controller, engine and audio
     * fields that both classes share; here it serves only as a helper.
     */
    private final CallsTest calls = new CallsTest();
    private AudioManager audio;
    private InCallActivity activity;

    @Before
    public void callWithAHeadset() {
        calls.setUp();
        audio = CallsTest.audio;
        // The Bluetooth feature flag and the headset profile proxy are set before the call is
        // placed, so the headset already exists when the call begins.
        shadowOf(CallsTest.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);

        new CallHelper(CallsTest.app).makeVoiceCall("5550100");
        activity = CallsTest.openInCallScreen();
        CallsTest.engine.remoteAnswer(callId());
        // Answering puts the audio manager in communication mode, and the SCO-connected broadcast
        // that follows lets routing reach the headset.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
    }

    /**
     * Sends the SCO state change the system would broadcast, then idles the main looper so that
     * registered receivers run before the caller's next assertion.
     */
    private void sco(int state) {
        CallsTest.app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the description line of the control tagged 2. It first checks that the title is the
     * audio-source label, so a reordered control set fails here instead of giving a misleading
     * reading.
     */
    private String source() {
        View button = button(activity, 2);
        assertEquals(activity.getString(R.string.btn_call_audio_source), text(button, R.id.call_control_title));
        return text(button, R.id.call_control_description);
    }

    @Test
    public void audioSourceGoesRoundBluetoothSpeakerHandset() throws Exception {
        assertTrue(audio.isBluetoothScoOn());
        assertEquals(activity.getString(R.string.btn_call_bluetooth), source());

        button(activity, 2).performClick();
        // Leaving Bluetooth may complete later, so waitFor polls until both the speakerphone flag
        // and the label agree. SCO must be off afterwards.
        waitFor(() -> audio.isSpeakerphoneOn() && activity.getString(R.string.btn_call_speaker_value).equals(source()));
        assertFalse(audio.isBluetoothScoOn());

        button(activity, 2).performClick();
        waitFor(() -> !audio.isSpeakerphoneOn() && activity.getString(R.string.btn_call_handset).equals(source()));

        // Returning to Bluetooth changes the label only after the test itself delivers the
        // SCO-connected broadcast.
        button(activity, 2).performClick();
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertEquals(activity.getString(R.string.btn_call_bluetooth), source());

        // Ending the call must release SCO and put the mode back to normal.
        CallsTest.controller.endCall();
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void audioReturnsToTheHeadsetAfterACellularCall() throws Exception {
        TelephonyManager telephony = (TelephonyManager) CallsTest.app.getSystemService(Context.TELEPHONY_SERVICE);
        // The cellular call takes the SCO link and the audio mode, and gives the mode back.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        audio.setMode(AudioManager.MODE_IN_CALL);
        sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        assertFalse(CallsTest.controller.isAudioThroughBluetooth());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        audio.setMode(AudioManager.MODE_NORMAL);

        // The app reclaims communication mode on its own once telephony is idle and the mode is
        // normal again; waitFor polls until it has done so. A new SCO connection then restores the
        // Bluetooth label.
        waitFor(() -> audio.getMode() == AudioManager.MODE_IN_COMMUNICATION);
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertEquals(activity.getString(R.string.btn_call_bluetooth), source());
    }
}
