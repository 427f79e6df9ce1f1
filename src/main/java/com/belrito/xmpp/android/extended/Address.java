/*
 * Holds a postal address, built from four strings or from a ContactInfo. Null fields become "", so
 * equals and hashCode can compare and join the fields without null checks.
 */
package com.belrito.xmpp.android.extended;

import com.belrito.android.xsilibrary.contact.ContactInfo;

/**
 * A postal address; two addresses are equal when all four fields are (null counts as empty).
 */
public class Address {

    private final String street;
    private final String city;
    private final String postalCode;
    private final String country;

    public Address(String street, String city, String postalCode, String country) {
        // Turning null into "" here lets equals call street.equals without a null check.
        this.street = street == null ? "" : street;
        this.city = city == null ? "" : city;
        this.postalCode = postalCode == null ? "" : postalCode;
        this.country = country == null ? "" : country;
    }

    /**
     * Delegates so the ContactInfo values get the same null-to-empty handling.
     */
    public Address(ContactInfo info) {
        this(info.getStreet(), info.getCity(), info.getPostalCode(), info.getCountry());
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCountry() {
        return country;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Address)) {
            return false;
        }
        Address a = (Address) o;
        return street.equals(a.street) && city.equals(a.city) && postalCode.equals(a.postalCode)
                && country.equals(a.country);
    }

    @Override
    public int hashCode() {
        // The newline separators keep ("ab","c",…) and ("a","bc",…) from joining into the same
        // string; equal addresses join to equal strings and so equal hashes.
        return (street + "\n" + city + "\n" + postalCode + "\n" + country).hashCode();
    }
}
