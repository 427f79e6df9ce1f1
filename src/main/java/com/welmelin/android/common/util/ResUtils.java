/*
 * Maps contact status values to drawable icons and localized labels, and resolves "@type/name"
 * references to resource ids. String statuses go through getStatusResId(String). Numeric presence
 * codes such as 110, 0 or -30 go through parallel switch tables in getStatusResId(int),
 * getStatusActionResId, getPresenceId and getXMPPStatusText(Context, int), each of which groups
 * codes in pairs like 110/108 onto one result. populateXMPPStatusResId combines these for an
 * ImageView, reading connection state and the contact manager from the shared
 * ClientCommonApplication instance. The numeric tables must stay in step with each other and with
 * the code list in StatusUtils.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import com.belrito.android.xmpp.XMPPContact;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ResUtils
{
    /**
     * Compares status case-insensitively against the StatusUtils string constants and returns the
     * matching drawable, or 0 when nothing matches. status must not be null because
     * equalsIgnoreCase is called on it. Several values share an icon: "invisible", "offline",
     * "unavailable" and "appear" all give status_offline, and "xa" and "dnd" give status_busy.
     * Since CONTACT_STATUS_ONLINE is "unknown", that string maps to status_available.
     */
    public static int getStatusResId(String status)
    {
        int icon = R.drawable.status_available;

        if (status.equalsIgnoreCase(StatusUtils.CONTACT_STATUS_ONLINE))
        {
            icon = R.drawable.status_available;
        }
        else if (status.equalsIgnoreCase(StatusUtils.CONTACT_STATUS_AWAY))
        {
            icon = R.drawable.status_away;
        }
        else if (status.equalsIgnoreCase(StatusUtils.CONTACT_STATUS_BUSY))
        {
            icon = R.drawable.status_busy;
        }
        else if (status.equalsIgnoreCase(StatusUtils.CONTACT_STATUS_INVISIBLE))
        {
            icon = R.drawable.status_offline;
        }
        else if (status.equalsIgnoreCase(StatusUtils.CONTACT_STATUS_OFFLINE) ||
                 status.equalsIgnoreCase(StatusUtils.CONTACT_XMPPSTATUS_UNAVAILABLE))
        {
            icon = R.drawable.status_offline;
        }
        else if (status.equalsIgnoreCase(StatusUtils.CONTACT_STATUS_APPEAR))
        {
            icon = R.drawable.status_offline;
        }
        else if (status.equalsIgnoreCase(StatusUtils.CONTACT_XMPPSTATUS_ONLINE))
        {
            icon = R.drawable.status_available;
        }
        else if (status.equalsIgnoreCase(StatusUtils.CONTACT_XMPPSTATUS_XA))
        {
            icon = R.drawable.status_busy;
        }
        else if (status.equalsIgnoreCase(StatusUtils.CONTACT_XMPPSTATUS_DO_NOT_DISTURB))
        {
            icon = R.drawable.status_busy;
        }
        else if (status.equalsIgnoreCase(StatusUtils.CONTACT_XMPPSTATUS_CHAT))
        {
            icon = R.drawable.status_available;
        }
        else
        {
            // unsupported status: no icon
            icon = 0;
        }

        return icon;
    }
    
    public static String getResourceText(Context context, String keyName)
    {
        String valueName;
        int id = getResourceId(context, keyName);
        if (id > 0)
        {
            valueName = context.getString(id);
        }
        else
        {
            valueName = keyName;
        }
        return valueName;
    }

    // resolves references of the form "@type/name"
    public static int getResourceId(Context context, String name)
    {
        // Anything that is not a well-formed reference returns 0, which getResourceText treats as
        // not found. Resources.getIdentifier also returns 0 for an unknown name.
        int result = 0;
        if (name == null)
            return result;
        // A lone "@" is rejected here, before the prefix is stripped.
        if (name.length() <= 1)
            return result;
        if (name.length() <= 0)
            return result;
        if (name.charAt(0) != '@')
            return result;
        name = name.substring(1);

        // After the '@' is stripped, "string/ok" splits into {"string","ok"}, the type and the
        // name. "a/b/c" gives three parts, and "string/" gives one because split drops trailing
        // empty strings, so both return 0.
        String parts[] = name.split("/");
        if (parts.length != 2)
            return result;

        Resources res = context.getResources();
        String pkg = context.getPackageName();

        // getIdentifier takes name, type and package in that order, hence parts[1] before
        // parts[0]. The lookup is limited to the app's own package.
        result = res.getIdentifier(parts[1], parts[0], pkg);

        return result;
    }

    /**
     * Maps a numeric presence code to its status icon, with each pair such as 60/58 or 100/98
     * sharing one drawable. Any code not listed, such as -500 or 1, falls to status_offline.
     */
    public static int getStatusResId(int contactStatus)
    {
        int iconId;

        switch(contactStatus)
        {
            case -5:
            case  0:iconId = R.drawable.status_available;           break;
            case 60:
            case 58:iconId = R.drawable.status_meeting;             break; // 'Busy at meeting'
            case 100:
            case 98:iconId = R.drawable.status_busy;                break;
            case 110:
            case 108:iconId = R.drawable.status_dnd;                break;
            case -10:iconId = R.drawable.status_on_mobile;          break; // 'At mobile phone'
            case 80:
            case 78:iconId = R.drawable.status_busy_in_call;        break; // 'Busy in call'
            case -75:iconId = R.drawable.status_offline_call;       break; // 'Offline call'
            case -20:iconId = R.drawable.status_desk;               break; // 'At Work'
            case -100:iconId =R.drawable.status_on_mobile_away;     break; // 'On mobile away'
            case -30:iconId = R.drawable.status_away;               break; // 'Stepped Out'
            default: iconId = R.drawable.status_offline;                   // Device Unreachable
        }
        return iconId;
    }
    
    /**
     * Uses the same code table as getStatusResId(int) but returns the action_ variant of each
     * icon, so a code added to one switch belongs in the other too.
     */
    public static int getStatusActionResId(int contactStatus)
    {
        int iconActionId;

        switch(contactStatus)
        {
            case -5:
            case  0:iconActionId = R.drawable.action_status_available;          break;
            case 60:
            case 58:iconActionId = R.drawable.action_status_meeting;            break;
            case 100:
            case 98:iconActionId = R.drawable.action_status_busy;               break;
            case 110:
            case 108:iconActionId = R.drawable.action_status_dnd;               break;
            case -10:iconActionId = R.drawable.action_status_on_mobile;         break;
            case 80:
            case 78:iconActionId = R.drawable.action_status_busy_in_call;       break;
            case -75:iconActionId = R.drawable.action_status_offline_call;      break;
            case -20:iconActionId = R.drawable.action_status_desk;              break; // 'At Work'
            case -100:iconActionId =R.drawable.action_status_on_mobile_away;    break; // 'On mobile away'
            case -30:iconActionId = R.drawable.action_status_away;              break; // 'Stepped Out'
            default: iconActionId = R.drawable.action_status_offline;                  // Device Unreachable
        }
        return iconActionId;
    }
    
    /**
     * Sets icon, visibility and accessibility text for a contact's presence. The checks run in
     * order: a null contact hides the view, a missing XMPP connection shows offline, and a pending
     * subscription shows the requested icon. Only a subscribed contact that the contact manager
     * still finds by URI gets its presence icon; any other contact is hidden.
     */
    public static void populateXMPPStatusResId(XMPPContact contact, ImageView view)
    {
        if(contact == null)
        {
            view.setVisibility(View.INVISIBLE);
            view.setContentDescription("");
            return;
        }
        
        // This is set before the branches so the pending and presence cases keep this text. The
        // disconnected branch overwrites it with the offline string.
        view.setContentDescription(getXMPPStatusText(ClientCommonApplication.getInstance(), contact));
        
        // Connection is checked before subscription, so a pending contact shows as offline while
        // XMPP is down.
        if(!ClientCommonApplication.getInstance().isXmppConnected())
        {
            // XMPP is not connected: show offline status
            view.setVisibility(View.VISIBLE);
            view.setImageResource(R.drawable.status_offline);
            view.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.offline));
            return;
        }
        if(contact.isSubscribeRequested())
        {
            // subscription request is pending
            view.setVisibility(View.VISIBLE);
            view.setImageResource(R.drawable.status_requested);
            return;
        }
        // presence is shown only for subscribed contacts known to the contact manager
        if(contact.isSubscribed() &&
            ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(contact.getUri()) != null)
        {
            int resId = getPresenceId(contact);

            view.setVisibility(View.VISIBLE);
            view.setImageResource(resId);
        }
        else
        {
            // This covers unsubscribed contacts and those the contact manager no longer lists; the
            // content description set above is left as it is.
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Applies the same mapping as getStatusResId(int) to the contact's current presence state, and
     * contact must not be null. For example, state 108 gives status_dnd, while an unlisted state
     * gives status_offline.
     */
    public static int getPresenceId(XMPPContact contact)
    {
        int result;
        switch (contact.getXmppPresenceState())
        {
            case  -5:
            case   0:result = R.drawable.status_available;           break;
            case 100:
            case  98:result = R.drawable.status_busy;                break;
            case 110:
            case 108:result = R.drawable.status_dnd;                 break;
            case  60:
            case  58:result = R.drawable.status_meeting;             break;
            case  -30:result = R.drawable.status_away;               break;
            case  80:
            case  78:result = R.drawable.status_busy_in_call;        break;
            case  -10:result = R.drawable.status_on_mobile;          break;
            case  -75:result = R.drawable.status_offline_call;       break;
            case  -100:result =R.drawable.status_on_mobile_away;     break;
            case  -20:result = R.drawable.status_desk;               break;
            default:  result = R.drawable.status_offline;                   // Device Unreachable
        }
        return result;
    }
    
    /**
     * A pending request reads as the pending string, and an unsubscribed contact gets an empty
     * string. Only subscribed contacts get a presence label. Unlike populateXMPPStatusResId, this
     * does not look at connection state.
     */
    public static String getXMPPStatusText(Context context, XMPPContact xmppContact)
    {
        if (xmppContact.isSubscribeRequested())
        {
            return context.getString(R.string.pending);
        }
        if (!xmppContact.isSubscribed())
        {
            return "";
        }
        else
        {
            return getXMPPStatusText(context, xmppContact.getXmppPresenceState());
        }
    }

    /**
     * Holds the label table for numeric presence codes, matching the icon tables plus -500. That
     * code gets its own invisible label, although the icon methods show it as offline.
     */
    static public String getXMPPStatusText(Context context, int xmppState)
    {
        String statusText;
        switch(xmppState)
        {
            case      -5:
            case       0:statusText = context.getString(R.string.available);       break;
            case      60:
            case      58:statusText = context.getString(R.string.meeting);         break; // 'Busy at meeting'
            case     100:
            case      98:statusText = context.getString(R.string.busy);            break;
            case     110:
            case     108:statusText = context.getString(R.string.dnd);             break;
            case     -10:statusText = context.getString(R.string.mobile);          break; // 'At mobile phone'
            case      80:
            case      78:statusText = context.getString(R.string.call);            break; // 'Busy in call'
            case     -75:statusText = context.getString(R.string.offline_call);    break; // 'Offline call'
            case     -20:statusText = context.getString(R.string.deskphone);       break; // 'At Work'
            case    -100:statusText = context.getString(R.string.mobile_away);     break; // 'On mobile away'
            case     -30:statusText = context.getString(R.string.away);            break; // 'Stepped Out'
            case    -500:statusText = context.getString(R.string.invisible);       break; // Invisible
            default: statusText = context.getString(R.string.offline);                   // Device Unreachable
        }
        return statusText;
    }
}
