/*
 * Collects call log entries as they are added, appending each to the full list and to the one list
 * matching its type, so every list keeps the order of the add calls.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The downloaded call logs, all of them and split by type, in server order (newest first).
 */
public class CallLogData {

    private final ArrayList<CallLogInfo> all = new ArrayList<CallLogInfo>();
    private final ArrayList<CallLogInfo> missed = new ArrayList<CallLogInfo>();
    private final ArrayList<CallLogInfo> received = new ArrayList<CallLogInfo>();
    private final ArrayList<CallLogInfo> placed = new ArrayList<CallLogInfo>();

    /**
     * An entry whose type is not missed, received or placed goes only into the full list.
     */
    public void add(CallLogInfo info) {
        all.add(info);
        if (info.isMissed()) {
            missed.add(info);
        } else if (info.isReceived()) {
            received.add(info);
        } else if (info.isPlaced()) {
            placed.add(info);
        }
    }

    /**
     * Returns the live list, not a copy, so callers' changes show here.
     */
    public ArrayList<CallLogInfo> getAllCallLogs() {
        return all;
    }

    public ArrayList<CallLogInfo> getMissedCallLogs() {
        return missed;
    }

    public ArrayList<CallLogInfo> getReceivedCallLogs() {
        return received;
    }

    public ArrayList<CallLogInfo> getPlacedCallLogs() {
        return placed;
    }
}
