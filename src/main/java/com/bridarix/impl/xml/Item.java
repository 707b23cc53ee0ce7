package com.bridarix.impl.xml;

import com.bridarix.xml.XmlException;

/**
 * Base for parsed nodes; next links items at one level.
 */
public abstract class Item {
    Item	    next;	// next tag at the same level

    abstract public void parse(Doc document) throws XmlException;

    abstract public boolean isTag();

    abstract public void prettyPrint(int nestingLevel);

    abstract public String getValue();

    public void gen(int nestingLevel, StringBuilder buf) {

    }

    /**
     * Prints two spaces per level to standard output.
     */
    public void space(int nestingLevel) {
        for (int n = 0; n < nestingLevel; ++n) {
            System.out.print("  ");
        }
    }

    /**
     * get attribute string value or return default value
     * @param name
     * @param defaultValue
     * @return
     */

    public String getAttribute(String name, String defaultValue) {
        // Both attribute getters here ignore the name and always return the default.
        return defaultValue;
    }

    /**
     * get attribute numeric value or return default valule
     * @param name
     * @param defaultValue
     * @return
     */

    public int getNumericAttribute(String name, int defaultValue) {
        return defaultValue;
    }
}
