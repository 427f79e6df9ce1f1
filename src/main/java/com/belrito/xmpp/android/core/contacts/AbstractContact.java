package com.belrito.xmpp.android.core.contacts;

/**
 * What a roster contact and an address book entry have in common on a contact card.
 */
public abstract class AbstractContact {

    protected String name = "";

    /**
     * The stored name, possibly empty.
     */
    public String getName() {
        return name;
    }

    /**
     * The name to show: the stored name, or else a name made from the contact's other data.
     */
    public abstract String getDisplayName();

    /**
     * The SIP URI to call or message the contact, or null.
     */
    public abstract String getSipUri();
}
