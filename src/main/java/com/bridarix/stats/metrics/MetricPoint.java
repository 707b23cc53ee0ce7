/*
 * A double value paired with a long timestamp; setters return the point for chaining, and toTag
 * and encode handle XML.
 */
package com.bridarix.stats.metrics;

import com.bridarix.xml.Tag;

public interface MetricPoint {
    MetricPoint setValue(double value);

    double getValue();

    MetricPoint setTimeStamp(long timeStamp);

    long getTimestamp();

    Tag toTag();

    MetricPoint encode(Tag tag);
}
