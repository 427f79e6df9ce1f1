package com.belrito.android.common.contacts.avatars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Shows the vCard photo of a JID, else the default avatar. Photos load while XMPP is connected
 * and are kept for the session.
 */
public class XmppAvatarManager {

    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    /** Photo bytes per JID; an empty array for a JID without photo. */
    private final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();

    public XmppAvatarManager(Context context) {
    }

    public void displayImage(final String jid, ImageView view) {
        final XMPPConnection connection = ClientCommonApplication.getInstance().getXmppManager().getConnection();
        AvatarUtils.showAsync(view, jid, loader, new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                if (jid == null || connection == null) {
                    return null;
                }
                byte[] photo = photos.get(jid);
                if (photo == null) {
                    VCard vCard = new VCard();
                    vCard.load(connection, jid);
                    photo = vCard.getAvatar() != null ? vCard.getAvatar() : new byte[0];
                    photos.put(jid, photo);
                }
                return BitmapFactory.decodeByteArray(photo, 0, photo.length);
            }
        });
    }
}
