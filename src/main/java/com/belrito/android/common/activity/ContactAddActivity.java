/*
 * onCreate fills the two fields from the intent extras. Save first checks that the address book
 * can be uploaded, then builds an ExtendedContact and runs a ContactTask with this activity as its
 * success listener. The form closes only when that listener fires, so it stays open if the save
 * never succeeds. Cancel closes it at once.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.belrito.android.common.task.ContactTask;
import com.belrito.android.common.view.listener.OnContactAddListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.xmpp.android.extended.ExtendedContact;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * A form for a new address book entry, filled in from the "extra_name" and "extra_number" extras;
 * Save stores the entry on the server and closes the form.
 */
public class ContactAddActivity extends FragmentActivity implements View.OnClickListener, OnContactAddListener {

    private EditText name;
    private EditText number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_add_activity);
        name = (EditText) findViewById(R.id.contact_add_name);
        number = (EditText) findViewById(R.id.contact_add_number);
        name.setText(getIntent().getStringExtra("extra_name"));
        number.setText(getIntent().getStringExtra("extra_number"));
        findViewById(R.id.contact_add_save).setOnClickListener(this);
        findViewById(R.id.contact_add_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the save and cancel buttons use this listener, so any click that is not cancel
        // counts as save.
        if (v.getId() == R.id.contact_add_cancel) {
            finish();
            return;
        }
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // When the address book cannot be uploaded, a toast explains why and the form stays open
        // with its input kept.
        if (!app.getXmppContactManager().getAddressbook().canUploadAddressBook()) {
            BackgroundToast.show(app, app.getString(R.string.address_book_schema_error));
            return;
        }
        ExtendedContact contact = new ExtendedContact();
        contact.setName(name.getText().toString().trim());
        // The number is optional: a blank number gives a contact with no phone. The name is stored
        // trimmed and may be empty.
        if (number.getText().toString().trim().length() > 0) {
            contact.createWorkPhone(number.getText().toString().trim());
        }
        ContactTask task = new ContactTask(this, contact);
        task.setOnContactAddSuccessListener(this);
        task.execute();
    }

    @Override
    public void onContactSuccessfullyAdded() {
        // The form closes only from this callback, after the task reports success.
        finish();
    }
}
