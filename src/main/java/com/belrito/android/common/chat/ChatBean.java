package com.belrito.android.common.chat;

import com.belrito.xmpp.android.database.DBMessage;

import java.util.Date;

/**
 * One chat session; for a one-to-one chat the session id is the contact's bare JID.
 */
public class ChatBean {
    private final String sessionId;
    private final String name;
    private volatile Date lastChatMessageTime;
    private volatile DBMessage lastMessage;
    private volatile boolean haveNewMessage;

    public ChatBean(String sessionId, String name) {
        this.sessionId = sessionId;
        this.name = name;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getName() {
        return name;
    }

    public Date getLastChatMessageTime() {
        return lastChatMessageTime;
    }

    public void setLastChatMessageTime(Date lastChatMessageTime) {
        this.lastChatMessageTime = lastChatMessageTime;
    }

    public DBMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(DBMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setHaveNewMessage() {
        haveNewMessage = true;
    }

    public void clearNewMessage() {
        haveNewMessage = false;
    }

    /**
     * True when this chat is not the one open on screen.
     */
    public boolean isDifferentChat() {
        return !equals(MockMSRPChatManager.getInstance().getCurrentChat());
    }
}
