/*
 * Runs one Robolectric test that starts XsiServer and VysperServer, seeds the phonebook through
 * PhonebookProvider, and then builds MainActivity. It waits for the main looper, fills the latest
 * dialog's first field with a URL built from the XSI server's port and presses its positive
 * button. It then waits until the call log list has rows. printTexts walks the view tree
 * depth-first to print what is visible, and save lays the views out into a fixed-size bitmap. The
 * finally block closes the app's XMPP connection before stopping either server, so the client is
 * not left talking to a stopped server.
 */
package com.belrito.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.stubs.PhonebookProvider;
import com.belrito.stubs.VysperServer;
import com.belrito.stubs.XsiServer;

import java.io.File;
import java.io.FileOutputStream;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric against the XSI, XMPP and phonebook stand-ins, prints the texts
 * of the first screen (the server URL dialog) and of the main screen after signing in, and writes
 * a screenshot of each to target/. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The port argument here is 0, and the URL typed into the dialog later is built from
        // getPort(), not from this argument.
        XsiServer xsi = new XsiServer(0, new File("stubs/host/data/xsi.xml"));
        VysperServer xmpp = VysperServer.launch();
        try {
            // The XMPP port goes into the app configuration before the activity exists, so the
            // sign-in started from the dialog uses this VysperServer.
            ClientCommonApplication.getInstance().getUCConfiguration().set("xmpp.port", String.valueOf(xmpp.getPort()));
            PhonebookProvider phonebook = PhonebookProvider.register();
            // Adds one contact with one mobile number, so the phonebook has an entry when the app
            // reads it.
            phonebook.addPhone(phonebook.addContact("Dora Diaz", null), "+15550199", Phone.TYPE_MOBILE);

            // setup() drives the activity through create, start and resume before it is returned.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Runs whatever the first screen posted to the main looper, so the dialog read next
            // already exists.
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("== First screen");
            printTexts(dialog.getWindow().getDecorView());
            // The activity's decor view is drawn as the background and the dialog's decor view is
            // drawn over it.
            save(activity.getWindow().getDecorView(), dialog.getWindow().getDecorView(), "target/start-1-login.png");

            // Takes the first child of the dialog content's first child as the URL field; if that
            // layout changes, these casts throw ClassCastException.
            LinearLayout fields = (LinearLayout) ((FrameLayout) dialog.findViewById(R.id.dialog_content)).getChildAt(0);
            ((EditText) fields.getChildAt(0)).setText("http://127.0.0.1:" + xsi.getPort());
            dialog.findViewById(R.id.dialog_positive).performClick();
            ListView calls = (ListView) activity.findViewById(R.id.callloglist);
            // Makes at most 100 rounds of a 100 ms sleep followed by idle(), so about 10 seconds
            // in all. The sleep gives background requests time to answer, and idle() runs the UI
            // work they posted. The loop stops as soon as the list has an adapter with rows. If
            // time runs out, the test goes on and prints whatever shows.
            for (int i = 0; i < 100 && (calls.getAdapter() == null || calls.getAdapter().isEmpty()); i++) {
                Thread.sleep(100);
                idle();
            }
            System.out.println("== Main screen after signing in");
            printTexts(activity.getWindow().getDecorView());
            save(activity.getWindow().getDecorView(), null, "target/start-2-main.png");
        } finally {
            XMPPConnection connection = ClientCommonApplication.getInstance().getXmppManager().getConnection();
            // The connection is null when sign-in never reached XMPP, for example when the loop
            // above timed out early.
            if (connection != null) {
                connection.disconnect();
            }
            xmpp.stop();
            xsi.stop();
        }
    }

    private static void idle() {
        // Runs every task currently due on the main looper in the calling thread; delayed tasks
        // that are not yet due stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View view) {
        // A GONE or INVISIBLE view is skipped together with its whole subtree, so text inside
        // hidden containers is never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead. A view whose text and hint are both empty
            // prints nothing. EditText and Button are TextViews, so they are printed too.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in index order, so the printed order follows the layout order.
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /**
     * Draws the activity and, when given, the dialog centred over it.
     */
    private static void save(View screen, View dialog, String file) throws Exception {
        int width = 480;
        int height = 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(screen, canvas, width, height, View.MeasureSpec.EXACTLY);
        if (dialog != null) {
            // Alpha 0x80 is about half of 0xFF, so the activity beneath stays visible at roughly
            // half brightness.
            canvas.drawARGB(0x80, 0, 0, 0);
            // Offsets the dialog by 20 px from the left and by 800 / 4 = 200 px from the top. Its
            // width of 480 - 40 = 440 leaves 20 px on each side, so it is centred only
            // horizontally.
            canvas.translate(20, height / 4f);
            // AT_MOST lets the dialog take its own height, up to 800, rather than filling the
            // bitmap.
            draw(dialog, canvas, width - 40, height, View.MeasureSpec.AT_MOST);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private static void draw(View view, Canvas canvas, int width, int height, int heightMode) {
        // The width is always exact; heightMode decides whether the view fills the height or wraps
        // its content.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, heightMode));
        // The view is laid out at (0, 0); save moves it into place by translating the canvas, not
        // through these bounds.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);
    }
}
