/*
 * Shows a contact avatar by handing AvatarUtils a loader that fetches the phonebook photo for a
 * number. The default avatar stays when there is no photo. The view's tag must equal the number
 * for the photo to be shown.
 */
package com.belrito.android.common.contacts.avatars;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belrito.android.common.contacts.LocalContactsManager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the phonebook photo of a number, else the default avatar.
 */
public class ContactAvatarManager {

    private final LocalContactsManager contacts;
    /**
     * One thread, so photo loads run one at a time in the order they were requested.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();

    public ContactAvatarManager(Context context) {
        contacts = new LocalContactsManager(context);
    }

    public void displayImage(final String number, ImageView view) {
        AvatarUtils.showAsync(view, number, loader, new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                return contacts.getPhotoByPhone(number);
            }
        });
    }
}
