/*
 * Converts chat text both ways between plain text with smiley codes and rendered text with smiley
 * images. strToHtml scans the raw text once. At each position it tries the smiley table before
 * escaping a single character. convertToStr walks the ImageSpans of rendered text, copies the text
 * between them and puts each known smiley's description string where its image was.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.belrito.android.common.chat.Smiley;

public class SmileyHelper {

    /**
     * Escapes the text for Html.fromHtml and turns smiley codes into <img src="name"> tags.
     * Spaces become &nbsp; and line breaks <br>.
     */
    public static String strToHtml(String raw) {
        StringBuilder html = new StringBuilder();
        int i = 0;
        while (i < raw.length()) {
            // Codes are matched against the raw text before any escaping. The first match in
            // Smiley.SMILEYS wins, so table order decides between codes that share a prefix.
            Smiley smiley = smileyAt(raw, i);
            if (smiley != null) {
                // The src is the smiley's description resource name. convertToStr maps it back
                // through Smiley.forName and looks the string up by that name.
                html.append("<img src=\"").append(smiley.getDescriptionResource()).append("\">");
                // The whole code is consumed: for ":-)" found at index 4, scanning resumes at
                // index 7.
                i += smiley.getCode().length();
                continue;
            }
            char c = raw.charAt(i++);
            switch (c) {
                case '<': html.append("&lt;"); break;
                case '>': html.append("&gt;"); break;
                case '&': html.append("&amp;"); break;
                case '"': html.append("&quot;"); break;
                // HTML parsing collapses runs of plain spaces, so each space is kept as &nbsp;.
                case ' ': html.append("&nbsp;"); break;
                case '\n': html.append("<br>"); break;
                default: html.append(c);
            }
        }
        return html.toString();
    }

    private static Smiley smileyAt(String text, int index) {
        for (Smiley smiley : Smiley.SMILEYS) {
            if (text.startsWith(smiley.getCode(), index)) {
                return smiley;
            }
        }
        return null;
    }

    /**
     * Plain text of rendered chat text: each smiley image is replaced by its description.
     */
    public static String convertToStr(Context context, CharSequence rendered) {
        // Text without spans has no images, so its characters are returned as they are.
        if (!(rendered instanceof Spanned)) {
            return rendered.toString();
        }
        Spanned spanned = (Spanned) rendered;
        StringBuilder text = new StringBuilder();
        int index = 0;
        // Html.fromHtml's spans come out in text order
        for (ImageSpan span : spanned.getSpans(0, spanned.length(), ImageSpan.class)) {
            int start = spanned.getSpanStart(span);
            // A span that starts before the part already copied overlaps a handled image and is
            // skipped, so no text is copied twice.
            if (start < index) {
                continue;
            }
            text.append(spanned, index, start);
            // An image whose source names no known smiley is dropped without any text, but its
            // range is still skipped.
            Smiley smiley = Smiley.forName(span.getSource());
            if (smiley != null) {
                // getIdentifier resolves the resource name to its string id at run time.
                text.append(context.getString(context.getResources().getIdentifier(
                        smiley.getDescriptionResource(), "string", context.getPackageName())));
            }
            index = spanned.getSpanEnd(span);
        }
        // Copies the tail after the last image, or the whole text when there are no images.
        text.append(spanned, index, spanned.length());
        return text.toString();
    }
}
