package com.bridarix.impl.util;

/**
 * Units of data length, each with its factor in bytes.
 */
public enum LengthUnit {
    /**
     * 1024 * 1024 = 1,048,576 bytes, a binary megabyte.
     */
    MEGABYTES(1024L * 1024L);

    private final long factor;

    LengthUnit(long factor) {
        this.factor = factor;
    }

    /**
     * @return the number of bytes in one unit
     */
    public long getFactor() {
        return factor;
    }
}
