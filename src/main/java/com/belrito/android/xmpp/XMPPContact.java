package com.belrito.android.xmpp;

import android.text.TextUtils;

import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * A contact known by its bare JID: a roster entry with its subscription and presence, or a
 * temporary contact for a JID outside the roster.
 */
public class XMPPContact extends AbstractContact {

    /** StatusUtils' "none" state: no presence known. */
    public static final int PRESENCE_NONE = -1000;

    private final String uri;
    private boolean subscribed;
    private boolean subscribeRequested;
    private int xmppPresenceState = PRESENCE_NONE;
    private String statusMessage = "";
    private String myRoomId = "";

    public XMPPContact(String uri, String name) {
        this.uri = uri;
        this.name = name == null ? "" : name;
    }

    public String getUri() {
        return uri;
    }

    /**
     * True when the contact's presence is received (subscription "to" or "both").
     */
    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * True while the subscription request sent to the contact is unanswered.
     */
    public boolean isSubscribeRequested() {
        return subscribeRequested;
    }

    /**
     * Neither subscribed nor asked yet; otherwise the subscription (or the request) can be
     * cancelled.
     */
    public boolean canSubscribe() {
        return !subscribed && !subscribeRequested;
    }

    public int getXmppPresenceState() {
        return xmppPresenceState;
    }

    /**
     * The free text of the contact's presence, possibly empty.
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * The JID of the contact's own chat room, or "".
     */
    public String getMyRoomId() {
        return myRoomId;
    }

    @Override
    public String getDisplayName() {
        return TextUtils.isEmpty(name) ? uri : name;
    }

    @Override
    public String getSipUri() {
        return "sip:" + uri;
    }

    void setName(String name) {
        this.name = name == null ? "" : name;
    }

    void setSubscription(boolean subscribed, boolean subscribeRequested) {
        this.subscribed = subscribed;
        this.subscribeRequested = subscribeRequested;
    }

    void setPresence(int state, String statusMessage) {
        this.xmppPresenceState = state;
        this.statusMessage = statusMessage == null ? "" : statusMessage;
    }

    void setMyRoomId(String myRoomId) {
        this.myRoomId = myRoomId == null ? "" : myRoomId;
    }
}
