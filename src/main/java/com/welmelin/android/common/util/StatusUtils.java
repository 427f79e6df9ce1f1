/*
 * Holds status, presence and subscription string constants and converts between presence strings,
 * Smack presence modes and the numeric presence codes used by ResUtils. getContactStatus turns a
 * self-presence string into a code, getXmppUserPresenceState turns an XMPP status plus mode
 * ordinal into one, and isSupportedPriority checks a code against the known list. String matching
 * is case-insensitive except for the "unavailable" check in getXmppUserPresenceState.
 */
package com.welmelin.android.common.util;

import android.text.TextUtils;

import com.belrito.android.xmpp.XMPPContact;

import org.jivesoftware.smack.packet.Presence;

public class StatusUtils
{
    public static final String CONTACT_STATUS_ONLINE = "unknown";
    public static final String CONTACT_STATUS_AVAILABLE = "available";
    public static final String CONTACT_STATUS_AWAY = "away";
    public static final String CONTACT_STATUS_BUSY = "busy";
    public static final String CONTACT_STATUS_APPEAR = "appear";
    public static final String CONTACT_STATUS_UNSUBSCRIBED = "unsubscribed";
    public static final String CONTACT_STATUS_INVISIBLE = "invisible";
    public static final String CONTACT_STATUS_OFFLINE = "offline";
    public static final String CUSTOM_PRESENCE_NOACTION = "noaction";
    public static final String CUSTOM_PRESENCE_SILENTALERT = "silentalert";
    public static final String CUSTOM_PRESENCE_CLEAR = "clear";
    public static final String CUSTOM_PRESENCE_FORWARDTONUMBER = "forwardtonumber";
    public static final String CUSTOM_PRESENCE_FORWARDTOVOICE = "forwardtovoice";

    public static final String CONTACT_XMPPSTATUS_ONLINE = "available";
    public static final String CONTACT_XMPPSTATUS_AWAY = "away";
    public static final String CONTACT_XMPPSTATUS_UNAVAILABLE = "unavailable";
    public static final String CONTACT_XMPPSTATUS_DO_NOT_DISTURB = "dnd";
    public static final String CONTACT_XMPPSTATUS_CHAT = "chat";
    public static final String CONTACT_XMPPSTATUS_UNSUBSCRIBED = "unsubscribed";
    public static final String CONTACT_XMPPSTATUS_XA = "xa";
    public static final String CONTACT_XMPPSUBSCRIPTION_UNSUBSCRIBE = "unsubscribe";
    public static final String CONTACT_XMPPSUBSCRIPTION_UNSUBSCRIBED = "unsubscribed";
    public static final String CONTACT_XMPPSUBSCRIPTION_SUBSCRIBE = "subscribe";
    public static final String CONTACT_XMPPSUBSCRIPTION_SUBSCRIBED = "subscribed";
    
    /**
     * All eight entries are matched by ResUtils.getStatusResId(String), so each yields a non-zero
     * icon.
     */
    public static final String[] CONTACT_STATUS_ARRAY = {
        CONTACT_STATUS_ONLINE,
        CONTACT_STATUS_BUSY,
        CONTACT_STATUS_AWAY,
        CONTACT_STATUS_INVISIBLE,
        CONTACT_STATUS_APPEAR,
        CONTACT_XMPPSTATUS_XA,
        CONTACT_XMPPSTATUS_DO_NOT_DISTURB,
        CONTACT_XMPPSTATUS_CHAT,
    };

    /**
     * Lists the known numeric presence codes, highest first. Codes come in pairs like 110/108 that
     * share an icon and a label in ResUtils. -5 is handled by the ResUtils tables but is absent
     * here, so isSupportedPriority(-5) returns false.
     */
    public static final int[] CONTACT_STATUS_PRIORITY_ARRAY = {
        110, // Do not disturb
        108,
        100, // Busy
        98,
        80,  // Busy in call
        78,
        60,  // Busy at meeting
        58,
        0,   // Available
        -10, // At mobile phone
        -20, // At Work
        -30, // Stepped Out
        -75, // Offline call
        -100,// On mobile away
        -500 // Invisible
    };

    /**
     * Null, empty or "unavailable" gives PRESENCE_NONE, "unknown" gives 0, "away" gives -30, and
     * "busy" or "dnd" gives 100. Any other string, "available" included, keeps the initial
     * PRESENCE_NONE.
     */
    public static int getContactStatus(String selfPresence)
    {
        int priority = XMPPContact.PRESENCE_NONE;

        if (TextUtils.isEmpty(selfPresence) || selfPresence.equalsIgnoreCase(CONTACT_XMPPSTATUS_UNAVAILABLE)) priority = XMPPContact.PRESENCE_NONE;
        else if (selfPresence.equalsIgnoreCase(CONTACT_STATUS_ONLINE)) priority = 0; // Available
        else if (selfPresence.equalsIgnoreCase(CONTACT_STATUS_AWAY)) priority = -30; // Stepped Out
        else if (selfPresence.equalsIgnoreCase(CONTACT_STATUS_BUSY) || selfPresence.equalsIgnoreCase(CONTACT_XMPPSTATUS_DO_NOT_DISTURB)) priority = 100; // Busy
        return priority;
    }

    /**
     * Scans all 15 known codes one by one; the order of the array does not matter here.
     */
    public static boolean isSupportedPriority(int selfPresencePriority)
    {
        int len = CONTACT_STATUS_PRIORITY_ARRAY.length;
        for(int i = 0; i < len; i++)
        {
            if (selfPresencePriority == CONTACT_STATUS_PRIORITY_ARRAY[i]) return true;
        }
        return false;
    }

    /**
     * A non-empty status other than exactly "unavailable" (case-sensitive here) is converted from
     * the mode; otherwise the user has no presence. For example, status "available" with the dnd
     * ordinal returns 100.
     */
    public static int getXmppUserPresenceState(String status, int mode)
    {
        if(!TextUtils.isEmpty(status) && !status.equals(CONTACT_XMPPSTATUS_UNAVAILABLE))
        {
            return getPresenceState(mode);
        }
        else
        {
            return XMPPContact.PRESENCE_NONE;
        }
    }
    
    /**
     * mode must be an ordinal of Smack's Presence.Mode enum. away and xa give -30, dnd gives 100,
     * and any other mode, such as available or chat, gives 0.
     */
    private static int getPresenceState(int mode) 
    {
        int result = 0;
        if(mode == Presence.Mode.away.ordinal() || mode == Presence.Mode.xa.ordinal()) 
        {
            result = -30;
        } 
        else if(mode == Presence.Mode.dnd.ordinal())
        {
            result = 100;
        }
        return result;
    }

    /**
     * A null or empty status also counts as invisible.
     */
    public static boolean isContactInvisible(String status)
    {
        return TextUtils.isEmpty(status) || status.equalsIgnoreCase(CONTACT_STATUS_INVISIBLE);
    }

    public static boolean isContactNoMood(String mood)
    {
        return TextUtils.isEmpty(mood)
            || mood.equalsIgnoreCase("none");
    }

    /**
     * A null, empty or "none" mood becomes "unknown", the CONTACT_STATUS_ONLINE value, which
     * ResUtils.getStatusResId(String) shows as available.
     */
    public static String getContactMoodPresence(String mood)
    {
        if (TextUtils.isEmpty(mood)
            || mood.equalsIgnoreCase("none"))
            return "unknown";
        else
            return mood;
    }
}
