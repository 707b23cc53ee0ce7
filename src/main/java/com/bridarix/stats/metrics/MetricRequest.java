/*
 * Bundles a metric request: a Metric, a time Range, a MetricQuery, a breakdown string and an
 * aggregation function name, with chaining setters and XML conversion.
 */
package com.bridarix.stats.metrics;

import com.bridarix.xml.Tag;

public interface MetricRequest {
    /**
     * Interface fields are implicitly static and final, so these two function names are shared
     * constants.
     */
    public String avgFunc = "Average";
    public String sumFunc = "Sum";

    Metric getMetric();

    MetricRequest setMetric(Metric metric);

    Range getRange();

    MetricRequest setRange(Range range);

    MetricQuery getMetricQuery();

    String getBreakdown();

    MetricRequest setBreakdown(String breakdown);

    MetricRequest setAggrFunc(String aggrFunc);

    String getAggrFunc();

    MetricRequest setMetricQuery(MetricQuery metricQuery);

    Tag toTag();

    MetricRequest encode(Tag tag);
}
