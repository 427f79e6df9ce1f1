/*
 * Shows the chat that MockMSRPChatManager finds for the URI extra, and stays in step with that
 * chat through the manager's listener, registered in onCreate and removed in onDestroy. History is
 * rebuilt by loadHistory whenever this chat's messages change or a send succeeds. For a
 * GroupChatBean, refreshChat also redraws the sorted participants and the screen sharing line.
 * onResume and onPause mark this chat as the manager's current chat while the screen is in front.
 * Listener events are moved to the UI thread before any view is touched.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.adapter.SmileyAdapter;
import com.belrito.android.common.adapter.XMPPChatHistoryAdapter;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.Smiley;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * One chat: its history, a message field with a smiley picker, and for rooms the participants.
 */
public class ChatActivity extends FragmentActivity implements MockMSRPChatManager.ChatListener, View.OnClickListener {
    /**
     * Carries the chat's session id; MainActivity.initiateChat puts getSessionId() under this key.
     */
    public static final String EXTRA_CHAT_URI = "extra_chat_uri";

    private ChatBean chat;
    private XMPPChatHistoryAdapter historyAdapter;
    private ArrayAdapter<ParticipantData> participantAdapter;
    private EditText messageEdit;
    private GridView smileyGrid;
    private TextView sharingInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chat = MockMSRPChatManager.getInstance().findChatByXmppUri(getIntent().getStringExtra(EXTRA_CHAT_URI));
        // An unknown or missing URI ends the screen before any view or listener is set up.
        if (chat == null) {
            finish();
            return;
        }
        setContentView(R.layout.chat_activity);
        ((TextView) findViewById(R.id.chat_title)).setText(chat.getName());
        sharingInfo = (TextView) findViewById(R.id.sharing_info);
        messageEdit = (EditText) findViewById(R.id.message_edit);

        // The flag is true only for rooms and is passed again on every refresh.
        historyAdapter = new XMPPChatHistoryAdapter(this, loadHistory(), chat instanceof GroupChatBean);
        historyAdapter.setChatBean(chat);
        ((ListView) findViewById(R.id.chat_history)).setAdapter(historyAdapter);

        smileyGrid = (GridView) findViewById(R.id.smiley_grid);
        smileyGrid.setAdapter(new SmileyAdapter(this, Smiley.SMILEYS));
        smileyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes Smiley.SMILEYS, the same array the grid adapter shows, so
                // cell and smiley always match.
                insertSmiley(Smiley.SMILEYS[position]);
            }
        });
        findViewById(R.id.smiley_button).setOnClickListener(this);
        findViewById(R.id.send_button).setOnClickListener(this);

        // Only rooms get a participant adapter; for one-to-one chats it stays null, and
        // refreshChat touches it only in its room branch.
        if (chat instanceof GroupChatBean) {
            participantAdapter = new ParticipantAdapter(this);
            ListView participants = (ListView) findViewById(R.id.participants);
            participants.setAdapter(participantAdapter);
            participants.setVisibility(View.VISIBLE);
        }
        MockMSRPChatManager.getInstance().addListener(this);
        // Fills the participant list and the sharing line once, before any change event arrives.
        refreshChat();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MockMSRPChatManager.getInstance().setCurrentChat(chat);
    }

    @Override
    protected void onPause() {
        // Clears the current chat only if it is still this one, so a chat that another screen has
        // set since is left alone.
        if (MockMSRPChatManager.getInstance().getCurrentChat() == chat) {
            MockMSRPChatManager.getInstance().setCurrentChat(null);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        MockMSRPChatManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * Stored messages plus, in a room, own messages the room has not echoed yet (read first, so
     * that an echo arriving meanwhile is not missed).
     */
    private List<DBMessage> loadHistory() {
        List<DBMessage> pending = chat instanceof GroupChatBean ? ((GroupChatBean) chat).getPendingMessages()
                : Collections.<DBMessage>emptyList();
        List<DBMessage> messages = ClientCommonApplication.getInstance().getXmppManager().getChatDbAdapter()
                .getMessages(chat.getSessionId());
        // Pending messages come after the stored ones, so own messages the room has not echoed yet
        // show at the end.
        messages.addAll(pending);
        return messages;
    }

    private void refreshHistory() {
        // replaceStory swaps the whole list and notifyDataSetChanged redraws it; nothing is
        // merged.
        historyAdapter.replaceStory(loadHistory(), chat instanceof GroupChatBean);
        historyAdapter.notifyDataSetChanged();
    }

    private void refreshChat() {
        if (chat instanceof GroupChatBean) {
            GroupChatBean groupChat = (GroupChatBean) chat;
            // Sorts a copy, so the bean's own collection keeps its order; the sort uses
            // ParticipantData's natural ordering.
            List<ParticipantData> participants = new ArrayList<ParticipantData>(groupChat.getParticipants());
            Collections.sort(participants);
            // By default an ArrayAdapter notifies its list on clear and on addAll, so no explicit
            // notify is needed.
            participantAdapter.clear();
            participantAdapter.addAll(participants);
            sharingInfo.setVisibility(groupChat.hasActiveSharing() ? View.VISIBLE : View.GONE);
            // The text is refreshed even while the line is hidden, so it is already current when
            // sharing becomes active.
            sharingInfo.setText(getString(R.string.chat_sharing_from, groupChat.getScreenSharingRoomIp()));
        }
    }

    private void insertSmiley(Smiley smiley) {
        // getSelectionStart() returns -1 when the field has no cursor, and the max clamps that to
        // 0. For example, with the cursor after "Hi" in "Hi there", the code goes in between "Hi"
        // and " there"; with no cursor, it goes at the start.
        messageEdit.getText().insert(Math.max(messageEdit.getSelectionStart(), 0), smiley.getCode());
    }

    private void send() {
        String text = messageEdit.getText().toString().trim();
        // Blank or whitespace-only input does nothing; the field keeps what was typed.
        if (text.length() == 0) {
            return;
        }
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // When offline or when sending fails, a toast shows and the typed text stays, so the user
        // can retry; the field is cleared only after a successful send.
        if (!app.isXmppConnected()) {
            Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
        } else if (app.getXmppManager().sendChatMessage(chat, text)) {
            messageEdit.setText("");
            refreshHistory();
        } else {
            Toast.makeText(this, R.string.chat_send_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_button) {
            send();
        } else if (v.getId() == R.id.smiley_button) {
            smileyGrid.setVisibility(smileyGrid.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    // Listener calls come from the XMPP threads.

    @Override
    public void onChatChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A closed chat closes its screen.
                if (MockMSRPChatManager.getInstance().findChatByXmppUri(chat.getSessionId()) != chat) {
                    finish();
                } else {
                    refreshChat();
                }
            }
        });
    }

    @Override
    public void onChatHistoryChanged(final ChatBean changed, DBMessage message) {
        // Changes to other chats are ignored; for this chat, the whole history is reloaded rather
        // than just the one message appended.
        if (changed == chat) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshHistory();
                }
            });
        }
    }

    @Override
    public void onScreenSharingInfoReceived(GroupChatBean changed) {
        if (changed == chat) {
            // Reuses onChatChanged, which already moves the work to the UI thread and closes the
            // screen if the chat is gone.
            onChatChanged();
        }
    }

    /**
     * Participant rows: presence icon, name and localized role.
     */
    private static class ParticipantAdapter extends ArrayAdapter<ParticipantData> {

        ParticipantAdapter(Context context) {
            // The layout is given to the superclass, but getView inflates and fills the rows
            // itself.
            super(context, R.layout.chat_participant_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows are reused as they are; every field is set below, so no value from
                // a previous row can remain.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.chat_participant_item, parent, false);
            }
            ParticipantData participant = getItem(position);
            ImageView status = (ImageView) convertView.findViewById(R.id.participant_status);
            if (participant.hasPresenceId()) {
                status.setImageResource(participant.getPresenceId());
                status.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space, so names line up in rows with and without a
                // presence icon.
                status.setVisibility(View.INVISIBLE);
            }
            ((TextView) convertView.findViewById(R.id.participant_name)).setText(participant.getContactName());
            ((TextView) convertView.findViewById(R.id.participant_role))
                    .setText(participant.getLocalizedRole(participant.getRole()));
            return convertView;
        }
    }
}
