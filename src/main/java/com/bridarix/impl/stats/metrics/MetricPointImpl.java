/*
 * Stores one metric value with a millisecond timestamp and converts it to and from a "MetricPoint"
 * XML tag that carries "Ts" and "Val" attributes.
 */
package com.bridarix.impl.stats.metrics;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.stats.metrics.MetricPoint;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.util.Date;

public class MetricPointImpl implements MetricPoint {

	private double value;

	private long timestamp;

	public MetricPointImpl() {
	}

	public MetricPointImpl(MetricPoint mp) {
		this(mp.getValue(), mp.getTimestamp());
	}
	
	public MetricPointImpl(double value, long timestamp) {
		this.value = value;
		this.timestamp = timestamp;
	}

	public MetricPointImpl(Tag tag) throws XmlException {
		Preconditions.checkArgument("MetricPoint".equals(tag.getName()),
				"not a MetricPoint tag: %s", tag);

		// encode writes "Val" with Double.toString, and parseDouble reads that form back to the
		// same double, including NaN and Infinity.
		value = Double.parseDouble(tag.getAttribute("Val"));
		timestamp = tag.getLongAttribute("Ts");
	}
	
	@Override
	public MetricPoint encode(Tag element) {
		element.addAttribute("Ts", timestamp);
		element.addAttribute("Val", Double.toString(value));
		return this;
	}
	
	@Override
	public Tag toTag() {
		Tag tag = TagFactory.createTag("MetricPoint");
		encode(tag);
		return tag;
	}
	
	@Override
	public MetricPoint setValue(double value) {
		this.value = value;
		return this;
	}

	@Override
	public double getValue() {
		return value;
	}

	@Override
	public MetricPoint setTimeStamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		// The timestamp is read as milliseconds since the epoch, so a timestamp of 0 prints as the
		// epoch date in the local time zone, followed by "(0)".
		return "MP[" + new Date(timestamp) + "(" + timestamp + ")," + value + "]";
	}
}
