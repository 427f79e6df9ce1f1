/*
 * Stores the messages of every chat in one SQLite table, with each row tagged by its chat id
 * lower-cased. Writers call insertMessage, and can first call containsMessage to skip a message
 * whose id is already stored in that chat. Readers get a chat's last seven days through
 * getMessages, or the time of its newest non-system message through getLastMessageTime. Every
 * method lower-cases the chat id, so ids that differ only in case share one history. Any change of
 * the database version drops the table, so all history is lost.
 */
package com.belrito.xmpp.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Chat history of all chats, keyed by the chat id (contact or room JID).
 */
public class ChatDbAdapter extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "chat_history.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "messages";
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the L on the first factor makes the whole product
     * a long.
     */
    private static final long SEVEN_DAYS = 7L * 24 * 60 * 60 * 1000;
    /**
     * getMessages reads these by position, 0 (body) to 6 (msg_id), in the same order as the
     * DBMessage constructor's arguments, so reordering here breaks that mapping.
     */
    private static final String[] COLUMNS = {"body", "user_id", "received", "system", "archived_time",
            "delivery_status", "msg_id"};

    public ChatDbAdapter(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only chat_id is required; the two flags are stored as 0 or 1 in INTEGER columns.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, chat_id TEXT NOT NULL, "
                + "body TEXT, user_id TEXT, received INTEGER, system INTEGER, archived_time INTEGER, "
                + "delivery_status INTEGER, msg_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no migration: any version change deletes all stored messages and starts an
        // empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Epoch millis seven days ago; older messages are neither replayed nor shown.
     */
    public static long getOlderThanSevenDaysFilter() {
        // For example, with now = 1,000,000,000,000 the result is 999,395,200,000.
        return System.currentTimeMillis() - SEVEN_DAYS;
    }

    public long insertMessage(String chatId, DBMessage message) {
        ContentValues values = new ContentValues();
        // Every query lower-cases the chat id the same way; skipping it here would leave the row
        // unreachable for mixed-case ids.
        values.put("chat_id", chatId.toLowerCase());
        values.put("body", message.getMessage());
        values.put("user_id", message.getUserId());
        values.put("received", message.isReceived() ? 1 : 0);
        values.put("system", message.isSystem() ? 1 : 0);
        values.put("archived_time", message.getArchivedTime());
        values.put("delivery_status", message.getDeliveryStatus());
        values.put("msg_id", message.getMsgId());
        // SQLiteDatabase.insert returns the new row id, or -1 if the row could not be written.
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * True if the chat already holds a message with the same id (a message without id is never held).
     */
    public boolean containsMessage(String chatId, DBMessage message) {
        // Without an id there is nothing to match on, so such messages always count as new.
        if (message.getMsgId() == null) {
            return false;
        }
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] {"_id"}, "chat_id = ? AND msg_id = ?",
                new String[] {chatId.toLowerCase(), message.getMsgId()}, null, null, null);
        try {
            // True as soon as one matching row exists; the row itself is not read.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * The chat's messages of the last seven days, oldest first.
     */
    public List<DBMessage> getMessages(String chatId) {
        List<DBMessage> messages = new ArrayList<DBMessage>();
        // The strict ">" leaves out a message exactly seven days old; ordering by archived_time
        // gives oldest first.
        Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, "chat_id = ? AND archived_time > ?",
                new String[] {chatId.toLowerCase(), String.valueOf(getOlderThanSevenDaysFilter())},
                null, null, "archived_time");
        try {
            while (cursor.moveToNext()) {
                messages.add(new DBMessage(cursor.getString(0), cursor.getString(1), cursor.getInt(2) == 1,
                        cursor.getInt(3) == 1, cursor.getLong(4), cursor.getInt(5), cursor.getString(6)));
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    /**
     * Time of the chat's newest non-system message, or null when it has none.
     */
    public Date getLastMessageTime(String chatId) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] {"MAX(archived_time)"},
                "chat_id = ? AND system = 0", new String[] {chatId.toLowerCase()}, null, null, null);
        try {
            // MAX over no matching rows still yields one row holding NULL, so the isNull check
            // returns null instead of a date at epoch 0.
            return cursor.moveToFirst() && !cursor.isNull(0) ? new Date(cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }
}
