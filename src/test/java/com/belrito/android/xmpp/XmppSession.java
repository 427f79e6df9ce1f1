package com.belrito.android.xmpp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrito.stubs.VysperServer;
import com.belrito.xmpp.android.extended.Addressbook;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.PrivateDataManager;

/**
 * The XMPP server stand-in of one test, with the app signed in to it.
 */
public class XmppSession {

    private final Process server;
    private final int port;

    public XmppSession() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = VysperServer.launch(port);
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        app.getUCConfiguration().set("xmpp.port", String.valueOf(port));
        app.signIn();
        waitFor(() -> app.getXmppContactManager().getAddressbook().canUploadAddressBook());
    }

    public void stop() {
        server.destroy();
    }

    /**
     * Another session on the server, as user "name" (password "name-secret").
     */
    public XMPPConnection login(String name) throws Exception {
        ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1", port, "example.com");
        cc.setSelfSignedCertificateEnabled(true);
        cc.setVerifyChainEnabled(false);
        cc.setVerifyRootCAEnabled(false);
        cc.setNotMatchingDomainCheckEnabled(false);
        XMPPConnection connection = new XMPPConnection(cc);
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
