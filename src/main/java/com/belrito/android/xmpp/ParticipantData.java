/*
 * Holds one chat participant: contact URI, display and comparison names, a presence drawable id,
 * role, and selection and in-chat flags. It also has helpers that map XMPP subscription state to a
 * status drawable and role strings to localized text. Chained constructors fill progressively more
 * fields, and compareTo orders participants by contact name.
 */
package com.belrito.android.xmpp;

import com.welmelin.android.common.util.ResUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ParticipantData implements Comparable<Object>{
	
	/**
	 * Sentinel meaning no presence is known; hasPresenceId and isOffline test against it, and
	 * getXMPPStatusResId returns it when no status drawable applies.
	 */
	public static final int NO_PRESENCE_ID = -1;
	
	private String contactUri;
	private String comparisonName;
	private String contactname;
	private String firstName;
	private String lastName;
	private int presenceId = NO_PRESENCE_ID;
	private boolean isSelected;
	/**
	 * Stays null unless the constructor taking a role string is used.
	 */
	private String role;
	/**
	 * Stays 0 unless the constructor taking an int extended id is used.
	 */
	private int extendedContactId;
	private boolean isInChat;
	
	public ParticipantData(String contactUri, int presenceId, String contactname) {
		this.contactUri = contactUri;
		this.contactname = contactname;
		// Defaults the comparison name to the display name; the longer constructors overwrite it.
		this.comparisonName = contactname;
		this.presenceId = presenceId;
	}
	
	public ParticipantData(String contactUri, int presenceId, String comparisonName, String contactname, String firstName, String lastName) {
		this(contactUri, presenceId, contactname);
		this.comparisonName = comparisonName;
		this.firstName = firstName;
		this.lastName = lastName;
	}
	
	public ParticipantData(String contactUri, int presenceId, String comparisonName, String contactname, String firstName, String lastName, int extendedContactId) {
		this(contactUri, presenceId, comparisonName, contactname, firstName, lastName);
		this.extendedContactId = extendedContactId;
	}
	
	public ParticipantData(String contactUri, int presenceId, String comparisonName, String contactname, String firstName, String lastName, String role) {
		this(contactUri, presenceId, comparisonName, contactname, firstName, lastName);
		this.role = role;
	}
	
	/**
	 * Localizes the argument, not the stored role field. Matching ignores case, and null or any
	 * other value yields the unknown-role string.
	 */
	public String getLocalizedRole(String role) {
		if("owner".equalsIgnoreCase(role)) {
			return ClientCommonApplication.getInstance().getString(R.string.role_owner);
		} else if("moderator".equalsIgnoreCase(role)) {
			return ClientCommonApplication.getInstance().getString(R.string.role_moderator);
		} else if("participant".equalsIgnoreCase(role)) {
			return ClientCommonApplication.getInstance().getString(R.string.role_participant);
		} else if("visitor".equalsIgnoreCase(role)) {
			return ClientCommonApplication.getInstance().getString(R.string.role_visitor);
		} 
		return ClientCommonApplication.getInstance().getString(R.string.role_unknown);
	}
	
	public String getContactUri() {
		return contactUri;
	}
	
	public boolean hasPresenceId() {
		return presenceId != NO_PRESENCE_ID;
	}
	
	public int getPresenceId() {
		return presenceId;
	}
	public String getComparisonName() {
		return comparisonName;
	}

	public String getContactName() {
		return contactname;
	}

	public boolean isSelected() {
		return isSelected;
	}
	
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	public String getRole() {
		return role;
	}
	
	public boolean isInChat() {
		return isInChat;
	}
	
	public void setInChat(boolean isInChat) {
		this.isInChat = isInChat;
	}
	
	/**
	 * The requested state is checked before the subscribed state, so a contact that is both shows
	 * the requested drawable. A null contact, one neither requested nor subscribed, or a
	 * subscribed contact missing from the contact manager yields NO_PRESENCE_ID. When the contact
	 * is found, a disconnected XMPP session forces the offline drawable; otherwise the drawable is
	 * taken from the passed contact.
	 */
	public static int getXMPPStatusResId(XMPPContact contact) {
		int presenceId = NO_PRESENCE_ID;
		if (contact != null) {
			if (contact.isSubscribeRequested()) {
				presenceId = R.drawable.status_requested;
			} else if (contact.isSubscribed()) {
				XMPPContact generalXmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(contact.getUri());
				if (generalXmppContact != null) {
					if(!ClientCommonApplication.getInstance().isXmppConnected()) {
						presenceId = R.drawable.status_offline;
					} else {
						presenceId = ResUtils.getPresenceId(contact);
					}
				}
			}
		}
		return presenceId;
	}
	
	public boolean isOffline() {
		// A missing presence counts as offline, as do the requested and offline drawables.
		return (!hasPresenceId() || presenceId == R.drawable.status_requested || presenceId == R.drawable.status_offline);
	}
	
	@Override
	public int compareTo(Object obj) {
		if(obj instanceof ParticipantData) {
			ParticipantData other = (ParticipantData) obj;
			if(contactUri != null && contactUri.equalsIgnoreCase(other.contactUri)) {
				return 0;
			}
			String name = this.getContactName();
			String otherName = other.getContactName();
			int result = name.compareToIgnoreCase(otherName);
			if (result == 0) {
				result = name.compareTo(otherName);
			}
			return result;
		}
		return 1;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public int getExtendedContactId() {
		return extendedContactId;
	}
}
