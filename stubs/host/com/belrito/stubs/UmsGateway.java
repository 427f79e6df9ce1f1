// Stands in for the UMS gateway (HTTP, JSON) that UmsManager talks to: version, device
// registrations, message history and change log, read marks, presence set and get. Runs on
// loopback and keeps in memory what it is sent; deliver() adds a message as if a user sent it.
package com.belrito.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UmsGateway {
    public static final String VERSION = "2.0";

    private final HttpServer server;
    private final Map<String, JSONObject> registrations = new HashMap<>(); // "jid udid" -> registration
    private final Map<String, String> devices = new HashMap<>();           // udid -> jid
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, JSONObject> presences = new HashMap<>();     // jid -> presence
    private long clock;

    public UmsGateway() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gateway/", this::serve);
        server.start();
    }

    public int getPort() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** Stores a chat message and returns its id. */
    public synchronized String deliver(String from, String to, String body) throws Exception {
        long now = now();
        String id = "m" + (messages.size() + 1);
        messages.add(new JSONObject().put("msgid", id).put("from", from).put("to", to).put("type", "chat")
                .put("body", body).put("stamp", now).put("createdTs", now).put("updatedTs", now).put("read", false));
        return id;
    }

    // Strictly increasing milliseconds, so every change has its own timestamp.
    private long now() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    private synchronized void serve(HttpExchange ex) throws IOException {
        // Method, then the decoded path segments after "/gateway/".
        String[] raw = ex.getRequestURI().getRawPath().split("/");
        List<String> r = new ArrayList<>(Arrays.asList(ex.getRequestMethod()));
        for (int i = 2; i < raw.length; i++)
            r.add(URLDecoder.decode(raw[i], "UTF-8"));
        JSONObject out = new JSONObject();
        int status = 200;
        String message = "OK";
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            if (is(r, "GET version")) {
                out.put("version", VERSION);
            } else if (is(r, "PUT v2 registration * *")) {
                registrations.put(r.get(3) + " " + r.get(4), in.getJSONObject("registration"));
                devices.put(r.get(4), r.get(3));
            } else if (is(r, "DELETE v2 registration * *")) {
                if (registrations.remove(r.get(3) + " " + r.get(4)) == null) {
                    status = 404;
                    message = "not registered";
                } else {
                    devices.remove(r.get(4));
                }
            } else if (is(r, "GET v2 msg history * *") || is(r, "GET v2 msg changelog * *")) {
                String jid = devices.get(r.get(4));
                if (jid == null) {
                    status = 404;
                    message = "unknown device";
                } else {
                    out.put("messages", messagesOf(jid, r.get(3).equals("history") ? "createdTs" : "updatedTs",
                            Long.parseLong(r.get(5))));
                }
            } else if (is(r, "POST v2 msg read *")) {
                String jid = devices.get(r.get(4));
                if (jid == null) {
                    status = 404;
                    message = "unknown device";
                } else {
                    markRead(jid, in);
                }
            } else if (is(r, "PUT presence set *")) {
                presences.put(r.get(3), new JSONObject(in.toString()).put("jid", r.get(3)));
            } else if (is(r, "POST presence get")) {
                JSONArray jids = in.getJSONArray("jids");
                JSONArray users = new JSONArray();
                for (int i = 0; i < jids.length(); i++) {
                    JSONObject p = presences.get(jids.getString(i));
                    users.put(p != null ? p : new JSONObject().put("jid", jids.getString(i)).put("show", "unavailable"));
                }
                out.put("users", users);
            } else {
                status = 404;
                message = "no such request";
            }
        } catch (Exception e) {
            status = 400;
            message = String.valueOf(e.getMessage());
        }
        byte[] bytes;
        try {
            out.put("status", new JSONObject().put("type", status == 200 ? "success" : "error")
                    .put("code", String.valueOf(status)).put("message", message));
            bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** Whether the request matches a pattern like "GET v2 msg history * *" ("*": any segment). */
    private static boolean is(List<String> request, String pattern) {
        String[] p = pattern.split(" ");
        if (p.length != request.size())
            return false;
        for (int i = 0; i < p.length; i++) {
            if (!p[i].equals("*") && !p[i].equals(request.get(i)))
                return false;
        }
        return true;
    }

    /** Messages to or from jid whose timestamp field is after since, as that user sees them. */
    private JSONArray messagesOf(String jid, String field, long since) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject m : messages) {
            if ((jid.equals(m.getString("to")) || jid.equals(m.getString("from"))) && m.getLong(field) > since)
                list.put(new JSONObject(m.toString()).put("isSender", jid.equals(m.getString("from"))));
        }
        return list;
    }

    /** The ids listed, or with the single id "0" every message from "from" ("all": anyone). */
    private void markRead(String jid, JSONObject in) throws Exception {
        JSONArray read = in.getJSONArray("readMessages");
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < read.length(); i++)
            ids.add(read.getJSONObject(i).getString("msgid"));
        boolean bySender = ids.equals(new HashSet<>(Arrays.asList("0")));
        String from = in.optString("from", "all");
        for (JSONObject m : messages) {
            if (!jid.equals(m.getString("to")) || m.getBoolean("read"))
                continue;
            if (bySender ? from.equals("all") || from.equals(m.getString("from")) : ids.contains(m.getString("msgid")))
                m.put("read", true).put("updatedTs", now());
        }
    }
}
