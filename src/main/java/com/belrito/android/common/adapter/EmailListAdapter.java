/*
 * Lists e-mail addresses, one row each with the address and a send button, and a click on the
 * button hands that row's address to the listener given at construction. The list view recycles
 * rows, so every getView call rebinds both the text and the click handler of the row it returns.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrito.android.common.listener.OnEmailSendButtonListener;

import java.util.ArrayList;

import org.belrito.android.R;

/** One row per e-mail address; the row's send button reports the address to the listener. */
public class EmailListAdapter extends BaseAdapter {

    private final ArrayList<String> emails;
    private final LayoutInflater inflater;
    private final OnEmailSendButtonListener listener;

    /**
     * The list is held, not copied, so the list view sees later edits only after the adapter
     * signals a data-set change.
     */
    public EmailListAdapter(Context context, ArrayList<String> emails, OnEmailSendButtonListener listener) {
        this.emails = emails;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return emails.size();
    }

    @Override
    public String getItem(int position) {
        return emails.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when addresses are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.email_list_item, parent, false);
        }
        // Captured as final so the click handler below reports this position's address, not the
        // one a recycled row showed before.
        final String email = emails.get(position);
        ((TextView) convertView.findViewById(R.id.email_address)).setText(email);
        // A fresh listener replaces the old one on every bind, since a recycled row's previous
        // handler would send the address of the row it last displayed.
        convertView.findViewById(R.id.email_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEmailButtonClicked(email);
            }
        });
        return convertView;
    }
}
