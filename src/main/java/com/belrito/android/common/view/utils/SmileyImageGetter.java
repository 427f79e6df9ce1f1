/*
 * Turns the smiley names found in HTML image tags into sized drawables, so that Html can inline
 * them in text; a name that Smiley does not know yields null.
 */
package com.belrito.android.common.view.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;

import com.belrito.android.common.chat.Smiley;

/**
 * Resolves the smiley names in <img src="name"> tags to their pictures.
 */
public class SmileyImageGetter implements Html.ImageGetter {
    private final Context context;

    public SmileyImageGetter(Context context) {
        this.context = context;
    }

    @Override
    public Drawable getDrawable(String source) {
        Smiley smiley = Smiley.forName(source);
        if (smiley == null) {
            return null;
        }
        Drawable drawable = ContextCompat.getDrawable(context, smiley.getDrawableResId());
        // A fetched drawable starts with empty bounds, and a span draws nothing with them, so its
        // natural size is set here before handing it to Html.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }
}
