/*
 * Holds one name-value pair, either given directly or parsed from a Doc cursor, which the parsing
 * constructor moves past the name, the '=' and the opening quote before it reads the value token.
 */
package com.bridarix.impl.xml;

import com.bridarix.xml.Attribute;
import com.bridarix.xml.XmlException;

/**
 * A name="value" attribute of a {@link TagImpl}; attributes of one tag are linked through sibling.
 */
public class AttributeImpl implements Attribute {

    String name;
    String value;
    AttributeImpl sibling;

    public AttributeImpl(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Parses name="value" at the current position of the document.
     */
    public AttributeImpl(Doc d) throws XmlException {
        name = d.getToken();
        // An empty token means no name starts here, so parsing stops and the message shows the
        // rest of the document.
        if (name.isEmpty()) {
            throw new XmlException("invalid xml attribute at: " + d.getTail());
        }
        d.skipWhite();
        if (!d.match('=')) {
            throw new XmlException("expected '=' after attribute \"" + name + "\"");
        }
        d.skipWhite();
        char quote = d.getChar();
        // Either quote style is accepted.
        if (quote != '"' && quote != '\'') {
            throw new XmlException("expected quoted value for attribute \"" + name + "\"");
        }
        value = d.getToken();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void print() {
        // Output always uses double quotes, whatever quote the value was parsed with.
        System.out.print(" " + name + "=\"" + value + "\"");
    }
}
