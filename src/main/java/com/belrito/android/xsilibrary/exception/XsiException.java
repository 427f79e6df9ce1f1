package com.belrito.android.xsilibrary.exception;

/**
 * A failed XSI request; the message is the reason shown to the user.
 */
public class XsiException extends Exception {

    public XsiException(String reason) {
        super(reason);
    }

    public XsiException(String reason, Throwable cause) {
        super(reason, cause);
    }
}
