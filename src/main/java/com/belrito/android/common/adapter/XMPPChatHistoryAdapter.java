/*
 * Shows chat history as rows, from a message list that is kept sorted by archived time. The
 * constructor, replaceStory and addRecord re-sort that list while holding the adapter's lock.
 * getView inflates each new row once, stores a Holder in its tag and attaches a long-click handler
 * that copies the row's raw text. initChatView then fills the row in one of three ways: outgoing
 * messages show the user's own avatar and the sender label, system messages show only their HTML
 * text, and incoming messages look up the sender's avatar and name. Rows other than system
 * messages end with a time stamp. The date is included only when the message is not from the
 * current day.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.view.utils.SmileyImageGetter;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.DateUtils;
import com.welmelin.android.common.util.SmileyHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The Class XMPPChatHistoryAdapter.
 */
public class XMPPChatHistoryAdapter extends BaseAdapter {
    
    /** The messages. */
    private List<DBMessage> messages;
    
    /** The layout inflater. */
    private LayoutInflater layoutInflater;
    
    /** The image getter. */
    private final SmileyImageGetter smileyImageGetter;
    
    /** The is group chat. */
    private boolean isGroupChat;
    
    /** The chat bean. */
    private ChatBean chatBean;
    
    /** The context. */
    private final Context context;
    
    /**
     * The Class Holder.
     */
    static class Holder {
        
        /** The avatar. */
        ImageView avatar;
        
        /** The messageTextView. */
        TextView messageTextView;
        
        /** The timeTextView. */
        TextView timeTextView;
        
        /** The nameTextView. */
        TextView nameTextView;
        
        /** The layout. */
        LinearLayout layout;
        
        /** The message layout. */
        LinearLayout messageLayout;

        /** The system message view. */
        TextView systemMessageView;
    }
    
    /**
     * Constructor XMPPChatHistoryAdapter.
     *
     * @param context the context
     * @param messages the messages
     * @param isGroupChat the is group chat
     */
    public XMPPChatHistoryAdapter(final Context context, final List<DBMessage> messages, final boolean isGroupChat) {
        super();
        this.context = context;
        this.isGroupChat = isGroupChat;
        smileyImageGetter = new SmileyImageGetter(context);
        // Sorting runs while holding the adapter's monitor, the same lock addRecord takes.
        synchronized (this) {
            this.messages = messages;
            sort();
        }
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Sets the chat bean.
     *
     * @param chatBean the new chat bean
     * 
     * Sets chat bean.
     */
    public void setChatBean(final ChatBean chatBean) {
        this.chatBean = chatBean;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return messages.size();
    }
    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(final int position) {
        return messages.get(position);
    }
    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(final int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        DBMessage record = (DBMessage) getItem(position);
        Holder holder;

    	if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.chat_message_item, parent, false);
				holder = new Holder();
				holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				holder.nameTextView = (TextView) convertView.findViewById(R.id.chat_participant_name);
				holder.timeTextView = (TextView) convertView.findViewById(R.id.chat_messageitem_time);
				holder.messageTextView = (TextView) convertView.findViewById(R.id.chat_messageitem_content);
				holder.layout = (LinearLayout) convertView;
				holder.messageLayout = (LinearLayout) convertView.findViewById(R.id.chat_messageitem_layout);
		        holder.systemMessageView = (TextView) convertView.findViewById(R.id.system_message_view);

				convertView.setTag(holder);
			

            // Register long click to copy the raw message to the clipboard
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                
                @Override
                public boolean onLongClick(View v) {
                    // The Holder comes from the clicked row's tag. The raw message text was stored
                    // in messageTextView's tag by initChatView, so the copy gets the unformatted
                    // text, not the rendered spans.
                    Holder holder = (Holder) v.getTag();
                    
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    String message = (String) holder.messageTextView.getTag();
                    
                    clipboard.setText(message);

                    Toast.makeText(context, context.getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
                    
                    return true;
                }
            });
		} else {
			holder = (Holder) convertView.getTag();
		}
        

        initChatView(holder, record);

        return convertView;
    }

    /**
     * Inits the chat view.
     *
     * @param holder the holder
     * @param record the record
     */
    private void initChatView(final Holder holder, final DBMessage record) {
        Log.d("XMPPChatHistory", "initChatView()");
        String rawMessage = record.getMessage();

        // The raw text is turned into HTML by SmileyHelper and any &nbsp; entities become plain
        // spaces. Html.fromHtml then renders it, using smileyImageGetter to supply images for
        // embedded image tags.
        String preHtml = SmileyHelper.strToHtml(rawMessage);
        preHtml = preHtml.replace("&nbsp;", " ");

        Spanned styledResults = Html.fromHtml(preHtml, smileyImageGetter, null);

        holder.messageTextView.setText(styledResults);
        // Keeps the unrendered text for the long-click copy handler.
        holder.messageTextView.setTag(rawMessage);

        // The accessibility description is built from the rendered text, not the raw message.
        String spokenText = SmileyHelper.convertToStr(context, holder.messageTextView.getText());
        holder.messageTextView.setContentDescription(spokenText);

        holder.timeTextView.setCompoundDrawables(null, null, null, null);

        Date date = new Date(record.getArchivedTime());

        // A difference of 0 days selects time-only format at the end of this method. Any other
        // value adds the date, a space and the time.
        long days = DateUtils.daysDiffFromCurrentDate(date);

        StringBuilder time = new StringBuilder();

        ClientCommonApplication app = ClientCommonApplication.getInstance();

        // Outgoing rows show the message layout, hide the system view, use the user's own avatar
        // and show the fixed sender name string.
        if (record.isReceived() == false) {
            // The message is outgoing message
          
            holder.messageLayout.setVisibility(View.VISIBLE);
            holder.systemMessageView.setVisibility(View.GONE);

            holder.layout.setBackgroundResource(R.color.chat_incoming_background_color);

            app.getOwnAvatarManager().setOwnAvatar(holder.avatar);
            holder.nameTextView.setText(R.string.chat_name_sender);
        } else {

            String userJid = record.getUserId();

            // The message is incoming message
            if (record.isSystem()) {
                holder.layout.setBackgroundResource(R.color.chat_incoming_background_color);

                holder.messageLayout.setVisibility(View.GONE);
                holder.systemMessageView.setVisibility(View.VISIBLE);

                // System messages are shown only as HTML text in their own view. The method
                // returns here, so the time view's text is not set for these rows.
                holder.systemMessageView.setText(Html.fromHtml(rawMessage));
                return;
            } else {
            	
              
                holder.layout.setBackgroundResource(R.color.chat_outgoing_background_color);

                holder.messageLayout.setVisibility(View.VISIBLE);
                holder.systemMessageView.setVisibility(View.GONE);

                XMPPContactManager xmppContactManager = app.getXmppContactManager();
                // Senders known to the XMPP contact manager get an avatar loaded by JID. The
                // avatar view is tagged with that JID before the load starts.
                XMPPContact xmppContact = xmppContactManager.findContactByXmppUri(userJid);
                if (xmppContact != null) {

                    holder.avatar.setTag(userJid);
                    // set the contact avatar image
                    app.getXmppAvatarManager().displayImage(userJid, holder.avatar);

                    ArrayList<ExtendedContact> contacts = xmppContactManager.getAddressbook().getContactsByJid(userJid);
                    if (contacts != null && !contacts.isEmpty()) {
                        // The first address-book contact with this JID gives the name. Without
                        // one, the XMPP contact's own display name is used; either way a trailing
                        // space is added.
                        holder.nameTextView.setText(ContactUtils.getDisplayName(contacts.get(0)) + " ");
                    } else {
                        holder.nameTextView.setText(xmppContact.getDisplayName() + " ");
                    }
                } else {
                    // Unknown senders get the default avatar image.
                    holder.avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());

                    // A guest's stored name is shown only in a group chat whose bean is a
                    // GroupChatBean and that marks this JID as a guest with data. Otherwise the
                    // raw JID is shown.
                    if (isGroupChat && chatBean != null && chatBean instanceof GroupChatBean && ((GroupChatBean) chatBean).isGuestOccupant(userJid)
                            && ((GroupChatBean) chatBean).hasGuestData(userJid)) {
                        holder.nameTextView.setText(((GroupChatBean) chatBean).getGuestOccupant(userJid) + " ");
                    } else {
                        holder.nameTextView.setText(userJid + " ");
                    }
                }

            }
        }

        if (days == 0) {
            time.append(DateFormat.getTimeInstance().format(date));
        } else {
            time.append(DateFormat.getDateInstance().format(date));
            time.append(' ');
            time.append(DateFormat.getTimeInstance().format(date));
        }

        holder.timeTextView.setText(time.toString());
    }

    /**
     * Replace story.
     *
     * @param newStory the new story
     * @param isGroupChat the is group chat
     */
    public void replaceStory(final List<DBMessage> newStory, final boolean isGroupChat) {
        // The flag is set outside the lock, before the list swap.
        this.isGroupChat = isGroupChat;

        // newStory is sorted in place and from then on is shared with the caller. The adapter is
        // the lock, so addRecord never adds to a list that is being swapped.
        synchronized (this) {
            // The adapter keeps the caller's list itself, so the sort and any later addRecord or
            // clearRecords change that same list. No redraw is requested here.
            messages = newStory;
            sort();
        }
    }

    /**
     * Clear records.
     */
    public void clearRecords() {
        synchronized (this) {
            // Empties the held list in place. That is also the list passed to the constructor or
            // to replaceStory.
            messages.clear();
        }
    }
    
    /**
     * Adds the record.
     *
     * @param newRecord the new record
     */
    public void addRecord(final DBMessage newRecord) {
        synchronized (this) {
            // The new message is appended and the whole list is re-sorted, so a message with an
            // older archived time lands in its place by time, not at the end.
            messages.add(newRecord);
            sort();
        }
    }
    
    /**
     * Sort.
     */
    private void sort() {
        // Orders messages by ascending archived time. Collections.sort is stable, so messages with
        // equal times keep their current relative order.
        Collections.sort(messages, new Comparator<DBMessage>() {
            
            @Override
            public int compare(final DBMessage lhs, final DBMessage rhs) {
                if ((null != lhs) && (null != rhs)) {
                    return (lhs.getArchivedTime() > rhs.getArchivedTime()) ? 1 : ((lhs.getArchivedTime() < rhs.getArchivedTime()) ? -1 : 0);
                }
                return -1;
            }
        });
    }
    
}
