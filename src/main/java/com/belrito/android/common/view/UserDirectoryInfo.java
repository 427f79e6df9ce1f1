/*
 * A vertical view listing a contact's first and last name, e-mail and postal address, filled from
 * either of two contact types. Each updateLayout reads the values and passes them to show. show
 * sets the text and hides the whole row, meaning the value view's parent, when the text is null or
 * empty. The e-mail button sends whatever text the e-mail view holds to the listener, so it
 * reflects the last updateLayout call.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.listener.DirectoryInfoEventListener;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.xmpp.android.extended.Address;
import com.belrito.xmpp.android.extended.ExtendedContact;

import org.belrito.android.R;

/**
 * Name, e-mail and address rows of a contact; a row without a value is hidden. The e-mail row's
 * button reports the address to the listener.
 */
public class UserDirectoryInfo extends LinearLayout {

    private final TextView firstName;
    private final TextView lastName;
    private final TextView email;
    private final TextView street;
    private final TextView city;
    private final TextView postalCode;
    private final TextView country;
    /**
     * Null until set; e-mail clicks are ignored while it is null.
     */
    private DirectoryInfoEventListener listener;

    public UserDirectoryInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.user_directory_info, this, true);
        firstName = (TextView) findViewById(R.id.directory_info_first_name);
        lastName = (TextView) findViewById(R.id.directory_info_last_name);
        email = (TextView) findViewById(R.id.directory_info_email);
        street = (TextView) findViewById(R.id.directory_info_street);
        city = (TextView) findViewById(R.id.directory_info_city);
        postalCode = (TextView) findViewById(R.id.directory_info_postal_code);
        country = (TextView) findViewById(R.id.directory_info_country);
        // The e-mail text is read at click time, not when the listener is set; before any update
        // it is whatever the layout put there.
        findViewById(R.id.directory_info_email_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEmailButtonClicked(email.getText().toString());
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; passing null turns reporting off.
     */
    public void setEventListener(DirectoryInfoEventListener listener) {
        this.listener = listener;
    }

    /**
     * All seven rows are rewritten, so values from a previously shown contact never remain.
     */
    public void updateLayout(ContactInfo contact) {
        show(firstName, contact.getFirstName());
        show(lastName, contact.getLastName());
        show(email, contact.getEmailAddress());
        show(street, contact.getStreet());
        show(city, contact.getCity());
        show(postalCode, contact.getPostalCode());
        show(country, contact.getCountry());
    }

    /**
     * A contact without an address passes null for all four address rows, which hides them.
     */
    public void updateLayout(ExtendedContact contact) {
        show(firstName, contact.getFirstName());
        show(lastName, contact.getLastName());
        show(email, contact.getEmail());
        Address address = contact.getAddress();
        show(street, address == null ? null : address.getStreet());
        show(city, address == null ? null : address.getCity());
        show(postalCode, address == null ? null : address.getPostalCode());
        show(country, address == null ? null : address.getCountry());
    }

    /**
     * The value view's parent is hidden, so everything else in that row disappears with it.
     * setText(null) shows empty text. Example: an empty postal code hides that row while the city
     * row stays.
     */
    private static void show(TextView value, String text) {
        value.setText(text);
        ((View) value.getParent()).setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
