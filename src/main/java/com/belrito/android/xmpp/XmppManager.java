package com.belrito.android.xmpp;

import android.content.Context;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.belrito.xmpp.android.logger.Logger;

import java.util.HashMap;
import java.util.Map;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.PrivateData;
import org.jivesoftware.smackx.provider.PrivateDataProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The XMPP session of the configured account: connection and login, roster, presence
 * subscriptions, the address book in private XML storage, and rooms. Every packet sent or
 * received is written to the traffic log.
 */
public class XmppManager {

    private static final String TAG = Logger.CORE_TAG;

    /** Replies can be slow while a new session warms up; Smack's default is 5 s. */
    private static final int REPLY_TIMEOUT = 30000;

    private final Context context;
    private volatile XMPPConnection connection;

    static {
        PrivateDataManager.addPrivateDataProvider(Addressbook.ELEMENT, Addressbook.NAMESPACE, new PrivateDataProvider() {
            @Override
            public PrivateData parsePrivateData(XmlPullParser parser) throws Exception {
                return Addressbook.parse(parser);
            }
        });
    }

    public XmppManager(Context context) {
        this.context = context;
    }

    /**
     * Connects and logs in with the configured account, then loads the roster, the rooms and the
     * address book. Blocks until done; a failure is logged and leaves the manager disconnected.
     */
    public synchronized void connect() {
        if (isConnected()) {
            return;
        }
        UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
        XMPPContactManager contactManager = ClientCommonApplication.getInstance().getXmppContactManager();
        try {
            SmackConfiguration.setPacketReplyTimeout(REPLY_TIMEOUT);
            ConnectionConfiguration cc = new ConnectionConfiguration(config.getXmppHost(), config.getXmppPort(),
                    config.getXmppDomain());
            // The service's certificate is self-signed and names no host.
            cc.setSelfSignedCertificateEnabled(true);
            cc.setVerifyChainEnabled(false);
            cc.setVerifyRootCAEnabled(false);
            cc.setNotMatchingDomainCheckEnabled(false);
            cc.setReconnectionAllowed(false);
            XMPPConnection conn = new XMPPConnection(cc);
            PacketListener log = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    Logger.logPacket(packet);
                }
            };
            // A null filter lets every packet through.
            conn.addPacketListener(log, null);
            conn.addPacketSendingListener(log, null);
            conn.connect();
            conn.login(StringUtils.parseName(config.getXmppUserName()), config.getXmppPassword());
            connection = conn;
            contactManager.setRoster(conn.getRoster(), findRooms(conn));
            contactManager.setAddressbook((Addressbook) new PrivateDataManager(conn)
                    .getPrivateData(Addressbook.ELEMENT, Addressbook.NAMESPACE));
        } catch (Exception e) {
            Logger.logError(TAG, "XMPP sign-in failed", e);
        }
    }

    /**
     * Rooms of the server's chat services whose name is a JID, taken as that user's own room.
     * None when the server lists no rooms.
     */
    private static Map<String, String> findRooms(XMPPConnection conn) {
        Map<String, String> rooms = new HashMap<String, String>();
        try {
            for (String service : MultiUserChat.getServiceNames(conn)) {
                for (HostedRoom room : MultiUserChat.getHostedRooms(conn, service)) {
                    if (room.getName() != null && room.getName().indexOf('@') > 0) {
                        rooms.put(room.getName().toLowerCase(), room.getJid());
                    }
                }
            }
        } catch (XMPPException e) {
            Logger.logError(TAG, "rooms not listed", e);
        }
        return rooms;
    }

    public boolean isConnected() {
        XMPPConnection conn = connection;
        return conn != null && conn.isConnected() && conn.isAuthenticated();
    }

    /**
     * The live connection, or null.
     */
    public XMPPConnection getConnection() {
        return isConnected() ? connection : null;
    }

    public void sendSubscribe(String jid) {
        sendPresence(Presence.Type.subscribe, jid);
    }

    /**
     * Cancels the subscription to the JID's presence, or the request still pending.
     */
    public void sendUnSubscribe(String jid) {
        sendPresence(Presence.Type.unsubscribe, jid);
    }

    private void sendPresence(Presence.Type type, String jid) {
        if (!isConnected()) {
            BackgroundToast.show(context, context.getString(R.string.connectionlost));
            return;
        }
        Presence presence = new Presence(type);
        presence.setTo(jid);
        connection.sendPacket(presence);
    }

    /**
     * Puts the JID into the roster and asks for its presence. Blocks; false on failure.
     */
    public boolean addRosterEntry(String jid, String name) {
        try {
            if (!isConnected()) {
                return false;
            }
            connection.getRoster().createEntry(jid, name, null);
            return true;
        } catch (XMPPException e) {
            Logger.logError(TAG, "roster entry not added: " + jid, e);
            return false;
        }
    }

    /**
     * Adds the JID of an address book entry to the roster, off the calling thread.
     */
    public void addEntryFromAddressbook(final XMPPContact contact) {
        new Thread("XmppAddEntry") {
            @Override
            public void run() {
                if (!addRosterEntry(contact.getUri(), contact.getName())) {
                    BackgroundToast.show(context, context.getString(R.string.xmpp_add_failed));
                }
            }
        }.start();
    }

    /**
     * Stores the address book on the server, replacing the stored one. Blocks; false when the book
     * may not be uploaded (see Addressbook.canUploadAddressBook) or the server refused it.
     */
    public boolean uploadAddressbook(Addressbook addressbook) {
        if (!isConnected() || !addressbook.canUploadAddressBook()) {
            return false;
        }
        try {
            new PrivateDataManager(connection).setPrivateData(addressbook);
            return true;
        } catch (XMPPException e) {
            Logger.logError(TAG, "address book not stored", e);
            return false;
        }
    }

    /**
     * Stores a changed group (it is part of the address book), off the calling thread.
     */
    public void editGroup(Group group, final Addressbook addressbook) {
        new Thread("XmppEditGroup " + group.getName()) {
            @Override
            public void run() {
                if (!uploadAddressbook(addressbook)) {
                    BackgroundToast.show(context, context.getString(R.string.xmpp_save_failed));
                }
            }
        }.start();
    }

    /**
     * Drops the entry from the address book and stores the book. Blocks.
     */
    public void removeExtendedContact(ExtendedContact contact, Addressbook addressbook) {
        addressbook.removeContact(contact);
        if (!uploadAddressbook(addressbook)) {
            BackgroundToast.show(context, context.getString(R.string.xmpp_save_failed));
        }
    }

    /**
     * Joins the room with the user's name (the JID's local part) as nickname, off the calling
     * thread.
     */
    public void joinGroupChat(final String roomId) {
        new Thread("XmppJoinRoom") {
            @Override
            public void run() {
                try {
                    MultiUserChat room = new MultiUserChat(connection, roomId);
                    // chat helper: the room's GroupChatBean is to be registered here, before messages arrive.
                    room.addMessageListener(new RoomPacketListener(room));
                    room.join(StringUtils.parseName(
                            ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName()));
                } catch (Exception e) {
                    Logger.logError(TAG, "room not joined: " + roomId, e);
                    BackgroundToast.show(context, context.getString(R.string.xmpp_join_failed));
                }
            }
        }.start();
    }

    // PHASE-2 PLACEHOLDERS: the chat helper replaces these five with the real members.
    public com.belrito.xmpp.android.database.ChatDbAdapter getChatDbAdapter() { throw new UnsupportedOperationException(); }
    public boolean sendChatMessage(com.belrito.android.common.chat.ChatBean chat, String text) { throw new UnsupportedOperationException(); }
    public void updateRoomInfo(String sessionId) { throw new UnsupportedOperationException(); }
    public com.belrito.xmpp.android.database.DBMessage createMessage(String body, String from, boolean received, java.util.Date delay, String msgId, boolean isSharing) { throw new UnsupportedOperationException(); }
    public void archiveMessageForRoom(com.belrito.xmpp.android.database.DBMessage message, String roomJid, org.jivesoftware.smackx.packet.DelayInformation delay) { throw new UnsupportedOperationException(); }
}
