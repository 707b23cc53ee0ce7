/*
 * Holds five optional string fields (region, host, type, metric name, database) that identify a
 * metric, built directly or parsed from a "Metric" XML tag, and written back as tag attributes by
 * encode and toTag. Null fields are left out of the tag. validate requires at least one non-null
 * field and runs both when parsing and when encoding. The setters skip that check, so an all-null
 * object only fails once it is encoded. equals and hashCode compare all five fields with nulls
 * treated as equal to each other.
 */
package com.bridarix.impl.stats.metrics;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.stats.metrics.Metric;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

/**
 * Metric description implementation
 */
public class MetricImpl implements Metric {

	private String region;

	private String host;

	private String type;

	private String metric;

	private String db;

	public MetricImpl(String region, String host, String type, String metric,
			String db) {
		this.region = region;
		this.host = host;
		this.type = type;
		this.metric = metric;
		this.db = db;
	}

	/**
	 * Leaves db null, so hasDb returns false and encode writes no Database attribute.
	 */
	public MetricImpl(String region, String host, String type, String metric) {
		this(region, host, type, metric, null);
	}

	/**
	 * Rejects tags with any other name. Each missing attribute becomes null, and validate's check
	 * fails when all five are absent.
	 */
	public MetricImpl(Tag tag) throws XmlException {
		Preconditions.checkArgument("Metric".equals(tag.getName()),
				"not a Metric tag: %s", tag);
		region = tag.getAttribute("Region", null);
		host = tag.getAttribute("Host", null);
		type = tag.getAttribute("Type", null);
		metric = tag.getAttribute("Metric", null);
		db = tag.getAttribute("Database", null);
		validate();
	}

	@Override
	public Metric encode(Tag element) {
		// The check runs before any attribute is added, so a failing metric leaves the element
		// unchanged.
		validate();
		if (region != null)
			element.addAttribute("Region", region);
		if (host != null)
			element.addAttribute("Host", host);
		if (type != null)
			element.addAttribute("Type", type);
		if (metric != null)
			element.addAttribute("Metric", metric);
		if (db != null)
			element.addAttribute("Database", db);
		return this;
	}

	@Override
	public Tag toTag() {
		// A fresh tag is named "Metric", which matches what the Tag constructor requires, so toTag
		// output can be parsed back.
		Tag tag = TagFactory.createTag("Metric");
		encode(tag);
		return tag;
	}

	public String getName() {
		return metric;
	}

	public Metric setName(String metric) {
		this.metric = metric;
		return this;
	}

	public String getRegion() {
		return region;
	}

	public Metric setRegion(String region) {
		this.region = region;
		return this;
	}

	public String getNode() {
		return host;
	}

	public Metric setNode(String host) {
		this.host = host;
		return this;
	}

	public String getNodeType() {
		return type;
	}

	public Metric setNodeType(String type) {
		this.type = type;
		return this;
	}

	public String getDb() {
		return db;
	}

	public Metric setDb(String db) {
		this.db = db;
		return this;
	}

	public boolean hasDb() {
		return db != null;
	}

	public String toString() {
		return String.format("Metric[%s, %s, %s, %s, %s]", region, host, type,
				metric, db);
	}

	/**
	 * The instanceof test also rejects null, because null is never an instance of any type.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof MetricImpl))
			return false;
		if (this == o)
			return true;
		MetricImpl m = (MetricImpl) o;
		return StringUtils.equals(region, m.region)
				&& StringUtils.equals(host, m.host)
				&& StringUtils.equals(type, m.type)
				&& StringUtils.equals(metric, m.metric)
				&& StringUtils.equals(db, m.db);
	}

	/**
	 * Combines the same five fields that equals compares, with a null field contributing 0, so
	 * equal objects get equal hash codes.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((region == null) ? 0 : region.hashCode());
		result = prime * result + ((host == null) ? 0 : host.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((metric == null) ? 0 : metric.hashCode());
		result = prime * result + ((db == null) ? 0 : db.hashCode());
		return result;
	}

	/**
	 * Returns this so the check can be chained after construction or setters.
	 */
	public MetricImpl validate() {
		Preconditions.checkArgument(region != null || host != null || type != null
				|| metric != null || db != null,
				"metric must have at least one field that is not null/wildcard");
		return this;
	}
}
