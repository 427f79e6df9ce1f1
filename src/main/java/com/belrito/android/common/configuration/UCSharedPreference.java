/*
 * Wraps a private SharedPreferences file through static methods, so no instance is ever made. The
 * XSI server address and the XSI actions path are stored there. The actions path is combined with
 * UCConfiguration: a fixed path in the settings file overrides whatever is stored, and the
 * configured default fills in when nothing is stored.
 */
package com.belrito.android.common.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The app's stored preferences: the XSI server chosen at login and other user choices.
 */
public class UCSharedPreference {

    private static final String PREFERENCES = "uc_preferences";
    private static final String XSI_URL = "xsi_url";
    private static final String XSI_ACTIONS_PATH = "xsi_actions_path";

    private static SharedPreferences preferences() {
        return ClientCommonApplication.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static UCConfiguration configuration() {
        return ClientCommonApplication.getInstance().getUCConfiguration();
    }

    public static String getXsiURL() {
        // Returns "" until a URL has been saved.
        return preferences().getString(XSI_URL, "");
    }

    public static void setXsiURL(String url) {
        // apply() updates the in-memory values at once and writes to disk in the background.
        preferences().edit().putString(XSI_URL, url).apply();
    }

    /**
     * A fixed actions path always wins; otherwise the stored one, or the configured default.
     */
    public static String getXsiActionsPathFromSharedPreferences() {
        // A fixed path ignores any value saved with setXsiActionsPath.
        if (hasHardcodedXsiActionsPath()) {
            return configuration().getXsiDefaultActionsPath();
        }
        // When nothing has been saved, the configured default is returned. For example, with no
        // stored value and a configured path p, the result is p.
        return preferences().getString(XSI_ACTIONS_PATH, configuration().getXsiDefaultActionsPath());
    }

    public static void setXsiActionsPath(String path) {
        preferences().edit().putString(XSI_ACTIONS_PATH, path).apply();
    }

    public static boolean hasHardcodedXsiActionsPath() {
        return configuration().isXsiActionsPathFixed();
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }
}
