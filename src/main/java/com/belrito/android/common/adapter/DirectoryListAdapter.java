/*
 * Shows directory search results as list rows, each with the contact's display name, a number
 * line, a number-type label and an avatar, highlighting the search string in the name and number.
 * updateDirectoryList swaps in new results and a new search string. getView reads both each time a
 * row is bound. setSelectedContact and removeSelection change the one selected contact and ask the
 * list to redraw, so that the selected row gets the selected background.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.contacts.NumberTypeMatcher;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.ContactAvatarManager;
import com.belrito.android.common.view.utils.TextHighlighter;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.UCPhoneNumber;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.StringUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The Class DirectoryListAdapter.
 */
public class DirectoryListAdapter extends BaseAdapter {

    /** The directory arraylist adapter. */
    private ArrayList<ContactInfo> directoryArrayList;

    /** The m inflater. */
    private LayoutInflater mInflater;

    /** The search str. */
    private String searchStr;

    /**
     * The contact whose row gets the selected background, or null when no row is selected.
     */
    private ContactInfo mSelectedContact;

    /**
     * Taken once from the application singleton when the adapter is built; it loads the avatar
     * image for each non-directory row.
     */
    private ContactAvatarManager imageManager = ClientCommonApplication.getInstance().getContactAvatarManager();

    /** The text highlighter. */
    private TextHighlighter textHighlighter;

    /**
     * Instantiates a new directory list adapter.
     * 
     * @param context
     *            the context
     * @param results
     *            the results
     * @param searchString
     *            the search string
     */
    public DirectoryListAdapter(Context context, ArrayList<ContactInfo> results, String searchString) {

        // The list is held by reference, not copied, so later changes the caller makes to it show
        // up in getCount and getView.
        directoryArrayList = results;
        mInflater = LayoutInflater.from(context);

        searchStr = searchString;
        textHighlighter = new TextHighlighter(context);
    }

    /**
     * Update directory list.
     * 
     * @param results
     *            the results
     * @param searchString
     *            the search string
     */
    public void updateDirectoryList(ArrayList<ContactInfo> results, String searchString) {
        // Nothing is redrawn here; rows show the new results and search string only after the
        // caller calls notifyDataSetChanged.
        directoryArrayList = results;
        searchStr = searchString;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return directoryArrayList.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(final int position) {
        return directoryArrayList.get(position);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(final int position) {
        // The row position doubles as its id, so ids are only stable while the list stays the
        // same.
        return position;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        ViewHolder holder;

        // A recycled row already carries its ViewHolder in its tag, so the view lookups are done
        // only once, for each newly inflated row.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.directory_entry, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.contactname);
            holder.number = (TextView) convertView.findViewById(R.id.contact_number);
            holder.type = (TextView) convertView.findViewById(R.id.contact_number_type);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ContactInfo contactInfo = directoryArrayList.get(position);
        String displayName = ContactUtils.getDisplayName(contactInfo);
        holder.name.setText(textHighlighter.getHighlightedName(displayName, searchStr));

        UCPhoneNumber defaultNumber = contactInfo.getDefaultUCNumber();
        String hgName = contactInfo.getHgName();
        // When the search string is CJK text found in the contact's hgName, the number line shows
        // hgName with the match highlighted and the type label is hidden. For example, a search
        // that matches part of hgName shows hgName instead of the phone number.
        if (StringUtils.isCJKName(searchStr) && hgName.contains(searchStr)) {
            holder.number.setText(textHighlighter.getHighlightedName(hgName, searchStr));
            holder.type.setVisibility(View.GONE);
        } else {
            holder.number.setText(textHighlighter.getHighlightedName(defaultNumber.getNumber(), searchStr));
            holder.type.setVisibility(View.VISIBLE);
        }

        if (contactInfo.isDirectory()) {
            // Set directory image
            holder.avatar.setTag(null);
            holder.avatar.setImageDrawable(AvatarUtils.getDirectoryAvatarImage());
        } else {
            // Set contact image

            String number = defaultNumber.getNumber();
            // Tags the avatar with the number it should show, then asks the manager to load that
            // number's image into the view.
            holder.avatar.setTag(number);
            imageManager.displayImage(number, holder.avatar);
        }

        // A result of 0 means no known type, so the number's own label text is shown. Any other
        // value is passed to setText(int) and so is used as a string resource id.
        int phoneTypeId = NumberTypeMatcher.getType(defaultNumber);
        if (phoneTypeId == 0) {
            holder.type.setText(defaultNumber.getLabel());
        } else {
            holder.type.setText(phoneTypeId);
        }

        // A row is selected when its contact equals mSelectedContact. Local contacts must also
        // have the same local number. Every other row gets the normal background, which also
        // resets recycled rows.
        if (contactInfo.equals(mSelectedContact)
                && (!contactInfo.isLocal() || (contactInfo.isLocal() && contactInfo.getLocalNumber().equals(
                        mSelectedContact.getLocalNumber())))) {
            convertView.setBackgroundResource(R.drawable.listitem_background_selected);
        } else {
            convertView.setBackgroundResource(R.drawable.listitem_background);
        }
        return convertView;
    }

    /**
     * Marks one contact as selected and redraws the list so that only its row gets the selected
     * background.
     */
    public void setSelectedContact(ContactInfo contact) {
        mSelectedContact = contact;
        notifyDataSetChanged();
    }

    /**
     * Clears the selection; after the redraw, every row has the normal background.
     */
    public void removeSelection() {
        mSelectedContact = null;
        notifyDataSetChanged();
    }

    /**
     * The Class ViewHolder.
     */
    private static class ViewHolder {

        /** The name. */
        TextView name;

        /** The number. */
        TextView number;

        /** The type. */
        TextView type;

        ImageView avatar;

    }
}
