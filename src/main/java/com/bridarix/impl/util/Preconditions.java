package com.bridarix.impl.util;

/**
 * Argument checks that throw {@link IllegalArgumentException}.
 */
public class Preconditions {

    /**
     * Only static checks, so the class is never instantiated.
     */
    private Preconditions() {
    }

    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @param format message in which each "%s" is replaced by the next argument
     */
    public static void checkArgument(boolean expression, String format, Object... args) {
        if (!expression) {
            // Formatting happens only on failure, so a passing check builds no string.
            throw new IllegalArgumentException(String.format(format, args));
        }
    }
}
