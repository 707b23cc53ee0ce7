package com.bridarix.jdbc;

/**
 * Constant time values
 */
public interface TimeValues {
    /**
     * Number of seconds per minute: {@value}
     */
    public static final long SECONDS_PER_MINUTE = 60L;

    /**
     * Number of milliseconds per minute: {@value}
     */
    public static final long MILLISECONDS_PER_MINUTE = SECONDS_PER_MINUTE * 1000L;

    /**
     * Number of milliseconds per hour: {@value}
     */
    public static final long MILLISECONDS_PER_HOUR = SECONDS_PER_MINUTE * MILLISECONDS_PER_MINUTE;

    /**
     * Number of seconds per hour: {@value}
     */
    public static final long SECONDS_PER_HOUR = SECONDS_PER_MINUTE * SECONDS_PER_MINUTE;

    /**
     * Number of seconds per day: {@value}
     */
    public static final long SECONDS_PER_DAY = 24L * SECONDS_PER_HOUR;

    /**
     * Number of milliseconds per day: {@value}
     */
    public static final long MILLISECONDS_PER_DAY = SECONDS_PER_DAY * 1000L;

    /**
     * Seconds precision within the fractional part of a value
     */
    public static final int SECONDS_SCALE = 0;

    /**
     * Milliseconds precision within the fractional part of a value
     */
    public static final int MILLISECONDS_SCALE = 3;

    /**
     * Nanoseconds precision within the fractional part of a value
     */
    public static final int NANOSECONDS_SCALE = 9;
}
