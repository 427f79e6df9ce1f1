/*
 * Tests how presence is turned into display. StatusUtils maps a roster presence type and mode, or
 * the user's own status strings, to state numbers. ResUtils maps states or status names to icons,
 * action icons and texts, and resolves @type/name resource references. The last test fills an
 * ImageView for a contact made from a jid and expects the offline icon and text.
 */
package com.welmelin.android.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.belrito.android.xmpp.XMPPContact;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PresenceDisplayTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void rosterPresenceBecomesAState() {
        // An unavailable or empty type gives -1000 whatever the mode. For an available contact the
        // mode decides: chat gives 0, xa gives -30 and dnd gives 100.
        assertEquals(-1000, StatusUtils.getXmppUserPresenceState("unavailable", Presence.Mode.available.ordinal()));
        assertEquals(-1000, StatusUtils.getXmppUserPresenceState("", Presence.Mode.dnd.ordinal()));
        assertEquals(0, StatusUtils.getXmppUserPresenceState("available", Presence.Mode.chat.ordinal()));
        assertEquals(-30, StatusUtils.getXmppUserPresenceState("available", Presence.Mode.xa.ordinal()));
        assertEquals(100, StatusUtils.getXmppUserPresenceState("available", Presence.Mode.dnd.ordinal()));
    }

    @Test
    public void selfPresenceStringsAndSupportedPriorities() {
        // The self-status strings map apart from the roster path: available gives -1000 here, and
        // UNKNOWN gives 0.
        assertEquals(0, StatusUtils.getContactStatus("UNKNOWN"));
        assertEquals(-1000, StatusUtils.getContactStatus("available"));
        assertEquals(100, StatusUtils.getContactStatus("dnd"));
        assertEquals(-30, StatusUtils.getContactStatus("away"));
        // 108 counts as a supported priority while -5 does not, and a null contact counts as
        // invisible.
        assertTrue(StatusUtils.isSupportedPriority(108));
        assertFalse(StatusUtils.isSupportedPriority(-5));
        assertTrue(StatusUtils.isContactInvisible(null));
        assertEquals("unknown", StatusUtils.getContactMoodPresence("None"));
    }

    @Test
    public void statesMapToIconsAndTexts() {
        // The upper-case XA finds the busy icon. lunch gives 0, while the name unknown maps to the
        // available icon.
        assertEquals(R.drawable.status_busy, ResUtils.getStatusResId("XA"));
        assertEquals(R.drawable.status_available, ResUtils.getStatusResId("unknown"));
        assertEquals(0, ResUtils.getStatusResId("lunch"));
        // Numeric states pick icons by value: 58 gives meeting, -5 gives available and -500 gives
        // offline. -500 still reads as invisible in text, and 78 as call.
        assertEquals(R.drawable.status_meeting, ResUtils.getStatusResId(58));
        assertEquals(R.drawable.status_available, ResUtils.getStatusResId(-5));
        assertEquals(R.drawable.status_offline, ResUtils.getStatusResId(-500));
        assertEquals(R.drawable.action_status_desk, ResUtils.getStatusActionResId(-20));
        assertEquals(R.drawable.action_status_offline, ResUtils.getStatusActionResId(-1000));
        assertEquals(context.getString(R.string.invisible), ResUtils.getXMPPStatusText(context, -500));
        assertEquals(context.getString(R.string.offline), ResUtils.getXMPPStatusText(context, -1000));
        assertEquals(context.getString(R.string.call), ResUtils.getXMPPStatusText(context, 78));
    }

    @Test
    public void resourceReferencesResolveOnlyInTheirExactForm() {
        // Only the exact @type/name form resolves. An extra segment, an empty name or a missing @
        // each give 0.
        assertEquals(R.drawable.status_busy, ResUtils.getResourceId(context, "@drawable/status_busy"));
        assertEquals(0, ResUtils.getResourceId(context, "@a/b/c"));
        assertEquals(0, ResUtils.getResourceId(context, "@string/"));
        assertEquals(0, ResUtils.getResourceId(context, "string/ok"));
        assertEquals(context.getString(R.string.ok), ResUtils.getResourceText(context, "@string/ok"));
        // A reference that does not resolve comes back unchanged as its own text.
        assertEquals("@string/nope", ResUtils.getResourceText(context, "@string/nope"));
    }

    @Test
    public void contactIconShowsOfflineFirstWhileDisconnected() {
        ImageView view = new ImageView(context);
        // With no contact, the icon is hidden.
        ResUtils.populateXMPPStatusResId(null, view);
        assertEquals(View.INVISIBLE, view.getVisibility());

        // A contact made from a bare jid, with no presence received, shows the offline icon and
        // offline description.
        XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager()
                .createContactFromParticipant("bob@example.com");
        ResUtils.populateXMPPStatusResId(contact, view);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(R.drawable.status_offline, shadowOf(view.getDrawable()).getCreatedFromResId());
        assertEquals(context.getString(R.string.offline), view.getContentDescription());
    }
}
