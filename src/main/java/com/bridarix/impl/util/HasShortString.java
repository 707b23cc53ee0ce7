package com.bridarix.impl.util;

/**
 * An object with a short, one-line description for log notes.
 */
public interface HasShortString {

    /**
     * Used inside notes and messages, so the result should stay on one line.
     */
    String toShortString();
}
