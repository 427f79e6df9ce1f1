/*
 * onCreate puts both extras, read as CharSequence, into the two text views; a missing extra is
 * null, which a TextView shows as empty text.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.belrito.android.R;

/**
 * Shows a contact's whole status text ("extra_contact_status") under the contact's name
 * ("extra_contact_name").
 */
public class ExpandedIMStatusActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expanded_im_status_activity);
        ((TextView) findViewById(R.id.expanded_status_name)).setText(getIntent().getCharSequenceExtra("extra_contact_name"));
        ((TextView) findViewById(R.id.expanded_status_text)).setText(getIntent().getCharSequenceExtra("extra_contact_status"));
    }
}
