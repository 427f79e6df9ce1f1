/*
 * Tests Variant.parse and path lookups. JSON and XML bodies become a tree whose values are reached
 * through getSubValue with slash-separated paths. The second argument can turn a value that was
 * found into null, and a star after the last key asks for a list. A body that cannot be read as
 * the named response type, or any body given the string type, stays plain text.
 */
package com.belrito.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class VariantTest {

    @Test
    public void jsonPathsAndTypes() {
        Variant v = Variant.parse("{\"status\":{\"code\":\"200\"},\"ts\":1500000000000,\"read\":true,\"none\":null,"
                + "\"users\":[{\"jid\":\"a@x\"},7],\"members\":{\"jid\":\"b@x\"}}", Settings.RESPONSE_TYPE_JSON);
        assertEquals("200", v.getSubValue("status/code", 2).getString());
        assertNull(v.getSubValue("status/code", 1));
        // A path that goes below a number finds nothing, even with -1, which elsewhere accepts any
        // value.
        assertNull(v.getSubValue("ts/code", -1));
        // 1500000000000 is beyond the int range, so getInt must carry more than 32 bits to equal
        // this long. asString gives the same digits as text.
        assertEquals(1500000000000L, v.getSubValue("ts", 1).getInt());
        assertEquals("1500000000000", v.getSubValue("ts", -1).asString());
        // A JSON true comes back as the string "true".
        assertEquals("true", v.getSubValue("read", 2).getString());
        assertEquals(Variant.TYPE_NULL, v.getSubValue("none", -1).getType());
        assertEquals(2, v.getSubValue("users*", 3).getList().size());
        assertNull(v.getSubValue("users", 4));
        // The array itself is found with -1, but it has no text form, so asString is null.
        assertNull(v.getSubValue("users", -1).asString());
        // A single value under a starred key is a list of one.
        assertEquals("b@x", v.getSubValue("members/jid*", 3).getList().get(0).asString());
        // Without the star, the same path asked with 3 finds nothing, because the value there is a
        // single string.
        assertNull(v.getSubValue("members/jid", 3));
    }

    @Test
    public void xmlRepeatedElementsBecomeLists() {
        Variant v = Variant.parse("<r><status><code>200</code></status><jid>a</jid><jid>b</jid><jid>c</jid>"
                + "<one><jid>d</jid></one></r>", Settings.RESPONSE_TYPE_XML);
        assertEquals("200", v.getSubValue("status/code", 2).getString());
        // Three sibling jid elements collect into one list of three. The lone jid under one still
        // gives a list of one through the star.
        assertEquals(3, v.getSubValue("jid*", 3).getList().size());
        assertEquals(1, v.getSubValue("one/jid*", 3).getList().size());
    }

    @Test
    public void unparsableOrStringBodiesStayText() {
        assertEquals("not json", Variant.parse("not json", Settings.RESPONSE_TYPE_JSON).getString());
        assertEquals("<a>", Variant.parse("<a>", Settings.RESPONSE_TYPE_XML).getString());
        assertEquals("{\"a\":1}", Variant.parse("{\"a\":1}", Settings.RESPONSE_TYPE_STRING).getString());
        assertNull(Variant.parse("{\"a\":1}", Settings.RESPONSE_TYPE_STRING).getSubValue("a", -1));
        // A blank body read as JSON becomes a null value rather than text.
        assertEquals(Variant.TYPE_NULL, Variant.parse(" ", Settings.RESPONSE_TYPE_JSON).getType());
    }
}
