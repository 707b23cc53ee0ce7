package com.bridarix.xml;

/**
 * An attribute of a {@link Tag}
 * 
 * An attribute has a name and a value
 * 
 */
public interface Attribute {

    /**
     * Returns the name of this attribute.
     * 
     * @return The name, must never be null. The caller must
     *         not modify the value returned, to do so is considered undefined
     *         behaviour.
     */
    String getName();

    /**
     * The string value of the attribute
     * 
     * @return A string with the value of the attribute.
     */
    String getValue();

    /**
     * Sets the value of the Attribute.
     * 
     * @param value
     *            The new value of the attribute.
     */
    void setValue(String value);

    /**
     * Applies the equivalent of {@link Tag#print()} on an attribute
     */
    void print();
}
