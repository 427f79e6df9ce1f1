/*
 * Searches the server directory and the device phonebook from the main screen, then checks the
 * result rows and the contact card opened from them. The class extends XsiSession, which supplies
 * activity, list, phonebook, xsi and app along with helpers such as row, text, openCard,
 * nextStarted, idle and restoreProcess. The @Before method adds one phonebook contact with a
 * photo, a mobile number and an email address, and then binds the result list. Each test runs
 * search first, opens a card, and follows clicks to the intents, dialogs, toasts or SIP calls they
 * cause.
 */
package com.belrito.android.common.fragments;

import static com.belrito.android.xmpp.XmppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Intents.Insert;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.ChatActivity;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.jni.SipEngine;
import com.belrito.android.xsilibrary.XsiSession;

import java.io.ByteArrayOutputStream;

import org.belrito.android.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DirectoryTest extends XsiSession {

    @Before
    public void addPhonebookBob() {
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // A 13 x 13 PNG is stored as the contact photo, so the result row can show a bitmap that
        // differs from the default avatar.
        Bitmap.createBitmap(13, 13, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        long bob = phonebook.addContact("Bob Builder", photo.toByteArray());
        phonebook.addPhone(bob, "+15557777", Phone.TYPE_MOBILE);
        phonebook.addEmail(bob, "bob.builder@home.example");
        // The list field is bound here so that search can poll its adapter.
        list = (ListView) activity.findViewById(R.id.directory_list);
    }

    /**
     * Switches to the directory tab, submits the text as an IME search action and polls until an
     * adapter exists and holds exactly the expected number of rows. Only the expected count ends
     * the polling, so a query that finds more or fewer rows never satisfies it.
     */
    private void search(String text, int expected) throws Exception {
        activity.findViewById(R.id.tab_directory).performClick();
        EditText field = (EditText) activity.findViewById(R.id.directory_search);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == expected);
    }

    private static Drawable avatar(View row) {
        return ((ImageView) row.findViewById(R.id.avatar)).getDrawable();
    }

    @Test
    public void searchListsHighlightedMatchesWithLabelsAndAvatars() throws Exception {
        // This query gives two rows: the directory entry first and the phonebook entry second.
        search("bob", 2);

        View baker = row(list, 0);
        Spanned name = (Spanned) ((TextView) baker.findViewById(R.id.contactname)).getText();
        assertEquals("Bob Baker", name.toString());
        // The bold span covers exactly the three characters that match the query.
        StyleSpan bold = name.getSpans(0, name.length(), StyleSpan.class)[0];
        assertEquals(3, name.getSpanEnd(bold) - name.getSpanStart(bold));
        assertEquals(activity.getString(R.string.work_phone), text(baker, R.id.contact_number_type));
        // Directory rows share the directory avatar. The phonebook row's photo loads later, so
        // waitFor polls until it is a bitmap other than the default avatar.
        assertEquals(AvatarUtils.getDirectoryAvatarImage().getConstantState(), avatar(baker).getConstantState());
        // the phonebook match: its label and its photo
        View builder = row(list, 1);
        assertEquals("Bob Builder", text(builder, R.id.contactname));
        assertEquals(activity.getString(R.string.mobile_phone), text(builder, R.id.contact_number_type));
        waitFor(() -> avatar(builder) instanceof BitmapDrawable
                && avatar(builder).getConstantState() != AvatarUtils.getDefaultAvatarImage().getConstantState());

        // An open card highlights its row with a ColorDrawable of exactly this colour.
        openCard(0);
        assertEquals(0xFFBBDEFB, ((ColorDrawable) row(list, 0).getBackground()).getColor());
        // another tab closes the card and lets go of the row
        activity.findViewById(R.id.tab_contacts).performClick();
        assertEquals(R.drawable.listitem_background, shadowOf(row(list, 0).getBackground()).getCreatedFromResId());
    }

    @Test
    public void cardShowsTheEntryAndActsOnIt() throws Exception {
        search("baker", 1);
        View card = openCard(0);

        assertEquals("Bob Baker", text(card, R.id.name));
        assertEquals("+15550101", text(card, R.id.number_phoneno_link));
        assertEquals("101", text(card, R.id.extension_phoneno_link));
        assertEquals("+15559101", text(card, R.id.phoneno_link));
        assertEquals("bob@example.com", text(card, R.id.chat_link));
        assertEquals("1 Main Street", text(card, R.id.directory_info_street));
        // The room details appear only after they load, so waitFor polls for them. The room number
        // shows the number and the room id joined by a semicolon.
        waitFor(() -> card.findViewById(R.id.my_room_layout).getVisibility() == View.VISIBLE);
        assertEquals("+15550100;bobroom", text(card, R.id.my_room_number));

        // Each of these actions starts an activity, and nextStarted reads the intent just started,
        // so the checks must follow the click order.
        card.findViewById(R.id.directory_info_email_button).performClick();
        assertEquals("bob@example.com", nextStarted().getData().getSchemeSpecificPart());
        card.findViewById(R.id.addtocontact).performClick();
        Intent add = nextStarted();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
        assertEquals("+15550101", add.getStringExtra(Insert.PHONE));
        assertEquals("bob@example.com", add.getStringExtra(Insert.EMAIL));
        card.findViewById(R.id.startchat).performClick();
        assertEquals("bob@example.com", nextStarted().getStringExtra(ChatActivity.EXTRA_CHAT_URI));
        // SMS offers the number, extension and mobile
        card.findViewById(R.id.send_sms_mms_button).performClick();
        // The chooser's list is the first child of the dialog content frame, and its count of 3
        // covers the three numbers.
        assertEquals(3, ((ListView) ((FrameLayout) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content))
                .getChildAt(0)).getCount());
        // without a loaded address book the buddy cannot be stored
        card.findViewById(R.id.addtoimbuddies).performClick();
        // idle runs the queued work so that the toast exists before it is read.
        idle();
        assertEquals(activity.getString(R.string.address_book_schema_error), ShadowToast.getTextOfLatestToast());

        // the room call, past the call licence check that hides its button
        assertEquals(View.INVISIBLE, card.findViewById(R.id.call_my_room_button).getVisibility());
        // performClick still acts on an invisible view, so the room call is placed. The URI
        // carries the room number with the room id as a roomid parameter.
        card.findViewById(R.id.call_my_room_button).performClick();
        assertEquals("sip:+15550100;roomid=bobroom@example.com", dialed());
    }

    /**
     * Reads the remote URI of the engine's most recent call, so it has to be called right after
     * the click that dials.
     */
    private static String dialed() {
        return SipEngine.get().getRemoteUri(SipEngine.get().lastCallId());
    }

    @Test
    public void aPhonebookEntryCardListsItsEmails() throws Exception {
        search("builder", 1);
        View card = openCard(0);

        // A phonebook entry's card shows the type label of its number, hides the add-to-contacts
        // and chat sections, and lists its emails, each with its own send button.
        assertEquals(activity.getString(R.string.mobile_phone), text(card, R.id.number_text));
        assertEquals("+15557777", text(card, R.id.number_phoneno_link));
        assertEquals(View.GONE, card.findViewById(R.id.add_to_contacts_layout).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.start_chat_layout).getVisibility());
        ListView emails = (ListView) card.findViewById(R.id.email_listview);
        assertEquals(1, emails.getCount());
        // The row is fetched straight from the adapter to reach its send button, and the click
        // must start an email intent to the address added in setup.
        emails.getAdapter().getView(0, null, emails).findViewById(R.id.email_send_button).performClick();
        assertEquals("bob.builder@home.example", nextStarted().getData().getSchemeSpecificPart());
    }

    @Test
    public void anUnknownImIdOffersNoChat() throws Exception {
        search("dave", 1);
        View card = openCard(0);

        // An entry whose IM id matches no known user gets no chat section, no add-buddy section
        // and no user directory section.
        assertEquals(View.GONE, card.findViewById(R.id.start_chat_layout).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.add_to_im_buddies_layout).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.user_directory_info_layout).getVisibility());
    }

    @Test
    public void aBridgeWithoutNumberIsCalledByItsSipUrl() throws Exception {
        search("carol", 1);
        // the server gone: the failed bridge lookup counts as no number
        xsi.stop();
        // The card opens after the server has stopped, so the bridge lookup fails. The room row
        // still appears, showing the bridge id and the room id, and the call uses a SIP URL built
        // from them.
        View card = openCard(0);
        waitFor(() -> card.findViewById(R.id.my_room_layout).getVisibility() == View.VISIBLE);

        assertEquals("bridge200;3", text(card, R.id.my_room_number));
        // rows without a value are hidden
        assertEquals(View.GONE, ((View) card.findViewById(R.id.directory_info_street).getParent()).getVisibility());
        card.findViewById(R.id.call_my_room_button).performClick();
        assertEquals("sip:bridge200;roomid=3@example.com", dialed());
    }

    @Test
    public void aCjkSearchShowsTheCjkName() throws Exception {
        // A query in CJK script makes the row show the CJK name in its number field and hide the
        // number type.
        search("陈", 1);

        assertEquals("陈佳", text(row(list, 0), R.id.contact_number));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.contact_number_type).getVisibility());
        View card = openCard(0);
        assertEquals("陈佳", text(card, R.id.hg_name));
        // the restored card is the same contact's
        assertEquals("陈佳", text(restoreProcess(), R.id.hg_name));

        // another contact on the same card has no second name line
        ((ViewDirectoryContactFragment) activity.getSupportFragmentManager().findFragmentById(R.id.card_container))
                .updateContactInfo(app.getXsiRequestManager().searchDirectory("front").get(0));
        // updateContactInfo swaps the contact shown in the existing card fragment. An entry
        // without a second name must hide the hg_name line left over from the previous contact.
        assertEquals("Front Desk", text(activity.findViewById(R.id.card_container), R.id.name));
        assertEquals(View.GONE, activity.findViewById(R.id.card_container).findViewById(R.id.hg_name).getVisibility());
    }
}
