package com.welmelin.android.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmileyHelperTest {

    @Test
    public void textIsEscapedAndSmileyCodesBecomeImages() {
        assertEquals("a&lt;b&gt;&nbsp;&amp;<img src=\"smiley_wink\"><br>&quot;:-",
                SmileyHelper.strToHtml("a<b> &;-)\n\":-"));
    }
}
