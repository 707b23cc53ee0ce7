package com.bridarix.impl.stats.metrics;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.stats.metrics.Metric;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

/**
 * A metric selector whose null fields act as wildcards; at least one field must be set.
 */
public class MetricImpl implements Metric {

    private String region;
    private String host;
    private String type;
    private String metric;
    private String db;

    public MetricImpl(String region, String host, String type, String metric, String db) {
        this.region = region;
        this.host = host;
        this.type = type;
        this.metric = metric;
        this.db = db;
    }

    public MetricImpl(String region, String host, String type, String metric) {
        this(region, host, type, metric, null);
    }

    /**
     * Missing attributes stay null, so a tag with none of them fails validate().
     */
    public MetricImpl(Tag tag) throws XmlException {
        Preconditions.checkArgument("Metric".equals(tag.getName()), "not a Metric tag: %s", tag);
        region = tag.getAttribute("Region", null);
        host = tag.getAttribute("Host", null);
        type = tag.getAttribute("Type", null);
        metric = tag.getAttribute("Metric", null);
        db = tag.getAttribute("Database", null);

        validate();
    }

    @Override
    public Metric encode(Tag element) {
        // Checked again here because the setters may have cleared every field since construction.
        validate();
        // Null fields are left out of the tag so they read back as null wildcards.
        if(region != null) {
            element.addAttribute("Region", region);
        }
        if(host != null) {
            element.addAttribute("Host", host);
        }
        if(type != null) {
            element.addAttribute("Type", type);
        }
        if(metric != null) {
            element.addAttribute("Metric", metric);
        }
        if(db != null) {
            element.addAttribute("Database", db);
        }

        return this;
    }

    @Override
    public Tag toTag() {
        Tag tag = TagFactory.createTag("Metric");
        encode(tag);
        return tag;
    }

    @Override
    public String getName() {
        return metric;
    }

    @Override
    public Metric setName(String metric) {
        this.metric = metric;
        return this;
    }

    @Override
    public String getRegion() {
        return region;
    }

    @Override
    public Metric setRegion(final String region) {
        this.region = region;
        return this;
    }

    @Override
    public String getNode() {
        return host;
    }

    @Override
    public Metric setNode(String host) {
        this.host = host;
        return this;
    }

    @Override
    public String getNodeType() {
        return type;
    }

    @Override
    public Metric setNodeType(String type) {
        this.type = type;
        return this;
    }

    @Override
    public String getDb() {
        return db;
    }

    @Override
    public Metric setDb(String db) {
        this.db = db;
        return this;
    }

    @Override
    public boolean hasDb() {
        return db != null;
    }

    @Override
    public String toString() {
        return String.format("Metric[%s, %s, %s, %s, %s]", region, host, type, metric, db);
    }

    @Override
    public boolean equals(Object o) {
        // A null argument falls out here because instanceof is false for null.
        if(!(o instanceof MetricImpl)) {
            return false;
        }

        if(this == o) {
            return true;
        }
        MetricImpl m = (MetricImpl) o;

        // StringUtils.equals is used because any field may be null.
        return StringUtils.equals(region, m.region) && StringUtils.equals(host, m.host) && StringUtils.equals(type, m.type) && StringUtils.equals(metric, m.metric) && StringUtils.equals(db, m.db);
    }

    @Override
    public int hashCode() {
        // null fields act as wildcards, so they must not break hashing
        int result = region != null ? region.hashCode() : 0;
        result = 31 * result + (host != null ? host.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (metric != null ? metric.hashCode() : 0);
        if(db != null) {
            result = 31 * result + db.hashCode();
        }
        return result;
    }

    /**
     * Called from both parsing and encoding; returns this so it can be chained.
     */
    public MetricImpl validate() {
        Preconditions.checkArgument(
                region != null || host != null || type != null || metric != null || db != null,
                "metric must have at least one field that is not null/wildcard");
        return this;
    }

}
