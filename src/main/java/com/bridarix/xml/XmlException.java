package com.bridarix.xml;

/**
 * Thrown when XML text cannot be parsed or a tag lacks what the caller asks for.
 */
public class XmlException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only a message is stored; this constructor attaches no cause.
     */
    public XmlException(String message) {
        super(message);
    }
}
