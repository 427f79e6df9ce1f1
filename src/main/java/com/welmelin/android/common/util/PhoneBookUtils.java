package com.welmelin.android.common.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents.Insert;

import com.belrito.android.common.contacts.LocalContactsManager;

public class PhoneBookUtils {

    /** The phonebook contact that has the number, or null. */
    public static Uri contactExistsInPhonebook(Context context, String number) {
        String id = new LocalContactsManager(context).getContactIdByPhone(number);
        return id == null ? null : ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(id));
    }

    /**
     * Opens the phonebook contact that has the number, or else the phonebook's add-or-edit screen
     * filled with the number, name and e-mail (which may be null).
     */
    public static void addToNativePhonebook(Context context, String number, String name, String email) {
        Uri contact = contactExistsInPhonebook(context, number);
        Intent intent;
        if (contact != null) {
            intent = new Intent(Intent.ACTION_VIEW, contact);
        } else {
            intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(Contacts.CONTENT_ITEM_TYPE);
            intent.putExtra(Insert.PHONE, number);
            intent.putExtra(Insert.NAME, name);
            if (email != null) {
                intent.putExtra(Insert.EMAIL, email);
            }
        }
        context.startActivity(intent);
    }
}
