package com.belrito.android.common.view.listener;

/**
 * Told on the main thread when a ContactTask has added the contact.
 */
public interface OnContactAddListener {

    void onContactSuccessfullyAdded();
}
