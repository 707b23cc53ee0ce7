/*
 * Wraps a single query string, with a chaining setter and XML conversion.
 */
package com.bridarix.stats.metrics;

import com.bridarix.xml.Tag;

public interface MetricQuery {
    String getQuery();

    MetricQuery setQuery(String query);

    MetricQuery encode(Tag tag);

    Tag toTag();
}
