package com.belrito.android.xsilibrary.contact;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

/**
 * A directory entry, or a phonebook entry (local) found by a directory search. Fields are kept by
 * their XSI element names; an absent field reads as null.
 */
public class ContactInfo implements Serializable {

    private final Map<String, String> fields;
    private final boolean local;
    private final UCPhoneNumber localNumber;
    private final ArrayList<String> emailAddressList;

    /**
     * localNumber is null for directory entries; a phonebook entry has one local number and the
     * contact's e-mail addresses.
     */
    public ContactInfo(Map<String, String> fields, UCPhoneNumber localNumber, ArrayList<String> emailAddressList) {
        this.fields = fields;
        this.local = localNumber != null;
        this.localNumber = local ? localNumber : new UCPhoneNumber("", "");
        this.emailAddressList = emailAddressList;
    }

    public String getId() {
        return fields.get("userId");
    }

    public String getFirstName() {
        return fields.get("firstName");
    }

    public String getLastName() {
        return fields.get("lastName");
    }

    public String getHgFirstName() {
        return fields.get("hgFirstName");
    }

    public String getHgLastName() {
        return fields.get("hgLastName");
    }

    /** The CJK name, family name first, or "" when there is none. */
    public String getHgName() {
        String last = getHgLastName() == null ? "" : getHgLastName();
        String first = getHgFirstName() == null ? "" : getHgFirstName();
        return last + first;
    }

    public String getNumber() {
        return fields.get("number");
    }

    public String getExtension() {
        return fields.get("extension");
    }

    public String getMobile() {
        return fields.get("mobile");
    }

    public String getEmailAddress() {
        if (isLocal()) {
            return emailAddressList == null || emailAddressList.isEmpty() ? null : emailAddressList.get(0);
        }
        return fields.get("emailAddress");
    }

    public ArrayList<String> getEmailAddressList() {
        return emailAddressList;
    }

    public String getImpId() {
        return fields.get("impId");
    }

    public String getBridgeId() {
        return fields.get("bridgeId");
    }

    public String getRoomId() {
        return fields.get("roomId");
    }

    public String getTitle() {
        return fields.get("title");
    }

    public String getDepartment() {
        return fields.get("department");
    }

    public String getGroupId() {
        return fields.get("groupId");
    }

    public String getPager() {
        return fields.get("pager");
    }

    public String getYahooId() {
        return fields.get("yahooId");
    }

    public String getStreet() {
        return fields.get("street");
    }

    public String getCity() {
        return fields.get("city");
    }

    public String getPostalCode() {
        return fields.get("postalCode");
    }

    public String getCountry() {
        return fields.get("country");
    }

    /** True for users of the enterprise directory; common phone list entries have no user id. */
    public boolean isDirectory() {
        return !TextUtils.isEmpty(getId());
    }

    public boolean isLocal() {
        return local;
    }

    /** The phonebook number; an empty one for directory entries. */
    public UCPhoneNumber getLocalNumber() {
        return localNumber;
    }

    /** The local number, else the first of work number, extension and mobile. */
    public UCPhoneNumber getDefaultUCNumber() {
        if (isLocal()) {
            return localNumber;
        }
        if (!TextUtils.isEmpty(getNumber())) {
            return new UCPhoneNumber(getNumber(), "work");
        }
        if (!TextUtils.isEmpty(getExtension())) {
            return new UCPhoneNumber(getExtension(), "extension");
        }
        if (!TextUtils.isEmpty(getMobile())) {
            return new UCPhoneNumber(getMobile(), "mobile");
        }
        return new UCPhoneNumber("", "work");
    }

    public String getDefaultNumber() {
        return getDefaultUCNumber().getNumber();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ContactInfo)) {
            return false;
        }
        ContactInfo other = (ContactInfo) o;
        return fields.equals(other.fields) && Objects.equals(localNumber, other.localNumber)
                && Objects.equals(emailAddressList, other.emailAddressList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fields, localNumber);
    }
}
