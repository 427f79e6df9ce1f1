/*
 * Picks the name to show for a contact from three contact models. Two overloads simply ask the
 * object for its display name; the ContactInfo overload builds the name from its parts.
 */
package com.welmelin.android.common.util;

import android.text.TextUtils;

import com.belrito.android.common.fragments.ContactUIDetails;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * The names shown for contacts.
 */
public class ContactUtils {

    public static String getDisplayName(AbstractContact contact) {
        return contact.getDisplayName();
    }

    /**
     * First and last name, else the default number.
     */
    public static String getDisplayName(ContactInfo contactInfo) {
        String first = contactInfo.getFirstName() == null ? "" : contactInfo.getFirstName();
        String last = contactInfo.getLastName() == null ? "" : contactInfo.getLastName();
        // Joining with a space and then trimming drops the separator when a part is missing: first
        // "Lee" and last null give "Lee", not "Lee ". Both missing give "", so the default number
        // is shown instead.
        String name = (first + " " + last).trim();
        return TextUtils.isEmpty(name) ? contactInfo.getDefaultNumber() : name;
    }

    public static String getDisplayName(ContactUIDetails details) {
        return details.getDisplayName();
    }
}
