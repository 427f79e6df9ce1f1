package com.belrito.android.common.localization;

public interface OnLanguageChangedListener {

    /**
     * Re-applies all localized labels after a language switch.
     */
    void onLanguageChanged();
}
