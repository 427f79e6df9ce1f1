/*
 * Covers outgoing, incoming and room calls end to end: CallHelper places a call, SipEngine's
 * remoteAnswer, remoteRingIn and remoteHangUp methods play the far end, and the checks look at the
 * in-call activity, SipCallManager, the AudioManager shadow and notifications. setUp fills static
 * fields so that AudioRoutingTest, in the same package, can call it and work with the same
 * handles. openInCallScreen consumes the recorded activity start of a call, callId always means
 * the engine's most recent call, and the button helpers find controls by slot id or by integer
 * tag.
 */
package com.belrito.android.common.calls;

import static com.belrito.android.xmpp.XmppSession.waitFor;
import static com.belrito.android.xsilibrary.XsiSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.belrito.android.common.activity.InCallActivity;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.jni.SipEngine;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.xmpp.XmppSession;
import com.belrito.xmpp.android.core.util.RoomBridgeData;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Calls placed past the licence check, through CallHelper, the SIP engine stand-in and the in-call screen. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    /**
     * Static so that AudioRoutingTest can reach them after calling setUp on its own instance; they
     * are reassigned before every test.
     */
    static ClientCommonApplication app;
    static CallControllerBusinessLogic controller;
    static SipCallManager calls;
    static SipEngine engine;
    static AudioManager audio;

    @Before
    public void setUp() {
        app = ClientCommonApplication.getInstance();
        controller = app.getCallControllerBusinessLogic();
        calls = controller.getSipCallManager();
        // callId reads lastCallId from this engine, so it refers to the call placed or rung in
        // most recently, and an id has to be saved before a newer call starts.
        engine = SipEngine.get();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Takes the next activity start recorded by the application shadow, which must be the in-call
     * screen, and builds that activity from the same intent so that it receives the call's extras.
     * Each recorded start is consumed once, so calling this twice for one call finds nothing the
     * second time.
     */
    static InCallActivity openInCallScreen() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(InCallActivity.class, intent).setup().get();
    }

    static int callId() {
        return engine.lastCallId();
    }

    /** The titles of the four function slots, "|" between them. */
    static String buttons(InCallActivity activity) {
        StringBuilder titles = new StringBuilder();
        // Every slot adds its title and a bar, and an empty slot adds an empty title. For example,
        // titles Mute, Hold, Speaker and an empty fourth give "Mute|Hold|Speaker||", and four
        // empty slots give "||||".
        for (int id : new int[] {R.id.button1, R.id.button2, R.id.button3, R.id.button4}) {
            titles.append(text(activity.findViewById(id), R.id.call_control_title)).append('|');
        }
        return titles.toString();
    }

    /**
     * findViewWithTag compares tags with equals, so the int is boxed and matched as an Integer. A
     * function with no control in the container gives null.
     */
    static View button(InCallActivity activity, int function) {
        return activity.findViewById(R.id.in_call_controls).findViewWithTag(function);
    }

    @Test
    public void answeredVoiceCallShowsControlsThatAct() {
        // The formatted number is reduced to digits with a leading plus before it goes into the
        // SIP URI, as the remote URI shows.
        new CallHelper(app).makeVoiceCall("+1 (555) 010-0200");
        assertEquals("sip:+15550100200@example.com", engine.getRemoteUri(callId()));
        InCallActivity activity = openInCallScreen();
        assertEquals(app.getString(R.string.call_state_calling), text(activity.getWindow().getDecorView(), R.id.in_call_state));
        // Before the far end answers there are only mute and speaker; hold joins them once the
        // call is active.
        assertEquals("Mute|Speaker|||", buttons(activity));

        engine.remoteAnswer(callId());
        assertEquals(app.getString(R.string.call_state_active), text(activity.getWindow().getDecorView(), R.id.in_call_state));
        assertEquals("Mute|Hold|Speaker||", buttons(activity));
        // Answering requests audio focus; hanging up later abandons it and switches the speaker
        // off.
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        assertFalse(calls.isVideoCall());

        // Clicking the controls tagged 0, 1 and 2 mutes the call, holds it and turns the speaker
        // on, and each click also marks its own control selected.
        button(activity, 0).performClick();
        button(activity, 1).performClick();
        button(activity, 2).performClick();
        assertTrue(engine.isMuted());
        assertTrue(engine.isHeld(callId()));
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(button(activity, 0).isSelected() && button(activity, 1).isSelected() && button(activity, 2).isSelected());
        assertEquals(R.drawable.incall_overflow, shadowOf(((ImageView) button(activity, 13)
                .findViewById(R.id.call_control_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(R.string.call_state_on_hold), text(activity.getWindow().getDecorView(), R.id.in_call_state));

        // The id is saved first because callId follows the engine's latest call. Hanging up
        // through the control tagged 14 must leave no remote URI for this id, no current call and
        // a finishing activity.
        int id = callId();
        button(activity, 14).performClick();
        assertNull(engine.getRemoteUri(id));
        assertNull(calls.getCurrentCall());
        assertTrue(activity.isFinishing());
        assertFalse(audio.isSpeakerphoneOn());
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void aSecondCallLeavesNoButtonOfTheFirst() {
        new CallHelper(app).makeVoiceCall("5550100");
        InCallActivity activity = openInCallScreen();
        engine.remoteAnswer(callId());
        assertEquals("Mute|Hold|Speaker||", buttons(activity));

        // A second incoming call rebuilds the slots from scratch: all four titles are empty, and
        // the hold control of the first call is gone from the view tree rather than merely hidden.
        engine.remoteRingIn("Carol", "5550102", false);
        assertEquals("||||", buttons(activity));
        assertNull(button(activity, 1));
    }

    @Test
    public void roomCallBelongsToItsChat() throws Exception {
        RoomBridgeData room = new RoomBridgeData();
        room.setConfType("UVS");
        room.setBridgeId("100@example.com");
        room.setRoomId("bobroom");
        room.setNumber("5550100");
        XMPPConnection connection = XmppSession.connectionStub();
        GroupChatBean chat = new GroupChatBean(new MultiUserChat(connection, "bobroom@conference.example.com"));
        GroupChatBean other = new GroupChatBean(new MultiUserChat(connection, "bobroom2@conference.example.com"));

        // The room data supplies the conference number and the room id. The URI carries the room
        // id as a roomid parameter, and the controller links the active call only to the chat for
        // that room, not to a chat for another room.
        new CallHelper(app).makeVoiceCall(room.getConferenceNumber(), room);
        assertEquals("sip:5550100;roomid=bobroom@example.com", engine.getRemoteUri(callId()));
        assertTrue(controller.hasActiveCallForChat(chat));
        assertFalse(controller.hasActiveCallForChat(other));
        engine.remoteHangUp(callId());
        assertFalse(controller.hasActiveCallForChat(chat));
    }

    @Test
    public void nothingToDialGivesAToast() {
        // Both a blank number and a URL with nothing after the scheme fail. Once the looper has
        // run, a call-failed toast shows, and neither a call nor an in-call screen has started.
        new CallHelper(app).makeVoiceCall(" ");
        new CallHelper(app).makeVoiceCallToURL("sip:", null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.call_failed), ShadowToast.getTextOfLatestToast());
        assertNull(calls.getCurrentCall());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unansweredIncomingCallIsMissed() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // remoteRingIn returns the new call's id, which is kept so that the hangup targets this
        // call.
        int ringing = engine.remoteRingIn("Bob", "5550101", false);
        InCallActivity activity = openInCallScreen();
        assertEquals("Bob", text(activity.getWindow().getDecorView(), R.id.in_call_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.in_call_answer).getVisibility());
        assertEquals("||||", buttons(activity));

        // A far-end hangup before answering finishes the screen, counts one missed call and posts
        // one notification.
        engine.remoteHangUp(ringing);
        assertTrue(activity.isFinishing());
        assertEquals(1, app.getNewMissedCallsCount());
        assertEquals(1, shadowOf(notifications).size());

        // Declined, answered and answered elsewhere are not missed.
        engine.remoteRingIn("Carol", "5550102", false);
        controller.endCall();
        engine.remoteRingIn("Dave", "5550103", false);
        controller.answerCall();
        assertEquals(SipCallManager.STATE_ACTIVE, calls.getCurrentCall().getState());
        engine.remoteHangUp(callId());
        int elsewhere = engine.remoteRingIn("Eve", "5550104", false);
        // onCallCompletedElsewhere marks the ringing call before its hangup, so that hangup is not
        // counted. Only the final unanswered ring raises the count, from 1 to 2.
        calls.onCallCompletedElsewhere(elsewhere);
        engine.remoteHangUp(elsewhere);
        engine.remoteHangUp(engine.remoteRingIn("Bob", "5550101", false));
        assertEquals(2, app.getNewMissedCallsCount());
    }

    /**
     * Broadcasts a wired-headset plug change with the given state extra, where 1 means plugged and
     * 0 unplugged, then runs the main looper so receivers act before the next check.
     */
    private void headset(int state) {
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headsetPlugMovesTheSpeakerOfAVideoCallOnly() throws Exception {
        new CallHelper(app).makeVoiceCall("5550100");
        engine.remoteAnswer(callId());
        // During a voice call, unplugging leaves the speaker off.
        headset(0);
        assertFalse(audio.isSpeakerphoneOn());
        controller.endCall();

        new CallHelper(app).makeVideoCall("5550100");
        engine.remoteAnswer(callId());
        assertTrue(calls.isVideoCall());
        // A video call turns the speaker on by itself, possibly after a delay, so waitFor polls.
        // Plugging a headset in then turns the speaker off, and unplugging turns it back on.
        waitFor(() -> audio.isSpeakerphoneOn());

        headset(1);
        assertFalse(audio.isSpeakerphoneOn());
        headset(0);
        assertTrue(audio.isSpeakerphoneOn());
    }
}
