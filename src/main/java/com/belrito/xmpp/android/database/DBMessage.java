/*
 * Holds one stored chat message, as ChatDbAdapter writes and reads it; every field is set once in
 * the constructor and never changed. ChatDbAdapter stores deliveryStatus as a plain integer, so
 * the STATUS constants are the values to compare it against.
 */
package com.belrito.xmpp.android.database;

/**
 * One stored chat message (one-to-one or room).
 */
public class DBMessage {
    public static final int STATUS_RECEIVED = 0;
    // An own room message sent but not yet echoed back by the room.
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_SENT = 2;

    private final String message;
    private final String userId;
    private final boolean received;
    private final boolean system;
    /**
     * Epoch milliseconds; ChatDbAdapter compares it to the seven-day cutoff and sorts by it.
     */
    private final long archivedTime;
    private final int deliveryStatus;
    /**
     * May be null; containsMessage then treats the message as never stored.
     */
    private final String msgId;

    public DBMessage(String message, String userId, boolean received, boolean system, long archivedTime,
            int deliveryStatus, String msgId) {
        this.message = message;
        this.userId = userId;
        this.received = received;
        this.system = system;
        this.archivedTime = archivedTime;
        this.deliveryStatus = deliveryStatus;
        this.msgId = msgId;
    }

    public String getMessage() {
        return message;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isReceived() {
        return received;
    }

    public boolean isSystem() {
        return system;
    }

    public long getArchivedTime() {
        return archivedTime;
    }

    public int getDeliveryStatus() {
        return deliveryStatus;
    }

    public String getMsgId() {
        return msgId;
    }
}
