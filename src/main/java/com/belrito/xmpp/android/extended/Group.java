package com.belrito.xmpp.android.extended;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named group of address book entries, such as the favorites; entries are told apart by id.
 */
public class Group {

    private final String name;
    private final List<ExtendedContact> contacts = new CopyOnWriteArrayList<ExtendedContact>();

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<ExtendedContact> getContacts() {
        return contacts;
    }

    public void addContact(ExtendedContact contact) {
        removeContact(contact);
        contacts.add(contact);
    }

    public void removeContact(ExtendedContact contact) {
        for (ExtendedContact c : contacts) {
            if (c.getId() == contact.getId()) {
                contacts.remove(c);
            }
        }
    }
}
