/*
 * Exercises the XML Tag API end to end. Trees built with TagFactory.createTag are written out with
 * toString, read back with TagFactory.parseTag, and compared through getters and TagUtils.isSame.
 * Other tests cover the TagUtils map and list helpers and the Tags user-data option. They also
 * cover comments, entities, CDATA and an XML declaration around the root, parsing straight from a
 * Doc through TagImpl, and the XmlException cases for malformed input or for absent attributes and
 * children.
 */
package com.bridarix.impl.xml;

import static org.junit.jupiter.api.Assertions.*;

import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;
import java.io.BufferedReader;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class TagTest {

    @Test
    void createPrintParseAndQuery() throws XmlException {
        Tag root = TagFactory.createTag("Zoo");
        // The value holds <, & and double quotes, so the round trip only passes if toString
        // escapes them and parseTag restores the exact string.
        root.addAttribute("Name", "a<b & \"c\"");
        root.addAttribute("Size", 2);
        root.addChild("Animal").setText("wolf");
        root.addChild("Animal").setText("cat");

        // parseTag consumes the serialized form of root; every assertion below reads the rebuilt
        // tree, not the original.
        Tag parsed = TagFactory.parseTag(root.toString());
        assertEquals("Zoo", parsed.getName());
        assertEquals("a<b & \"c\"", parsed.getAttribute("Name"));
        assertEquals(2, parsed.getIntAttribute("Size"));
        assertEquals(2, parsed.getChildCount());
        assertEquals("wolf", parsed.getChild("Animal").getText());
        assertNull(parsed.findChild("Bird"));
        // Both structural equality and identical serialization must hold after one print and parse
        // cycle.
        assertTrue(TagUtils.isSame(root, parsed));
        assertEquals(root.toString(), parsed.toString());

        StringBuilder listing = new StringBuilder();
        // print writes an outline rather than XML: the name plus comma-separated attributes on one
        // line, then each child indented three spaces. As the expected string shows, child text
        // such as wolf is not listed.
        parsed.print(listing);
        assertEquals("Zoo Name=a<b & \"c\", Size=2\n   Animal\n   Animal\n", listing.toString());
    }

    @Test
    void tagUtilsAndTags() throws XmlException {
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("x", 1);
        map.put("y", 2);
        // asMap with the Key attribute returns String values, so the Integer entries 1 and 2 come
        // back as "1" and "2".
        Tag tag = TagUtils.mapAsTag(map, "Map", "Entry", "Key");
        Tag copy = TagUtils.clone(TagFactory.parseTag(tag.toString()));
        assertEquals(Map.of("x", "1", "y", "2"), TagUtils.asMap(copy, "Key"));
        assertEquals(2, TagUtils.childrenAsList(copy).size());
        // Changing the attribute of the child found by Key = y makes the copy no longer match the
        // source tree.
        copy.findChild("Key", "y").setAttribute("Key", "z");
        assertFalse(TagUtils.isSame(tag, copy));
        // isSame holds although the two documents swap which B holds C and which holds D. Siblings
        // with equal names and attributes are therefore matched regardless of their order.
        assertTrue(TagUtils.isSame(TagFactory.parseTag("<A><B k=\"1\"><C/></B><B k=\"1\"><D/></B></A>"),
                TagFactory.parseTag("<A><B k=\"1\"><D/></B><B k=\"1\"><C/></B></A>")));

        Tag options = TagFactory.createTag("Options");
        // The expected results show what encodeUserData adds: an Option child whose Name is
        // --user-data, which userDataAsKvMap decodes to a single UD_REQ_GROUP_NAME_KEY entry. A
        // null tag gives an empty map.
        Tags.encodeUserData(options, "sg1");
        Tag userData = TagFactory.parseTag(options.toString()).getChild("Option");
        assertEquals("--user-data", userData.getAttribute("Name"));
        assertEquals(Map.of(Tags.UD_REQ_GROUP_NAME_KEY, "sg1"), Tags.userDataAsKvMap(userData));
        assertTrue(Tags.userDataAsKvMap(null).isEmpty());
    }

    @Test
    void commentsAndLeafValues() throws XmlException {
        // The comment before the root and the one between elements are skipped. getValue on Zoo,
        // whose only child is Animal, yields that child's text.
        Tag tag = TagFactory.parseTag("<!-- zoo --> <Zoo a=\"1\"><!-- c --><Animal>wolf</Animal></Zoo>");
        assertEquals("1", tag.getAttribute("a"));
        assertEquals("wolf", tag.getChild("Animal").getValue());
        assertEquals("wolf", tag.getValue());
        // The entity &lt;, the CDATA section and the plain k join into one text value: "<" + "o" +
        // "k" = "<ok".
        assertEquals("<ok", TagFactory.parseTag("<A>&lt;<![CDATA[o]]>k</A>").getText());
        // An XML declaration and a newline before the root are accepted and do not become the
        // root.
        Tag document = TagFactory.parseTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Zoo a=\"2\"><Animal>cat</Animal></Zoo>");
        assertEquals("Zoo", document.getName());
        assertEquals("2", document.getAttribute("a"));
        assertEquals("cat", document.getValue());
        TagImpl streamed = new TagImpl();
        // The newline inside the start tag separates the name from the attribute, and the newline
        // inside the text is kept as is.
        streamed.parse(new Doc(new BufferedReader(new StringReader("<Zoo\nsize=\"2\">one\ntwo</Zoo>"))));
        assertEquals("2", streamed.getAttribute("size"));
        assertEquals("one\ntwo", streamed.getText());
    }

    @Test
    void rejectsMalformedXmlAndMissingParts() throws XmlException {
        // The four inputs are rejected for a mismatched closing tag, an unquoted attribute value,
        // text with no element, and an unknown entity.
        assertThrows(XmlException.class, () -> TagFactory.parseTag("<A><B></A>"));
        assertThrows(XmlException.class, () -> TagFactory.parseTag("<A x=1/>"));
        assertThrows(XmlException.class, () -> TagFactory.parseTag("text"));
        assertThrows(XmlException.class, () -> TagFactory.parseTag("<A>&bogus;</A>"));
        Tag tag = TagFactory.parseTag("<A b=\"true\" n=\"7\"/>");
        // The plain getters throw for an absent attribute or child. The OrNull variants return
        // null when absent and the parsed value when present.
        assertThrows(XmlException.class, () -> tag.getAttribute("missing"));
        assertThrows(XmlException.class, () -> tag.getChild("missing"));
        assertTrue(tag.getBooleanAttributeOrNull("b"));
        assertNull(tag.getLongAttributeOrNull("m"));
        assertEquals(7L, tag.getLongAttributeOrNull("n"));
    }
}
