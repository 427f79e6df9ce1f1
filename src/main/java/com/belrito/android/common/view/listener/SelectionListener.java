/*
 * Callbacks that report which call log entry or contact was picked in a list, and when that pick
 * is cleared.
 */
package com.belrito.android.common.view.listener;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * The list side, told which entry the detail card shows.
 */
public interface SelectionListener {

    void onSelectCallLog(CallLogInfo callLogInfo);

    void onRemoveCallLogSelection();

    void onSelectContact(ContactInfo contactInfo);

    /**
     * Overload for contacts of the AbstractContact kind, such as XMPPContact, next to the
     * ContactInfo form above.
     */
    void onSelectContact(AbstractContact contact);

    void onRemoveContactSelection();
}
