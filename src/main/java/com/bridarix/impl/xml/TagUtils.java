/*
 * Provides helpers over the Tag interface: deep copying, structural comparison, conversion between
 * maps and tags, and writing a tag's XML to a file. isSame compares names and attributes without
 * regard to order, then child counts, and requires every child on the left to match some child on
 * the right, recursively, ignoring text. Map conversions store each entry as one child, with the
 * key in an attribute and the value as its text.
 */
package com.bridarix.impl.xml;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.xml.Attribute;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TagUtils {

    /**
     * Single-method conversion used by the map helpers to turn keys and values into strings or
     * text into values.
     */
    public static interface ValueConverter<S, T> {
        public T convert(S value);
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
     */
    private static boolean equals(Object lhs, Object rhs) {
        return (lhs == null) ? (rhs == null) : lhs.equals(rhs);
    }

    /**
     * Deep copies the content of the source tag into the destination tag (including sub tags).
     * @param dst   destination tag
     * @param src   source tag
     * @return      reference to the dst tag
     */
    private static Tag clone(Tag dst, Tag src) {
        // copy the attributes over
        for (Iterator<Attribute> iA = src.getAttributes(); iA.hasNext();) {
            Attribute attr = iA.next();
            dst.addAttribute(attr.getName(), attr.getValue());
        }

        // set the text of the node (if set)
        if (src.getText() != null) {
            dst.setText(src.getText());
        }

        // copy all the inner nodes over
        for (Iterator<Tag> iT = src.children(); iT.hasNext();) {
            Tag srcTag = iT.next();
            // addChild(String) makes the new child through dst's own implementation, and the
            // recursion then fills it, keeping child order.
            Tag dstTag = dst.addChild(srcTag.getName());
            clone(dstTag, srcTag);
        }

        return dst;
    }

    public static Tag clone(Tag t) {
        return clone(TagFactory.createTag(t.getName()), t);
    }

    /**
     * Counts must match; then each left attribute is looked up on the right by name, where a
     * missing name throws and counts as a mismatch. Order is ignored, so a=1,b=2 equals b=2,a=1.
     */
    private static boolean allAttributesTheSame(Tag lhs, Tag rhs) {
        boolean rc = true;

        if (lhs.getAttributeCount() == rhs.getAttributeCount()) {
            for (Iterator<Attribute> iA = lhs.getAttributes(); iA.hasNext();) {
                Attribute lhsAttr = iA.next();
                try {
                    String rhsValue = rhs.getAttribute(lhsAttr.getName());
                    if (!equals(lhsAttr.getValue(), rhsValue)) {
                        rc = false;
                        break;
                    }
                } catch (final XmlException xmle) {
                    rc = false;
                    break;
                }
            }
        } else {
            rc = false;
        }
        return rc;
    }

    /**
     * Returns the first child of rhsParent that isSame as lhsTag, so siblings with the same name and
     * attributes are told apart by their children. Text is ignored.
     */
    private static Tag findMatchingTag(Tag lhsTag, Tag rhsParent) {
        for (Iterator<Tag> iT = rhsParent.children(); iT.hasNext();) {
            Tag rhsTag = iT.next();
            if (isSame(lhsTag, rhsTag)) {
                return rhsTag;
            }
        }
        return null;
    }

    public static boolean isSame(Tag lhs, Tag rhs) {
        // we need tag name and all attributes to match
        if (!equals(lhs.getName(), rhs.getName())) {
            return false;
        }

        if (!allAttributesTheSame(lhs, rhs)) {
            return false;
        }

        // Now... number of child elements need to be the same
        if (lhs.getChildCount() != rhs.getChildCount()) {
            return false;
        }

        // Matching is not one-to-one: with equal counts, children [x, x, y] against [x, y, y]
        // still pass, because each left child finds some equal right child.
        for (Iterator<Tag> iT = lhs.children(); iT.hasNext();) {
            Tag lhsChild = iT.next();
            if (findMatchingTag(lhsChild, rhs) == null) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Copies the children into a new list in iteration order.
     */
    public static List<Tag> childrenAsList(Tag t) {
        List<Tag> rc = new ArrayList<Tag>();
        for (Tag child : t) {
            rc.add(child);
        }

        return rc;
    }

    public static Tag mapAsTag(Map<?, ?> map, String tagName, String childName, String keyName) {
        ValueConverter<Object, String> converter = new ValueConverter<Object, String>() {
            public String convert(Object value) {
                // toString throws NullPointerException for a null key or value.
                return value.toString();
            }
        };
        return mapAsTag(map, tagName, childName, keyName, converter, converter);
    }

    /**
     * Adds one child per entry in the map's iteration order, with the converted key as an
     * attribute and the converted value as the text.
     */
    public static <K, V> Tag mapAsTag(Map<? extends K, ? extends V> map, String tagName, String childName, String keyName,
            final ValueConverter<K, String> keyConverter, final ValueConverter<V, String> valueConverter) {
        Tag t = TagFactory.createTag(tagName);

        for (Map.Entry<? extends K, ? extends V> e : map.entrySet()) {
            Tag entry = t.addChild(childName);
            entry.addAttribute(keyName, keyConverter.convert(e.getKey()));
            entry.setText(valueConverter.convert(e.getValue()));
        }

        return t;
    }

    /**
     * Children without the key attribute are skipped. With duplicate keys the later child wins,
     * and a child's text may be null.
     */
    public static Map<String, String> asMap(Tag t, String keyName) {
        Map<String, String> rc = new HashMap<String, String>();

        for (Tag e : t) {
            String key = e.getAttribute(keyName, null);
            if (key != null) {
                rc.put(key, e.getText());
            }
        }

        return rc;
    }

    public static <T> Map<String, T> asMap(Tag t, String keyName, ValueConverter<String, T> converter) {
        Map<String, T> rc = new HashMap<>();

        for (Tag e : t) {
            String key = e.getAttribute(keyName, null);
            if (key != null) {
                // The converter receives the raw text, which may be null.
                rc.put(key, converter.convert(e.getText()));
            }
        }        
        return rc;
    }

    /**
     * An existing file is accepted only when overwriteIfExists passes the argument check. The file
     * is written with FileWriter's default charset, any IOException is rethrown as
     * IllegalArgumentException, and errors on close are ignored.
     */
    public static void writeFile(Tag tag, String xmlName, boolean overwriteIfExists) {
        FileWriter writer = null;
        try {
            final File file = new File(xmlName);
            if (file.exists()) {
                Preconditions.checkArgument(overwriteIfExists, "file %s already exists", file.getAbsoluteFile());
            }

            writer = new FileWriter(xmlName);
            writer.write(tag.toString());
        } catch (final IOException ioe) {
            throw new IllegalArgumentException("Failed to write: " + xmlName, ioe);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (final IOException e1) {
                    // best effort close
                }
            }
        }
    }
}
