/*
 * Robolectric tests of the chat screen against an XMPP server run by XmppSession. The app acts as
 * alice, and bob connects as a plain Smack client. Each test gets a fresh session and bob's login,
 * and teardown ends the activity, bob and the server in that order. Server traffic arrives on
 * other threads, so the tests poll with waitFor until the UI, notifications or chat database reach
 * the expected state before asserting. They cover rooms opened from a contact card, history kept
 * on join and rejoin, smileys both ways, clipboard copy, and one-to-one notification and reply.
 */
package com.belrito.android.common.activity;

import static com.belrito.android.xmpp.XmppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.xmpp.XmppSession;
import com.belrito.xmpp.android.database.ChatDbAdapter;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.ArrayList;
import java.util.Arrays;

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
import org.robolectric.shadows.ShadowToast;

/**
 * The chat screen against the XMPP stand-in, used as alice (the configured account) while bob
 * talks through a plain Smack client.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * Room address used by bob's MultiUserChat and by the app's joinGroupChat calls; stored
     * messages are looked up by it.
     */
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
    public void stopServer() throws Exception {
        // Null when a test never opened the chat screen.
        if (chat != null) {
            chat.destroy();
        }
        bob.disconnect();
        session.stop();
    }

    private ChatActivity openChat(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and adapters
        // exist on return.
        chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        return chat.get();
    }

    private static TextView row(ChatActivity activity, int position, int id) {
        ListView history = (ListView) activity.findViewById(R.id.chat_history);
        // Asks the adapter for a new row view, so a row can be read whether or not the list has
        // laid it out.
        return (TextView) history.getAdapter().getView(position, null, history).findViewById(id);
    }

    private static void typeWithSmiley(ChatActivity activity, String text) {
        EditText edit = (EditText) activity.findViewById(R.id.message_edit);
        edit.setText(text);
        // The cursor goes to the end so the smiley lands after the typed text: "Hi " plus the
        // first smiley is sent as "Hi :-)".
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
        MainActivity main = XmppSession.openContact("Bob Baker", 0);
        main.findViewById(R.id.chat_room).performClick();
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        // The card starts ChatActivity through the application, so the test waits for that intent
        // and builds the screen from it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        final ChatActivity activity = openChat(shadowOf(app).getNextStartedActivity());
        final ListAdapter participants = ((ListView) activity.findViewById(R.id.participants)).getAdapter();
        // Two participants: the app's own account listed by its address, then bob under his
        // contact name with the role Participant.
        waitFor(() -> participants.getCount() == 2);
        View first = participants.getView(0, null, null);
        assertEquals("alice@example.com", ((TextView) first.findViewById(R.id.participant_name)).getText());
        View second = participants.getView(1, null, null);
        assertEquals("Bob Baker", ((TextView) second.findViewById(R.id.participant_name)).getText());
        assertEquals("Participant", ((TextView) second.findViewById(R.id.participant_role)).getText());

        // Mixes HTML special characters with one smiley code: the characters must come back
        // unchanged, and only the code becomes an image.
        bobsRoom.sendMessage("<Hi> & :-) Alice");
        final ListView history = (ListView) activity.findViewById(R.id.chat_history);
        waitFor(() -> history.getCount() == 1);
        // The sender name is shown with a trailing space.
        assertEquals("Bob Baker ", row(activity, 0, R.id.chat_participant_name).getText().toString());
        TextView shown = row(activity, 0, R.id.chat_messageitem_content);
        // The image occupies one object replacement character in the shown text, while the content
        // description spells out the smiley's description.
        assertEquals("<Hi> & \uFFFC Alice", shown.getText().toString());
        assertEquals("<Hi> & Smile Alice", shown.getContentDescription());
        // a long press copies the text as it was sent
        history.getAdapter().getView(0, null, history).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Compared with the string bob sent, smiley code included.
        assertEquals("<Hi> & :-) Alice", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        typeWithSmiley(activity, "Hi ");
        Message received;
        // bob's room connection also receives his own message, so messages are skipped until one
        // comes from alice's room nickname. nextMessage gives null after 10 s, which fails the
        // assertion.
        do {
            received = bobsRoom.nextMessage(10000);
            assertNotNull(received);
        } while (!received.getFrom().endsWith("/alice@example.com"));
        assertEquals("Hi :-)", received.getBody());
        // Both the list and the database must hold the second message before its row is read.
        waitFor(() -> history.getCount() == 2 && app.getXmppManager().getChatDbAdapter().getMessages(ROOM).size() == 2);
        // The app's own messages are labelled Me.
        assertEquals("Me", row(activity, 1, R.id.chat_participant_name).getText().toString());

        // without the screen sharing licence an invitation becomes a system row
        bobsRoom.sendMessage("<uss-share><room-ip>10.0.0.7</room-ip></uss-share>");
        // The invitation becomes a third row, shown as a system message carrying the share_error
        // text.
        waitFor(() -> history.getCount() == 3);
        TextView system = row(activity, 2, R.id.system_message_view);
        assertEquals(View.VISIBLE, system.getVisibility());
        assertEquals(app.getString(R.string.share_error), system.getText().toString());
    }

    @Test
    public void roomHistoryKeepsItsTimesAndARejoinStoresNothingTwice() throws Exception {
        MultiUserChat bobsRoom = new MultiUserChat(bob, ROOM);
        bobsRoom.join("bob@example.com");
        // history is stamped in whole seconds, and a replay at the time of the last one counts as old
        bobsRoom.sendMessage("one");
        // Each pause exceeds one second, so "one", "two" and the later join fall in different
        // seconds.
        Thread.sleep(1100);
        bobsRoom.sendMessage("two");
        Thread.sleep(1100);
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        ChatDbAdapter db = app.getXmppManager().getChatDbAdapter();
        // Taken after the pauses, so stored history that keeps its send times must be earlier than
        // this.
        long joined = System.currentTimeMillis();
        app.getXmppManager().joinGroupChat(ROOM);
        waitFor(() -> db.getMessages(ROOM).size() == 2);
        // The second message keeps its time from the room's history, not the time it arrived at
        // the app.
        assertTrue(db.getMessages(ROOM).get(1).getArchivedTime() < joined);

        // signed in again, the app joins anew and the room replays the same history
        app.getXmppManager().getConnection().disconnect();
        // Once alice's connection drops, the room is left with bob as the only occupant.
        waitFor(() -> bobsRoom.getOccupantsCount() == 1);
        // signIn connects on its own thread, so the test waits for the connection before joining
        // again.
        app.signIn();
        waitFor(() -> app.getXmppManager().isConnected());
        app.getXmppManager().joinGroupChat(ROOM);
        waitFor(() -> bobsRoom.getOccupantsCount() == 2);
        bobsRoom.sendMessage("three");
        // Waits for at least three so that stored duplicates would still end the wait and then
        // show up in the list comparison.
        waitFor(() -> db.getMessages(ROOM).size() >= 3);
        ArrayList<String> texts = new ArrayList<String>();
        for (DBMessage message : db.getMessages(ROOM)) {
            texts.add(message.getMessage());
        }
        // Exact list: the replayed "one" and "two" must not be stored a second time.
        assertEquals(Arrays.asList("one", "two", "three"), texts);
    }

    @Test
    public void oneToOneMessagesAreNotifiedShownAndAnswered() throws Exception {
        MainActivity main = XmppSession.openContact("Bob Baker", 0);
        // The collector exists before any message is sent, so the app's answer cannot arrive
        // unseen.
        PacketCollector toBob = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        // Addressed to alice's bare address, the account the app is signed in with.
        Message hello = new Message("alice@example.com", Message.Type.chat);
        hello.setBody("Lunch? ;-)");
        bob.sendPacket(hello);
        final NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no chat screen open, one notification appears, titled with bob's contact name and
        // showing the raw text with its smiley code.
        waitFor(() -> shadowOf(notifications).size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Bob Baker", shadowOf(shown).getContentTitle());
        assertEquals("Lunch? ;-)", shadowOf(shown).getContentText());

        // The card's chat button opens the conversation, which already shows the received message
        // as row 0.
        main.findViewById(R.id.chat).performClick();
        ChatActivity activity = openChat(shadowOf(main).getNextStartedActivity());
        assertEquals("Bob Baker ", row(activity, 0, R.id.chat_participant_name).getText().toString());
        typeWithSmiley(activity, "Sure ");
        // Waits up to 10 s for the answer; null fails the assertion.
        Message answer = (Message) toBob.nextResult(10000);
        assertNotNull(answer);
        assertEquals("Sure :-)", answer.getBody());
        // Two rows: bob's message and the answer.
        assertEquals(2, ((ListView) activity.findViewById(R.id.chat_history)).getCount());
    }
}
