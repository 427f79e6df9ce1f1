package com.belrito.android.common.module;

/**
 * Answers the licence checks. This build carries no licence, so every licensed feature is
 * refused.
 */
public class LicenseManager {

    private static final LicenseManager instance = new LicenseManager();

    public static LicenseManager getInstance() {
        return instance;
    }

    public boolean canCall() {
        return false;
    }

    public boolean isVideoLicensed() {
        return false;
    }

    public boolean isChatLicensed() {
        return false;
    }

    public boolean isScreenSharingLicensed() {
        return false;
    }

    public boolean isEnhancedCallogsLicensed() {
        return false;
    }
}
