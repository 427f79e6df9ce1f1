/*
 * Posts and cancels status bar notices for missed calls, chat messages, screen sharing and
 * messages arriving during a call, all on one channel. The constructor registers that channel on
 * Android 8 and later. Every notice is built through one helper that sets icon, title, text,
 * auto-cancel and an optional tap intent. Missed calls share one notice whose title carries a
 * running count; this object keeps that count until cancelMissedCallsNotification resets it. Chat
 * and sharing notices are tagged with the session id, so each chat keeps its own entry.
 */
package com.belrito.android.common.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.activity.ChatActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;

import org.belrito.android.R;

/**
 * Status bar notifications for missed calls, chat messages and screen sharing.
 */
public class AppNotificationManager {
    /**
     * The channel every notice is posted on; it must match the channel the constructor creates.
     */
    private static final String CHANNEL_ID = "messages_calls";
    /**
     * A notice posted with the same id, and the same tag where one is used, replaces the earlier
     * one, so each id shows at most one notice per tag.
     */
    private static final int MISSED_CALLS_ID = 1;
    private static final int MESSAGE_ID = 2;
    private static final int SHARING_ID = 3;
    private static final int IN_CALL_MESSAGE_ID = 4;
    private static final int TABLET_MESSAGE_ID = 5;

    private final Context context;
    private final NotificationManager notificationManager;
    private int newMissedCallsCount;

    public AppNotificationManager(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8 (API 26); on earlier versions nothing is created and
        // builders ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Pending intents are matched by intent and request code but not by extras, so the request
     * code keeps chat intents apart that differ only in their extra. FLAG_UPDATE_CURRENT refreshes
     * the extras of a matching intent, and FLAG_IMMUTABLE is required from Android 12. A null
     * intent leaves the notice with no tap action.
     */
    private NotificationCompat.Builder builder(int icon, String title, String text, Intent intent, int requestCode) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon).setContentTitle(title).setContentText(text).setAutoCancel(true);
        if (intent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder;
    }

    private Intent chatIntent(ChatBean chat) {
        return new Intent(context, ChatActivity.class).putExtra(ChatActivity.EXTRA_CHAT_URI, chat.getSessionId())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * The count rises before the notice is built, so the title shows the total since the last
     * cancel while the text names only the latest number; after three missed calls the title
     * carries 3.
     */
    public synchronized void showMissedCallNotification(String number) {
        newMissedCallsCount++;
        Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationManager.notify(MISSED_CALLS_ID, builder(android.R.drawable.stat_notify_missed_call,
                context.getString(R.string.missed_calls_title, newMissedCallsCount),
                context.getString(R.string.missed_call_from, number), intent, MISSED_CALLS_ID).build());
    }

    public synchronized int getNewMissedCallsCount() {
        return newMissedCallsCount;
    }

    /**
     * Resetting to zero makes the next missed call start again at 1; the lock keeps this from
     * interleaving with a concurrent increment.
     */
    public synchronized void cancelMissedCallsNotification() {
        newMissedCallsCount = 0;
        notificationManager.cancel(MISSED_CALLS_ID);
    }

    /**
     * One notification per chat (tagged with its session id) showing the last message.
     */
    public void showXMPPMessageNotification(ChatBean chat) {
        // Falls back to a generic text when the chat has no last message yet.
        String text = chat.getLastMessage() != null ? chat.getLastMessage().getMessage()
                : context.getString(R.string.chat_new_message);
        // With the session id as tag, a new message in the same chat replaces that chat's notice.
        // The id's hash as request code gives each chat its own pending intent.
        notificationManager.notify(chat.getSessionId(), MESSAGE_ID, builder(android.R.drawable.stat_notify_chat,
                chat.getName(), text, chatIntent(chat), chat.getSessionId().hashCode()).build());
    }

    public void showSharingNotification(GroupChatBean chat) {
        // Same tag as the chat's message notice but a different id, so a sharing notice and a
        // message notice for one chat show side by side.
        notificationManager.notify(chat.getSessionId(), SHARING_ID, builder(android.R.drawable.stat_notify_chat,
                chat.getName(), context.getString(R.string.share_started), chatIntent(chat),
                chat.getSessionId().hashCode()).build());
    }

    /**
     * In-call notice counting the chats that got messages during the call.
     */
    public void notifyMessageArrived() {
        // The chat count is read at post time, and each arrival reposts the same id, so the number
        // updates in place.
        int chats = MockMSRPChatManager.getInstance().getNotificationUriCount();
        notificationManager.notify(IN_CALL_MESSAGE_ID, builder(android.R.drawable.stat_notify_chat,
                context.getString(R.string.chat_new_message),
                context.getString(R.string.chat_new_messages_in_call, chats), null, 0).build());
    }

    public void showTabletXMPPMessageNotification() {
        // No text and no tap intent. High priority governs how it shows only before channels
        // exist; on Android 8 and later the channel's importance decides.
        notificationManager.notify(TABLET_MESSAGE_ID, builder(android.R.drawable.stat_notify_chat,
                context.getString(R.string.chat_new_message), null, null, 0)
                .setPriority(NotificationCompat.PRIORITY_HIGH).build());
    }
}
