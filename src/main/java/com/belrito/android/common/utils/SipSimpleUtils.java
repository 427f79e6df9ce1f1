package com.belrito.android.common.utils;

/**
 * Helpers for SIP addresses.
 */
public class SipSimpleUtils {

    /**
     * The address without its "sip:" scheme and parameters; null gives "".
     */
    public static String stripSipUri(String uri) {
        return uri == null ? "" : uri.replaceFirst("(?i)^sips?:", "").replaceFirst(";.*", "").trim();
    }
}
