package com.belrito.android.xsilibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.stubs.PhonebookProvider;
import com.belrito.stubs.XsiServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Signs in through the URL dialog against the XSI stand-in, with "Dora Diaz" in the phonebook. */
public abstract class XsiSession {

    protected XsiServer xsi;
    protected PhonebookProvider phonebook;
    protected MainActivity activity;
    protected ClientCommonApplication app;

    @Before
    public void signIn() throws Exception {
        xsi = new XsiServer(0, new File("stubs/host/data/xsi.xml"));
        app = ClientCommonApplication.getInstance();
        phonebook = PhonebookProvider.register();
        phonebook.addPhone(phonebook.addContact("Dora Diaz", null), "+15550199", Phone.TYPE_MOBILE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout fields = (LinearLayout) ((FrameLayout) dialog.findViewById(R.id.dialog_content)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("http://127.0.0.1:" + xsi.getPort());
        dialog.findViewById(R.id.dialog_positive).performClick();
    }

    @After
    public void stopServer() {
        xsi.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (worker threads post their results to it). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }
}
