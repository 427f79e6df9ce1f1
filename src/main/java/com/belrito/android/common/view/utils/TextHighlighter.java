/*
 * Marks each match of a search term inside a name with bold and coloured spans, for showing
 * filtered results.
 */
package com.belrito.android.common.view.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

public class TextHighlighter {

    /**
     * Resolved once from the context, so every highlight reuses the same colour value.
     */
    private final int color;

    public TextHighlighter(Context context) {
        color = ContextCompat.getColor(context, android.R.color.holo_blue_dark);
    }

    /** The text with every case-insensitive occurrence of search in bold and colour. */
    public CharSequence getHighlightedName(String text, String search) {
        if (text == null) {
            return "";
        }
        SpannableString result = new SpannableString(text);
        // A null or empty search marks nothing, so the plain text comes back as a spannable.
        if (TextUtils.isEmpty(search)) {
            return result;
        }
        int n = search.length();
        for (int i = 0; i + n <= text.length(); i++) {
            if (text.regionMatches(true, i, search, 0, n)) {
                // Each match needs its own span objects, because setting an instance that is
                // already attached moves it instead of adding a second mark.
                result.setSpan(new StyleSpan(Typeface.BOLD), i, i + n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                result.setSpan(new ForegroundColorSpan(color), i, i + n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Skipping ahead makes the next check start after the match, so matches never
                // overlap: "aaa" searched for "aa" marks only 0 to 2, and then 2 + 2 exceeds 3.
                i += n - 1;
            }
        }
        return result;
    }
}
