package com.belrito.android.xsilibrary;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.contacts.LocalContactsManager;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.common.application.ClientCommonApplication;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Client of the XSI server. Every request goes to
 * {@code <XSI URL><actions path>/v2.0/user/<XSI user>/directories/<resource>} with basic
 * authentication of the configured XSI account:
 * <pre>
 * GET    CallLogs                 basic call logs
 * DELETE CallLogs[/id]            all basic call logs, or one entry
 * GET    EnhancedCallLogs         enhanced call logs
 * DELETE EnhancedCallLogs[/id]    all enhanced call logs, or one entry
 * DELETE EnhancedCallLogs?type=t  enhanced call logs of type t (32 missed, 64 received, 128 placed)
 * GET    Enterprise?searchCriteria=text | emailAddress=e-mail | userId=bridge id
 * </pre>
 * Answers are XML: a root element holding {@code <entry>} elements. A call log entry has
 * callLogId, type (missed, received or placed), name, number, time (ISO 8601) and, when enhanced,
 * duration (seconds), huntGroup (true/false) and redirectingName. A directory entry holds the
 * ContactInfo fields. Every failure becomes an XsiException.
 */
public class XsiRequestManager {

    private static final int TIMEOUT_MS = 15000;

    private final Context context;

    private final Map<String, ContactInfo> bridgeCache = new HashMap<String, ContactInfo>();

    public XsiRequestManager(Context context) {
        this.context = context;
    }

    /** True for an http or https URL with a host. */
    public static boolean isValidURL(String url) {
        if (url == null) {
            return false;
        }
        try {
            URL u = new URL(url.trim());
            return ("http".equals(u.getProtocol()) || "https".equals(u.getProtocol()))
                    && !TextUtils.isEmpty(u.getHost());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    public CallLogData getCallLogServiceRequest() throws XsiException {
        return parseCallLogs(request("GET", "CallLogs"), false);
    }

    public CallLogData getEnhancedCallLogRequest() throws XsiException {
        return parseCallLogs(request("GET", "EnhancedCallLogs"), true);
    }

    public void deleteCallLogRequest() throws XsiException {
        request("DELETE", "CallLogs");
    }

    public void deleteAllEnhancedCallLogRequest() throws XsiException {
        request("DELETE", "EnhancedCallLogs");
    }

    /** type is 32, 64 or 128; the server refuses any other code. */
    public void deleteEnhancedCallLogRequest(int type) throws XsiException {
        request("DELETE", "EnhancedCallLogs?type=" + type);
    }

    public void deleteUserCallLogRequest(CallLogInfo callLogInfo) throws XsiException {
        request("DELETE", (callLogInfo.isEnhanced() ? "EnhancedCallLogs/" : "CallLogs/") + encode(callLogInfo.getId()));
    }

    public ArrayList<ContactInfo> getContactInfoByEmail(String email) throws XsiException {
        return searchEnterprise("emailAddress=" + encode(email));
    }

    /**
     * The directory entry of the bridge (its number or extension dials the bridge), or null.
     * Answers are kept per bridge id; a failed request is not kept.
     */
    public synchronized ContactInfo getCachedBridgeNumber(String bridgeId) throws XsiException {
        if (!bridgeCache.containsKey(bridgeId)) {
            ArrayList<ContactInfo> found = searchEnterprise("userId=" + encode(bridgeId));
            bridgeCache.put(bridgeId, found.isEmpty() ? null : found.get(0));
        }
        return bridgeCache.get(bridgeId);
    }

    /** Directory entries matching the text by name or number, then phonebook matches. */
    public ArrayList<ContactInfo> searchDirectory(String text) throws XsiException {
        ArrayList<ContactInfo> result = searchEnterprise("searchCriteria=" + encode(text));
        result.addAll(new LocalContactsManager(context).searchContacts(text));
        return result;
    }

    private ArrayList<ContactInfo> searchEnterprise(String query) throws XsiException {
        ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();
        for (Map<String, String> fields : entries(request("GET", "Enterprise?" + query))) {
            result.add(new ContactInfo(fields, null, null));
        }
        return result;
    }

    private CallLogData parseCallLogs(Document doc, boolean enhanced) throws XsiException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        CallLogData data = new CallLogData();
        for (Map<String, String> e : entries(doc)) {
            int type;
            if ("missed".equals(e.get("type"))) {
                type = CallLogInfo.MISSED;
            } else if ("received".equals(e.get("type"))) {
                type = CallLogInfo.RECEIVED;
            } else if ("placed".equals(e.get("type"))) {
                type = CallLogInfo.PLACED;
            } else {
                throw new XsiException("Unknown call type: " + e.get("type"));
            }
            try {
                data.add(new CallLogInfo(enhanced, e.get("callLogId"), type, e.get("name"), e.get("number"),
                        e.get("time") == null ? null : format.parse(e.get("time")),
                        enhanced ? formatDuration(e.get("duration")) : null,
                        enhanced && "true".equals(e.get("huntGroup")), e.get("redirectingName")));
            } catch (ParseException | NumberFormatException ex) {
                throw new XsiException("Unreadable call log entry: " + ex.getMessage(), ex);
            }
        }
        return data;
    }

    /** Seconds as "m:ss", or "h:mm:ss" from one hour on. */
    private static String formatDuration(String seconds) {
        if (TextUtils.isEmpty(seconds)) {
            return null;
        }
        int s = Integer.parseInt(seconds.trim());
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** Each entry element of the answer as a map of its child elements' names to their text. */
    private static ArrayList<Map<String, String>> entries(Document doc) {
        ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>();
        NodeList entries = doc.getElementsByTagName("entry");
        for (int i = 0; i < entries.getLength(); i++) {
            Map<String, String> fields = new HashMap<String, String>();
            NodeList children = entries.item(i).getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                Node child = children.item(j);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    fields.put(child.getNodeName(), child.getTextContent());
                }
            }
            result.add(fields);
        }
        return result;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the request; returns the parsed answer of a GET, null otherwise. */
    private Document request(String method, String resource) throws XsiException {
        UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
        String user = config.getXsiUserName();
        String base = UCSharedPreference.getXsiURL();
        if (base != null && base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(base + UCSharedPreference.getXsiActionsPathFromSharedPreferences() + "/v2.0/user/"
                    + user + "/directories/" + resource);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String credentials = user + ":" + config.getXsiPassword();
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new XsiException("Server error " + code + " " + connection.getResponseMessage());
            }
            if (!"GET".equals(method)) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                builder.setErrorHandler(new DefaultHandler()); // throws instead of printing
                return builder.parse(in);
            } catch (Exception e) {
                throw new XsiException("Unreadable server answer: " + e.getMessage(), e);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new XsiException("Server not reachable: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
