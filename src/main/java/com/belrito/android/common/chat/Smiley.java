/*
 * Holds the fixed table of smileys, each pairing a typed text code with a drawable and a resource
 * name. forName maps a name, as found in chat HTML, back to its entry.
 */
package com.belrito.android.common.chat;

import org.belrito.android.R;

/**
 * A smiley: its text code, its picture and the name of its description string. The name is
 * also the image source used in chat HTML.
 */
public class Smiley {
    /**
     * The order of this array is the order forName searches it. A code or name listed twice would
     * make only the first entry reachable.
     */
    public static final Smiley[] SMILEYS = {
            new Smiley(":-)", R.drawable.smiley_smile, "smiley_smile"),
            new Smiley(":-(", R.drawable.smiley_sad, "smiley_sad"),
            new Smiley(";-)", R.drawable.smiley_wink, "smiley_wink"),
            new Smiley(":-D", R.drawable.smiley_grin, "smiley_grin"),
            new Smiley(":-O", R.drawable.smiley_surprised, "smiley_surprised"),
            new Smiley(":-P", R.drawable.smiley_tongue, "smiley_tongue")};

    private final String code;
    private final int drawableResId;
    private final String name;

    public Smiley(String code, int drawableResId, String name) {
        this.code = code;
        this.drawableResId = drawableResId;
        this.name = name;
    }

    /**
     * Compares names exactly, case included, and returns null for an unknown or null name.
     */
    public static Smiley forName(String name) {
        for (Smiley smiley : SMILEYS) {
            if (smiley.name.equals(name)) {
                return smiley;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public int getDrawableResId() {
        return drawableResId;
    }

    /**
     * Returns the name itself, which callers resolve as a string resource.
     */
    public String getDescriptionResource() {
        return name;
    }
}
