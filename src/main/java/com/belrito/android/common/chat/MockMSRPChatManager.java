/*
 * Acts as a process-wide registry of open chats, indexed by a normalized bare address, together
 * with the chat currently on screen. It also keeps the set of session ids with pending
 * notifications and a list of listeners. Chats are created or added here and looked up by any form
 * of the same address. Opening or closing a chat updates the notification set and the current
 * chat. The notify methods send each change to every registered listener on the caller's thread.
 */
package com.belrito.android.common.chat;

import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Holds the open chats by URI and tells registered listeners about changes.
 */
public class MockMSRPChatManager {

    public interface ChatListener {
        void onChatChanged();

        void onChatHistoryChanged(ChatBean chat, DBMessage message);

        void onScreenSharingInfoReceived(GroupChatBean chat);
    }

    private static MockMSRPChatManager instance;

    private final Map<String, ChatBean> chats = new ConcurrentHashMap<String, ChatBean>();
    /**
     * Copy-on-write, so listeners may register or unregister from inside a callback without
     * breaking the loop that notifies them.
     */
    private final List<ChatListener> listeners = new CopyOnWriteArrayList<ChatListener>();
    /**
     * Holds raw session ids exactly as given, so each id counts once in getNotificationUriCount.
     */
    private final Set<String> notificationUris = Collections.synchronizedSet(new HashSet<String>());
    private volatile ChatBean currentChat;

    public static synchronized MockMSRPChatManager getInstance() {
        if (instance == null) {
            instance = new MockMSRPChatManager();
        }
        return instance;
    }

    private static String key(String uri) {
        return StringUtils.parseBareAddress(uri).toLowerCase();
    }

    /**
     * The contact's one-to-one chat, created on first use.
     */
    public synchronized ChatBean retrieveContactChat(XMPPContact contact, String sessionId) {
        // The method is synchronized so that two callers asking for the same new contact get one
        // shared chat instead of two.
        String id = key(contact.getUri());
        ChatBean chat = chats.get(id);
        if (chat == null) {
            chat = new ChatBean(id, contact.getDisplayName());
            chats.put(id, chat);
        }
        return chat;
    }

    public void addChat(ChatBean chat) {
        // Unlike retrieveContactChat, this replaces any chat already stored under the same
        // normalized key.
        chats.put(key(chat.getSessionId()), chat);
    }

    public ChatBean findChatByXmppUri(String uri) {
        return uri == null ? null : chats.get(key(uri));
    }

    public ChatBean getCurrentChat() {
        return currentChat;
    }

    /**
     * Opening a chat counts as reading it.
     */
    public void setCurrentChat(ChatBean chat) {
        currentChat = chat;
        if (chat != null) {
            chat.clearNewMessage();
            // Removes the pending-notification entry for this session, which lowers the count
            // returned by getNotificationUriCount.
            notificationUris.remove(chat.getSessionId());
        }
    }

    public void addNotificationUri(String sessionId) {
        notificationUris.add(sessionId);
    }

    public int getNotificationUriCount() {
        return notificationUris.size();
    }

    public void closeContactChat(String jid) {
        // The jid is normalized, so a full JID or one in different case still closes the chat.
        ChatBean chat = chats.remove(key(jid));
        if (chat != null) {
            notificationUris.remove(chat.getSessionId());
            if (chat.equals(currentChat)) {
                currentChat = null;
            }
            // Listeners are told only when a chat was actually removed.
            notifyChatChanged();
        }
    }

    public void addListener(ChatListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ChatListener listener) {
        listeners.remove(listener);
    }

    public void notifyChatChanged() {
        for (ChatListener listener : listeners) {
            listener.onChatChanged();
        }
    }

    public void notifyChatHistoryChanged(ChatBean chat, DBMessage message) {
        for (ChatListener listener : listeners) {
            listener.onChatHistoryChanged(chat, message);
        }
    }

    public void notifyScreenSharingInfoReceived(GroupChatBean chat) {
        for (ChatListener listener : listeners) {
            listener.onScreenSharingInfoReceived(chat);
        }
    }
}
