/*
 * Feeds hand-built groupchat messages for one room straight into RoomPacketListener.processPacket
 * and checks what follows. It inspects the room's stored history, the chat's last message time,
 * its pending own messages and the app's notifications. Before each test the shared chat manager
 * is cleared. A room on a stub connection is then wrapped in a GroupChatBean, registered with the
 * mock chat manager and handed to a fresh listener. History is read from the app's chat database
 * by room address, and notifications from the Robolectric shadow of the system service.
 */
package com.belrito.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belrito.android.common.activity.ChatActivity;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.Date;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Groupchat packets of a room the app is in (no server needed), the app in the background unless
 * a test opens the room's chat.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomPacketListenerTest {
    /**
     * Senders are addressed as ROOM + "/" + nickname, while the bare ROOM address is the room
     * itself.
     */
    private static final String ROOM = "rules@conference.example.com";
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    private static final long HOUR = 3600000L;
    private ClientCommonApplication app;
    private GroupChatBean chat;
    private RoomPacketListener listener;

    @Before
    public void joinRoom() throws Exception {
        app = ClientCommonApplication.getInstance();
        // Without this, chats registered by earlier tests would still be in the singleton chat
        // manager.
        XmppSession.resetChats();
        // packets are handed to the listener directly; the room only needs a connection object
        MultiUserChat room = new MultiUserChat(XmppSession.connectionStub(), ROOM);
        chat = new GroupChatBean(room);
        MockMSRPChatManager.getInstance().addChat(chat);
        // The listener gets the same room the registered chat wraps.
        listener = new RoomPacketListener(room);
    }

    private void receive(String from, String body, Date delay) {
        // Recipient is left null; only the sender, body and type matter to the listener.
        Message message = new Message(null, Message.Type.groupchat);
        message.setFrom(from);
        message.setBody(body);
        // A delay stamp marks a replay sent with its original time; null means a live message.
        if (delay != null) {
            message.addExtension(new DelayInformation(delay));
        }
        listener.processPacket(message);
    }

    private List<DBMessage> history() {
        return app.getXmppManager().getChatDbAdapter().getMessages(ROOM);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void replaysAtOrBeforeTheLastMessageOrOlderThanSevenDaysAreDropped() {
        // 8 * 24 * HOUR = 691,200,000 ms back is past the seven-day limit, so the message is
        // dropped and the last message time stays unset.
        receive(ROOM + "/bob@example.com", "old", new Date(System.currentTimeMillis() - 8 * 24 * HOUR));
        assertNull(chat.getLastChatMessageTime());

        Date last = new Date(System.currentTimeMillis() - HOUR);
        chat.setLastChatMessageTime(last);
        // A replay stamped exactly at the last message time is not newer, so nothing is stored.
        receive(ROOM + "/bob@example.com", "seen", last);
        assertEquals(0, history().size());

        // One minute (60,000 ms) after the last seen message, so this replay counts as missed and
        // is kept.
        Date missed = new Date(last.getTime() + 60000);
        receive(ROOM + "/bob@example.com", "missed", missed);
        receive(ROOM + "/bob@example.com", "live", null);
        assertEquals(2, history().size());
        assertEquals("missed", history().get(0).getMessage());
        // The live message moves the last time to about now, later than the replay's stamp.
        assertTrue(chat.getLastChatMessageTime().after(missed));
    }

    @Test
    public void ownEchoReplacesThePendingCopyAndTheRoomItselfIsIgnored() {
        // A pending copy as the app's own user would queue it before the server echoes it back.
        chat.addPendingMessage(new DBMessage("Hi :-)", "alice@example.com", false, false, 1, DBMessage.STATUS_PENDING, null));
        // The nickname equals the pending message's user id, so the echo settles the pending copy,
        // is stored as sent and raises no notification.
        receive(ROOM + "/alice@example.com", "Hi :-)", null);
        assertTrue(chat.getPendingMessages().isEmpty());
        assertFalse(history().get(0).isReceived());
        assertEquals(0, notifications().size());

        // A message from the bare room address is ignored, so history stays at one entry.
        receive(ROOM, "room notice", null);
        assertEquals(1, history().size());

        // Another member's message is stored under its nickname as received and notifies, because
        // the app is in the background.
        receive(ROOM + "/bob@example.com", "Hello", null);
        assertEquals("bob@example.com", history().get(1).getUserId());
        assertTrue(history().get(1).isReceived());
        assertEquals(1, notifications().size());

        // a nickname that holds the user name is someone else's
        chat.addPendingMessage(new DBMessage("Hi :-)", "alice@example.com", false, false, 2, DBMessage.STATUS_PENDING, null));
        receive(ROOM + "/malice@example.com", "Hi :-)", null);
        assertEquals("malice@example.com", history().get(2).getUserId());
        assertTrue(history().get(2).isReceived());
        assertEquals(1, chat.getPendingMessages().size());
    }

    @Test
    public void sharingInvitationWithoutRoomAddressIsDropped() {
        // unlicensed: an invitation becomes the share_error notice, one without address nothing
        receive(ROOM + "/bob@example.com", "<uss-share><room-ip></room-ip></uss-share>", null);
        // An empty room-ip leaves nothing in history.
        assertEquals(0, history().size());
        // With an address, the invitation becomes a system entry with the share_error text and no
        // notification.
        receive(ROOM + "/bob@example.com", "<uss-share><room-ip>10.0.0.7</room-ip></uss-share>", null);
        assertEquals(app.getString(R.string.share_error), history().get(0).getMessage());
        assertTrue(history().get(0).isSystem());
        assertEquals(0, notifications().size());

        // the licensed tablet branch skips an invitation without address
        chat.setScreenSharingInfo("<uss-share><room-ip></room-ip></uss-share>");
        // An empty address counts as no sharing info.
        assertFalse(chat.hasScreenSharingInfo());
    }

    @Test
    public void inTheRoomsChatDuringTheRoomsCallAMessageGivesTheInCallAlert() {
        // Opening the room's chat on screen makes a new message in it silent.
        Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra(ChatActivity.EXTRA_CHAT_URI, ROOM)).setup();
        receive(ROOM + "/bob@example.com", "on screen", null);
        assertEquals(0, notifications().size());

        RoomBridgeData bridge = new RoomBridgeData();
        // The bridge's room id is the local part of ROOM, tying the call to this room.
        bridge.setRoomId("rules");
        new CallHelper(app).makeVoiceCall("5550100", bridge);
        receive(ROOM + "/bob@example.com", "during the call", null);
        // During that call, one new message shows the in-call alert text with a count of 1.
        assertEquals(app.getString(R.string.chat_new_messages_in_call, 1),
                shadowOf(notifications().getAllNotifications().get(0)).getContentText());
    }
}
