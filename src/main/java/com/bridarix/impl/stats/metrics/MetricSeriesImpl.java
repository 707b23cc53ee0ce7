/*
 * Holds an ordered list of metric points and an optional breakdown value, and converts them to and
 * from a "MetricSeries" XML tag. All points are packed into one "points" attribute as text: asCsv
 * writes it during encode, and fromCsv parses it in the tag constructor, both using the comma and
 * semicolon separators.
 */
package com.bridarix.impl.stats.metrics;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.stats.metrics.MetricPoint;
import com.bridarix.stats.metrics.MetricSeries;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class MetricSeriesImpl implements MetricSeries {
	private static final String KV_SEP = ",";
	private static final String MP_SEP = ";";
	private List<MetricPoint> data = new ArrayList<MetricPoint>();
	/**
	 * Null means no breakdown, and encode then leaves out the attribute.
	 */
	private String breakdownValue = null;

	public MetricSeriesImpl() {
	}

	/**
	 * Keeps the given list itself, so later changes the caller makes to it show up in this series
	 * and in its encoded points.
	 */
	public MetricSeriesImpl(List<MetricPoint> data) {
		this.data = data;
	}

	public MetricSeriesImpl(List<MetricPoint> data, String breakdownValue) {
		this.data = data;
		this.breakdownValue = breakdownValue;
	}

	public MetricSeriesImpl(Tag tag) throws XmlException {
		Preconditions.checkArgument("MetricSeries".equals(tag.getName()),
				"not a MetricSeries tag: %s", tag);
		this.breakdownValue = tag.getAttribute("breakdownValue", null);
		this.fromCsv(tag.getAttribute("points", null));
	}

	/**
	 * from csv format time,value;time,value: 1249203982197,0.268486;1249203982197
	 * ,0
	 */
	private void fromCsv(String csv) {
		// An empty string yields no tokens and so no points, which matches what asCsv writes for
		// an empty list.
		StringTokenizer t = new StringTokenizer(csv, MetricSeriesImpl.MP_SEP);
		while (t.hasMoreElements()) {
			StringTokenizer kv = new StringTokenizer(
					(String) t.nextElement(), MetricSeriesImpl.KV_SEP);
			// Each pair must hold a timestamp, then a value; a missing or non-numeric part throws
			// out of the constructor.
			long ts = Long.parseLong((String) kv.nextElement());
			double val = Double.parseDouble((String) kv.nextElement());
			data.add(new MetricPointImpl(val, ts));
		}
	}

	@Override
	public MetricSeries encode(Tag tag) {
		if (this.breakdownValue != null) {
			tag.addAttribute("breakdownValue", this.breakdownValue);
		}
		tag.addAttribute("points", this.asCsv());
		return this;
	}

	/**
	 * Separators go only between points, so the points (1000, 0.5) and (2000, 1.0) give
	 * "1000,0.5;2000,1.0" with no trailing semicolon.
	 */
	private String asCsv() {
		StringBuffer b = new StringBuffer();
		Iterator<MetricPoint> iter = this.data.iterator();
		MetricPoint mp = null;
		if (iter.hasNext()) {
			mp = iter.next();
		}
		while (mp != null) {
			b.append(mp.getTimestamp())
					.append(MetricSeriesImpl.KV_SEP)
					.append(mp.getValue());
			mp = null;
			if (iter.hasNext()) {
				b.append(MetricSeriesImpl.MP_SEP);
				mp = iter.next();
			}
		}
		return b.toString();
	}

	@Override
	public Tag toTag() {
		Tag t = TagFactory.createTag("MetricSeries");
		encode(t);
		return t;
	}

	@Override
	public String getBreakdownValue() {
		return this.breakdownValue;
	}

	@Override
	public MetricSeries setBreakdownValue(String name) {
		this.breakdownValue = name;
		return this;
	}

	@Override
	public List<MetricPoint> getData() {
		return data;
	}

	@Override
	public MetricSeries setData(List<MetricPoint> data) {
		this.data = data;
		return this;
	}

	@Override
	public MetricSeries addData(MetricPoint item) {
		data.add(item);
		return this;
	}

}
