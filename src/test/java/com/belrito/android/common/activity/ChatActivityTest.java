package com.belrito.android.common.activity;

import static com.belrito.android.xmpp.XmppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;



import com.belrito.android.xmpp.XmppSession;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The chat screen against the XMPP stand-in, used as alice (the configured account) while bob
 * talks through a plain Smack client.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private static final String ROOM = "bobroom@conference.example.com";
    private XmppSession session;
    private XMPPConnection bob;
    private ActivityController<ChatActivity> chat;

    @Before
    public void startServer() throws Exception {
        session = new XmppSession();
        bob = session.login("bob");
    }

    @After
    public void stopServer() {
        if (chat != null) {
            chat.destroy();
        }
        bob.disconnect();
        ClientCommonApplication.getInstance().getXmppManager().getConnection().disconnect();
        session.stop();
    }

    private MainActivity openBobsCard() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_contacts).performClick();
        ListView contacts = (ListView) main.findViewById(R.id.contacts_list);
        int bobsRow = 0;
        while (!"Bob Baker".equals(contacts.getItemAtPosition(bobsRow))) {
            bobsRow++;
        }
        shadowOf(contacts).performItemClick(bobsRow);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private ChatActivity openChat(Intent intent) {
        chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        return chat.get();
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
