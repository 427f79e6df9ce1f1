/*
 * Holds one address book entry: name fields, JIDs, numbers filed by type, contact details, an
 * optional address and the favorite flag. addNumber sorts each number into one of six lists, or
 * into one of three single-id fields, by its type string; Addressbook.parse fills entries this way
 * and toXML writes them back from getAllNumbers plus the three ids. String setters turn null into
 * "", so those getters never return null; the address and the three ids may be null. The list
 * getters return the live lists, so callers change the entry through them.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

import com.belrito.xmpp.android.core.contacts.AbstractContact;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * An entry of the server-stored address book: name fields, JIDs, typed numbers, e-mail, web
 * address, postal address and the favorite flag.
 */
public class ExtendedContact extends AbstractContact {

    public static final String WORK = "work";
    public static final String MOBILE = "mobile";
    public static final String HOME = "home";
    public static final String EXT = "ext";
    public static final String SIP = "sip";
    public static final String CONF = "conf";

    /**
     * 0 means not yet numbered; Addressbook.putContact then assigns the next free id.
     */
    private int id;
    private String type = "";
    private String defaultNumber = "";
    /**
     * Addressbook.putContact adds the entry to favorites or removes it according to this flag;
     * parse sets it for listed members.
     */
    private boolean favorite;
    /**
     * May be null; toXML then writes no address element.
     */
    private Address address;
    private String email = "";
    private String firstName = "";
    private String lastName = "";
    private String hgFirstName = "";
    private String hgLastName = "";
    private String title = "";
    private String department = "";
    private String groupId = "";
    private String web = "";
    /**
     * These three hold at most one value each and are left out of getAllNumbers, so lookups by
     * number and the display name never use them.
     */
    private Communication bwUserId;
    private Communication pager;
    private Communication yahooId;
    /**
     * Returned directly by the getters below, so edits through them change this entry.
     */
    private final ArrayList<String> jidList = new ArrayList<String>();
    private final ArrayList<Communication> workPhoneList = new ArrayList<Communication>();
    private final ArrayList<Communication> mobilePhoneList = new ArrayList<Communication>();
    private final ArrayList<Communication> homePhoneList = new ArrayList<Communication>();
    private final ArrayList<Communication> extNumberList = new ArrayList<Communication>();
    private final ArrayList<Communication> sipPhoneList = new ArrayList<Communication>();
    private final ArrayList<Communication> confNumberList = new ArrayList<Communication>();

    /**
     * The name, else first and last name, else the first JID, else the first number.
     */
    @Override
    public String getDisplayName() {
        // For example, with no name, first "Ann" and last "" the result is "Ann"; with all name
        // fields and JIDs empty, the first number in getAllNumbers order is shown.
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        // trim drops the joining space when one part is empty, and makes two empty parts give "".
        String full = (firstName + " " + lastName).trim();
        if (full.length() > 0) {
            return full;
        }
        if (!jidList.isEmpty()) {
            return jidList.get(0);
        }
        ArrayList<Communication> numbers = getAllNumbers();
        return numbers.isEmpty() ? "" : numbers.get(0).getNumber();
    }

    @Override
    public String getSipUri() {
        // Returns the stored SIP number as written, not the cleaned dial string.
        return sipPhoneList.isEmpty() ? null : sipPhoneList.get(0).getNumber();
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type == null ? "" : type;
    }

    public String getDefaultNumber() {
        return defaultNumber;
    }

    public void setDefaultNumber(String defaultNumber) {
        this.defaultNumber = defaultNumber == null ? "" : defaultNumber;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email == null ? "" : email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName == null ? "" : firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName == null ? "" : lastName;
    }

    public String getHgFirstName() {
        return hgFirstName;
    }

    public void setHgFirstName(String hgFirstName) {
        this.hgFirstName = hgFirstName == null ? "" : hgFirstName;
    }

    public String getHgLastName() {
        return hgLastName;
    }

    public void setHgLastName(String hgLastName) {
        this.hgLastName = hgLastName == null ? "" : hgLastName;
    }

    /**
     * The CJK name, family name first, or "".
     */
    public String getHgName() {
        // For example, last "X" and first "" give "X" after trim.
        return (hgLastName + " " + hgFirstName).trim();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department == null ? "" : department;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId == null ? "" : groupId;
    }

    public String getWeb() {
        return web;
    }

    public void setWeb(String web) {
        this.web = web == null ? "" : web;
    }

    public Communication getBwUserId() {
        return bwUserId;
    }

    public void setBwUserId(Communication bwUserId) {
        this.bwUserId = bwUserId;
    }

    public Communication getPager() {
        return pager;
    }

    public void setPager(Communication pager) {
        this.pager = pager;
    }

    public Communication getYahooId() {
        return yahooId;
    }

    public void setYahooId(Communication yahooId) {
        this.yahooId = yahooId;
    }

    public ArrayList<String> getJidList() {
        return jidList;
    }

    public void addJid(String jid) {
        jidList.add(jid);
    }

    public ArrayList<Communication> getWorkPhoneList() {
        return workPhoneList;
    }

    public ArrayList<Communication> getMobilePhoneList() {
        return mobilePhoneList;
    }

    public ArrayList<Communication> getHomePhoneList() {
        return homePhoneList;
    }

    public ArrayList<Communication> getExtNumberList() {
        return extNumberList;
    }

    public ArrayList<Communication> getSipPhoneList() {
        return sipPhoneList;
    }

    public ArrayList<Communication> getConfNumberList() {
        return confNumberList;
    }

    /**
     * Work, extension, mobile, home, SIP and conference numbers, in that order.
     */
    public ArrayList<Communication> getAllNumbers() {
        // The order matters: getDisplayName and Addressbook.getContactByNumber take the first
        // match, so a work number wins over a mobile one.
        ArrayList<Communication> all = new ArrayList<Communication>(workPhoneList);
        all.addAll(extNumberList);
        all.addAll(mobilePhoneList);
        all.addAll(homePhoneList);
        all.addAll(sipPhoneList);
        all.addAll(confNumberList);
        return all;
    }

    /**
     * The number for messages: the default number, else the first mobile, work, home or
     * extension number, else "".
     */
    public String getPriorityNumber() {
        // The default number is returned exactly as stored, while the fallbacks go through
        // getNumberToBeDialed; for example, a mobile "+1 555-0101" gives "+15550101".
        if (defaultNumber.length() > 0) {
            return defaultNumber;
        }
        // SIP and conference numbers are never chosen here, and mobile goes before work.
        for (ArrayList<Communication> list : Arrays.asList(mobilePhoneList, workPhoneList, homePhoneList, extNumberList)) {
            if (!list.isEmpty()) {
                return list.get(0).getNumberToBeDialed();
            }
        }
        return "";
    }

    /**
     * Files the entry into the list (or id field) its type names; unknown types are dropped.
     */
    public void addNumber(Communication c) {
        // Types are compared case-sensitively, so "Work" is dropped; a second bw_userid, pager or
        // yahoo_id replaces the first.
        String t = c.getType();
        if (WORK.equals(t)) {
            workPhoneList.add(c);
        } else if (MOBILE.equals(t)) {
            mobilePhoneList.add(c);
        } else if (HOME.equals(t)) {
            homePhoneList.add(c);
        } else if (EXT.equals(t)) {
            extNumberList.add(c);
        } else if (SIP.equals(t)) {
            sipPhoneList.add(c);
        } else if (CONF.equals(t)) {
            confNumberList.add(c);
        } else if ("bw_userid".equals(t)) {
            bwUserId = c;
        } else if ("pager".equals(t)) {
            pager = c;
        } else if ("yahoo_id".equals(t)) {
            yahooId = c;
        }
    }

    /**
     * Sets the type to match the list the number goes into, so toXML writes a type that parse
     * files back into the same list.
     */
    private static Communication create(String type, String number) {
        Communication c = new Communication();
        c.setType(type);
        c.setNumber(number);
        return c;
    }

    /**
     * The add methods store the number as given; toXML writes its own type, and parse files it
     * back by that type.
     */
    public void addWorkPhone(Communication c) {
        workPhoneList.add(c);
    }

    public void addMobilePhone(Communication c) {
        mobilePhoneList.add(c);
    }

    public void addHomePhone(Communication c) {
        homePhoneList.add(c);
    }

    public void addExtPhone(Communication c) {
        extNumberList.add(c);
    }

    public void addSipPhone(Communication c) {
        sipPhoneList.add(c);
    }

    public void addConfNumber(Communication c) {
        confNumberList.add(c);
    }

    public void createWorkPhone(String number) {
        workPhoneList.add(create(WORK, number));
    }

    public void createMobilePhone(String number) {
        mobilePhoneList.add(create(MOBILE, number));
    }

    public void createHomePhone(String number) {
        homePhoneList.add(create(HOME, number));
    }

    public void createExtension(String number) {
        extNumberList.add(create(EXT, number));
    }

    /**
     * setPins turns null PINs into "", and getNumberToBeDialed then adds no pause for them.
     */
    public void createConfNumber(String number, String pin1, String pin2) {
        Communication c = create(CONF, number);
        c.setPins(pin1, pin2);
        confNumberList.add(c);
    }

    /**
     * The index is a position in the work list alone, not in getAllNumbers.
     */
    public void editWorkPhone(int index, String number) throws EditFailedException {
        edit(workPhoneList, index, number);
    }

    public void editExtPhone(int index, String number) throws EditFailedException {
        edit(extNumberList, index, number);
    }

    public void editMobilePhone(int index, String number) throws EditFailedException {
        edit(mobilePhoneList, index, number);
    }

    private static void edit(ArrayList<Communication> list, int index, String number) throws EditFailedException {
        // With two numbers, index 1 edits the second and index 2 throws; a negative index throws
        // too.
        if (index < 0 || index >= list.size()) {
            throw new EditFailedException("no number at " + index);
        }
        // Edits the stored object in place, so anyone holding that Communication sees the new
        // number; a null number becomes "".
        list.get(index).setNumber(number);
    }
}
