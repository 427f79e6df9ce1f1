package com.belrito.android.common.contacts.avatars;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.belrito.android.common.contacts.LocalContactsManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the phonebook photo of a number, else the default avatar. Photos load on a worker
 * thread and are set only if the view's tag still holds that number.
 */
public class ContactAvatarManager {

    private final LocalContactsManager contacts;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService loader = Executors.newSingleThreadExecutor();

    public ContactAvatarManager(Context context) {
        contacts = new LocalContactsManager(context);
    }

    public void displayImage(final String number, final ImageView view) {
        view.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap photo = contacts.getPhotoByPhone(number);
                if (photo != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (number.equals(view.getTag())) {
                                view.setImageBitmap(photo);
                            }
                        }
                    });
                }
            }
        });
    }
}
