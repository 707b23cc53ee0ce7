/*
 * Wraps a single query string and converts it to and from a "MetricQuery" XML tag that stores it
 * in the "Query" attribute.
 */
package com.bridarix.impl.stats.metrics;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.stats.metrics.MetricQuery;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

public class MetricQueryImpl implements MetricQuery {

    private String query;

    public MetricQueryImpl(String query) {
        this.query = query;
    }

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public MetricQuery setQuery(String query) {
        this.query = query;
        return this;
    }

    public MetricQueryImpl(final Tag tag) throws XmlException {
        // Rejects any tag not named "MetricQuery" before its attribute is read.
        Preconditions.checkArgument("MetricQuery".equals(tag.getName()), "not a MetricQuery tag: %s", tag);

        this.query = tag.getAttribute("Query");
    }

    @Override
    public MetricQuery encode(final Tag element) {
        // Writes the same attribute name that the tag constructor reads, so output from toTag
        // parses back to the same query string.
        element.addAttribute("Query", this.query);
        return this;
    }

    @Override
    public Tag toTag() {
        Tag tag = TagFactory.createTag("MetricQuery");
        encode(tag);
        return tag;
    }
}
