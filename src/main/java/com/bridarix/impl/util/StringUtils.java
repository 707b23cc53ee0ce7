package com.bridarix.impl.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Null-safe string helpers.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * @return true if s is null or holds only whitespace
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * @return true if s is null or has no characters
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * @return true if both are null or both hold the same characters
     */
    public static boolean equals(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    /**
     * @return the length of s, 0 for null
     */
    public static int size(String s) {
        return s == null ? 0 : s.length();
    }

    /**
     * Parses "key1=value1,key2=value2" into a map; keys and values are trimmed, and an entry
     * without "=" maps its key to "".
     */
    public static Map<String, String> asKeyValueMap(String s) {
        // Throws NullPointerException for a null s. Blank pieces are skipped, so "" or ",," give
        // an empty map.
        Map<String, String> map = new HashMap<String, String>();
        for (String entry : s.split(",")) {
            if (isBlank(entry)) {
                continue;
            }
            // Only the first '=' splits: "a=b=c" maps "a" to "b=c". A repeated key keeps its last
            // value.
            int eq = entry.indexOf('=');
            if (eq < 0) {
                map.put(entry.trim(), "");
            } else {
                map.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
            }
        }
        return map;
    }
}
