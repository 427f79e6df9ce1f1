package com.belrito.rest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A parsed response: null, number, string, list or object (a map of named values). JSON booleans
 * and all XML text become strings; repeated XML elements become a list under their name.
 */
public class Variant {

    public static final int TYPE_ANY = -1;
    public static final int TYPE_NULL = 0;
    public static final int TYPE_NUMBER = 1;
    public static final int TYPE_STRING = 2;
    public static final int TYPE_LIST = 3;
    public static final int TYPE_OBJECT = 4;

    private final int type;
    private final Object value;

    Variant() {
        this(TYPE_NULL, null);
    }

    private Variant(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Path keys are separated by '/'; a key ending in '*' gives the list of values under that key
     * (a single value becomes a list of one). Null when a key is missing or the type differs.
     */
    @SuppressWarnings("unchecked")
    public Variant getSubValue(String path, int type) {
        Variant v = this;
        for (String key : path.split("/")) {
            boolean many = key.endsWith("*");
            if (many)
                key = key.substring(0, key.length() - 1);
            if (v.type != TYPE_OBJECT)
                return null;
            v = ((Map<String, Variant>) v.value).get(key);
            if (v == null)
                return null;
            if (many && v.type != TYPE_LIST)
                v = new Variant(TYPE_LIST, new ArrayList<>(Arrays.asList(v)));
        }
        return type == TYPE_ANY || type == v.type ? v : null;
    }

    public int getType() { return type; }

    /** Throws ClassCastException unless this is a string. */
    public String getString() { return (String) value; }

    /** Throws ClassCastException unless this is a number. */
    public long getInt() { return ((Number) value).longValue(); }

    @SuppressWarnings("unchecked")
    public List<Variant> getList() { return (List<Variant>) value; }

    /** Text of a number or string, null for anything else. */
    public String asString() {
        return type == TYPE_NUMBER || type == TYPE_STRING ? String.valueOf(value) : null;
    }

    /**
     * Parses a response body as Settings.RESPONSE_TYPE_JSON or _XML; any other type, or a body
     * that does not parse, gives the text as a string. An empty body gives a null variant.
     */
    static Variant parse(String text, int responseType) {
        if (text.trim().isEmpty())
            return new Variant();
        try {
            if (responseType == Settings.RESPONSE_TYPE_JSON) {
                JSONTokener tokener = new JSONTokener(text.trim());
                Object json = tokener.nextValue();
                // The tokener is lenient: text after the first value means the body is not JSON.
                if (!tokener.more())
                    return fromJson(json);
            }
            if (responseType == Settings.RESPONSE_TYPE_XML) {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                builder.setErrorHandler(new DefaultHandler()); // throws instead of printing
                return fromXml(builder.parse(new InputSource(new StringReader(text))).getDocumentElement());
            }
        } catch (Exception e) {
        }
        return new Variant(TYPE_STRING, text);
    }

    private static Variant fromJson(Object o) throws Exception {
        if (o instanceof JSONObject) {
            Map<String, Variant> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) o).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) o).get(key)));
            }
            return new Variant(TYPE_OBJECT, map);
        }
        if (o instanceof JSONArray) {
            List<Variant> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) o).length(); i++)
                list.add(fromJson(((JSONArray) o).get(i)));
            return new Variant(TYPE_LIST, list);
        }
        if (o instanceof Number)
            return new Variant(TYPE_NUMBER, o);
        if (o == null || o == JSONObject.NULL)
            return new Variant();
        return new Variant(TYPE_STRING, o.toString());
    }

    /** The root element's own name is dropped: its children are the top-level keys. */
    private static Variant fromXml(Element e) {
        Map<String, Variant> map = new LinkedHashMap<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Variant child = fromXml((Element) n);
            Variant prev = map.get(n.getNodeName());
            if (prev == null)
                map.put(n.getNodeName(), child);
            else if (prev.type == TYPE_LIST)
                prev.getList().add(child);
            else
                map.put(n.getNodeName(), new Variant(TYPE_LIST, new ArrayList<>(Arrays.asList(prev, child))));
        }
        return map.isEmpty() ? new Variant(TYPE_STRING, e.getTextContent().trim()) : new Variant(TYPE_OBJECT, map);
    }
}
