package com.belrito.android.xsilibrary.contact;

import java.io.Serializable;
import java.util.Objects;

/**
 * A number with its type label: "work", "extension" or "mobile" for directory numbers, the
 * phonebook's label for local ones.
 */
public class UCPhoneNumber implements Serializable {

    private final String number;
    private final String label;

    public UCPhoneNumber(String number, String label) {
        this.number = number;
        this.label = label;
    }

    public String getNumber() {
        return number;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UCPhoneNumber && Objects.equals(number, ((UCPhoneNumber) o).number)
                && Objects.equals(label, ((UCPhoneNumber) o).label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, label);
    }
}
