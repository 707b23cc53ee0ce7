/*
 * A start and an end held as long values, with chaining setters and XML conversion.
 */
package com.bridarix.stats.metrics;

import com.bridarix.xml.Tag;

public interface Range {

    Range setStart(long start);

    long getStart();

    Range setEnd(long end);

    long getEnd();

    Range encode(Tag tag);

    Tag toTag();
}
