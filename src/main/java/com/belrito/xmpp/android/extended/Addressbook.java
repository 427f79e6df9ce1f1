/*
 * Keeps the address book entries and the favorites group in memory, and turns them into and back
 * from the XML kept in server storage. parse builds a book from the server reply and records its
 * schema; putContact and removeContact edit it and keep favorites in step with each entry's flag;
 * toXML writes the whole book back. canUploadAddressBook tells whether the book may replace the
 * stored one. Contacts sit in a CopyOnWriteArrayList, so the loops that read them can run while
 * the synchronized edits change the list.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.PrivateData;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's address book, kept on the server in private XML storage (XEP-0049) in this form
 * (schema 1; attributes left out when empty):
 * <pre>
 * &lt;addressbook xmlns="urn:belrito:addressbook" schema="1"&gt;
 *   &lt;contact id="1" type="" name="" first="" last="" hgFirst="" hgLast="" title="" department=""
 *            groupId="" email="" web="" default=""&gt;
 *     &lt;jid&gt;bob@example.com&lt;/jid&gt;
 *     &lt;number type="work|mobile|home|ext|sip|conf|bw_userid|pager|yahoo_id" pin1="" pin2=""&gt;+1 555 0101&lt;/number&gt;
 *     &lt;address street="" city="" postalCode="" country=""/&gt;
 *   &lt;/contact&gt;
 *   &lt;group name="favorites"&gt;&lt;member id="1"/&gt;&lt;/group&gt;
 * &lt;/addressbook&gt;
 * </pre>
 * An element without a schema attribute is what the server returns when nothing is stored yet.
 */
public class Addressbook implements PrivateData {

    public static final String ELEMENT = "addressbook";
    public static final String NAMESPACE = "urn:belrito:addressbook";
    public static final String SCHEMA = "1";

    /** The schema of the stored book; null until it has been loaded. */
    private String schema;
    /**
     * Iterators of a CopyOnWriteArrayList work on a snapshot, so the loops in the lookups and in
     * toXML do not throw if putContact changes the list meanwhile.
     */
    private final List<ExtendedContact> contacts = new CopyOnWriteArrayList<ExtendedContact>();
    /**
     * Holds the same entry objects as contacts; its name is both written by toXML and matched by
     * parse.
     */
    private final Group favorites = new Group("favorites");

    /**
     * True only for a loaded book written in this client's schema: a book of another schema
     * would lose what this client does not know, and an unloaded one would replace the stored one.
     */
    public boolean canUploadAddressBook() {
        return SCHEMA.equals(schema);
    }

    public List<ExtendedContact> getContacts() {
        // A new list: adding to or removing from it does not change the book, though the entries
        // themselves are shared.
        return new ArrayList<ExtendedContact>(contacts);
    }

    public Group getFavorites() {
        return favorites;
    }

    public ArrayList<ExtendedContact> getContactsByJid(String jid) {
        ArrayList<ExtendedContact> result = new ArrayList<ExtendedContact>();
        for (ExtendedContact c : contacts) {
            for (String j : c.getJidList()) {
                // JIDs match ignoring case; the break adds an entry once even if several of its
                // JIDs match.
                if (j.equalsIgnoreCase(jid)) {
                    result.add(c);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The first entry with a number of the same digits (spaces, signs and dashes ignored), or null.
     */
    public ExtendedContact getContactByNumber(String number) {
        // For example "+1 (555) 010-1" becomes "15550101"; a null number or one without digits
        // matches nothing.
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        if (digits.length() == 0) {
            return null;
        }
        for (ExtendedContact c : contacts) {
            for (Communication n : c.getAllNumbers()) {
                // Only the entries from getAllNumbers are compared, so bw_userid, pager and
                // yahoo_id are never matched; the first hit in list order wins.
                if (digits.equals(n.getNumber().replaceAll("[^0-9]", ""))) {
                    return c;
                }
            }
        }
        return null;
    }

    public ExtendedContact getContactById(int id) {
        for (ExtendedContact c : contacts) {
            if (c.getId() == id) {
                return c;
            }
        }
        return null;
    }

    /**
     * Adds the entry, or replaces the one with its id; an entry without id (0) gets the next free
     * one. The favorites follow the entry's flag.
     */
    public synchronized void putContact(ExtendedContact contact) {
        // The new id is one above the highest in use: with ids 1, 4 and 7 the entry gets 8. The id
        // is written into the passed entry itself.
        if (contact.getId() == 0) {
            int max = 0;
            for (ExtendedContact c : contacts) {
                max = Math.max(max, c.getId());
            }
            contact.setId(max + 1);
        }
        // Replacing at the old index keeps the entry's position in the list and so in the written
        // XML.
        ExtendedContact old = getContactById(contact.getId());
        if (old == null) {
            contacts.add(contact);
        } else {
            contacts.set(contacts.indexOf(old), contact);
        }
        // The favorites group is updated on every put, so clearing the flag and putting the entry
        // again takes it out.
        if (contact.isFavorite()) {
            favorites.addContact(contact);
        } else {
            favorites.removeContact(contact);
        }
    }

    public synchronized void removeContact(ExtendedContact contact) {
        ExtendedContact old = getContactById(contact.getId());
        if (old != null) {
            contacts.remove(old);
        }
        // Runs even when no entry had this id.
        favorites.removeContact(contact);
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        // Always writes this client's schema, whatever schema the loaded book had.
        StringBuilder xml = new StringBuilder("<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\" schema=\"" + SCHEMA + "\">");
        for (ExtendedContact c : contacts) {
            xml.append("<contact id=\"").append(c.getId()).append('"');
            // attribute skips null and empty values; parse reads a missing attribute back as "",
            // so the round trip keeps the same values.
            attribute(xml, "type", c.getType());
            attribute(xml, "name", c.getName());
            attribute(xml, "first", c.getFirstName());
            attribute(xml, "last", c.getLastName());
            attribute(xml, "hgFirst", c.getHgFirstName());
            attribute(xml, "hgLast", c.getHgLastName());
            attribute(xml, "title", c.getTitle());
            attribute(xml, "department", c.getDepartment());
            attribute(xml, "groupId", c.getGroupId());
            attribute(xml, "email", c.getEmail());
            attribute(xml, "web", c.getWeb());
            attribute(xml, "default", c.getDefaultNumber());
            xml.append('>');
            for (String jid : c.getJidList()) {
                xml.append("<jid>").append(StringUtils.escapeForXML(jid)).append("</jid>");
            }
            // getAllNumbers builds a fresh list, so adding the three ids below leaves the entry's
            // own lists unchanged.
            ArrayList<Communication> numbers = c.getAllNumbers();
            // The single ids are written as number elements with their own type attribute; parse
            // files each back through addNumber by that type.
            for (Communication id : new Communication[] {c.getBwUserId(), c.getPager(), c.getYahooId()}) {
                if (id != null) {
                    numbers.add(id);
                }
            }
            for (Communication n : numbers) {
                xml.append("<number");
                attribute(xml, "type", n.getType());
                attribute(xml, "pin1", n.getPin1());
                attribute(xml, "pin2", n.getPin2());
                xml.append('>').append(StringUtils.escapeForXML(n.getNumber())).append("</number>");
            }
            Address a = c.getAddress();
            if (a != null) {
                xml.append("<address");
                attribute(xml, "street", a.getStreet());
                attribute(xml, "city", a.getCity());
                attribute(xml, "postalCode", a.getPostalCode());
                attribute(xml, "country", a.getCountry());
                xml.append("/>");
            }
            xml.append("</contact>");
        }
        // Members are written by id after all contacts, which is the order parse needs to resolve
        // them.
        xml.append("<group name=\"").append(favorites.getName()).append("\">");
        for (ExtendedContact c : favorites.getContacts()) {
            xml.append("<member id=\"").append(c.getId()).append("\"/>");
        }
        return xml.append("</group></").append(ELEMENT).append('>').toString();
    }

    private static void attribute(StringBuilder xml, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            xml.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
        }
    }

    /**
     * Reads a book from the parser, which stands on its start tag and is left on its end tag.
     */
    public static Addressbook parse(XmlPullParser parser) throws Exception {
        Addressbook book = new Addressbook();
        // Read while the parser still stands on the addressbook start tag, before the loop moves
        // it.
        String schema = parser.getAttributeValue(null, "schema");
        // A missing schema, which the server sends when nothing is stored yet, counts as this
        // client's schema, so that empty book may be uploaded; any other value blocks upload.
        book.schema = schema == null ? SCHEMA : schema;
        ExtendedContact contact = null;
        boolean inFavorites = false;
        // Ends only on the addressbook end tag; end tags of nested elements fail the START_TAG
        // check below and are skipped.
        while (!(parser.next() == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName()))) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if ("contact".equals(tag)) {
                contact = new ExtendedContact();
                // A missing id becomes 0; a non-numeric one makes Integer.parseInt throw, which
                // ends the whole parse.
                contact.setId(Integer.parseInt(value(parser, "id", "0")));
                contact.setType(value(parser, "type", ""));
                contact.setName(value(parser, "name", ""));
                contact.setFirstName(value(parser, "first", ""));
                contact.setLastName(value(parser, "last", ""));
                contact.setHgFirstName(value(parser, "hgFirst", ""));
                contact.setHgLastName(value(parser, "hgLast", ""));
                contact.setTitle(value(parser, "title", ""));
                contact.setDepartment(value(parser, "department", ""));
                contact.setGroupId(value(parser, "groupId", ""));
                contact.setEmail(value(parser, "email", ""));
                contact.setWeb(value(parser, "web", ""));
                contact.setDefaultNumber(value(parser, "default", ""));
                // The entry joins the book at once; the jid, number and address elements after it
                // attach to this most recent entry, and such elements before any contact are
                // ignored.
                book.contacts.add(contact);
            } else if ("jid".equals(tag) && contact != null) {
                // nextText leaves the parser on the jid end tag, so the loop resumes after it.
                contact.addJid(parser.nextText().trim());
            } else if ("number".equals(tag) && contact != null) {
                Communication n = new Communication();
                n.setType(value(parser, "type", ""));
                n.setPins(value(parser, "pin1", ""), value(parser, "pin2", ""));
                n.setNumber(parser.nextText().trim());
                // addNumber drops a number whose type it does not know.
                contact.addNumber(n);
            } else if ("address".equals(tag) && contact != null) {
                contact.setAddress(new Address(value(parser, "street", ""), value(parser, "city", ""),
                        value(parser, "postalCode", ""), value(parser, "country", "")));
            } else if ("group".equals(tag)) {
                // Only a group named "favorites" turns membership on; member elements of any other
                // group are skipped.
                inFavorites = book.favorites.getName().equals(value(parser, "name", ""));
            } else if ("member".equals(tag) && inFavorites) {
                // Members are looked up among entries already read, so a member naming an unknown
                // id is dropped; setting the flag makes a later putContact keep the entry in
                // favorites.
                ExtendedContact member = book.getContactById(Integer.parseInt(value(parser, "id", "0")));
                if (member != null) {
                    member.setFavorite(true);
                    book.favorites.addContact(member);
                }
            }
        }
        return book;
    }

    private static String value(XmlPullParser parser, String name, String def) {
        String v = parser.getAttributeValue(null, name);
        // A missing attribute gives the default, while an attribute present but empty gives "".
        return v == null ? def : v;
    }
}
