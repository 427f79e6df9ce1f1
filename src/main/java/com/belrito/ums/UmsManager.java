/*
 * Client for a gateway REST API built on the inherited sendRequest. Each call URL-encodes ids into
 * the path, builds a JSON body where needed, and sends the request with the shared JSON headers.
 * An anonymous IResultCallback turns the reply Variant into a Status plus typed data, such as a
 * version string, Message lists or Presence lists. It forwards these with the result code to the
 * caller's IGenericResult when one is given. Except in getVersion and sendMessageRequest,
 * exceptions thrown while checking arguments, encoding or sending are caught and logged, and the
 * call returns false. The private get helpers read typed sub-values and fall back to null, 0 or
 * false on any exception.
 */
package com.belrito.ums;

import android.text.TextUtils;
import android.util.Log;

import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UmsManager extends Manager {
    private static final String TAG = "UmsManager";
    private static final String UTF8 = "UTF-8";
    /**
     * The same header map goes with every request from this class, including requests that send no
     * body.
     */
    private static final Map<String, String> UMS_HEADERS = new HashMap<String, String>() {{
        put("content-type", "application/json; charset=utf-8");
    }};

    /**
     * Basic constructor.
     *
     * @param settings the connection settings
     */
    public UmsManager(Settings settings) throws Exception {
        super(settings);
    }

    /**
     * The type of data depends on the call. It is a String from getVersion, a List<Message> from
     * getMessages and getMessageChangeLog, a List<Presence> or null from getPresence, and null
     * from the write calls. status is null when the reply has no status value.
     */
    public interface IGenericResult {
        void onRequestFinished(int code, Status status, Object data);
    }

    public boolean getVersion(IGenericResult callback) {
        // Not wrapped in try, so an exception from sendRequest reaches the caller. The reply's
        // version field becomes data, or null if reading it throws.
        return sendRequest(
                "/gateway/version",
                UMS_HEADERS,
                null, null,
                1,
                new IResultCallback() {
                    @Override
                    public void onRequestFinished(int code, Variant data) {
                        if (callback != null) {
                            callback.onRequestFinished(code, parseStatus(data.getSubValue("status", Variant.TYPE_ANY)),
                                    getString(data, "version"));
                        }
                    }});
    }

    /**
     * Register device to receive push notification.
     *
     * @param jid           - Jabber ID
     * @param udid          - device id
     * @param appId         - application id
     * @param deviceType    - device type
     * @param deviceVersion - device version
     * @param clientVersion the current version of the SDK
     * @param token         the application token
     * @param callback      receives the result
     * @return whether the request was sent
     */
    public boolean registerDevice(String jid,
                                  String udid,
                                  String appId,
                                  String deviceType,
                                  String deviceVersion,
                                  String clientVersion,
                                  String token,
                                  IGenericResult callback
    ) {
        boolean result = false;
        try {
            if (TextUtils.isEmpty(jid)) {
                throw new IllegalArgumentException("'jid' should not be empty");
            }
            if (TextUtils.isEmpty(udid)) {
                throw new IllegalArgumentException("'udid' should not be empty");
            }
            // Encoding runs after the emptiness checks. For example, '@' becomes %40, so user@host
            // appears in the path as user%40host.
            jid = URLEncoder.encode(jid, UTF8);
            udid = URLEncoder.encode(udid, UTF8);
            JSONObject body = new JSONObject();
            JSONObject reg = new JSONObject();
            // Android's JSONObject.put removes a key whose value is null, so a null token, app id
            // or version field is simply absent from the body.
            reg.put("token", token);
            reg.put("app-id", appId);
            reg.put("device-type", deviceType);
            reg.put("device-version", deviceVersion);
            reg.put("client-version", clientVersion);
            body.put("registration", reg);
            // The body is pretty-printed with a two-space indent and nests the fields under
            // "registration".
            result = sendRequest(
                    "/gateway/v2/registration/"+jid+"/"+udid,
                    UMS_HEADERS,
                    body.toString(2), null,
                    4,
                    new IResultCallback() {
                        @Override
                        public void onRequestFinished(int code, Variant data) {
                            if (callback != null) {
                                callback.onRequestFinished(code, parseStatus(data.getSubValue("status", Variant.TYPE_ANY)), null);
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "registerDevice", e);
        }
        return result;
    }

    /**
     * Unregister the device.
     *
     * @param jid      - Jabber ID
     * @param udid     - device id
     * @param callback receives the result
     * @return whether the request was sent
     */
    public boolean unregisterDevice(
            String jid,
            String udid,
            IGenericResult callback
    ) {
        boolean result = false;
        try {
            if (TextUtils.isEmpty(jid)) {
                throw new IllegalArgumentException("'jid' should not be empty");
            }
            if (TextUtils.isEmpty(udid)) {
                throw new IllegalArgumentException("'udid' should not be empty");
            }
            // Sends no body. It uses the same path shape as registerDevice to identify the
            // registration.
            result = sendRequest(
                    "/gateway/v2/registration/" + URLEncoder.encode(jid, UTF8)+"/"+URLEncoder.encode(udid, UTF8),
                    UMS_HEADERS,
                    null,
                    null,
                    5,
                    new IResultCallback() {
                        @Override
                        public void onRequestFinished(int code, Variant data) {
                            if (callback != null) {
                                callback.onRequestFinished(code, parseStatus(data.getSubValue("status", Variant.TYPE_ANY)), null);
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "unregisterDevice", e);
        }
        return result;
    }

    public boolean getMessages(
            String udid,
            long   createdTimestamp,
            IGenericResult callback
    ) {
        boolean result = false;
        try {
            if (TextUtils.isEmpty(udid)) {
                throw new IllegalArgumentException("'udid' should not be empty");
            }
            // createdTimestamp is appended in decimal. For example, udid abc and 1500 give
            // /gateway/v2/msg/history/abc/1500.
            result = sendMessageRequest(
                    "/gateway/v2/msg/history/" + URLEncoder.encode(udid, UTF8) + "/"+ createdTimestamp,
                    callback
            );
        } catch (Exception e) {
            Log.e(TAG, "getMessages", e);
        }
        return result;
    }

    public boolean getMessageChangeLog(
            String udid,
            long   lastUpdatedTimestamp,
            IGenericResult callback
    ) {
        boolean result = false;
        try {
            if (TextUtils.isEmpty(udid)) {
                throw new IllegalArgumentException("'udid' should not be empty");
            }
            // The reply is parsed the same way as in getMessages. Only the path segment and the
            // meaning of the timestamp differ.
            result = sendMessageRequest(
                    "/gateway/v2/msg/changelog/" + URLEncoder.encode(udid, UTF8) + "/"+ lastUpdatedTimestamp,
                    callback
            );
        } catch (Exception e) {
            Log.e(TAG, "getMessageChangeLog", e);
        }
        return result;
    }

    public boolean markMessagesAsRead(
            String udid,
            String fromJid,
            IGenericResult callback
    ) {
        // msgIds is null here, so the body always falls back to msgid "0" with "from" set to
        // fromJid.
        return markMessagesAsRead(udid, fromJid, null, callback);
    }

    public boolean markMessagesAsRead(
            String udid,
            List<String> msgIds,
            IGenericResult callback
    ) {
        // With at least one non-empty id, the "from" key is never written. "all" reaches the body
        // only when the list is null or empty, or holds only empty ids.
        return markMessagesAsRead(udid, "all", msgIds, callback);
    }

    public boolean markMessagesAsRead(
            String udid,
            String fromJid,
            List<String> msgIds,
            IGenericResult callback
    ) {
        boolean result = false;
        try {
            if (TextUtils.isEmpty(udid)) {
                throw new IllegalArgumentException("'udid' should not be empty");
            }
            StringBuilder builder = new StringBuilder("/gateway/v2/msg/read/").append(URLEncoder.encode(udid, UTF8));
            JSONObject body = new JSONObject();
            JSONArray array = new JSONArray();
            // Null and empty ids are skipped. For example, ["a", "", null] yields only
            // {"msgid":"a"}, and no "from" key is added.
            if (msgIds != null) {
                for (String id: msgIds) {
                    if (!TextUtils.isEmpty(id)) {
                        JSONObject message = new JSONObject();
                        message.put("msgid", id);
                        array.put(message);
                    }
                }
            }
            // Without explicit ids, mark everything from the given sender as read
            if (array.length() == 0) {
                JSONObject message = new JSONObject();
                message.put("msgid", "0");
                array.put(message);
                // If fromJid is null, put drops the key and only the placeholder id "0" is sent.
                body.put("from", fromJid);
            }
            body.put("readMessages", array);
            result = sendRequest(
                    builder.toString(),
                    UMS_HEADERS,
                    body.toString(2),
                    null,
                    3,
                    new IResultCallback() {
                        @Override
                        public void onRequestFinished(int code, Variant data) {
                            if (callback != null) {
                                callback.onRequestFinished(code, parseStatus(data.getSubValue("status", Variant.TYPE_ANY)), null);
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "markMessagesAsRead", e);
        }
        return result;
    }

    public boolean sendMessageRequest(
            String url,
            IGenericResult callback
    ) {
        // Used by getMessages and getMessageChangeLog. Unlike getPresence, it always hands the
        // callback a list, which is empty when the reply has no messages list or no item parses.
        return sendRequest(
                url,
                UMS_HEADERS,
                null, null,
                1,
                new IResultCallback() {
                    @Override
                    public void onRequestFinished(int code, Variant data) {
                        if (callback != null) {
                            List<Message> result = new ArrayList<>();
                            List<Variant> list = getList(data, "messages*");
                            if (list != null) {
                                for (Variant item : list) {
                                    Message msg = parseMessage(item);
                                    if (msg != null) {
                                        result.add(msg);
                                    }
                                }
                            }
                            callback.onRequestFinished(code, parseStatus(data.getSubValue("status", Variant.TYPE_ANY)), result);
                        }
                    }});
    }

    /**
     * setPresence writes this as res/show/pri/text/loc, and getPresence fills it from
     * jid/show/pri/text/loc, so both directions share the same short keys.
     */
    public static class Presence {
        public String m_jid;
        public String m_show;
        public int    m_priority;
        public String m_text;
        public Location m_location;
    }

    /**
     * Serialised as the loc object with the keys cntry, city, reg, tz and loctext.
     */
    public static class Location {
        public String m_country;
        public String m_city;
        public String m_region;
        public String m_timeZone;
        public String m_text;
    }

    public boolean setPresence(String udid, Presence presence, IGenericResult callback) {
        boolean result = false;
        try {
            if (TextUtils.isEmpty(udid)) {
                throw new IllegalArgumentException("'udid' should not be empty");
            }
            if (presence == null) {
                throw new IllegalArgumentException("'presence' should not be empty");
            }
            if (TextUtils.isEmpty(presence.m_jid)) {
                throw new IllegalArgumentException("'presence.m_jid' should not be empty");
            }
            if (TextUtils.isEmpty(presence.m_show)) {
                throw new IllegalArgumentException("'presence.m_show' should not be empty");
            }
            // The jid goes into the path, while udid is sent as the body's "res" field.
            StringBuilder builder = new StringBuilder("/gateway/presence/set/").append(URLEncoder.encode(presence.m_jid, UTF8));
            JSONObject body = new JSONObject();
            body.put("res", udid);
            body.put("show", presence.m_show);
            // m_priority is always written and is 0 on a fresh Presence. Null text is dropped by
            // put.
            body.put("pri", presence.m_priority);
            body.put("text", presence.m_text);
            // Without a location, no loc key is sent.
            if (presence.m_location != null) {
                JSONObject loc = new JSONObject();
                loc.put("cntry", presence.m_location.m_country);
                loc.put("city", presence.m_location.m_city);
                loc.put("reg", presence.m_location.m_region);
                loc.put("tz", presence.m_location.m_timeZone);
                loc.put("loctext", presence.m_location.m_text);
                body.put("loc", loc);
            }
            result = sendRequest(
                    builder.toString(),
                    UMS_HEADERS,
                    body.toString(2),
                    null,
                    4,
                    new IResultCallback() {
                        @Override
                        public void onRequestFinished(int code, Variant data) {
                            if (callback != null) {
                                callback.onRequestFinished(code, parseStatus(data.getSubValue("status", Variant.TYPE_ANY)), null);
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "setPresence", e);
        }
        return result;
    }

    public boolean getPresence(List<String> members, IGenericResult callback) {
        boolean result = false;
        try {
            if (members == null || members.isEmpty()) {
                throw new IllegalArgumentException("'jids' should not be empty");
            }
            // Builds the body by concatenation. For example, ["a","b"] becomes {"jids":[...]} with
            // the array pretty-printed. A null or empty list throws, so the call returns false.
            String json = new JSONArray(members).toString(2);
            result = sendRequest(
                    "/gateway/presence/get",
                    UMS_HEADERS,
                    "{\"jids\":"+json+"}",
                    null,
                    3,
                    new IResultCallback() {
                        @Override
                        public void onRequestFinished(int code, Variant data) {
                            if (callback != null) {
                                List<Variant> listUsers=getList(data,"users*");
                                // Stays null when the reply has no users list, so a callback can
                                // tell a missing list apart from an empty one.
                                List<Presence> result=null;
                                if(listUsers!=null) {
                                    result=new ArrayList<>();
                                    for(Variant v:listUsers) {
                                        Presence pres=new Presence();
                                        pres.m_jid=getString(v,"jid");
                                        pres.m_show=getString(v,"show");
                                        // getLong gives 0 when pri is missing or unreadable, and
                                        // the cast narrows the value to int.
                                        pres.m_priority=(int) getLong(v,"pri");
                                        pres.m_text=getString(v,"text");
                                        // m_location stays null unless a loc object is returned.
                                        Variant loc = v.getSubValue("loc", Variant.TYPE_OBJECT);
                                            if (loc != null) {
                                                pres.m_location = new UmsManager.Location();
                                                pres.m_location.m_country = getString(loc, "cntry");
                                                pres.m_location.m_city = getString(loc, "city");
                                                pres.m_location.m_region = getString(loc, "reg");
                                                pres.m_location.m_timeZone = getString(loc, "tz");
                                                pres.m_location.m_text = getString(loc, "loctext");
                                            }
                                        result.add(pres);
                                    }


                                }
                                callback.onRequestFinished(code, parseStatus(data.getSubValue("status", Variant.TYPE_ANY)), result);
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "getPresence", e);
        }
        return result;
    }

    ///////////////////////////////////// Convertion utils
    public static class Status {
        public String m_type;
        public String m_code;
        public String m_message;
    }

    /**
     * Returns null when the reply has no status value. Otherwise each field may still be null if
     * its key is absent.
     */
    private Status parseStatus(Variant data) {
        Status result = null;
        if (data != null) {
            result = new Status();

            result.m_type = getString(data, "type");
            result.m_code = getString(data, "code");
            result.m_message = getString(data, "message");
        }
        return result;
    }

    /**
     * Any exception during the read, including the NullPointerException from a null sub-value,
     * leaves null, and the caller gets no other signal of the failure.
     */
    private String getString(Variant data, String path) {
        String result = null;
        if (data != null && path != null) {
            try {
                result = data.getSubValue(path, Variant.TYPE_STRING).getString();
            } catch (Exception e) {
            }
        }
        return result;
    }

    private long getLong(Variant data, String path) {
        long result = 0;
        if (data != null && path != null) {
            try {
                // Reads through getInt, and 0 doubles as the failure value, which
                // getTimestampValue relies on.
                result =  data.getSubValue(path, Variant.TYPE_NUMBER).getInt();
            } catch (Exception e) {
            }
        }
        return result;
    }

    private boolean getBoolean(Variant data, String path) {
        boolean result = false;
        if (data != null && path != null) {
            try {
                // Only the exact lowercase string "true" yields true. "TRUE", "1" and a failed
                // read all give false.
                String val = data.getSubValue(path, Variant.TYPE_STRING).getString();
                if (val != null && val.equals("true")) {
                    result = true;
                } else result = false;
            } catch (Exception e) {
            }
        }
        return result;
    }

    private List<Variant> getList(Variant data, String path) {
        List<Variant> result = null;
        if (data != null && path != null) {
            try {
                // Returns null on failure, so every caller checks for null before iterating.
                result =  data.getSubValue(path, Variant.TYPE_LIST).getList();
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static class Message implements Comparable<Message> {
        /**
         * Marks a timestamp that could be read neither as a number nor as a numeric string.
         */
        public static long NOT_VALID = -1;

        public String m_msgid;
        public String m_to;
        public String m_from;
        public String m_type;
        public String m_lang;
        public String m_body;
        public long   m_stamp;
        public boolean m_isSender;
        public String m_participant;
        public String m_guestFirst;
        public String m_guestLast;
        public boolean m_read;
        public List<String> m_members;
        public String m_thread_id;
        public long   m_createdTs;
        public long   m_updatedTs;

        public long getCreatedTimestamp(){
            return m_createdTs;
        }

        public long getLatestTimestamp(){
            // Returns the later of the two stamps. For example, created 100 with updated 0 gives
            // 100, and created 100 with updated 150 gives 150.
            return m_updatedTs > m_createdTs ? m_updatedTs : m_createdTs;
        }

        @Override
        public int compareTo(Message another) {
            // Orders ascending by latest timestamp, so sorting puts the most recently changed
            // message last. Equal stamps compare as 0.
            return getLatestTimestamp() > another.getLatestTimestamp() ? 1
                    : getLatestTimestamp() < another.getLatestTimestamp() ? -1 : 0;
        }
    }

    private Message parseMessage(Variant item) {
        Message result = null;
        // Items of any type other than an object, and null items, give null and are dropped by
        // callers.
        if (item != null && item.getType() == Variant.TYPE_OBJECT) {
            result = new Message();

            // Each field is read on its own, so a missing key leaves that field null, false or
            // NOT_VALID rather than rejecting the whole message.
            result.m_msgid = getString(item, "msgid");
            result.m_to = getString(item, "to");
            result.m_from = getString(item, "from");
            result.m_type = getString(item, "type");
            result.m_lang = getString(item, "lang");
            result.m_body = getString(item, "body");
            result.m_stamp = getTimestampValue(item, "stamp");
            result.m_isSender = getBoolean(item, "isSender");
            result.m_participant = getString(item, "participant");
            result.m_guestFirst = getString(item, "guestFirst");
            result.m_guestLast = getString(item, "guestLast");
            result.m_read = getBoolean(item, "read");
            result.m_thread_id = getString(item, "thread_id");
            result.m_createdTs = getTimestampValue(item, "createdTs");
            result.m_updatedTs = getTimestampValue(item, "updatedTs");

            // m_members stays null when the list is absent or empty. Entries whose asString is
            // null are left out.
            List<Variant> jids = getList(item, "members/jid*");
            if (jids != null && !jids.isEmpty()) {
                result.m_members = new ArrayList<>();
                for (Variant jid : jids) {
                    String val = jid.asString();
                    if (val != null) {
                        result.m_members.add(val);
                    }
                }
            }
        }
        return result;
    }

    // Falls back to parsing the value as a string when it is not a number
    private long getTimestampValue(Variant variant, String key){
        // A numeric 0 cannot be told apart from a failed read here, so both go to the string
        // fallback.
        long timestamp = getLong(variant, key);
        if(timestamp == 0){
            // Starts from NOT_VALID, so an empty or unparseable string yields -1. For example,
            // "1700" gives 1700, "0" gives 0, and "abc" gives -1.
            long parsed = Message.NOT_VALID;
            String tsStr = getString(variant, key);
            if(!TextUtils.isEmpty(tsStr)){
                try {
                    parsed = Long.parseLong(tsStr);
                }
                catch(Exception e){
                }
            }
            timestamp = parsed;
        }
        return timestamp;
    }
}
