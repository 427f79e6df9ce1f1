// Stands in for the device phonebook, the com.android.contacts provider, which Robolectric does
// not have. Runs register it with register() and seed it with addContact/addPhone/addEmail. It
// answers the ContactsContract queries the app makes: phone lookup by number, phone filter by
// name or number, a contact's e-mails (selection contact_id=?) and a contact's photo.
package com.belrito.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PhonebookProvider extends ContentProvider {
    private final List<Map<String, Object>> contacts = new ArrayList<>(); // _id, display_name, photo
    private final List<Map<String, Object>> phones = new ArrayList<>();   // contact_id, display_name, number, type
    private final List<Map<String, Object>> emails = new ArrayList<>();   // contact_id, address

    public static PhonebookProvider register() {
        return Robolectric.setupContentProvider(PhonebookProvider.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact and returns its id; photo (encoded image bytes) may be null. */
    public synchronized long addContact(String name, byte[] photo) {
        long id = contacts.size() + 1;
        Map<String, Object> c = new HashMap<>();
        c.put(Contacts._ID, id);
        c.put(Contacts.DISPLAY_NAME, name);
        c.put(Contacts.Photo.PHOTO, photo);
        contacts.add(c);
        return id;
    }

    /** type is a Phone.TYPE_* code. */
    public synchronized void addPhone(long contactId, String number, int type) {
        Map<String, Object> p = new HashMap<>();
        p.put(Phone.CONTACT_ID, contactId);
        p.put(Phone.DISPLAY_NAME, contacts.get((int) contactId - 1).get(Contacts.DISPLAY_NAME));
        p.put(Phone.NUMBER, number);
        p.put(Phone.TYPE, type);
        phones.add(p);
    }

    public synchronized void addEmail(long contactId, String address) {
        Map<String, Object> e = new HashMap<>();
        e.put(Email.CONTACT_ID, contactId);
        e.put(Email.ADDRESS, address);
        emails.add(e);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> seg = uri.getPathSegments();
        List<Map<String, Object>> rows = new ArrayList<>();
        // Lookup answers with the matched contacts' own rows, so phone columns such as
        // PhoneLookup.NUMBER come back null, unlike the device provider, which fills them.
        if (seg.size() == 2 && seg.get(0).equals(PhoneLookup.CONTENT_FILTER_URI.getLastPathSegment())) {
            for (Map<String, Object> p : phones) {
                Map<String, Object> contact = contacts.get(((Long) p.get(Phone.CONTACT_ID)).intValue() - 1);
                if (PhoneNumberUtils.compare((String) p.get(Phone.NUMBER), seg.get(1)) && !rows.contains(contact)) {
                    rows.add(contact);
                }
            }
        } else if (uri.toString().startsWith(Phone.CONTENT_FILTER_URI + "/")) {
            String text = uri.getLastPathSegment().toLowerCase(Locale.ROOT);
            for (Map<String, Object> p : phones) {
                if (((String) p.get(Phone.DISPLAY_NAME)).toLowerCase(Locale.ROOT).contains(text)
                        || ((String) p.get(Phone.NUMBER)).contains(text)) {
                    rows.add(p);
                }
            }
        } else if (uri.equals(Email.CONTENT_URI)) {
            // Selection text is ignored and selectionArgs[0] is read as the contact id; the device
            // provider applies the selection itself.
            for (Map<String, Object> e : emails) {
                if (String.valueOf(e.get(Email.CONTACT_ID)).equals(selectionArgs[0])) {
                    rows.add(e);
                }
            }
        } else if (seg.size() == 3 && seg.get(0).equals(Contacts.CONTENT_URI.getLastPathSegment())
                && seg.get(2).equals(Contacts.Photo.CONTENT_DIRECTORY)) {
            int id = Integer.parseInt(seg.get(1));
            if (id >= 1 && id <= contacts.size()) {
                rows.add(contacts.get(id - 1));
            }
        } else {
            throw new IllegalArgumentException("Not answered by the phonebook stand-in: " + uri);
        }
        // A null projection throws here, whereas the device provider then returns every column.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the device provider returns MIME types for contacts URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert, delete and update all throw here, unlike the device provider.
        throw new UnsupportedOperationException("The phonebook stand-in is seeded with addContact");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The phonebook stand-in is seeded with addContact");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The phonebook stand-in is seeded with addContact");
    }
}
