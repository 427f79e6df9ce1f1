package com.belrito.android.common.listener;

import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.extended.ExtendedContact;

/**
 * Told when one contact's data or presence changes; may be called on any thread.
 */
public interface OnContactChangedEventListener {

    void onContactChanged(XMPPContact contact);

    void onContactChanged(ExtendedContact contact);
}
