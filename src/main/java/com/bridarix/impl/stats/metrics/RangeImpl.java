/*
 * Holds a start and end timestamp in milliseconds and converts them to and from a "Range" XML tag
 * with "Start" and "End" attributes. Checks run in the two-argument constructor and in encode but
 * not in the setters, so a bad pair set through the setters is rejected only when the range is
 * encoded.
 */
package com.bridarix.impl.stats.metrics;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.stats.metrics.Range;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.util.Date;

public class RangeImpl implements Range {

    private long start;
    private long end;

    /**
     * Both bounds default to 0, which passes the range checks.
     */
    public RangeImpl() {
    }

    public RangeImpl(long start, long end) {
        this.start = start;
        this.end = end;
        assertRange();
    }

    public RangeImpl(Tag tag) throws XmlException {
        this(tag.getLongAttribute("Start"), tag.getLongAttribute("End"));
    }

    private RangeImpl assertRange() {
        Preconditions.checkArgument(end >= start, "start time must be less than end time: %s", this);
        Preconditions.checkArgument(start >= 0 && end >= 0, "invalid negative change: %s", this);
        return this;
    }

    @Override
    public Range encode(final Tag element) {
        element.addAttribute("Start", start);
        element.addAttribute("End", end);
        // The check runs after both attributes are added, so a failing call leaves them on the
        // element.
        return assertRange();
    }

    @Override
    public Tag toTag() {
        Tag tag = TagFactory.createTag("Range");
        encode(tag);
        return tag;
    }

    @Override
    public Range setStart(final long timestamp) {
        start = timestamp;
        return this;
    }

    @Override
    public long getStart() {
        return start;
    }

    @Override
    public Range setEnd(final long timestamp) {
        end = timestamp;
        return this;
    }

    @Override
    public long getEnd() {
        return end;
    }

    @Override
    public boolean equals(final Object o) {
        if(o == null) {
            return false;
        }
        // Only RangeImpl instances can compare equal, so another Range implementation with the
        // same bounds is not equal.
        if(!(o instanceof RangeImpl)) {
            return false;
        }

        if(this == o) {
            return true;
        }
        RangeImpl other = (RangeImpl) o;
        return start == other.start && end == other.end;
    }

    @Override
    public int hashCode() {
        // For small nonnegative longs Long.hashCode returns the value itself, so start 2 and end 5
        // give 31*2+5 = 67; equal ranges always get equal hashes.
        return 31 * Long.valueOf(start).hashCode() + Long.valueOf(end).hashCode();
    }

    @Override
    public String toString() {
        return String.format("Range[%s (long %d), %s (long %d)]", new Date(start), start, new Date(end), end);
    }
}
