/*
 * Holds a set of metric series, each tagged by a breakdown value, and converts it to and from a
 * "MetricBreakdownSeries" XML tag that has one child tag per series. Series can come in as a set,
 * be parsed from the tag's children, or be built from a map of breakdown value to points, and
 * asMap turns them back into such a map.
 */
package com.bridarix.impl.stats.metrics;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.stats.metrics.MetricBreakdownSeries;
import com.bridarix.stats.metrics.MetricPoint;
import com.bridarix.stats.metrics.MetricSeries;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MetricBreakdownSeriesImpl implements MetricBreakdownSeries {
	/**
	 * MetricSeriesImpl does not override equals, so this set keeps every such series instance,
	 * even when two hold the same points.
	 */
	private Set<MetricSeries> data = new HashSet<MetricSeries>();

	public MetricBreakdownSeriesImpl() {

	}

	public MetricBreakdownSeriesImpl(Set<MetricSeries> data) {
		this.data = data;
	}
	
	public MetricBreakdownSeriesImpl(Tag tag) throws XmlException {
		Preconditions.checkArgument(
				"MetricBreakdownSeries".equals(tag.getName()),
				"not a MetricBreakdownSeries tag: %s", tag);

		Iterator<Tag> tags = tag.children();
		while (tags.hasNext()) {
			data.add(new MetricSeriesImpl(tags.next()));
		}
	}

	@Override
	public MetricBreakdownSeries encode(Tag tag) {
		// Children are added in the set's iteration order, which for a HashSet is not insertion
		// order.
		for (MetricSeries item : data) {
			tag.addChild(item.toTag());
		}
		return this;
	}

	@Override
	public Tag toTag() {
		Tag t = TagFactory.createTag("MetricBreakdownSeries");
		encode(t);
		return t;
	}

	@Override
	public Set<MetricSeries> getData() {
		return data;
	}

	@Override
	public MetricBreakdownSeries setData(Set<MetricSeries> data) {
		this.data = data;
		return this;
	}

	/**
	 * Adds to the current set instead of replacing it, making one new series per map entry.
	 */
	public MetricBreakdownSeries setData(Map<String, List<MetricPoint>> series) {
		for(Map.Entry<String,List<MetricPoint>> entry:series.entrySet()){
			data.add(new MetricSeriesImpl(entry.getValue(), entry.getKey()));
		}
		return this;
	}
	
	public Map<String, List<MetricPoint>> asMap(){
		Map<String, List<MetricPoint>> result = new HashMap<String, List<MetricPoint>>(
				data.size());
		for (MetricSeries series : data) {
			series.getBreakdownValue();
			// When two series share a breakdown value, including null, the later one in iteration
			// order overwrites the earlier one, since a HashMap keeps one value per key.
			result.put(series.getBreakdownValue(), series.getData());
		}
		return result;
	}
}
