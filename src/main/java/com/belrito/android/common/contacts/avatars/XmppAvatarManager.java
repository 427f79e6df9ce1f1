package com.belrito.android.common.contacts.avatars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.belrito.xmpp.android.logger.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Shows the vCard photo of a JID, else the default avatar. Photos load on a worker thread while
 * XMPP is connected, are kept for the session, and are set only if the view's tag still holds
 * that JID.
 */
public class XmppAvatarManager {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    /** Photo bytes per JID; an empty array for a JID without photo. */
    private final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();

    public XmppAvatarManager(Context context) {
    }

    public void displayImage(final String jid, final ImageView view) {
        view.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        final XMPPConnection connection = ClientCommonApplication.getInstance().getXmppManager().getConnection();
        if (jid == null || connection == null) {
            return;
        }
        loader.execute(new Runnable() {
            @Override
            public void run() {
                byte[] photo = photos.get(jid);
                if (photo == null) {
                    photo = new byte[0];
                    try {
                        VCard vCard = new VCard();
                        vCard.load(connection, jid);
                        if (vCard.getAvatar() != null) {
                            photo = vCard.getAvatar();
                        }
                    } catch (Exception e) {
                        Logger.logError(Logger.CORE_TAG, "no vCard for " + jid, e);
                    }
                    photos.put(jid, photo);
                }
                final Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
                if (bitmap != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (jid.equals(view.getTag())) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            }
        });
    }
}
