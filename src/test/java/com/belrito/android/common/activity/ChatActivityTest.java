package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.stubs.VysperServer;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The chat screen against the XMPP stand-in, used as alice (the configured account) while bob
 * talks through a plain Smack client.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private static final String ROOM = "bobroom@conference.example.com";
    private static int port;
    private static Process server;
    private XMPPConnection bob;
    private ActivityController<ChatActivity> chat;

    @BeforeClass
    public static void startServer() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = VysperServer.launch(port);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @After
    public void signOut() {
        if (chat != null) {
            chat.destroy();
        }
        bob.disconnect();
        ClientCommonApplication.getInstance().getXmppManager().getConnection().disconnect();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600 && !condition.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /** Signs alice in through the login dialog and opens Bob's contact card. */
    private MainActivity openBobsCard() throws Exception {
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        app.getUCConfiguration().set("xmpp.port", String.valueOf(port));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout fields = (LinearLayout) ((FrameLayout) dialog.findViewById(R.id.dialog_content)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("http://127.0.0.1:9");
        dialog.findViewById(R.id.dialog_positive).performClick();
        final ListView contacts = (ListView) main.findViewById(R.id.contacts_list);
        // the roster arrives a moment after the connection
        waitFor(() -> {
            main.findViewById(R.id.tab_contacts).performClick();
            return app.getXmppContactManager().findContactByXmppUri("bob@example.com") != null && contacts.getCount() > 0;
        });
        for (int i = 0; i < contacts.getCount(); i++) {
            if ("Bob Baker".equals(contacts.getItemAtPosition(i))) {
                contacts.performItemClick(null, i, 0);
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private ChatActivity openChat(Intent intent) {
        chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        return chat.get();
    }

    private static XMPPConnection login(String user) throws Exception {
        SmackConfiguration.setPacketReplyTimeout(30000);
        ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1", port, "example.com");
        cc.setSelfSignedCertificateEnabled(true);
        cc.setVerifyChainEnabled(false);
        cc.setVerifyRootCAEnabled(false);
        cc.setNotMatchingDomainCheckEnabled(false);
        XMPPConnection connection = new XMPPConnection(cc);
        connection.connect();
        connection.login(user, user + "-secret", "other");
        return connection;
    }

    private static TextView row(ChatActivity activity, int position, int id) {
        ListView history = (ListView) activity.findViewById(R.id.chat_history);
        return (TextView) history.getAdapter().getView(position, null, history).findViewById(id);
    }

    private static void typeWithSmiley(ChatActivity activity, String text) {
        EditText edit = (EditText) activity.findViewById(R.id.message_edit);
        edit.setText(text);
        edit.setSelection(text.length());
        activity.findViewById(R.id.smiley_button).performClick();
        GridView smileys = (GridView) activity.findViewById(R.id.smiley_grid);
        assertEquals(View.VISIBLE, smileys.getVisibility());
        smileys.performItemClick(null, 0, 0);
        activity.findViewById(R.id.send_button).performClick();
    }

    @Test
    public void roomJoinedFromTheCardShowsAndSendsMessagesWithSmileys() throws Exception {
        bob = login("bob");
        MultiUserChat bobsRoom = new MultiUserChat(bob, ROOM);
        bobsRoom.join("bob@example.com");
        MainActivity main = openBobsCard();
        main.findViewById(R.id.chat_room).performClick();
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        final ChatActivity activity = openChat(shadowOf(app).getNextStartedActivity());
        final ListAdapter participants = ((ListView) activity.findViewById(R.id.participants)).getAdapter();
        waitFor(() -> participants.getCount() == 2);
        View first = participants.getView(0, null, null);
        assertEquals("alice@example.com", ((TextView) first.findViewById(R.id.participant_name)).getText());
        View second = participants.getView(1, null, null);
        assertEquals("Bob Baker", ((TextView) second.findViewById(R.id.participant_name)).getText());
        assertEquals("Participant", ((TextView) second.findViewById(R.id.participant_role)).getText());

        bobsRoom.sendMessage("Hello :-) Alice");
        final ListView history = (ListView) activity.findViewById(R.id.chat_history);
        waitFor(() -> history.getCount() == 1);
        assertEquals("Bob Baker ", row(activity, 0, R.id.chat_participant_name).getText().toString());
        Spanned shown = (Spanned) row(activity, 0, R.id.chat_messageitem_content).getText();
        ImageSpan[] smileys = shown.getSpans(0, shown.length(), ImageSpan.class);
        assertEquals("smiley_smile", smileys[0].getSource());
        assertEquals("Hello Smile Alice", row(activity, 0, R.id.chat_messageitem_content).getContentDescription());

        typeWithSmiley(activity, "Hi ");
        // shown at once as pending, then replaced by the room's echo
        assertEquals(2, history.getCount());
        Message received = bobsRoom.nextMessage(10000);
        while (!received.getFrom().endsWith("/alice@example.com")) {
            received = bobsRoom.nextMessage(10000);
        }
        assertEquals("Hi :-)", received.getBody());
        waitFor(() -> app.getXmppManager().getChatDbAdapter().getMessages(ROOM).size() == 2);
        assertEquals(2, history.getCount());
        assertEquals("Me", row(activity, 1, R.id.chat_participant_name).getText().toString());
    }

    @Test
    public void oneToOneMessagesAreNotifiedShownAndAnswered() throws Exception {
        bob = login("bob");
        MainActivity main = openBobsCard();
        PacketCollector toBob = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        Message hello = new Message("alice@example.com", Message.Type.chat);
        hello.setBody("Lunch? ;-)");
        bob.sendPacket(hello);
        final NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Bob Baker", shadowOf(shown).getContentTitle());
        assertEquals("Lunch? ;-)", shadowOf(shown).getContentText());

        main.findViewById(R.id.chat).performClick();
        ChatActivity activity = openChat(shadowOf(main).getNextStartedActivity());
        assertEquals("Bob Baker ", row(activity, 0, R.id.chat_participant_name).getText().toString());
        typeWithSmiley(activity, "Sure ");
        Message answer = (Message) toBob.nextResult(10000);
        assertEquals("Sure :-)", answer.getBody());
        assertEquals(2, ((ListView) activity.findViewById(R.id.chat_history)).getCount());
    }
}
