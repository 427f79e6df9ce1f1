/*
 * A base for call-history tab views: a LinearLayout that also acts as a TabAdapter and listens for
 * language changes, context-menu creation and filter changes. It holds the Context, a
 * ThemedAlertDialog used as the context menu, a contact-card listener and a current state value.
 * Selection handling, option items and state switching are left to subclasses.
 */
package com.welmelin.android.common.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.common.listener.OnShowCallLogContactCardListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.view.listener.OnFilterChangeEventListener;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.welmelin.android.common.widget.ThemedAlertDialog;

public abstract class AbstractCallHistoryTab extends LinearLayout implements TabAdapter, OnLanguageChangedListener,
        View.OnCreateContextMenuListener, OnFilterChangeEventListener {

    /**
     * Command ids for contact actions, numbered 1000 to 1003.
     */
    public static final int CONTACT_COMMAND_CALL = 1000;

    public static final int CONTACT_COMMAND_VIDEO_CALL = 1001;

    public static final int CONTACT_COMMAND_CONTACT_CARD = 1002;

    public static final int CONTACT_COMMAND_DELETE_LOGS = 1003;

    /**
     * Values for currentState, which starts at STATE_DEFAULT.
     */
    protected static final int STATE_DEFAULT = 1;

    protected static final int STATE_INCALL_CONTACT_CHOOSER = 3;

    protected int currentState = STATE_DEFAULT;

    protected Context ctx;

    protected ThemedAlertDialog contextMenu;

    protected OnShowCallLogContactCardListener showContactCardListener;

    public AbstractCallHistoryTab(Context context) {
        super(context);
    }

    public AbstractCallHistoryTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True only while the dialog exists and is on screen, so dismissContextMenu does nothing
     * otherwise.
     */
    protected boolean hasContextMenu() {
        return contextMenu != null && contextMenu.isShowing();
    }

    protected void dismissContextMenu() {
        if (hasContextMenu()) {
            contextMenu.dismiss();
        }
    }

    /**
     * This method has no access modifier, so a concrete subclass must be in this package to
     * implement it.
     */
    abstract boolean onOptionsItemSelected(MenuItem item);

    public abstract void onSelection(CallLogInfo callLogInfo);

    public abstract void onRemoveSelection();

    public abstract void updateState(boolean contactChooserMode);

}
