/*
 * Drives the call history tab of the main activity in Robolectric, against the XSI server and app
 * set up by the XsiSession base class. The tests use that class's fields and helpers, such as
 * activity, app, list, xsi, row, text, openCard and nextStarted. Before each test the list is
 * awaited until it holds the six entries of the server's call log. The tests cover names and type
 * icons, the missed filter, removal by long press and from the card, delete-all confirmation, a
 * process restore, phonebook actions, error toasts, enhanced logs and placeholder names.
 */
package com.welmelin.android.common.tab;

import static com.belrito.android.xmpp.XmppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents.Insert;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.jni.SipEngine;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.XsiSession;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.belrito.android.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest extends XsiSession {

    @Before
    public void loadTab() throws Exception {
        list = (ListView) activity.findViewById(R.id.callloglist);
        // The list fills only after the call log arrives, so waitFor polls until the adapter
        // exists with all six entries. Later row indexes rely on that order.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
    }

    private CallHistoryTab tab() {
        // The tab is the first child of the tab content frame, and the cast fails if something
        // else is shown there.
        return (CallHistoryTab) ((FrameLayout) activity.findViewById(R.id.tab_content)).getChildAt(0);
    }

    @Test
    public void tabListsTheCallsWithIconsAndNamesAndFilters() throws Exception {
        // a call missed meanwhile: opening the history reloads it and clears the notification
        SipEngine.get().remoteHangUp(SipEngine.get().remoteRingIn("Bob", "5550101", false));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The missed call posts exactly one notification.
        assertEquals(1, shadowOf(notifications).size());
        Object before = list.getAdapter().getItem(0);
        activity.findViewById(R.id.tab_call_history).performClick();
        // Selecting the tab resets the count of new missed calls and removes the notification.
        assertEquals(0, app.getNewMissedCallsCount());
        assertEquals(0, shadowOf(notifications).size());
        // A reload builds new entry objects, so a different object at row 0 shows that the list
        // was refreshed.
        waitFor(() -> list.getAdapter().getItem(0) != before);

        // Bob's new missed call now heads the list, with the server's name and the missed icon
        // description.
        assertEquals("Bob Baker", text(row(list, 0), R.id.call_log_name_text_view));
        assertEquals(activity.getString(R.string.missed),
                row(list, 0).findViewById(R.id.call_log_type_image_view).getContentDescription());
        // no name from the server: the phonebook's
        assertEquals("Dora Diaz", text(row(list, 1), R.id.call_log_name_text_view));
        assertEquals(activity.getString(R.string.received),
                row(list, 1).findViewById(R.id.call_log_type_image_view).getContentDescription());
        assertEquals(activity.getString(R.string.placed),
                row(list, 2).findViewById(R.id.call_log_type_image_view).getContentDescription());
        // Row 3 has no usable name or number. Its name shows the unavailable text and its number
        // is empty.
        assertEquals(activity.getString(R.string.unavailable), text(row(list, 3), R.id.call_log_name_text_view));
        assertEquals("", text(row(list, 3), R.id.call_log_number_text_view));
        // The received and placed filters stay hidden even though such entries are listed.
        assertEquals(View.GONE, activity.findViewById(R.id.filter_received).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.filter_placed).getVisibility());

        activity.findViewById(R.id.filter_missed).performClick();

        // The missed filter leaves two rows: Bob's new call, then the unnamed entry, which moves
        // up to row 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.unavailable), text(row(list, 1), R.id.call_log_name_text_view));
        assertTrue(activity.findViewById(R.id.filter_missed).isSelected());
        assertFalse(activity.findViewById(R.id.filter_all).isSelected());
    }

    @Test
    public void closingTheCardLetsGoOfItsRow() {
        openCard(2);
        activity.onBackPressed();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.card_container).getVisibility());
        // Once the card is closed, row 2 is back on its plain list background instead of the
        // selection colour.
        assertEquals(R.drawable.listitem_background, shadowOf(row(list, 2).getBackground()).getCreatedFromResId());
    }

    @Test
    public void removeInTheLongPressMenuDeletesOneEntry() throws Exception {
        list.showContextMenuForChild(list.getChildAt(0));
        ListView menu = (ListView) ((FrameLayout) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content))
                .getChildAt(0);
        // no call entries without the call licence: details and remove
        assertEquals(2, menu.getCount());

        // Item 1 is remove. It deletes the first entry, so Dora moves to the top.
        menu.performItemClick(null, 1, 1);

        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals("Dora Diaz", text(row(list, 0), R.id.call_log_name_text_view));
    }

    @Test
    public void deleteAllAsksFirst() throws Exception {
        activity.findViewById(R.id.filter_delete).performClick();
        // Cancelling the delete from the filter bar leaves all six server entries.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
        assertEquals(6, app.getXsiRequestManager().getCallLogServiceRequest().getAllCallLogs().size());

        ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.delete_all_logs, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confirm_call_history_deletion),
                text(confirm.getWindow().getDecorView(), R.id.dialog_message));
        confirm.findViewById(R.id.dialog_positive).performClick();

        // Both the empty list and the closed dialog are awaited, because the deletion completes
        // only after the click returns.
        waitFor(() -> list.getAdapter().isEmpty() && !confirm.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyCallLogs).getVisibility());
    }

    @Test
    public void cardShowsAnEntryAndRemovesIt() throws Exception {
        View card = openCard(2);

        assertEquals("Carol Chen", text(card, R.id.name));
        // The card shows the number in international form. The caller is not in the phonebook, so
        // the button offers to add a contact.
        assertEquals("+15550102", text(card, R.id.phoneno_link));
        assertEquals(activity.getString(R.string.btn_search_addcontact), text(card, R.id.add_to_contact_textview));
        // the row stays selected across a reload: entries are equal by value
        Object before = list.getAdapter().getItem(2);
        tab().onRefresh();
        waitFor(() -> list.getAdapter().getItem(2) != before);
        // 0xFFBBDEFB is the background the selected row is expected to keep after the refresh.
        assertEquals(0xFFBBDEFB, ((ColorDrawable) row(list, 2).getBackground()).getColor());

        card.findViewById(R.id.addtocontact).performClick();
        Intent add = nextStarted();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
        assertEquals("+15550102", add.getStringExtra(Insert.PHONE));
        assertEquals("Carol Chen", add.getStringExtra(Insert.NAME));

        ((Toolbar) card.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.remove, 0);

        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals(View.GONE, activity.findViewById(R.id.card_container).getVisibility());
        // After the removal, the server's third entry is the one named Private, which the list
        // shows as unavailable.
        assertEquals("Private", app.getXsiRequestManager().getCallLogServiceRequest().getAllCallLogs().get(2)
                .getEnhancedName());
    }

    @Test
    public void aRestoredProcessShowsTheCardAgain() {
        openCard(2);
        View card = restoreProcess();
        // The card rebuilt after the restore still shows Carol's entry.
        assertEquals("Carol Chen", text(card, R.id.name));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cardActionsOnAPhonebookNumber() {
        View card = openCard(1);
        // Dora's number matches phonebook contact 1, so the card offers to view that contact and
        // opens its contacts URI.
        assertEquals(activity.getString(R.string.btn_view_local_contact), text(card, R.id.add_to_contact_textview));

        card.findViewById(R.id.addtocontact).performClick();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(ContentUris.withAppendedId(Contacts.CONTENT_URI, 1), view.getData());

        card.findViewById(R.id.send_sms_mms_button).performClick();
        // The SMS button starts an intent that carries the number as the scheme-specific part of
        // its data.
        assertEquals("+15550199", nextStarted().getData().getSchemeSpecificPart());

        card.findViewById(R.id.addtoimbuddies).performClick();
        Intent buddy = nextStarted();
        assertEquals(ContactAddActivity.class.getName(), buddy.getComponent().getClassName());
        assertEquals("+15550199", buddy.getStringExtra("extra_number"));
        assertEquals("Dora Diaz", buddy.getStringExtra("extra_name"));
    }

    private void expectToast(String reason) throws Exception {
        // The toast must start with the xsi_error text filled with the reason, and the progress
        // bar must be hidden again.
        String text = activity.getString(R.string.xsi_error, reason);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(text));
        assertEquals(View.GONE, activity.findViewById(R.id.loadingprogressbarwidget).getVisibility());
    }

    @Test
    public void xsiFailuresBecomeToastsWithTheirReason() throws Exception {
        // A wrong password makes the server answer 401. Stopping the server then gives the
        // unreachable reason.
        app.getUCConfiguration().set("xsi.password", "wrong");
        tab().onTabSelected();
        expectToast("Server error 401");
        xsi.stop();
        tab().onTabSelected();
        expectToast("Server not reachable");

        // A stub server on a free port answers 200 with truncated XML. The manager must throw an
        // XsiException whose message starts with the unreadable reason.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", ex -> {
            byte[] body = "<CallLogs><entry>".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        broken.start();
        XsiRequestManager manager = app.getXsiRequestManager();
        try {
            // Changing the stored XSI URL points the next request at the stub.
            UCSharedPreference.setXsiURL("http://127.0.0.1:" + broken.getAddress().getPort());
            assertTrue(assertThrows(XsiException.class, manager::getCallLogServiceRequest).getMessage()
                    .startsWith("Unreadable server answer"));
        } finally {
            broken.stop(0);
        }
    }

    @Test
    public void enhancedLogsWorkPastTheLicenceCheck() throws Exception {
        // The enhanced call log licence is off, yet the request methods still work when called
        // directly.
        assertFalse(LicenseManager.getInstance().isEnhancedCallogsLicensed());
        XsiRequestManager manager = app.getXsiRequestManager();
        CallLogData data = manager.getEnhancedCallLogRequest();
        assertEquals("3:20", data.getReceivedCallLogs().get(0).getCallDuration());
        CallLogInfo erin = data.getReceivedCallLogs().get(1);
        assertTrue(erin.isEnhanced() && erin.isHuntGroup());
        assertEquals("1:02:05", erin.getCallDuration());

        // Erin's entry is both enhanced and a hunt group call. The card shows it as "to Sales",
        // with the duration after a middle dot.
        activity.onShowCallLogContactCard(tab(), erin);
        idle();
        View card = activity.findViewById(R.id.card_container);
        assertEquals(activity.getString(R.string.to) + " Sales", text(card, R.id.hunt_group));
        assertTrue(text(card, R.id.call_time).endsWith(" \u00b7 1:02:05"));

        // Deleting by id, by entry and all at once act on the same stored log. Each later request
        // sees the earlier removals, and the plain call log ends empty too.
        manager.deleteEnhancedCallLogRequest(32);
        assertEquals(4, manager.getEnhancedCallLogRequest().getAllCallLogs().size());
        assertTrue(manager.getEnhancedCallLogRequest().getMissedCallLogs().isEmpty());
        manager.deleteUserCallLogRequest(erin);
        assertFalse(manager.getEnhancedCallLogRequest().getAllCallLogs().contains(erin));
        manager.deleteAllEnhancedCallLogRequest();
        assertTrue(manager.getCallLogServiceRequest().getAllCallLogs().isEmpty());
    }

    @Test
    public void placeholderNamesAndNumbers() {
        String unavailable = activity.getString(R.string.unavailable);
        // An empty name, PRIVATE, anonymous and Unavailable all give the unavailable text, while a
        // real name passes through unchanged.
        for (String name : new String[] {"", "PRIVATE", "anonymous", "Unavailable"}) {
            assertEquals(unavailable, CallHistoryTab.getCallLogName(entry(name, "+1555"), activity));
        }
        assertEquals("Ann", CallHistoryTab.getCallLogName(entry("Ann", "+1555"), activity));
        // An Anonymous number becomes the no-number text when the third argument is true. A null
        // number with false gives an empty string.
        assertEquals(activity.getString(R.string.no_number),
                CallHistoryTab.getCallLogNumber(entry("Ann", "Anonymous"), activity, true));
        assertEquals("", CallHistoryTab.getCallLogNumber(entry("Ann", null), activity, false));
        assertEquals("+1555", CallHistoryTab.getCallLogNumber(entry("Ann", "+1555"), activity, true));
    }

    private static CallLogInfo entry(String name, String number) {
        // Builds a missed entry in which only the name and the number vary between the checks
        // above.
        return new CallLogInfo(false, "9", CallLogInfo.MISSED, name, number, null, null, false, null);
    }
}
