package com.belrito.android.common.listener;

/**
 * Told when the contact lists change; may be called on any thread.
 */
public interface OnContactDataChangedEventListener {

    /** Contacts were added, removed or edited. */
    void onContactDataChanged();

    /** The address book was loaded from the server. */
    void onAddressBookLoaded();
}
