package com.belrito.android.common.contacts.avatars;

import android.content.Context;
import android.widget.ImageView;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Shows the signed-in user's avatar: the own vCard picture while XMPP is connected, otherwise
 * the default avatar.
 */
public class OwnAvatarManager {

    public OwnAvatarManager(Context context) {
    }

    public void setOwnAvatar(ImageView view) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        String jid = app.getUCConfiguration().getXmppUserName();
        view.setTag(jid);
        app.getXmppAvatarManager().displayImage(jid, view);
    }
}
