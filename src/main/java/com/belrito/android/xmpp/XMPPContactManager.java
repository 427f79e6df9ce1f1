package com.belrito.android.xmpp;

import android.content.Context;

import com.belrito.android.common.listener.OnContactChangedEventListener;
import com.belrito.android.common.listener.OnContactDataChangedEventListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.logger.Logger;
import com.welmelin.android.common.util.StatusUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.android.R;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The roster as XMPPContacts kept current from roster pushes and presences, the address book
 * loaded at login, and the listeners told about their changes.
 */
public class XMPPContactManager implements RosterListener {

    private final Map<String, XMPPContact> contacts = new ConcurrentHashMap<String, XMPPContact>();
    /** Owner JID to the JID of the owner's room, as the room services list them. */
    private Map<String, String> rooms = new HashMap<String, String>();
    private Roster roster;
    private volatile Addressbook addressbook = new Addressbook();
    private final List<OnContactDataChangedEventListener> modificationListeners = new CopyOnWriteArrayList<OnContactDataChangedEventListener>();
    private final List<OnContactChangedEventListener> changedListeners = new CopyOnWriteArrayList<OnContactChangedEventListener>();

    public XMPPContactManager(Context context) {
    }

    /**
     * Takes the roster of a new session: its entries replace the contacts, and its changes are
     * followed from now on.
     */
    void setRoster(Roster roster, Map<String, String> rooms) {
        this.roster = roster;
        this.rooms = rooms;
        contacts.clear();
        roster.addRosterListener(this);
        for (RosterEntry entry : roster.getEntries()) {
            update(entry.getUser());
        }
        notifyContactDataChanged();
    }

    void setAddressbook(Addressbook addressbook) {
        this.addressbook = addressbook;
        for (OnContactDataChangedEventListener l : modificationListeners) {
            l.onAddressBookLoaded();
        }
    }

    /**
     * Brings the contact of a roster JID up to date from its entry and best presence; a JID no
     * longer in the roster is dropped.
     */
    private void update(String jid) {
        String key = key(jid);
        RosterEntry entry = roster.getEntry(key);
        if (entry == null) {
            contacts.remove(key);
            return;
        }
        XMPPContact contact = contacts.get(key);
        if (contact == null) {
            contact = new XMPPContact(key, entry.getName());
            contacts.put(key, contact);
        }
        contact.setName(entry.getName());
        RosterPacket.ItemType type = entry.getType();
        contact.setSubscription(type == RosterPacket.ItemType.to || type == RosterPacket.ItemType.both,
                entry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING);
        Presence presence = roster.getPresence(key);
        Presence.Mode mode = presence.getMode() == null ? Presence.Mode.available : presence.getMode();
        contact.setPresence(StatusUtils.getXmppUserPresenceState(presence.getType().toString(), mode.ordinal()),
                presence.getStatus());
        contact.setMyRoomId(rooms.get(key));
        for (OnContactChangedEventListener l : changedListeners) {
            l.onContactChanged(contact);
        }
    }

    private static String key(String jid) {
        return StringUtils.parseBareAddress(jid).toLowerCase();
    }

    @Override
    public void entriesAdded(Collection<String> addresses) {
        entriesUpdated(addresses);
    }

    @Override
    public void entriesUpdated(Collection<String> addresses) {
        for (String jid : addresses) {
            update(jid);
        }
        notifyContactDataChanged();
    }

    @Override
    public void entriesDeleted(Collection<String> addresses) {
        entriesUpdated(addresses);
    }

    @Override
    public void presenceChanged(Presence presence) {
        update(presence.getFrom());
    }

    /**
     * The roster contacts, ordered by name.
     */
    public List<XMPPContact> getContacts() {
        List<XMPPContact> list = new ArrayList<XMPPContact>(contacts.values());
        Collections.sort(list, new Comparator<XMPPContact>() {
            @Override
            public int compare(XMPPContact a, XMPPContact b) {
                return a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
            }
        });
        return list;
    }

    /**
     * The roster contact of a JID (any resource, any case), or null.
     */
    public XMPPContact findContactByXmppUri(String jid) {
        return jid == null ? null : contacts.get(key(jid));
    }

    public Addressbook getAddressbook() {
        return addressbook;
    }

    /**
     * A contact outside the roster for a JID, e.g. a room participant.
     */
    public XMPPContact createContactFromParticipant(String jid) {
        XMPPContact contact = new XMPPContact(key(jid), null);
        contact.setMyRoomId(rooms.get(contact.getUri()));
        return contact;
    }

    /**
     * A contact for the first JID of an address book entry, named after the entry.
     */
    public XMPPContact createTempXmppContact(ExtendedContact extendedContact) {
        XMPPContact contact = createContactFromParticipant(extendedContact.getJidList().get(0));
        contact.setName(extendedContact.getDisplayName());
        return contact;
    }

    public void addContactModificationListener(OnContactDataChangedEventListener listener) {
        modificationListeners.add(listener);
    }

    public void removeContactModificationListener(OnContactDataChangedEventListener listener) {
        modificationListeners.remove(listener);
    }

    public void addContactChangedEventListener(OnContactChangedEventListener listener) {
        changedListeners.add(listener);
    }

    public void removeContactChangedEventListener(OnContactChangedEventListener listener) {
        changedListeners.remove(listener);
    }

    public void notifyContactDataChanged() {
        for (OnContactDataChangedEventListener l : modificationListeners) {
            l.onContactDataChanged();
        }
    }

    public void notifyContactChanged(ExtendedContact contact) {
        for (OnContactChangedEventListener l : changedListeners) {
            l.onContactChanged(contact);
        }
    }

    /**
     * Removes the JID's roster entry on the server (which also ends both subscriptions); the
     * contact goes when the server's roster push arrives. Blocks; a failure shows a toast.
     */
    public void deleteContactFromServer(Context context, String jid) {
        RosterEntry entry = roster == null ? null : roster.getEntry(key(jid));
        if (entry == null) {
            return;
        }
        try {
            roster.removeEntry(entry);
        } catch (Exception e) {
            // also when the connection has dropped (Smack throws IllegalStateException then)
            Logger.logError(Logger.CORE_TAG, "roster entry not removed: " + jid, e);
            BackgroundToast.show(context, context.getString(R.string.removecontactfailure));
        }
    }
}
