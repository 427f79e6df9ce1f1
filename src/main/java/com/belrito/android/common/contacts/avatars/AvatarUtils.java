package com.belrito.android.common.contacts.avatars;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class AvatarUtils {

    public static Drawable getDefaultAvatarImage() {
        return ContextCompat.getDrawable(ClientCommonApplication.getInstance(), R.drawable.avatar_default);
    }

    public static Drawable getDirectoryAvatarImage() {
        return ContextCompat.getDrawable(ClientCommonApplication.getInstance(), R.drawable.avatar_directory);
    }
}
