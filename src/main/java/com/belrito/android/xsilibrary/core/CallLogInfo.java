/*
 * Holds one call log entry built from a server answer; every field but the display name is fixed
 * at construction, and the type code decides which one of isMissed, isReceived and isPlaced is
 * true.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * One call log entry. The type is a filter code: 32 missed, 64 received, 128 placed.
 */
public class CallLogInfo implements Serializable {

    /**
     * These codes also serve as the type filter values; a type outside them makes all three
     * is-methods return false.
     */
    public static final int MISSED = 32;
    public static final int RECEIVED = 64;
    public static final int PLACED = 128;

    private final boolean enhanced;
    private final String id;
    private final int type;
    /**
     * Not final: setEnhancedName can replace the server's name after construction.
     */
    private String enhancedName;
    private final String enhancedNumber;
    private final Date time;
    /**
     * Ready-made duration text, kept as given; may be null.
     */
    private final String callDuration;
    private final boolean huntGroup;
    private final String redirectingName;

    public CallLogInfo(boolean enhanced, String id, int type, String name, String number, Date time,
            String callDuration, boolean huntGroup, String redirectingName) {
        this.enhanced = enhanced;
        this.id = id;
        this.type = type;
        this.enhancedName = name;
        this.enhancedNumber = number;
        this.time = time;
        this.callDuration = callDuration;
        this.huntGroup = huntGroup;
        this.redirectingName = redirectingName;
    }

    public String getId() {
        return id;
    }

    public String getEnhancedName() {
        return enhancedName;
    }

    public void setEnhancedName(String enhancedName) {
        this.enhancedName = enhancedName;
    }

    public String getEnhancedNumber() {
        return enhancedNumber;
    }

    public Date getTime() {
        return time;
    }

    public boolean isMissed() {
        return type == MISSED;
    }

    public boolean isReceived() {
        return type == RECEIVED;
    }

    public boolean isPlaced() {
        return type == PLACED;
    }

    public boolean isEnhanced() {
        return enhanced;
    }

    public boolean isHuntGroup() {
        return huntGroup;
    }

    public String getRedirectingName() {
        return redirectingName;
    }

    public String getCallDuration() {
        return callDuration;
    }

    // The server's call log id names the entry.
    @Override
    public boolean equals(Object o) {
        // Entries are equal when both enhanced flags and ids match, so a basic and an enhanced
        // entry with the same id differ, and two entries with null ids and the same flag compare
        // equal.
        return o instanceof CallLogInfo && enhanced == ((CallLogInfo) o).enhanced && Objects.equals(id, ((CallLogInfo) o).id);
    }

    @Override
    public int hashCode() {
        // Hashing the id alone stays consistent with equals, since equal entries always share an
        // id.
        return Objects.hashCode(id);
    }
}
