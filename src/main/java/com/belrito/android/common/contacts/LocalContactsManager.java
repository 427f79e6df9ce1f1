/*
 * Answers phonebook questions through ContentResolver queries. It finds a name, id or photo for a
 * number, and finds numbers with their emails for a search text. Each query checks for a null
 * cursor, the case of no contacts provider, and closes its cursor in a finally block. Name and id
 * share one PhoneLookup helper, and the photo needs that id first. A search makes one extra email
 * query for each phone row it returns.
 */
package com.belrito.android.common.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.UCPhoneNumber;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the device phonebook (ContactsContract). Without a contacts provider every lookup finds
 * nothing.
 */
public class LocalContactsManager {

    private final Context context;
    private final ContentResolver resolver;

    public LocalContactsManager(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    public String getContactNameByPhone(String number) {
        // Returns the display name of the first phonebook match, or null for an empty number or no
        // match.
        return lookup(number, PhoneLookup.DISPLAY_NAME);
    }

    /** The id of the phonebook contact that has the number, or null. */
    public String getContactIdByPhone(String number) {
        return lookup(number, PhoneLookup._ID);
    }

    /** The photo of the phonebook contact that has the number, or null. */
    public Bitmap getPhotoByPhone(String number) {
        // Two queries are needed: first the contact id for the number, then that contact's photo
        // row.
        String id = getContactIdByPhone(number);
        if (id == null) {
            return null;
        }
        // Builds the contact's URI from its id and appends the photo directory.
        Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(id)),
                Contacts.Photo.CONTENT_DIRECTORY);
        Cursor c = resolver.query(photoUri, new String[] {Contacts.Photo.PHOTO}, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            // Only the first photo row is used. decodeByteArray returns null when the bytes are
            // not an image.
            byte[] photo = c.moveToFirst() ? c.getBlob(0) : null;
            return photo == null ? null : BitmapFactory.decodeByteArray(photo, 0, photo.length);
        } finally {
            c.close();
        }
    }

    /** One local entry per phonebook number whose contact name or number matches the text. */
    public ArrayList<ContactInfo> searchContacts(String text) {
        ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();
        // An empty or null text returns an empty list without querying.
        if (TextUtils.isEmpty(text)) {
            return result;
        }
        // The text is URI-encoded, so spaces and slashes stay inside one path segment. The column
        // order here fixes the indexes 0 to 4 used below.
        Cursor c = resolver.query(Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(text)),
                new String[] {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL},
                null, null, null);
        if (c == null) {
            return result;
        }
        try {
            while (c.moveToNext()) {
                HashMap<String, String> fields = new HashMap<String, String>();
                // Only the display name is passed, under the key firstName.
                fields.put("firstName", c.getString(1));
                // getTypeLabel gives the localized name of a standard type and uses the LABEL
                // column for a custom type.
                String label = Phone.getTypeLabel(context.getResources(), c.getInt(3), c.getString(4)).toString();
                // A contact with two numbers gives two entries, each with the same email list.
                result.add(new ContactInfo(fields, new UCPhoneNumber(c.getString(2), label), getEmails(c.getLong(0))));
            }
        } finally {
            c.close();
        }
        return result;
    }

    private ArrayList<String> getEmails(long contactId) {
        ArrayList<String> emails = new ArrayList<String>();
        // The selection argument is bound through "?" rather than joined into the query text.
        Cursor c = resolver.query(Email.CONTENT_URI, new String[] {Email.ADDRESS}, Email.CONTACT_ID + "=?",
                new String[] {String.valueOf(contactId)}, null);
        if (c == null) {
            return emails;
        }
        try {
            while (c.moveToNext()) {
                emails.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return emails;
    }

    private String lookup(String number, String column) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        Cursor c = resolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[] {column}, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            // Only the first matching row is read, so a number shared by several contacts gives
            // one of them.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
