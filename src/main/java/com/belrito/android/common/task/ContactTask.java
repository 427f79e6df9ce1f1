package com.belrito.android.common.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.belrito.android.common.view.listener.OnContactAddListener;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Adds a JID to the roster, or stores a new or edited address book entry on the server, behind a
 * progress dialog. Must be started on the main thread.
 */
public class ContactTask extends AsyncTask<Void, Void, Boolean> {

    private final Activity activity;
    private final String uri;
    private final String displayName;
    private final ExtendedContact contact;
    private ProgressDialog dialog;
    private OnContactAddListener onContactAddListener;

    /**
     * Adds the JID to the roster under the name (null: no name).
     */
    public ContactTask(Activity activity, String uri, String displayName) {
        this.activity = activity;
        this.uri = uri;
        this.displayName = displayName;
        this.contact = null;
    }

    /**
     * Puts the entry into the address book (replacing the one with its id) and stores the book.
     */
    public ContactTask(Activity activity, ExtendedContact contact) {
        this.activity = activity;
        this.uri = null;
        this.displayName = null;
        this.contact = contact;
    }

    public void setOnContactAddSuccessListener(OnContactAddListener listener) {
        this.onContactAddListener = listener;
    }

    @Override
    protected void onPreExecute() {
        dialog = ProgressDialog.show(activity, "", activity.getString(R.string.processing), true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        if (contact == null) {
            return app.getXmppManager().addRosterEntry(uri, displayName);
        }
        XMPPContactManager contactManager = app.getXmppContactManager();
        Addressbook addressbook = contactManager.getAddressbook();
        ExtendedContact old = addressbook.getContactById(contact.getId());
        addressbook.putContact(contact);
        if (!app.getXmppManager().uploadAddressbook(addressbook)) {
            // the book stays as it is on the server
            if (old != null) {
                addressbook.putContact(old);
            } else {
                addressbook.removeContact(contact);
            }
            return false;
        }
        contactManager.notifyContactChanged(contact);
        contactManager.notifyContactDataChanged();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        dismissDialog();
        if (!success) {
            Toast.makeText(activity, contact == null ? R.string.xmpp_add_failed : R.string.xmpp_save_failed,
                    Toast.LENGTH_SHORT).show();
        } else if (onContactAddListener != null) {
            onContactAddListener.onContactSuccessfullyAdded();
        }
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
