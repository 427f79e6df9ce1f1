package com.belrito.android.xsilibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.stubs.PhonebookProvider;
import com.belrito.stubs.XsiServer;

import java.io.File;
import java.net.ServerSocket;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Signs in through the URL dialog against the XSI stand-in, with "Dora Diaz" in the phonebook. */
public abstract class XsiSession {

    protected XsiServer xsi;
    protected PhonebookProvider phonebook;
    protected MainActivity activity;
    protected ClientCommonApplication app;
    /** The list whose rows openCard opens. */
    protected ListView list;

    @Before
    public void signIn() throws Exception {
        xsi = new XsiServer(0, new File("stubs/host/data/xsi.xml"));
        app = ClientCommonApplication.getInstance();
        phonebook = PhonebookProvider.register();
        phonebook.addPhone(phonebook.addContact("Dora Diaz", null), "+15550199", Phone.TYPE_MOBILE);
        activity = startApp();
        enterInDialog("http://127.0.0.1:" + xsi.getPort());
    }

    @After
    public void stopServer() {
        xsi.stop();
    }

    /** A fresh start; XMPP points at a port nobody listens on, so no server on this machine joins in. */
    public static MainActivity startApp() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            ClientCommonApplication.getInstance().getUCConfiguration().set("xmpp.port", String.valueOf(socket.getLocalPort()));
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Types the text into the latest input dialog and presses OK. */
    public static Dialog enterInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout fields = (LinearLayout) ((FrameLayout) dialog.findViewById(R.id.dialog_content)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText(text);
        dialog.findViewById(R.id.dialog_positive).performClick();
        idle();
        return dialog;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected View openCard(int position) {
        list.performItemClick(row(list, position), position, position);
        idle();
        return activity.findViewById(R.id.card_container);
    }

    /**
     * The system's restart of a process it ended: the activity comes back from its saved state in
     * an app that is not signed in. Returns the open card's container.
     */
    protected View restoreProcess() {
        Bundle state = new Bundle();
        ReflectionHelpers.callInstanceMethod(android.app.Activity.class, activity, "performSaveInstanceState",
                ClassParameter.from(Bundle.class, state));
        ReflectionHelpers.setField(app, "loggedIn", false);
        activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        return activity.findViewById(R.id.card_container);
    }

    protected Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }
}
