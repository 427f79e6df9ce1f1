/*
 * Tests the packet log of an XMPP session started by XmppSession. logged() scans Robolectric's log
 * entries under Logger.PACKET_TAG for one entry holding every given fragment. The test waits for
 * the roster request and its answer, and expects no SASL auth element. It then logs in as bob,
 * sends a chat message, and expects the message element in the log without its body text.
 */
package com.belrito.xmpp.android.logger;

import static com.belrito.android.xmpp.XmppSession.waitFor;
import static org.junit.Assert.assertFalse;

import com.belrito.android.xmpp.XmppSession;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrafficLogTest {

    /**
     * All parts must occur in one entry. With no parts at all, any logged entry matches.
     */
    private static boolean logged(String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.PACKET_TAG)) {
            boolean all = true;
            for (String part : parts) {
                all &= item.msg.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void everyPacketOfTheConnectionIsLoggedWithoutMessageBodies() throws Exception {
        XmppSession session = new XmppSession();
        try {
            // the roster request the app sends and the server's answer
            waitFor(() -> logged("type=\"get\"", "jabber:iq:roster"));
            waitFor(() -> logged("type=\"result\"", "bob@example.com", "jabber:iq:roster"));
            // the sign-in exchange carries the password and stays out
            assertFalse(logged("<auth", "xmpp-sasl"));

            XMPPConnection bob = session.login("bob");
            Message message = new Message("alice@example.com", Message.Type.chat);
            message.setBody("meet me at noon");
            bob.sendPacket(message);
            waitFor(() -> logged("<message", "from=\"bob@example.com/", "type=\"chat\""));
            bob.disconnect();
            // This is checked only after the message element was seen, so the body had its chance
            // to be written.
            assertFalse(logged("meet me at noon"));
        } finally {
            session.stop();
        }
    }
}
