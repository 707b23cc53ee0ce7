package com.bridarix.impl.util;

/**
 * Null-safe array helpers.
 */
public class ArrayUtils {

    /**
     * Only static helpers, so the private constructor blocks instances.
     */
    private ArrayUtils() {
    }

    /**
     * @return the length of the array, 0 for null
     */
    public static int size(String[] array) {
        // Null and empty both give 0, so callers need no separate null check.
        return array == null ? 0 : array.length;
    }

    /**
     * @return the length of the array, 0 for null
     */
    public static int size(int[] array) {
        return array == null ? 0 : array.length;
    }
}
