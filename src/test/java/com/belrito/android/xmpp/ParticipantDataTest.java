/*
 * Checks how ParticipantData orders participants, localizes role names and maps an XMPP contact's
 * subscription to a status icon. The helper builds participants that differ only in URI and name,
 * so each assertion isolates one rule.
 */
package com.belrito.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.belrito.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParticipantDataTest {

    /**
     * Passes the name in both name slots and NO_PRESENCE_ID as status, so only URI and name can
     * vary between instances.
     */
    private static ParticipantData participant(String uri, String name) {
        return new ParticipantData(uri, ParticipantData.NO_PRESENCE_ID, name, name, null, null, "participant");
    }

    @Test
    public void participantsSortByNameIgnoringCaseThenByCase() {
        List<ParticipantData> list = new ArrayList<ParticipantData>(Arrays.asList(participant("c@x", "bob"),
                participant("b@x", "anna"), participant("a@x", "Anna")));
        // Expected order is case-insensitive by name, with case breaking ties so "Anna" precedes
        // "anna", as in String ordering where 'A' sorts before 'a'.
        Collections.sort(list);
        assertEquals("Anna", list.get(0).getContactName());
        assertEquals("anna", list.get(1).getContactName());
        assertEquals("bob", list.get(2).getContactName());
        // URIs equal ignoring case make two participants compare as 0 even when their names
        // differ.
        assertEquals(0, participant("A@X", "zed").compareTo(participant("a@x", "amy")));
        // Comparing with an object that is not a participant, here a String, yields 1.
        assertEquals(1, list.get(0).compareTo("Anna"));
    }

    @Test
    public void rolesAreLocalizedIgnoringCaseAndPresenceFollowsTheSubscription() {
        ParticipantData p = participant("a@x", "Anna");
        // Role lookup ignores case, and a null role falls back to "Unknown".
        assertEquals("Owner", p.getLocalizedRole("OWNER"));
        assertEquals("Participant", p.getLocalizedRole(p.getRole()));
        assertEquals("Unknown", p.getLocalizedRole(null));

        XMPPContact contact = new XMPPContact("carol@example.com", "Carol");
        // A freshly built contact has no subscription, so it gets no status icon.
        assertEquals(ParticipantData.NO_PRESENCE_ID, ParticipantData.getXMPPStatusResId(contact));
        contact.setSubscription(false, true);
        assertEquals(R.drawable.status_requested, ParticipantData.getXMPPStatusResId(contact));
        // A participant carrying the requested status counts as offline.
        assertTrue(new ParticipantData("c@x", R.drawable.status_requested, "Carol").isOffline());
    }
}
