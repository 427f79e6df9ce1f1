/*
 * Null-tolerant string checks: whether a string is empty, and whether a name contains Chinese,
 * Japanese or Korean characters.
 */
package com.welmelin.android.common.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * True when the text holds at least one Chinese, Japanese or Korean character.
     */
    public static boolean isCJKName(String text) {
        if (text == null) {
            return false;
        }
        // Steps by code points, so a Han character outside the basic plane, stored as a surrogate
        // pair, is classified once rather than as two halves.
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
                return true;
            }
            i += Character.charCount(codePoint);
        }
        return false;
    }
}
