/*
 * Pairs a time range with either a single Metric or a MetricQuery, plus optional breakdown and
 * aggregation-function attributes, and converts to and from a "MetricRequest" XML tag. When
 * parsing, a Metric child is preferred over a MetricQuery child, and a tag with neither is
 * rejected. encode writes the Metric child if present, then the attributes, then the MetricQuery
 * child if present, then the Range child. The object constructors set exactly one of metric and
 * metricQuery, but the setters can leave both set or neither.
 */
package com.bridarix.impl.stats.metrics;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.stats.metrics.Metric;
import com.bridarix.stats.metrics.MetricQuery;
import com.bridarix.stats.metrics.MetricRequest;
import com.bridarix.stats.metrics.Range;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

/**
 * @see MetricRequest
 */
public class MetricRequestImpl implements MetricRequest {
    private Range range;
    private Metric metric;
    private MetricQuery metricQuery;
    /**
     * A null breakdown means no breakdown attribute is written, and a null aggrFunc is written as
     * "Sum".
     */
    private String breakdown = null;
    private String aggrFunc = null;

    /**
     * aggrFunc stays null here, so getAggrFunc returns null even though encode will still write
     * "Sum".
     */
    public MetricRequestImpl(Metric metric, Range range) {
        this.metric = metric;
        this.range = range;
        this.metricQuery = null;
    }

    public MetricRequestImpl(MetricQuery metricQuery, Range range) {
        this.metricQuery = metricQuery;
        this.metric = null;
        this.range = range;
    }

    public MetricRequestImpl(Tag tag) throws XmlException {
        Preconditions.checkArgument("MetricRequest".equals(tag.getName()),
                "not a MetricRequest tag: %s", tag);
        range = new RangeImpl(tag.getChild("Range"));
        breakdown = tag.getAttribute("breakdown", null);
        // An absent attribute yields "Sum" rather than null, so parsed requests always report an
        // aggregation function.
        aggrFunc = tag.getAttribute("aggrFunc", "Sum");
        // If both children exist, only Metric is read and the MetricQuery child is ignored.
        Tag child = tag.findChild("Metric");
        if (child != null) {
            metric = new MetricImpl(child);
        } else if ((child = tag.findChild("MetricQuery")) != null) {
            metricQuery = new MetricQueryImpl(child);
        } else {
            throw new IllegalArgumentException(
                    "Tag contains neiher MetricQuery nor Metric: " + tag);
        }
    }

    @Override
    public MetricRequest encode(Tag tag) {
        // The metric and metricQuery checks are independent, so a request with both set emits both
        // children.
        if (metric != null) {
            tag.addChild(metric.toTag());
        }
        // The attribute is skipped whenever StringUtils.isEmpty reports the breakdown as empty.
        if (!StringUtils.isEmpty(breakdown)) {
            tag.setAttribute("breakdown", breakdown);
        }
        // For example, null becomes "Sum", while "Average" is written as is.
        tag.setAttribute("aggrFunc", StringUtils.isEmpty(aggrFunc) ? "Sum" : aggrFunc);
        if (metricQuery != null) {
            tag.addChild(metricQuery.toTag());
        }
        // range is used without a null check, so a range must be set before encoding.
        tag.addChild(range.toTag());
        return this;
    }

    @Override
    public Tag toTag() {
        Tag t = TagFactory.createTag("MetricRequest");
        encode(t);
        return t;
    }

    public Metric getMetric() {
        return metric;
    }

    public MetricRequest setMetric(Metric metric) {
        this.metric = metric;
        return this;
    }

    public MetricQuery getMetricQuery() {
        return metricQuery;
    }

    public MetricRequest setMetricQuery(MetricQuery metricQuery) {
        this.metricQuery = metricQuery;
        return this;
    }

    public Range getRange() {
        return range;
    }

    public MetricRequest setRange(Range range) {
        this.range = range;
        return this;
    }

    public String getBreakdown() {
        return breakdown;
    }

    public MetricRequest setBreakdown(String breakdown) {
        this.breakdown = breakdown;
        return this;
    }

    /**
     * Only "Sum", "Average" or null are accepted. The field is assigned after the check, so an
     * invalid value is not stored.
     */
    @Override
    public MetricRequest setAggrFunc(String aggrFunc) {
        if (aggrFunc != null) {
            Preconditions.checkArgument(aggrFunc.equals("Sum") || aggrFunc.equals("Average"),
                    "invalid aggrFunc: " + aggrFunc);
        }
        this.aggrFunc = aggrFunc;
        return this;
    }

    @Override
    public String getAggrFunc() {
        // Returns null for requests built from a Metric or MetricQuery until setAggrFunc is
        // called.
        return aggrFunc;
    }
}
