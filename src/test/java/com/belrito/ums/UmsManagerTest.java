/*
 * Runs UmsManager against a local UmsGateway stub. Each test gets a fresh gateway and a manager
 * whose Settings domain points at the gateway's port. The shared callback pushes every answer onto
 * a blocking queue as code, status and data. answer() takes entries off that queue in arrival
 * order, so each accepted request needs its own answer() call before the next result can be read.
 * The first test takes a device through registration, history, read marks, presence and
 * unregistration. The second checks that bad arguments are refused and send nothing.
 */
package com.belrito.ums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrito.rest.IResultCallback;
import com.belrito.rest.Settings;
import com.belrito.stubs.UmsGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UmsManagerTest {
    private UmsGateway gateway;
    private UmsManager ums;
    /**
     * The callback fills this queue and the test thread drains it, so the test can block until an
     * answer arrives.
     */
    private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private final UmsManager.IGenericResult callback = (code, status, data) -> results.add(new Object[]{code, status, data});

    @Before
    public void setUp() throws Exception {
        gateway = new UmsGateway();
        Settings settings = new Settings();
        settings.setDomain("127.0.0.1:" + gateway.getPort());
        ums = new UmsManager(settings);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    /** Waits for the next answer, checks its code and returns its data. */
    private Object answer(int code) throws Exception {
        // poll gives null after ten seconds with no answer. r[0] then throws, which fails the test
        // instead of hanging it.
        Object[] r = results.poll(10, TimeUnit.SECONDS);
        assertEquals(code, r[0]);
        // The success code must come with status type "success", and every other code with
        // "error".
        assertEquals(code == IResultCallback.CODE_SUCESS ? "success" : "error", ((UmsManager.Status) r[1]).m_type);
        return r[2];
    }

    @Test
    @SuppressWarnings("unchecked")
    public void registrationMessagesReadMarksAndPresence() throws Exception {
        assertTrue(ums.getVersion(callback));
        assertEquals(UmsGateway.VERSION, answer(0));
        // The jid and device id contain spaces, and every later call depends on them reaching the
        // gateway intact.
        assertTrue(ums.registerDevice("al ice@example.com", "phone 1", "app", "android", "15", "1.0", null, callback));
        answer(0);
        // deliver returns the id of the new message, and that first delivery is expected at the
        // head of the history.
        String first = gateway.deliver("bob@example.com", "al ice@example.com", "Hi");
        gateway.deliver("carol@example.com", "al ice@example.com", "Yo");
        ums.getMessages("phone 1", 0, callback);
        List<UmsManager.Message> history = (List<UmsManager.Message>) answer(0);
        assertEquals(2, history.size());
        assertEquals(first, history.get(0).m_msgid);
        assertFalse(history.get(0).m_read);
        // This is the newest timestamp seen so far. The change log after it should list only
        // messages changed since.
        long seen = history.get(1).getLatestTimestamp();

        ums.markMessagesAsRead("phone 1", "bob@example.com", callback);
        answer(0);
        // Only bob's message was marked, so it is the one change after seen.
        ums.getMessageChangeLog("phone 1", seen, callback);
        List<UmsManager.Message> changed = (List<UmsManager.Message>) answer(0);
        assertEquals(1, changed.size());
        assertEquals("bob@example.com", changed.get(0).m_from);
        assertTrue(changed.get(0).m_read);
        // Blank ids mean "everything from anyone".
        ums.markMessagesAsRead("phone 1", Arrays.asList("", null), callback);
        answer(0);
        // Asking after bob's change leaves carol's message as the first change; the blank-id call
        // above marked it.
        ums.getMessageChangeLog("phone 1", changed.get(0).getLatestTimestamp(), callback);
        assertEquals("carol@example.com", ((List<UmsManager.Message>) answer(0)).get(0).m_from);

        UmsManager.Presence p = new UmsManager.Presence();
        p.m_jid = "al ice@example.com";
        p.m_show = "dnd";
        p.m_priority = 3;
        p.m_location = new UmsManager.Location();
        p.m_location.m_city = "Oslo";
        ums.setPresence("phone 1", p, callback);
        answer(0);
        // dave never set a presence, and he is expected back as unavailable with no location.
        ums.getPresence(Arrays.asList("al ice@example.com", "dave@example.com"), callback);
        List<UmsManager.Presence> users = (List<UmsManager.Presence>) answer(0);
        assertEquals("dnd", users.get(0).m_show);
        assertEquals("Oslo", users.get(0).m_location.m_city);
        assertEquals("unavailable", users.get(1).m_show);
        assertNull(users.get(1).m_location);

        ums.unregisterDevice("al ice@example.com", "phone 1", callback);
        answer(0);
        ums.getMessages("phone 1", 0, callback);
        // After unregistering, a history request for the device fails with the server error code,
        // yet its data is still an empty list.
        assertTrue(((List<?>) answer(IResultCallback.CODE_SERVER_ERROR)).isEmpty());
    }

    @Test
    public void invalidArgumentsAreNotSent() throws Exception {
        UmsManager.Presence noShow = new UmsManager.Presence();
        noShow.m_jid = "a@x";
        // Each refusal must come back false straight away: empty or null jid or device, a null
        // presence or one without a show value, and an empty jid list.
        assertFalse(ums.registerDevice("", "d", null, null, null, null, null, callback));
        assertFalse(ums.registerDevice("a@x", null, null, null, null, null, null, callback));
        assertFalse(ums.unregisterDevice(null, "d", callback));
        assertFalse(ums.getMessages("", 0, callback));
        assertFalse(ums.getMessageChangeLog(null, 0, callback));
        assertFalse(ums.markMessagesAsRead("", "a@x", callback));
        assertFalse(ums.setPresence("d", null, callback));
        assertFalse(ums.setPresence("d", noShow, callback));
        assertFalse(ums.getPresence(Collections.emptyList(), callback));
        // Requests run in order, so the next answer is the version's: none of the above called back.
        ums.getVersion(callback);
        assertEquals(UmsGateway.VERSION, answer(0));
        assertTrue(results.isEmpty());
    }
}
