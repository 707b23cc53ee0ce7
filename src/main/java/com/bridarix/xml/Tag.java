package com.bridarix.xml;

import java.util.Iterator;

/**
 * An XML tag.
 * 
 * Sub Tags are returned in the order they are in the XML
 */
public interface Tag extends Iterable<Tag> {
    /**
     * Is this XML tag named with the given name?
     * 
     */
    boolean isNamed(String name);

    /**
     * Parses the XML text into this tag
     * 
     * @exception XmlException
     *                if the text is not a well formed XML tag
     */
    void parse(String xml)
            throws XmlException;

    /**
     * The name of the tag
     * 
     */
    String getName();

    /**
     * If the XML is (for example): <zoo><animal>cat</animal></zoo>
     * 
     * {@link #getText()} on the root object zoo, will return an empty string.
     * {@link #getText()} on the <animal> sub element will return 'cat'
     * 
     */
    String getText();

    /**
     * Set the text of this tag
     * 
     */
    void setText(String s);

    /**
     * Add a child to {@link #children()}
     * 
     */
    Tag addChild(String name);

    /**
     * Copy a tag into the children of this tag
     * 
     */
    Tag addChild(Tag t);
    
    /**
     * Add an attribute to this tag
     * 
     */
    void addAttribute(String name, int value);

    /**
     * Add an attribute to this tag
     * 
     */
    void addAttribute(String name, boolean value);

    /**
     * Add an attribute to this tag
     * 
     */
    void addAttribute(String name, long value);

    /**
     * Add an attribute to this tag
     * 
     * @param value
     *            the string which will be inserted as an attribute
     */
    void addAttribute(String name, String value);

    /**
     * Add an attribute to this tag
     * 
     * @param value
     *            a tag, the string value of which will be inserted as an
     *            attribute
     */
    void addAttribute(String name, Tag value)
            throws XmlException;

    /**
     * Set an attribute of this tag
     * 
     */
    void setAttribute(String name, int value);

    /**
     * Set an attribute of this tag
     * 
     */
    void setAttribute(String name, boolean value);

    /**
     * Set an attribute of this tag
     * 
     */
    void setAttribute(String name, long value);

    /**
     * Set an attribute of this tag
     * 
     * @param value
     *            the string which will be set as the attribute value
     */
    void setAttribute(String name, String value);

    /**
     * Pretty prints the XML to stdout
     * 
     */
    void print();

    /**
     * Pretty prints the XML to stdout starting at a given tag
     * 
     * @param level
     *            the indent level
     */
    void prettyPrint(int level);

    /**
     * Prints the tag into a buffer starting at a given level
     * 
     * @param level
     *            the indent level
     * @param buf
     *            the buffer into which the tag is printed
     */
    public void gen(int level, StringBuilder buf);

    /**
     * Iterates over all the sub-tags of this tag
     * 
     * The iteration will take a snapshot of the children. This means that
     * modifications made to this object (add or removal of children) made while
     * iterating over the children of this tag will have no effect
     * 
     * Concurrent modification though is forbidden. It is the programmers
     * responsibility to make sure that this tag is not updated by more than one
     * thread at at time.
     * 
     */
    Iterator<Tag> children();

    /**
     * Return the attributes of this tag.
     * 
     * This iterator will provide a snapshot of the attributes of this object.
     * Modifying this tag after the iterator has been created will have no
     * effect on the iterator being returned
     * 
     */
    Iterator<Attribute> getAttributes();

    /**
     * Return the attribute value that corresponds to this name
     * 
     * @exception XmlException
     *                if the attribute name is unknown
     */
    String getAttribute(String name)
            throws XmlException;

    /**
     * Return the attribute value that corresponds to this name
     * 
     * @param def
     *            what to return if the attribute is not defined
     */
    String getAttribute(String name, String def);

    /**
     * Return the attribute int value that corresponds to this name
     * 
     * @param name
     *            the name of the attribute
     * @param def
     *            What to return if the attribute is not defined
     */
    int getIntAttribute(String name, int def);

    /**
     * Return the attribute int value that corresponds to this name
     * 
     * @exception XmlException
     *                if the attribute has no value or the value is not an
     *                integer
     */
    int getIntAttribute(String name)
            throws XmlException;

    /**
     * Return the attribute boolean value that corresponds to this name
     * 
     * @param name
     *            the name of the attribute
     * @param def
     *            what to return if the attribute is not defined
     */
    boolean getBooleanAttribute(String name, boolean def);

    /**
     * Return the attribute boolean value that corresponds to this name
     * 
     * @exception XmlException
     *                if the attribute has no value or the value is not an
     *                boolean
     */
    boolean getBooleanAttribute(String name)
            throws XmlException;

    /**
     * Return the attribute boolean value that corresponds to this name, or null if the attribute
     * is not defined
     */
    Boolean getBooleanAttributeOrNull(String name);

    /**
     * Return the attribute long value that corresponds to this name
     * 
     * @param name
     *            the name of the attribute
     * @param def
     *            what to return if the attribute is not defined
     */
    long getLongAttribute(String name, long def);

    /**
     * Return the attribute long value that corresponds to this name
     * 
     * @exception XmlException
     *                if the attribute has no value or the value is not a long
     */
    long getLongAttribute(String name)
            throws XmlException;

    /**
     * Return the attribute long value that corresponds to this name, or null if the attribute is
     * not defined
     */
    Long getLongAttributeOrNull(String name);

    /**
     * If the XML is (for example): <zoo><animal>wolf</animal><animal>cat</animal></zoo>
     * 
     * {@link #getValue()} on 'zoo' will return an empty string. {@link #getValue()} on the <animal>
     * will return 'wolf'
     * 
     */
    String getValue();

    /**
     * Returns the first child with the following tag name.
     * 
     * @param name
     *            The name of the tag
     * @return the first tag that matches or null.
     */
    Tag getChild(String name)
            throws XmlException;

    /**
     * Find a sub-tag that matches the named element and with text (the text of
     * the tag non-inclusive of children, sub- tags) equals to the text value
     * 
     * @param tag
     *            The name of the tag to find
     * @param value
     *            what the text of the tag should evaluate to
     */
    Tag findChild(String tag, String value);

    /**
     * Find a sub-tag that matches the named element
     * 
     * @param tag
     *            The name of the tag to find
     * @return the subtag with that name or null if none found
     */
    Tag findChild(String tag);

    /**
     * Return if this tag has any attributes
     * 
     * @return true if this tag has any attributes
     */
    boolean hasAttributes();

    /**
     * Return if this tag has any sub tags
     * 
     * @return true if this tag has any sub tags
     */
    boolean hasChildren();

    /**
     * How many attributes this tag has
     * 
     */
    int getAttributeCount();

    /**
     * How many sub-tags this tag has
     * 
     */
    int getChildCount();

    /**
     * Prints the tag into the given builder
     */
    void print(StringBuilder builder);
    
}
