/*
 * Feeds a list dialog from the caller's list of DialogListItem rows, showing each item's text in
 * the platform's single-line list row. The adapter keeps a reference to the caller's list and
 * never copies it, so each call reads the list as it is at that moment.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/** The rows of a list dialog, one text line each. */
public class DialogListAdapter extends BaseAdapter {

    private final ArrayList<DialogListItem> items;
    private final LayoutInflater inflater;

    public DialogListAdapter(Context context, ArrayList<DialogListItem> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DialogListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is and only a missing row is inflated; the cast below
        // holds because the root of simple_list_item_1 is a TextView.
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(items.get(position).getText());
        return convertView;
    }
}
