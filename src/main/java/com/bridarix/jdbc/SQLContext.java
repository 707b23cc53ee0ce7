package com.bridarix.jdbc;

import java.util.TimeZone;

/**
 * Session settings that value conversions need, such as the connection's time zone.
 */
public class SQLContext
{
    private TimeZone timeZone = TimeZone.getDefault();
    /**
     * Starts as the default zone's ID. The two setters are independent, so neither updates the
     * other field.
     */
    private String timeZoneId = timeZone.getID();

    public TimeZone getTimeZone()
    {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone)
    {
        this.timeZone = timeZone;
    }

    public void setTimeZoneId(String timeZoneId)
    {
        this.timeZoneId = timeZoneId;
    }
}
