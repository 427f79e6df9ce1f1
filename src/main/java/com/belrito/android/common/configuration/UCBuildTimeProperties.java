package com.belrito.android.common.configuration;

/**
 * Flags fixed when the app is built.
 */
public class UCBuildTimeProperties {

    /** Tablets place emergency calls over VoIP even when the cellular network could take them. */
    public static final boolean ALWAYS_USE_VOIP_FOR_EMERGENCY_CALLS_ON_TABLET = true;
}
