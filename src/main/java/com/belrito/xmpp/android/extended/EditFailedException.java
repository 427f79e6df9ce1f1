package com.belrito.xmpp.android.extended;

/**
 * An edit named a number that the entry does not have.
 */
public class EditFailedException extends Exception {

    public EditFailedException(String message) {
        super(message);
    }
}
