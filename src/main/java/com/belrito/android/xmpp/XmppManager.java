package com.belrito.android.xmpp;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.belrito.android.common.activity.ChatActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.xmpp.android.database.ChatDbAdapter;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.belrito.xmpp.android.logger.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Authentication;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.packet.PrivateData;
import org.jivesoftware.smackx.provider.PrivateDataProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The XMPP session of the configured account: connection and login, roster, presence
 * subscriptions, the address book in private XML storage, and rooms. Every packet sent or
 * received, except the sign-in ones, is written to the traffic log.
 */
public class XmppManager {

    private static final String TAG = Logger.CORE_TAG;

    /** Longer than Smack's 5 s default, for a first sign-in under Robolectric while classes are instrumented. */
    private static final int REPLY_TIMEOUT = 30000;

    private final Context context;
    private volatile XMPPConnection connection;
    private ChatDbAdapter chatDbAdapter;
    /** Rooms joined in this session, by room JID. */
    private final Map<String, MultiUserChat> joinedRooms = new HashMap<String, MultiUserChat>();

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
        XMPPConnection conn = null;
        try {
            SmackConfiguration.setPacketReplyTimeout(REPLY_TIMEOUT);
            ConnectionConfiguration cc = new ConnectionConfiguration(config.getXmppHost(), config.getXmppPort(),
                    config.getXmppDomain());
            // Smack's reconnect would not rejoin the rooms, whose MultiUserChats still count as joined
            cc.setReconnectionAllowed(false);
            conn = new XMPPConnection(cc);
            PacketListener log = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    Logger.logPacket(packet);
                }
            };
            // Every packet but the sign-in ones, which carry the password.
            PacketFilter withoutCredentials = new PacketFilter() {
                @Override
                public boolean accept(Packet packet) {
                    return !(packet instanceof SASLMechanism.AuthMechanism || packet instanceof SASLMechanism.Response
                            || packet instanceof Authentication);
                }
            };
            conn.addPacketListener(log, withoutCredentials);
            conn.addPacketSendingListener(log, withoutCredentials);
            conn.connect();
            conn.addPacketListener(new ChatMessageListener(), new MessageTypeFilter(Message.Type.chat));
            synchronized (joinedRooms) {
                joinedRooms.clear();
            }
            conn.login(StringUtils.parseName(config.getXmppUserName()), config.getXmppPassword());
            connection = conn;
            contactManager.setRoster(conn.getRoster(), findRooms(conn));
            contactManager.setAddressbook((Addressbook) new PrivateDataManager(conn)
                    .getPrivateData(Addressbook.ELEMENT, Addressbook.NAMESPACE));
        } catch (Exception e) {
            Logger.logError(TAG, "XMPP sign-in failed", e);
            if (conn != null && conn != connection) {
                conn.disconnect();
            }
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
     * Stores the address book without the removed entry. Blocks.
     */
    public void removeExtendedContact(ExtendedContact contact, Addressbook addressbook) {
        if (!uploadAddressbook(addressbook)) {
            BackgroundToast.show(context, context.getString(R.string.xmpp_save_failed));
        }
    }

    /**
     * Joins the room with the user's JID as nickname, off the calling thread.
     */
    public void joinGroupChat(final String roomId) {
        new Thread("XmppJoinRoom") {
            @Override
            public void run() {
                try {
                    // one room object and set of listeners per room; a failed join is retried on it
                    MultiUserChat room;
                    synchronized (joinedRooms) {
                        room = joinedRooms.get(roomId);
                        if (room == null) {
                            room = new MultiUserChat(connection, roomId);
                            addRoom(room);
                            joinedRooms.put(roomId, room);
                        }
                        if (!room.isJoined()) {
                            room.join(ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName());
                        }
                    }
                    context.startActivity(new Intent(context, ChatActivity.class)
                            .putExtra(ChatActivity.EXTRA_CHAT_URI, room.getRoom())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    Logger.logError(TAG, "room not joined: " + roomId, e);
                    BackgroundToast.show(context, context.getString(R.string.xmpp_join_failed));
                }
            }
        }.start();
    }

    public synchronized ChatDbAdapter getChatDbAdapter() {
        if (chatDbAdapter == null) {
            chatDbAdapter = new ChatDbAdapter(context);
        }
        return chatDbAdapter;
    }

    /**
     * A live message (no delay) gets the current time. The user's own messages are stored as sent,
     * sharing notices as system messages.
     */
    public DBMessage createMessage(String body, String from, boolean received, Date delay, String msgId,
            boolean isSharing) {
        long time = delay != null ? delay.getTime() : System.currentTimeMillis();
        return new DBMessage(body, from, received, isSharing, time,
                received ? DBMessage.STATUS_RECEIVED : DBMessage.STATUS_SENT, msgId);
    }

    /**
     * Stores a room message; a replayed one that is already stored is not stored again.
     */
    public void archiveMessageForRoom(DBMessage message, String roomJid, DelayInformation delay) {
        if (delay != null && getChatDbAdapter().containsMessage(roomJid, message)) {
            return;
        }
        getChatDbAdapter().insertMessage(roomJid, message);
    }

    /**
     * Registers the room's chat and its listeners; done before joining, so that the history the
     * room replays on join is caught.
     */
    private void addRoom(MultiUserChat room) {
        final GroupChatBean chat = new GroupChatBean(room);
        chat.setLastChatMessageTime(getChatDbAdapter().getLastMessageTime(room.getRoom()));
        MockMSRPChatManager.getInstance().addChat(chat);
        room.addMessageListener(new RoomPacketListener(room));
        room.addParticipantListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                chat.updateOccupant((Presence) packet);
                updateRoomInfo(chat.getSessionId());
            }
        });
    }

    /**
     * Rebuilds the room's participants from its occupants. Occupants with a plain nick (not an
     * account address) are guests.
     */
    public void updateRoomInfo(String sessionId) {
        ChatBean chat = MockMSRPChatManager.getInstance().findChatByXmppUri(sessionId);
        if (!(chat instanceof GroupChatBean)) {
            return;
        }
        GroupChatBean groupChat = (GroupChatBean) chat;
        XMPPContactManager contactManager = ClientCommonApplication.getInstance().getXmppContactManager();
        List<ParticipantData> participants = new ArrayList<ParticipantData>();
        for (Presence presence : groupChat.getOccupants()) {
            String nick = StringUtils.parseResource(presence.getFrom());
            MUCUser.Item item = ((MUCUser) presence.getExtension("x", "http://jabber.org/protocol/muc#user")).getItem();
            String uri = item.getJid() != null ? StringUtils.parseBareAddress(item.getJid()) : nick;
            XMPPContact contact = contactManager.findContactByXmppUri(uri);
            String name = contact != null ? contact.getDisplayName() : nick;
            if (groupChat.isGuestOccupant(nick)) {
                groupChat.addGuestOccupant(nick);
                name = groupChat.getGuestOccupant(nick);
            }
            String role = "owner".equals(item.getAffiliation()) ? "owner" : item.getRole();
            participants.add(new ParticipantData(uri, ParticipantData.getXMPPStatusResId(contact), name, name,
                    null, null, role));
        }
        groupChat.setParticipants(participants);
        MockMSRPChatManager.getInstance().notifyChatChanged();
    }

    /**
     * Sends a message. In a room the own copy stays pending until the room echoes it; a one-to-one
     * message is stored at once. False when it could not be sent.
     */
    public boolean sendChatMessage(ChatBean chat, String text) {
        String user = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
        try {
            if (chat instanceof GroupChatBean) {
                GroupChatBean groupChat = (GroupChatBean) chat;
                groupChat.addPendingMessage(new DBMessage(text, user, false, false, System.currentTimeMillis(),
                        DBMessage.STATUS_PENDING, null));
                try {
                    groupChat.getRoom().sendMessage(text);
                } catch (Exception e) {
                    groupChat.removePendingMessage(text);
                    throw e;
                }
            } else {
                Message message = new Message(chat.getSessionId(), Message.Type.chat);
                message.setBody(text);
                connection.sendPacket(message);
                DBMessage dbMessage = createMessage(text, user, false, null, message.getPacketID(), false);
                getChatDbAdapter().insertMessage(chat.getSessionId(), dbMessage);
                chat.setLastChatMessageTime(new Date(dbMessage.getArchivedTime()));
                chat.setLastMessage(dbMessage);
            }
            return true;
        } catch (Exception e) {
            Logger.logError(TAG, "message not sent to " + chat.getSessionId(), e);
            return false;
        }
    }

    /**
     * One-to-one messages: stored in the contact's chat, notified when that chat is not on screen.
     */
    private class ChatMessageListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) {
            Message message = (Message) packet;
            if (TextUtils.isEmpty(message.getBody())) {
                return;
            }
            ClientCommonApplication app = ClientCommonApplication.getInstance();
            String from = StringUtils.parseBareAddress(message.getFrom());
            // private messages from room occupants are not taken
            if (MockMSRPChatManager.getInstance().findChatByXmppUri(from) instanceof GroupChatBean) {
                return;
            }
            XMPPContact contact = app.getXmppContactManager().findContactByXmppUri(from);
            if (contact == null) {
                contact = app.getXmppContactManager().createContactFromParticipant(from);
            }
            ChatBean chat = MockMSRPChatManager.getInstance().retrieveContactChat(contact, null);
            DelayInformation delay = (DelayInformation) message.getExtension("jabber:x:delay");
            DBMessage dbMessage = createMessage(message.getBody(), from, true, delay != null ? delay.getStamp() : null,
                    message.getPacketID(), false);
            getChatDbAdapter().insertMessage(chat.getSessionId(), dbMessage);
            chat.setLastChatMessageTime(new Date(dbMessage.getArchivedTime()));
            chat.setLastMessage(dbMessage);
            if (chat.isDifferentChat() || !app.hasFocus()) {
                chat.setHaveNewMessage();
                app.getAppNotificationManager().showXMPPMessageNotification(chat);
            }
            MockMSRPChatManager.getInstance().notifyChatChanged();
            MockMSRPChatManager.getInstance().notifyChatHistoryChanged(chat, dbMessage);
        }
    }
}
