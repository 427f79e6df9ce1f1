/*
 * Builds a contact card's texts, icons and linked XMPP contact once, in the constructor, and
 * exposes them through getters. An ExtendedContact fills numbers, conference details, web address,
 * location and a chat JID. That JID is resolved to a roster contact, or to a temporary one built
 * from the entry. A plain XMPPContact provides its own URI and SIP URI instead. Any XMPP contact
 * found then supplies the avatar URI, status text and presence text.
 */
package com.belrito.android.common.fragments;

import android.content.Context;

import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Address;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ResUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The texts and pictures of a contact card, worked out once per contact. An address book entry
 * gives its numbers, web address, CJK name and city; its first JID, or a roster contact's JID,
 * gives presence, status text and the vCard avatar.
 */
public class ContactUIDetails {

    private String displayName;
    /**
     * Text fields start as "", so a getter whose field the constructor never sets returns ""
     * rather than null.
     */
    private String confPhone = "";
    private String confPin1 = "";
    private String confPin2 = "";
    private String homePhone = "";
    private String workPhone = "";
    private String mobilePhone = "";
    private String extPhone = "";
    private String webUrl = "";
    private String chatLink = "";
    private String freeText = "";
    private String presenceStatus = "";
    private String hgName = "";
    private String locationText = "";
    private String avatarUri;
    /**
     * Changed only for directory entries without a JID.
     */
    private int avatarImageResource = R.drawable.avatar_default;
    private XMPPContact xmppContact;
    private int presenceDrawable = ResUtils.getStatusResId(XMPPContact.PRESENCE_NONE);

    public ContactUIDetails(Context context, AbstractContact contact) {
        XMPPContactManager contactManager = ClientCommonApplication.getInstance().getXmppContactManager();
        displayName = contact.getDisplayName();
        if (contact instanceof ExtendedContact) {
            ExtendedContact entry = (ExtendedContact) contact;
            // Only the first conference entry is used.
            if (!entry.getConfNumberList().isEmpty()) {
                Communication conf = entry.getConfNumberList().get(0);
                confPhone = conf.getNumber();
                confPin1 = conf.getPin1();
                confPin2 = conf.getPin2();
            }
            // Each phone field takes the first number of its list, or "" when the list is empty.
            homePhone = first(entry.getHomePhoneList());
            workPhone = first(entry.getWorkPhoneList());
            mobilePhone = first(entry.getMobilePhoneList());
            extPhone = first(entry.getExtNumberList());
            webUrl = entry.getWeb();
            hgName = entry.getHgName();
            Address address = entry.getAddress();
            if (address != null) {
                // Strips a leading or trailing ", " left by an empty part. City "Paris" with an
                // empty country gives "Paris, ", which becomes "Paris"; both parts empty give "".
                locationText = (address.getCity() + ", " + address.getCountry()).replaceAll("^, |, $", "");
            }
            // The first JID becomes the chat link. A temporary contact is used when the roster has
            // none, so presence and avatar fields still get filled.
            if (!entry.getJidList().isEmpty()) {
                chatLink = entry.getJidList().get(0);
                xmppContact = contactManager.findContactByXmppUri(chatLink);
                if (xmppContact == null) {
                    xmppContact = contactManager.createTempXmppContact(entry);
                }
            } else if (entry.getBwUserId() != null) {
                // an entry taken from the directory
                avatarImageResource = R.drawable.avatar_directory;
            }
        } else if (contact instanceof XMPPContact) {
            xmppContact = (XMPPContact) contact;
            chatLink = xmppContact.getUri();
            // For a roster contact, the SIP URI is shown as the work phone.
            workPhone = contact.getSipUri();
        }
        if (xmppContact != null) {
            // Any XMPP contact sets avatarUri, so isDefaultAvatar becomes false even if no photo
            // is ever loaded.
            avatarUri = xmppContact.getUri();
            freeText = xmppContact.getStatusMessage();
            presenceStatus = ResUtils.getXMPPStatusText(context, xmppContact);
        }
    }

    /**
     * Returns "" for an empty list.
     */
    private static String first(ArrayList<Communication> numbers) {
        return numbers.isEmpty() ? "" : numbers.get(0).getNumber();
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getConfPhone() {
        return confPhone;
    }

    public String getConfPin1() {
        return confPin1;
    }

    public String getConfPin2() {
        return confPin2;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getExtPhone() {
        return extPhone;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public String getChatLink() {
        return chatLink;
    }

    public String getFreeText() {
        return freeText;
    }

    public String getPresenceStatus() {
        return presenceStatus;
    }

    public String getHgName() {
        return hgName;
    }

    /**
     * City and country of the entry's address, or "".
     */
    public String getLocationText() {
        return locationText;
    }

    public int getLocationDrawable() {
        return R.drawable.ic_location;
    }

    public int getLocationDrawablePadding() {
        // Returns a dimension resource id, not a pixel size.
        return R.dimen.offsetSmall;
    }

    /**
     * True when there is neither a JID to load a photo for nor another picture.
     */
    public boolean isDefaultAvatar() {
        // A directory entry without a JID gives false, because it has its own directory picture.
        return avatarUri == null && avatarImageResource == R.drawable.avatar_default;
    }

    public String getAvatarUri() {
        return avatarUri;
    }

    public int getAvatarImageResource() {
        return avatarImageResource;
    }

    public XMPPContact getXMPPContact() {
        return xmppContact;
    }

    public int getPresenceDrawable() {
        return presenceDrawable;
    }
}
