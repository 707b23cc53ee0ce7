/*
 * Identifies a metric by name, region, node, node type and db. Setters return the Metric so calls
 * can chain; toTag builds an XML Tag and encode takes one.
 */
package com.bridarix.stats.metrics;

import com.bridarix.xml.Tag;

public interface Metric {
    public String getName();

    public Metric setName(String name);

    public String getRegion();

    public Metric setRegion(String region);

    public String getNode();

    public Metric setNode(String node);

    public String getNodeType();

    public Metric setNodeType(String nodeType);

    public String getDb();

    public Metric setDb(String db);

    public boolean hasDb();

    public Metric encode(Tag tag);

    public static final String te = "te";
    public static final String sm = "sm";
    public static final String os = "host";
    /**
     * Five field names in a fixed order; the entry "host" is the same string as os.
     */
    public static final String[] fields = { "region", "host", "type", "db", "metric" };

    Tag toTag();
}
