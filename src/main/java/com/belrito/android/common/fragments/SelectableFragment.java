package com.belrito.android.common.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.welmelin.android.common.util.ContextUtils;

/**
 * A detail card that tells the list which entry it shows, so the list can highlight it.
 */
public abstract class SelectableFragment extends Fragment {

    private SelectionListener selectionListener;

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void onSelectContact(ContactInfo contactInfo) {
        if (selectionListener != null) {
            selectionListener.onSelectContact(contactInfo);
        }
    }

    public void onSelectContact(AbstractContact contact) {
        if (selectionListener != null) {
            selectionListener.onSelectContact(contact);
        }
    }

    public void onRemoveContactSelection() {
        if (selectionListener != null) {
            selectionListener.onRemoveContactSelection();
        }
    }

    public void onSelectCallLog(CallLogInfo callLogInfo) {
        if (selectionListener != null) {
            selectionListener.onSelectCallLog(callLogInfo);
        }
    }

    public void onRemoveCallLogSelection() {
        if (selectionListener != null) {
            selectionListener.onRemoveCallLogSelection();
        }
    }

    /**
     * Hides the soft keyboard and parks the focus on the card's focus pool.
     */
    public void hideKeyboard() {
        View view = getView();
        if (getActivity() == null || view == null) {
            return;
        }
        ContextUtils.hideSoftInput(getActivity(), view);
        View focusPool = getFocusPool();
        if (focusPool != null) {
            focusPool.requestFocus();
        }
    }

    /**
     * The view that takes the focus when the keyboard is hidden, or null.
     */
    protected abstract View getFocusPool();

    public abstract void updateToolbar();
}
