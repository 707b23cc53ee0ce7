/*
 * Groups several MetricSeries in a Set, so series equal by equals are held once; toTag and encode
 * handle XML.
 */
package com.bridarix.stats.metrics;

import com.bridarix.xml.Tag;

import java.util.Set;

public interface MetricBreakdownSeries {
    Set<MetricSeries> getData();

    MetricBreakdownSeries setData(Set<MetricSeries> data);

    public Tag toTag();

    public MetricBreakdownSeries encode(Tag tag);
}
