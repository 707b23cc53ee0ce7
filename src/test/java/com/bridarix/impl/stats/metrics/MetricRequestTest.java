/*
 * Checks that metric requests, breakdown series and single points survive a round trip through
 * their XML tags, each re-parsed from its text. It also checks which malformed ranges, requests
 * and tags are rejected, and with which exception type. A request carries either a metric with its
 * breakdown and aggregation, or a metric query in place of the metric.
 */
package com.bridarix.impl.stats.metrics;

import static org.junit.jupiter.api.Assertions.*;

import com.bridarix.stats.metrics.MetricPoint;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class MetricRequestTest {

    private static Tag reparse(Tag tag) throws XmlException {
        return TagFactory.parseTag(tag.toString());
    }

    @Test
    void requestAndSeriesRoundTripThroughXml() throws XmlException {
        MetricRequestImpl request = new MetricRequestImpl(new MetricImpl("r1", "h1", "TE", "Load", "db"),
                new RangeImpl(1000, 2000));
        request.setBreakdown("Host");
        request.setAggrFunc("Average");
        // The breakdown and the aggregation function set on the request survive decoding.
        MetricRequestImpl decoded = new MetricRequestImpl(reparse(request.toTag()));
        assertEquals(request.getMetric(), decoded.getMetric());
        assertEquals(new RangeImpl(1000, 2000), decoded.getRange());
        assertEquals("Host", decoded.getBreakdown());
        assertEquals("Average", decoded.getAggrFunc());
        // A request built from a metric decodes with no query.
        assertNull(decoded.getMetricQuery());

        // The "&" in the query must survive XML escaping; the decoded request reports "Sum" as its
        // aggregation even though setAggrFunc is never called on it.
        MetricRequestImpl query = new MetricRequestImpl(new MetricQueryImpl("Load & Sum"), new RangeImpl());
        MetricRequestImpl decodedQuery = new MetricRequestImpl(reparse(query.toTag()));
        assertEquals("Load & Sum", decodedQuery.getMetricQuery().getQuery());
        assertEquals("Sum", decodedQuery.getAggrFunc());

        MetricBreakdownSeriesImpl series = new MetricBreakdownSeriesImpl();
        // The explicit List.<MetricPoint>of gives the list the interface element type that setData
        // takes.
        series.setData(Map.of("h1", List.<MetricPoint>of(new MetricPointImpl(1.5, 1000), new MetricPointImpl(0, 2000))));
        List<MetricPoint> points = new MetricBreakdownSeriesImpl(reparse(series.toTag())).asMap().get("h1");
        assertEquals(2, points.size());
        assertEquals(2000, points.get(1).getTimestamp());
        // Points come back in their original order with their values intact.
        assertEquals(1.5, points.get(0).getValue());

        // NaN survives the round trip and is not read back as a number or a failure.
        MetricPointImpl point = new MetricPointImpl(reparse(new MetricPointImpl(Double.NaN, 5).toTag()));
        assertTrue(Double.isNaN(point.getValue()));
        assertEquals(5, point.getTimestamp());
    }

    @Test
    void rejectsInvalidRequests() throws XmlException {
        // A range whose end is before its start, or whose start is negative, is rejected.
        assertThrows(IllegalArgumentException.class, () -> new RangeImpl(2000, 1000));
        assertThrows(IllegalArgumentException.class, () -> new RangeImpl(-1, 0));
        assertThrows(IllegalArgumentException.class, () -> new MetricImpl(null, null, null, null).toTag());
        assertThrows(IllegalArgumentException.class,
                () -> new MetricRequestImpl(new MetricQueryImpl("q"), new RangeImpl()).setAggrFunc("Max"));
        assertThrows(IllegalArgumentException.class,
                () -> new MetricRequestImpl(TagFactory.parseTag("<MetricRequest><Range Start=\"0\" End=\"1\"/></MetricRequest>")));
        assertThrows(IllegalArgumentException.class, () -> new MetricRequestImpl(TagFactory.parseTag("<Other/>")));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new MetricSeriesImpl(TagFactory.parseTag("<MetricPoint/>")));
        // The message embeds the tag's text, which ends in a newline.
        assertEquals("not a MetricSeries tag: <MetricPoint/>\n", e.getMessage());
        assertThrows(XmlException.class, () -> new MetricRequestImpl(TagFactory.parseTag("<MetricRequest/>")));
    }
}
