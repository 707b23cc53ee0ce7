/*
 * A List of MetricPoint values labelled by one breakdown string; addData takes a single point and
 * setData a whole list, and each returns the series.
 */
package com.bridarix.stats.metrics;

import com.bridarix.xml.Tag;

import java.util.List;

public interface MetricSeries {
    String getBreakdownValue();

    MetricSeries setBreakdownValue(String breakdownValue);

    List<MetricPoint> getData();

    MetricSeries setData(List<MetricPoint> data);

    MetricSeries addData(MetricPoint data);

    Tag toTag();

    MetricSeries encode(Tag tag);
}
