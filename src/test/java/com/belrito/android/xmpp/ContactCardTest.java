/*
 * Exercises contact cards on the main screen against the XMPP server run by XmppSession, and
 * checks that each card action changes the server's side: the stored address book, the roster,
 * presence and chat rooms. signIn creates the session before every test and stopServer stops it
 * afterwards, so each test starts from the server's initial book and roster. openCard opens a
 * contact by name and occurrence and returns the card fragment, while click and menu run an action
 * and then idle the main looper. Effects that go through the network are awaited with waitFor,
 * which polls, and are read back through session.storedBook() or through a separate login.
 */
package com.belrito.android.xmpp;

import static com.belrito.android.xmpp.XmppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.ChatActivity;
import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.activity.ExpandedIMStatusActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.fragments.ViewContactFragment;
import com.belrito.android.xsilibrary.XsiSession;
import com.belrito.stubs.XsiServer;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactCardTest {

    /**
     * A new session is created for every test, so entry ids such as 1 and 4 refer to the server's
     * initial book each time; activity is set only by openCard.
     */
    private XmppSession session;
    private ClientCommonApplication app;
    private MainActivity activity;

    @Before
    public void signIn() throws Exception {
        session = new XmppSession();
        app = ClientCommonApplication.getInstance();
    }

    @After
    public void stopServer() throws Exception {
        session.stop();
    }

    /**
     * nth chooses among rows that share a name, because the contact list can hold the same name
     * twice. The card is looked up in the card container of the activity that was opened.
     */
    private ViewContactFragment openCard(String name, int nth) {
        activity = XmppSession.openContact(name, nth);
        return (ViewContactFragment) activity.getSupportFragmentManager().findFragmentById(R.id.card_container);
    }

    /**
     * Reads a TextView from the card's own view; the cast fails if the id names another kind of
     * view.
     */
    private static String text(ViewContactFragment card, int id) {
        return ((TextView) card.getView().findViewById(id)).getText().toString();
    }

    /**
     * Runs the click and idles the main looper so that posted UI work completes. Replies from the
     * server arrive later and are awaited with waitFor.
     */
    private static void click(ViewContactFragment card, int id) {
        card.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Triggers the toolbar item directly, as if it had been selected, without opening the menu,
     * and then idles the looper.
     */
    private static void menu(ViewContactFragment card, int id) {
        ((Toolbar) card.getView().findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addressBookEntryIsEditedAndMadeFavoriteOnTheServer() throws Exception {
        ViewContactFragment card = openCard("Bob Baker", 1);
        ListView list = (ListView) activity.findViewById(R.id.contacts_list);
        ArrayList<Object> rows = new ArrayList<Object>();
        // Collects the list items. The expected order has the same name at positions 0 and 2,
        // which is why the second occurrence is opened to reach the address-book entry.
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i));
        }
        assertEquals(Arrays.asList("Bob Baker", "Dave Dunn", "Bob Baker", "Erin Evans", "Frank Fox"), rows);
        assertEquals("Bob Baker", text(card, R.id.name_view));
        assertEquals("+1 555 0101", text(card, R.id.work_phone));
        assertEquals("Springfield, US", text(card, R.id.location_text));
        assertEquals(app.getString(R.string.offline), text(card, R.id.pre_status));

        menu(card, R.id.favorite);
        // The favourite mark is checked in the server's stored book, where id 1 is the entry
        // opened here.
        waitFor(() -> session.storedBook().getContactById(1).isFavorite());

        // a name over 100 characters is refused and the card stays in edit mode
        menu(card, R.id.edit);
        EditText name = (EditText) card.getView().findViewById(R.id.displayname_edit);
        // An array of 101 'x' characters is one past the limit. Cut to its first 100 characters,
        // the same array must then be saved.
        char[] longName = new char[101];
        Arrays.fill(longName, 'x');
        name.setText(new String(longName));
        click(card, R.id.ok_button);
        assertEquals(app.getString(R.string.contactdisplaynametoolong), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, name.getVisibility());

        name.setText(new String(longName, 0, 100));
        click(card, R.id.ok_button);
        // Both the stored name and the card title are polled, because the save goes to the server
        // and the card updates afterwards. The favourite flag and the first JID must survive the
        // edit.
        waitFor(() -> session.storedBook().getContactById(1).getName().length() == 100);
        waitFor(() -> text(card, R.id.name_view).length() == 100);
        ExtendedContact stored = session.storedBook().getContactById(1);
        assertTrue(stored.isFavorite());
        assertEquals("bob@example.com", stored.getJidList().get(0));
    }

    @Test
    public void rosterContactIsUnsubscribedSubscribedAndRemovedOnTheServer() throws Exception {
        ViewContactFragment card = openCard("Dave Dunn", 0);
        // The contact object is fetched once and its flags are polled across the steps, so the
        // manager has to update this same object.
        XMPPContact dave = app.getXmppContactManager().findContactByXmppUri("dave@example.com");
        assertTrue(dave.isSubscribed());
        assertFalse(dave.canSubscribe());

        // The subscribe item toggles. A subscribed contact is unsubscribed, and an unsubscribed
        // contact gets a request, which the presence icon then shows as pending.
        menu(card, R.id.subscribe);
        waitFor(() -> !dave.isSubscribed());
        assertTrue(dave.canSubscribe());

        menu(card, R.id.subscribe);
        waitFor(() -> dave.isSubscribeRequested());
        assertEquals(app.getString(R.string.pending), ((ImageView) card.getView().findViewById(R.id.pre_icon)).getContentDescription());

        // Removal asks for confirmation, which the positive button of the latest dialog gives. A
        // separate login then checks that the server's roster no longer holds the entry.
        menu(card, R.id.remove);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        waitFor(() -> app.getXmppContactManager().findContactByXmppUri("dave@example.com") == null);
        XMPPConnection alice = session.login("alice");
        assertNull(alice.getRoster().getEntry("dave@example.com"));
        alice.disconnect();
    }

    @Test
    public void editingARosterContactKeepsItsAddress() throws Exception {
        ViewContactFragment card = openCard("Dave Dunn", 0);
        menu(card, R.id.edit);
        ((EditText) card.getView().findViewById(R.id.displayname_edit)).setText("David Dunn");
        click(card, R.id.ok_button);
        // Saving an edit of a roster contact creates address-book entry 4 on the server, and its
        // first JID must be the roster address.
        waitFor(() -> session.storedBook().getContactById(4) != null);
        assertEquals("dave@example.com", session.storedBook().getContactById(4).getJidList().get(0));
        waitFor(() -> "David Dunn".equals(text(card, R.id.name_view)));
    }

    @Test
    public void presenceAndStatusTextOfAContactShowOnItsCard() throws Exception {
        ViewContactFragment card = openCard("Bob Baker", 0);
        // the photo of Bob's vCard (16 x 16)
        ImageView avatar = (ImageView) card.getView().findViewById(R.id.avatar);
        // The vCard photo loads asynchronously; a width of 16 identifies it as that photo.
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 16);
        // Logging in as the contact makes them available. Each Presence packet then sets the mode
        // and the status text: dnd shows busy with the busy icon, and xa shows away.
        XMPPConnection bob = session.login("bob");
        waitFor(() -> app.getString(R.string.available).equals(text(card, R.id.pre_status)));

        bob.sendPacket(new Presence(Presence.Type.available, "In the lab", 0, Presence.Mode.dnd));
        waitFor(() -> "In the lab".equals(text(card, R.id.free_text)));
        assertEquals(app.getString(R.string.busy), text(card, R.id.pre_status));
        assertEquals(R.drawable.status_busy, shadowOf(((ImageView) card.getView().findViewById(R.id.pre_icon)).getDrawable()).getCreatedFromResId());

        bob.sendPacket(new Presence(Presence.Type.available, "Back soon", 0, Presence.Mode.xa));
        waitFor(() -> app.getString(R.string.away).equals(text(card, R.id.pre_status)));
        // Tapping the status text starts ExpandedIMStatusActivity, which is built from the
        // recorded intent to check the name and text it received.
        click(card, R.id.free_text);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ExpandedIMStatusActivity status = Robolectric.buildActivity(ExpandedIMStatusActivity.class, intent).setup().get();
        assertEquals("Bob Baker", ((TextView) status.findViewById(R.id.expanded_status_name)).getText().toString());
        assertEquals("Back soon", ((TextView) status.findViewById(R.id.expanded_status_text)).getText().toString());

        // Disconnecting the contact's session must bring the card back to offline.
        bob.disconnect();
        waitFor(() -> app.getString(R.string.offline).equals(text(card, R.id.pre_status)));
    }

    @Test
    public void cardStartsChatAndSmsJoinsTheRoomAndAddsTheBuddy() throws Exception {
        ViewContactFragment card = openCard("Frank Fox", 0);
        // The chat button starts ChatActivity, and SMS starts an smsto intent whose number has its
        // plus sign percent-encoded.
        click(card, R.id.chat);
        assertEquals(ChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(card, R.id.send_sms_mms_button);
        assertEquals("smsto:%2B15550301", shadowOf(activity).getNextStartedActivity().getDataString());

        assertEquals(View.VISIBLE, card.getView().findViewById(R.id.add_to_im_buddies_layout).getVisibility());
        click(card, R.id.addtoimbuddies);
        // the roster push with the pending request may follow the one that adds the entry
        waitFor(() -> app.getXmppContactManager().findContactByXmppUri("frank@example.com") != null
                && app.getXmppContactManager().findContactByXmppUri("frank@example.com").isSubscribeRequested());
        // Frank gets the request when he signs in later, and accepts it: his presence replaces Pending
        ViewContactFragment frankCard = card;
        XMPPConnection frank = session.login("frank");
        // frankCard exists for the lambda, because card is assigned again further down and so is
        // not effectively final.
        waitFor(() -> app.getString(R.string.available).equals(text(frankCard, R.id.pre_status)));
        frank.disconnect();

        // a conference number is offered with its pins
        click(openCard("Erin Evans", 0), R.id.send_sms_mms_button);
        // Item 1 of the chooser joins the conference number and its pins with commas, each pin
        // ending in '#'.
        ListView numbers = (ListView) ((FrameLayout) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getChildAt(0);
        assertEquals("+15550299,4711#,42#", numbers.getItemAtPosition(1));

        // The contact joins the room first, so the card shows the room section. Clicking it makes
        // the app join as well, which brings the occupant count to 2. The finally block
        // disconnects the contact even when an assertion fails.
        XMPPConnection bob = session.login("bob");
        try {
            MultiUserChat room = new MultiUserChat(bob, "bobroom@conference.example.com");
            room.join("bob");
            card = openCard("Bob Baker", 0);
            assertEquals(View.VISIBLE, card.getView().findViewById(R.id.room_layout).getVisibility());
            click(card, R.id.chat_room);
            waitFor(() -> room.getOccupantsCount() == 2);
        } finally {
            bob.disconnect();
        }
    }

    @Test
    public void addFormStoresANewEntryOnTheServer() throws Exception {
        // The form takes its name and number from intent extras and finishes once the entry is
        // saved. The new entry gets id 4 on the server and is found locally by the same number
        // written in another format.
        Intent intent = new Intent().putExtra("extra_name", "Dora Diaz").putExtra("extra_number", "+15550199");
        ContactAddActivity form = Robolectric.buildActivity(ContactAddActivity.class, intent).setup().get();
        form.findViewById(R.id.contact_add_save).performClick();
        waitFor(form::isFinishing);
        ExtendedContact stored = session.storedBook().getContactById(4);
        assertEquals("Dora Diaz", stored.getName());
        assertEquals("+15550199", stored.getWorkPhoneList().get(0).getNumber());
        assertEquals(4, app.getXmppContactManager().getAddressbook().getContactByNumber("+1 555 0199").getId());
    }

    @Test
    public void withTheDirectoryEntriesAreSyncedCallsNamedAndBuddiesAdded() throws Exception {
        // The server is created on port 0 and its real port is read back with getPort. Its URL is
        // stored in preferences before the card opens, so the directory sync uses it, and the
        // finally block stops it.
        XsiServer xsi = new XsiServer(0, new File("stubs/host/data/xsi.xml"));
        try {
            UCSharedPreference.setXsiURL("http://127.0.0.1:" + xsi.getPort());
            openCard("Bob Baker", 1);
            // Opening the address-book entry fills its department, extension, work phone and user
            // id from the directory, polled in the server's stored book.
            waitFor(() -> "Research".equals(session.storedBook().getContactById(1).getDepartment()));
            ExtendedContact stored = session.storedBook().getContactById(1);
            assertEquals("101", stored.getExtNumberList().get(0).getNumber());
            assertEquals("+15550101", stored.getWorkPhoneList().get(0).getNumber());
            assertEquals("bob@example.com", stored.getBwUserId().getNumber());

            // a call the server has no name for is named from the address book (Erin's home number),
            // also when the book arrives after the calls were fetched
            Addressbook book = app.getXmppContactManager().getAddressbook();
            // With an empty book, the sixth call first shows as unavailable; putting the saved
            // book back must then rename that row.
            app.getXmppContactManager().setAddressbook(new Addressbook());
            activity.findViewById(R.id.tab_call_history).performClick();
            ListView calls = (ListView) activity.findViewById(R.id.callloglist);
            waitFor(() -> calls.getCount() == 6 && app.getString(R.string.unavailable).equals(
                    XsiSession.text(calls.getAdapter().getView(5, null, calls), R.id.call_log_name_text_view)));
            app.getXmppContactManager().setAddressbook(book);
            waitFor(() -> "Erin Evans".equals(
                    XsiSession.text(calls.getAdapter().getView(5, null, calls), R.id.call_log_name_text_view)));

            activity.findViewById(R.id.tab_directory).performClick();
            EditText search = (EditText) activity.findViewById(R.id.directory_search);
            search.setText("carol");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            ListView found = (ListView) activity.findViewById(R.id.directory_list);
            waitFor(() -> found.getCount() == 1);
            // Clicking the only result opens its card in the main activity. Its add-buddy control
            // sends a subscription request, which the contact manager must then report as
            // requested.
            shadowOf(found).performItemClick(0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.add_to_im_buddies_layout).getVisibility());
            activity.findViewById(R.id.addtoimbuddies).performClick();
            waitFor(() -> app.getXmppContactManager().findContactByXmppUri("carol@example.com") != null
                    && app.getXmppContactManager().findContactByXmppUri("carol@example.com").isSubscribeRequested());
        } finally {
            xsi.stop();
        }
    }
}
