package com.belrito.xmpp.android.extended;

/**
 * One number or id of an address book entry, with its type ("work", "mobile", "home", "ext",
 * "sip", "conf", "bw_userid", "pager", "yahoo_id"). A conference number also holds the conference
 * id (pin1) and the security PIN (pin2).
 */
public class Communication {

    private String type = "";
    private String number = "";
    private String pin1 = "";
    private String pin2 = "";

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number == null ? "" : number;
    }

    public String getPin1() {
        return pin1;
    }

    public String getPin2() {
        return pin2;
    }

    public void setPins(String pin1, String pin2) {
        this.pin1 = pin1 == null ? "" : pin1;
        this.pin2 = pin2 == null ? "" : pin2;
    }

    /**
     * The number without the spaces, dashes, dots and brackets it is written with; a SIP URI is
     * kept as it is. A conference number is followed by its PINs, each after a pause (",") and
     * ended with "#".
     */
    public String getNumberToBeDialed() {
        if (number.indexOf('@') >= 0) {
            return number;
        }
        StringBuilder dial = new StringBuilder(number.replaceAll("[\\s\\-.()/]", ""));
        if (pin1.length() > 0) {
            dial.append(',').append(pin1).append('#');
        }
        if (pin2.length() > 0) {
            dial.append(',').append(pin2).append('#');
        }
        return dial.toString();
    }
}
