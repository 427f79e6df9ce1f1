/*
 * Runs Manager.sendRequest against a local JDK HttpServer that echoes each request back as JSON.
 * It checks the Variant and result code handed to IResultCallback. Settings point the domain at
 * the server's port and set the service prefix "/api/". The callback queues each code and data
 * pair. The send helper waits up to 10 s for the first pair and gets null if none arrives.
 */
package com.belrito.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    private HttpServer server;
    private final Settings settings = new Settings();
    private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    /**
     * Each callback result is queued as a two-element array of code and data.
     */
    private final IResultCallback callback = (code, data) -> results.add(new Object[]{code, data});

    @Before
    public void setUp() throws Exception {
        // Answers /<status>/json[/slow] with the status and the request as JSON.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // "/api/200/json" splits into "", "api", "200", "json", so p[2] is the status to
            // answer; "/api/200/json/slow" has five parts and first sleeps 1 s.
            String[] p = ex.getRequestURI().getPath().split("/");
            if (p.length > 4) {
                try { Thread.sleep(1000); } catch (InterruptedException e) { }
            }
            // Echoes method, path, Authorization, X-Test and body; a missing header prints as
            // "null".
            String request = ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " "
                    + ex.getRequestHeaders().getFirst("Authorization") + " " + ex.getRequestHeaders().getFirst("X-Test")
                    + " " + new String(ex.getRequestBody().readAllBytes());
            // The echo is put into JSON without escaping, which works because the test texts hold
            // no quotes or backslashes.
            byte[] bytes = ("{\"q\":\"" + request + "\"}").getBytes();
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(Integer.parseInt(p[2]), bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        // Port 0 at creation lets the system pick a free port, read back here.
        settings.setDomain("127.0.0.1:" + server.getAddress().getPort());
        settings.setServices("/api/");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Object[] send(String path, String body, int method) throws Exception {
        // Each request also sends header X-Test: 1, which the echo reveals; sendRequest must
        // return true for a result to be awaited.
        assertTrue(new Manager(settings).sendRequest(path, Collections.singletonMap("X-Test", "1"), body, null,
                method, callback));
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void requestCarriesSettingsHeadersAndBody() throws Exception {
        settings.setUserName("alice");
        settings.setPassword("secret");
        Object[] r = send("/200/json", "hello", 4);
        assertEquals(IResultCallback.CODE_SUCESS, r[0]);
        // Method 4 is sent as PUT. The path gets the "/api/" prefix, and Authorization carries
        // Basic credentials built from the user name and password.
        assertEquals("PUT /api/200/json Basic YWxpY2U6c2VjcmV0 1 hello", ((Variant) r[1]).getSubValue("q", 2).getString());
    }

    @Test
    public void resultCodes() throws Exception {
        assertEquals(IResultCallback.CODE_AUTHENTICATION_ERROR, send("/401/json", null, 1)[0]);
        // Both 401 and 403 map to the authentication error code.
        assertEquals(IResultCallback.CODE_AUTHENTICATION_ERROR, send("/403/json", null, 1)[0]);
        Object[] r = send("/500/json", null, 3);
        assertEquals(IResultCallback.CODE_SERVER_ERROR, r[0]);
        // A 500 answer still delivers the parsed body, and method 3 was sent as POST.
        assertTrue(((Variant) r[1]).getSubValue("q", 2).getString().startsWith("POST"));
        // A 200 ms timeout is shorter than the handler's 1 s delay on "/slow".
        settings.setRequestTimeout(200);
        r = send("/200/json/slow", null, 1);
        assertEquals(IResultCallback.CODE_TIMEOUT, r[0]);
        // On timeout the data is a Variant of null type.
        assertEquals(Variant.TYPE_NULL, ((Variant) r[1]).getType());
        server.stop(0);
        // With the server stopped, the connection fails and the network error code is reported.
        assertEquals(IResultCallback.CODE_NETWORK_ERROR, send("/200/json", null, 1)[0]);
    }
}
