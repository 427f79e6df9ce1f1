/*
 * Maps a phone number's label to the string resource of its type. Only work, mobile and extension
 * are recognized, ignoring case; any other label, null included, gives 0.
 */
package com.belrito.android.common.contacts;

import com.belrito.android.xsilibrary.contact.UCPhoneNumber;

import org.belrito.android.R;

public class NumberTypeMatcher {

    /** The string id of a work, mobile or extension number's label, else 0. */
    public static int getType(UCPhoneNumber number) {
        String label = number.getLabel();
        if ("work".equalsIgnoreCase(label)) {
            return R.string.work_phone;
        } else if ("mobile".equalsIgnoreCase(label)) {
            return R.string.mobile_phone;
        } else if ("extension".equalsIgnoreCase(label)) {
            return R.string.work_extension;
        }
        return 0;
    }
}
