/*
 * Loads the shipped settings file into a Properties object once, when the object is built. Every
 * getter reads one fixed key, returning "" when the key is missing. Boolean getters are true only
 * for "true", and the port is parsed as an integer. If the file cannot be read, the error is only
 * logged, so text settings read "", flags read false and getXmppPort throws.
 */
package com.belrito.android.common.configuration;

import android.content.Context;

import com.belrito.android.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.belrito.android.R;

/**
 * The account and server configuration, read from the settings file shipped with the app
 * (res/raw/uc_settings.properties).
 */
public class UCConfiguration {

    private static final String TAG = Log.getTagClient(UCConfiguration.class);

    private final Properties properties = new Properties();

    public UCConfiguration(Context context) {
        // Try-with-resources closes the raw resource stream whether loading succeeds or fails.
        try (InputStream in = context.getResources().openRawResource(R.raw.uc_settings)) {
            properties.load(in);
        } catch (IOException e) {
            Log.e(TAG, "settings file unreadable", e);
        }
    }

    /**
     * Changes one setting for this run, e.g. the XMPP port of a local server.
     */
    public void set(String key, String value) {
        // Changes only the in-memory copy. The settings file stays as shipped, so the change is
        // lost when a new instance is built.
        properties.setProperty(key, value);
    }

    private String get(String key) {
        // A missing key gives "", never null.
        return properties.getProperty(key, "");
    }

    private boolean getBoolean(String key) {
        // Boolean.parseBoolean accepts only "true" in any letter case, so "", "yes" or "1" read as
        // false.
        return Boolean.parseBoolean(get(key));
    }

    public String getDomain() { return get("sip.domain"); }
    public String getSipUserName() { return get("sip.user"); }
    public String getXsiUserName() { return get("xsi.user"); }
    public String getXsiPassword() { return get("xsi.password"); }
    public String getXsiDefaultActionsPath() { return get("xsi.actions_path"); }
    public boolean isXsiActionsPathFixed() { return getBoolean("xsi.actions_path.fixed"); }
    public boolean isXmppEnabled() { return getBoolean("xmpp.enabled"); }
    public String getXmppUserName() { return get("xmpp.user"); }
    public String getXmppPassword() { return get("xmpp.password"); }
    public String getXmppDomain() { return get("xmpp.domain"); }
    public String getXmppHost() { return get("xmpp.host"); }
    /**
     * An empty or non-numeric value throws NumberFormatException.
     */
    public int getXmppPort() { return Integer.parseInt(get("xmpp.port")); }
    public boolean isAddCallogToBuddiesEnabled() { return getBoolean("feature.add_calllog_to_buddies"); }
    public boolean isDirectoryIntegrationEnabled() { return getBoolean("feature.directory_integration"); }
    public boolean isAutomaticSyncEnabled() { return getBoolean("feature.automatic_sync"); }
}
