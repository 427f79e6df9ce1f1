/*
 * Parses address books from XML with an MXParser placed on the root element, then checks when a
 * book may be uploaded. A book built empty may not be uploaded. The server's empty reply may. A
 * book read with schema 2 may not, and the same book written back with toXML and parsed again may.
 */
package com.belrito.xmpp.android.extended;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class AddressbookTest {

    private static Addressbook parse(String xml) throws Exception {
        XmlPullParser parser = new MXParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        // next moves from the document start onto the root element, so Addressbook.parse begins
        // there.
        parser.next();
        return Addressbook.parse(parser);
    }

    @Test
    public void onlyALoadedBookOfThisClientsSchemaIsUploaded() throws Exception {
        assertFalse(new Addressbook().canUploadAddressBook());
        // what the server answers while nothing is stored
        assertTrue(parse("<addressbook xmlns='urn:belrito:addressbook'/>").canUploadAddressBook());

        Addressbook newer = parse("<addressbook xmlns='urn:belrito:addressbook' schema='2'>"
                + "<contact id='4' name='Gus'><number type='work'>+1 (555) 0401</number></contact></addressbook>");
        assertFalse(newer.canUploadAddressBook());
        // The stored number +1 (555) 0401 is found by its digits alone, 15550401.
        assertEquals("Gus", newer.getContactByNumber("15550401").getName());

        Addressbook mine = parse(newer.toXML());
        assertTrue(mine.canUploadAddressBook());
        assertEquals("Gus", mine.getContactById(4).getDisplayName());
        // The digits without the leading 1 find nobody, so here only the full digit string
        // matched.
        assertNull(mine.getContactByNumber("5550401"));
    }
}
