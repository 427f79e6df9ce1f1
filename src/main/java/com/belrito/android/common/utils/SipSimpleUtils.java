package com.belrito.android.common.utils;

/**
 * Helpers for SIP addresses.
 */
public class SipSimpleUtils {

    /**
     * The user@host part of a SIP address: "Bob &lt;sip:bob@example.com;transport=tls&gt;" gives
     * "bob@example.com". Null gives "".
     */
    public static String stripSipUri(String uri) {
        if (uri == null) {
            return "";
        }
        String s = uri.trim();
        int open = s.indexOf('<');
        if (open >= 0) {
            int close = s.indexOf('>', open);
            s = s.substring(open + 1, close > open ? close : s.length());
        }
        if (s.regionMatches(true, 0, "sip:", 0, 4)) {
            s = s.substring(4);
        } else if (s.regionMatches(true, 0, "sips:", 0, 5)) {
            s = s.substring(5);
        }
        int params = s.indexOf(';');
        return (params >= 0 ? s.substring(0, params) : s).trim();
    }
}
