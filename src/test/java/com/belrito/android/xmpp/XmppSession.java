package com.belrito.android.xmpp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.stubs.VysperServer;
import com.belrito.xmpp.android.extended.Addressbook;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.PrivateDataManager;
import org.robolectric.Robolectric;

/**
 * The XMPP server stand-in of one test, with the app signed in to it.
 */
public class XmppSession {

    private final VysperServer server;

    public XmppSession() throws Exception {
        resetChats();
        server = VysperServer.launch();
        try {
            final ClientCommonApplication app = ClientCommonApplication.getInstance();
            app.getUCConfiguration().set("xmpp.port", String.valueOf(server.getPort()));
            app.signIn();
            waitFor(() -> app.getXmppContactManager().getAddressbook().canUploadAddressBook());
        } catch (Throwable e) {
            stop();
            throw e;
        }
    }

    /**
     * Disconnects the app and ends the server.
     */
    public void stop() throws InterruptedException {
        XMPPConnection connection = ClientCommonApplication.getInstance().getXmppManager().getConnection();
        if (connection != null) {
            connection.disconnect();
        }
        server.stop();
    }

    /**
     * Another session on the server, as user "name" (password "name-secret").
     */
    public XMPPConnection login(String name) throws Exception {
        XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", server.getPort(),
                "example.com"));
        connection.connect();
        connection.login(name, name + "-secret");
        return connection;
    }

    /**
     * The address book the server holds for the app's user.
     */
    public Addressbook storedBook() throws Exception {
        XMPPConnection connection = login("alice");
        try {
            return (Addressbook) new PrivateDataManager(connection).getPrivateData(Addressbook.ELEMENT, Addressbook.NAMESPACE);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Builds the main screen and opens the card of the nth contacts-tab row with that name.
     */
    public static MainActivity openContact(String name, int nth) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_contacts).performClick();
        ListView list = (ListView) main.findViewById(R.id.contacts_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i)) && nth-- == 0) {
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return main;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Forgets the chats of earlier tests: the chat manager is a singleton of the whole test run.
     */
    public static void resetChats() throws Exception {
        Field instance = MockMSRPChatManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * A connection that only claims to be connected: enough for a MultiUserChat to register its
     * listeners.
     */
    public static XMPPConnection connectionStub() {
        return new XMPPConnection("example.com") {
            @Override
            public boolean isConnected() {
                return true;
            }
        };
    }

    /**
     * Runs the main looper until the condition holds (at most 30 s).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
