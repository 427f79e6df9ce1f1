/*
 * Models one multi-user chat room on top of ChatBean, using the room JID as session id and its
 * local part as the chat name. It keeps three kinds of room state: screen-sharing details parsed
 * from invitation bodies, messages not yet confirmed, and who is in the room. Occupants are
 * tracked by nick from presence updates, guest labels are looked up by nick, and the participant
 * list is swapped in whole. Each collection has its own guard, either a lock on the collection, a
 * concurrent map or a volatile reference, so callers on different threads need no shared lock.
 */
package com.belrito.android.common.chat;

import android.text.TextUtils;

import com.belrito.android.xmpp.ParticipantData;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * A MUC room chat; the session id is the room JID.
 */
public class GroupChatBean extends ChatBean {
    /**
     * Matches one innermost element whose closing tag repeats the opening name; the content may
     * not contain '<'. In "<uss-share><room-ip> x </room-ip></uss-share>" the outer element fails,
     * because its content starts with '<', and only room-ip matches, giving the pair room-ip →
     * "x".
     */
    private static final Pattern SHARING_ELEMENT = Pattern.compile("<([\\w-]+)>([^<]*)</\\1>");

    private final MultiUserChat room;
    private final List<DBMessage> pendingMessages = new ArrayList<DBMessage>();
    private final Map<String, String> guestOccupants = new HashMap<String, String>();
    private final Map<String, Presence> occupants = new ConcurrentHashMap<String, Presence>();
    private volatile List<ParticipantData> participants = new ArrayList<ParticipantData>();
    private volatile Map<String, String> screenSharingInfo = new HashMap<String, String>();

    public GroupChatBean(MultiUserChat room) {
        // The name is the part of the room JID before '@'.
        super(room.getRoom(), StringUtils.parseName(room.getRoom()));
        this.room = room;
    }

    public MultiUserChat getRoom() {
        return room;
    }

    /**
     * Keeps the elements of a "<uss-share><room-ip>…</room-ip>…</uss-share>" invitation; an
     * invitation without a room address ends the sharing.
     */
    public void setScreenSharingInfo(String body) {
        // The map is filled first and then swapped in through the volatile field, so readers never
        // see a half-built map. If a name appears twice, the later value wins.
        Map<String, String> info = new HashMap<String, String>();
        Matcher matcher = SHARING_ELEMENT.matcher(body);
        while (matcher.find()) {
            info.put(matcher.group(1), matcher.group(2).trim());
        }
        screenSharingInfo = info;
    }

    /**
     * A missing or empty room-ip counts as no sharing, whatever other elements were received.
     */
    public boolean hasScreenSharingInfo() {
        return !TextUtils.isEmpty(getScreenSharingRoomIp());
    }

    public String getScreenSharingRoomIp() {
        return screenSharingInfo.get("room-ip");
    }

    public boolean hasActiveSharing() {
        return hasScreenSharingInfo();
    }

    public void addPendingMessage(DBMessage message) {
        synchronized (pendingMessages) {
            pendingMessages.add(message);
        }
    }

    public void removePendingMessage(String body) {
        synchronized (pendingMessages) {
            // Only the first pending message with exactly this text is removed, so a duplicate
            // sent twice needs two calls.
            for (Iterator<DBMessage> it = pendingMessages.iterator(); it.hasNext();) {
                if (it.next().getMessage().equals(body)) {
                    it.remove();
                    return;
                }
            }
        }
    }

    public List<DBMessage> getPendingMessages() {
        synchronized (pendingMessages) {
            // Returns a copy taken under the lock, so callers can iterate it while other threads
            // add or remove messages.
            return new ArrayList<DBMessage>(pendingMessages);
        }
    }

    /**
     * Guests join with a plain nick rather than an account address.
     */
    public boolean isGuestOccupant(String nick) {
        // A null nick is never treated as a guest.
        return nick != null && nick.indexOf('@') < 0;
    }

    public boolean hasGuestData(String nick) {
        synchronized (guestOccupants) {
            return guestOccupants.containsKey(nick);
        }
    }

    public String getGuestOccupant(String nick) {
        synchronized (guestOccupants) {
            return guestOccupants.get(nick);
        }
    }

    public void addGuestOccupant(String nick) {
        synchronized (guestOccupants) {
            // Stores the localized guest label built from the nick. Adding the same nick again
            // overwrites its label.
            guestOccupants.put(nick, ClientCommonApplication.getInstance().getString(R.string.chat_guest_name, nick));
        }
    }

    /**
     * Keeps the latest available presence of each occupant, by nick; any other type leaves the room.
     */
    public void updateOccupant(Presence presence) {
        // The nick is the resource part of the occupant's room JID, the text after '/'.
        String nick = StringUtils.parseResource(presence.getFrom());
        if (presence.isAvailable()) {
            occupants.put(nick, presence);
        } else {
            occupants.remove(nick);
        }
    }

    public Collection<Presence> getOccupants() {
        // This is a live view of the concurrent map, so it reflects later joins and leaves without
        // a copy.
        return occupants.values();
    }

    public List<ParticipantData> getParticipants() {
        return participants;
    }

    public void setParticipants(List<ParticipantData> participants) {
        // Stores the given list itself. The volatile field makes the new list visible to other
        // threads at once.
        this.participants = participants;
    }
}
