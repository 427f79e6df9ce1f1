package com.belrito.xmpp.android.core.util;

import android.text.TextUtils;

/**
 * The data of a "My Room" call: the bridge, the room on it and the number that dials the bridge.
 */
public class RoomBridgeData {

    private String confType;
    private String bridgeId;
    private String roomId;
    private String number;

    public void setConfType(String confType) {
        this.confType = confType;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** The bridge number with the room as a parameter, e.g. "5550100;roomid=7". */
    public String getConferenceNumber() {
        return TextUtils.isEmpty(roomId) ? number : number + ";roomid=" + roomId;
    }
}
