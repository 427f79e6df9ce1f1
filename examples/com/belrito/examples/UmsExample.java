/*
 * Drives UmsManager against a UmsGateway on localhost through a fixed script. The steps are:
 * version check, device registration, two delivered messages read back as history, marking one
 * sender's messages read and then reading the change log, setting and reading presence, and
 * finally unregistering and reading history again. Every UmsManager call reports through the
 * shared callback, which queues its code, status and data. Each call is followed by exactly one
 * result(), which keeps calls and answers paired in order. The data of the latest answer is kept
 * in a field that the following lines cast to the list type they expect.
 */
package com.belrito.examples;

import com.belrito.rest.Settings;
import com.belrito.stubs.UmsGateway;
import com.belrito.ums.UmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** UmsManager against the UMS gateway stand-in: mvn -q test -Dtest=UmsExample */
@RunWith(RobolectricTestRunner.class)
public class UmsExample {
    /**
     * The callback may run on another thread; the blocking queue hands each answer to the test
     * thread in arrival order.
     */
    private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private Object data;
    /**
     * A single callback serves every request; the queued array is always code, status, data.
     */
    private final UmsManager.IGenericResult callback = (code, status, d) -> results.add(new Object[]{code, status, d});

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        UmsGateway gateway = new UmsGateway();
        Settings settings = new Settings();
        // The domain is host:port with no scheme, pointing at the gateway's local port.
        settings.setDomain("127.0.0.1:" + gateway.getPort());
        UmsManager ums = new UmsManager(settings);

        ums.getVersion(callback);
        System.out.println("version: " + result() + " " + data);
        ums.registerDevice("alice@example.com", "phone-1", "softphone", "android", "15", "1.0", "tok-1", callback);
        System.out.println("register alice@example.com on phone-1: " + result());

        // Both messages are delivered before getMessages, so the history read from 0 should hold
        // both of them.
        gateway.deliver("bob@example.com", "alice@example.com", "Lunch at noon?");
        gateway.deliver("carol@example.com", "alice@example.com", "Call me back");
        ums.getMessages("phone-1", 0, callback);
        System.out.println("history since 0: " + result());
        List<UmsManager.Message> history = (List<UmsManager.Message>) data;
        print(history);

        ums.markMessagesAsRead("phone-1", "bob@example.com", callback);
        System.out.println("mark read from bob: " + result());
        // Uses the last history entry's latest timestamp as the starting point. The history must
        // be non-empty here, or get(size - 1) throws.
        ums.getMessageChangeLog("phone-1", history.get(history.size() - 1).getLatestTimestamp(), callback);
        System.out.println("change log since then: " + result());
        print((List<UmsManager.Message>) data);

        UmsManager.Presence presence = new UmsManager.Presence();
        presence.m_jid = "alice@example.com";
        presence.m_show = "dnd";
        presence.m_priority = 5;
        presence.m_text = "In a meeting";
        ums.setPresence("phone-1", presence, callback);
        System.out.println("set presence: " + result());
        // Asks for the presence just set for alice together with a JID whose presence this script
        // never set.
        ums.getPresence(Arrays.asList("alice@example.com", "dave@example.com"), callback);
        System.out.println("get presence: " + result());
        for (UmsManager.Presence p : (List<UmsManager.Presence>) data)
            System.out.println("  " + p.m_jid + " " + p.m_show + " pri " + p.m_priority + (p.m_text == null ? "" : " \"" + p.m_text + "\""));

        ums.unregisterDevice("alice@example.com", "phone-1", callback);
        System.out.println("unregister: " + result());
        // Reads the history again after unregistering, to show how the gateway answers for a
        // device that is no longer registered.
        ums.getMessages("phone-1", 0, callback);
        System.out.println("history after unregister: " + result());
        gateway.stop();
    }

    /** Code and status of the next answer; its data goes to the data field. */
    private String result() throws InterruptedException {
        // Waits at most 10 seconds. Without an answer, poll returns null and the next line throws
        // NullPointerException, which ends the test.
        Object[] r = results.poll(10, TimeUnit.SECONDS);
        data = r[2];
        // The status arrives as an untyped array element and is cast back here to read its type,
        // code and message.
        UmsManager.Status s = (UmsManager.Status) r[1];
        return "code " + r[0] + ", " + s.m_type + " " + s.m_code + " " + s.m_message;
    }

    private static void print(List<UmsManager.Message> messages) {
        for (UmsManager.Message m : messages)
            System.out.println("  " + m.m_msgid + " " + m.m_from + " -> " + m.m_to + " \"" + m.m_body
                    + "\" read=" + m.m_read + " sender=" + m.m_isSender);
    }
}
