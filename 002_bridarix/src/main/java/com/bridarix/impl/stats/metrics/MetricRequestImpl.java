package com.bridarix.impl.stats.metrics;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.stats.metrics.Metric;
import com.bridarix.stats.metrics.MetricQuery;
import com.bridarix.stats.metrics.MetricRequest;
import com.bridarix.stats.metrics.Range;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

/**
 * Carries either a Metric or a MetricQuery plus a Range, with an optional breakdown and an
 * aggregation function.
 */
public class MetricRequestImpl implements MetricRequest {

    private Range range;
    private Metric metric;
    private MetricQuery metricQuery;
    private String breakdown = null;
	private String aggrFunc = null;

    public MetricRequestImpl(Metric metric, Range range) {
        this.metric = metric;
        this.range = range;
        this.metricQuery = null;
    }
    public MetricRequestImpl(MetricQuery metric, Range range) {
        this.metricQuery = metric;
        this.metric = null;
        this.range = range;
    }
    /**
     * The Range child is required; aggrFunc falls back to Sum when absent.
     */
    public MetricRequestImpl(Tag tag) throws XmlException {
        Preconditions.checkArgument("MetricRequest".equals(tag.getName()), "not a MetricRequest tag: %s", tag);

        range = new RangeImpl(tag.getChild("Range"));
        this.breakdown = tag.getAttribute("breakdown", null);
        this.aggrFunc = tag.getAttribute("aggrFunc", "Sum");
        
		// Metric takes precedence: if both children are present the MetricQuery is ignored.
		Tag child = tag.findChild("Metric");
		if (child != null) {
			metric = new MetricImpl(child);
        }
        else {
            child = tag.findChild("MetricQuery");
            if (child != null) {
                metricQuery = new MetricQueryImpl(child);
            }
            else {
                throw new IllegalArgumentException("Tag contains neiher MetricQuery nor Metric: " + tag);
            }
        }
    }

    @Override
    public MetricRequest encode(final Tag tag) {
        if(metric != null) {
            tag.addChild(metric.toTag());
        }
        // An empty breakdown is treated as none and not written.
        if(!StringUtils.isEmpty(this.breakdown)) {  
            tag.setAttribute("breakdown", this.breakdown);
        }      
        // Null or empty aggrFunc is always encoded as Sum, matching the parsing default.
        String funcVal = StringUtils.isEmpty(this.aggrFunc) ? "Sum": this.aggrFunc;
        tag.setAttribute("aggrFunc", funcVal);
		if (metricQuery != null) {
			tag.addChild(metricQuery.toTag());
		}
        // range must be set, as it is dereferenced without a check.
        tag.addChild(range.toTag());
        return this;
    }

    @Override
    public Tag toTag() {
        Tag t = TagFactory.createTag("MetricRequest");
        encode(t);
        return t;
    }

    @Override
    public Metric getMetric() {
        return metric;
    }

    @Override
    public MetricRequest setMetric(Metric metric) {
        this.metric = metric;
        return this;
    }

    @Override
    public MetricQuery getMetricQuery() {
        return metricQuery;
    }

    @Override
    public MetricRequest setMetricQuery(MetricQuery metricQuery) {
        this.metricQuery = metricQuery;
        return this;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public MetricRequest setRange(Range range) {
        this.range = range;
        return this;
    }
    
    @Override
    public String getBreakdown(){
    	return this.breakdown;
    }
    
    @Override
    public MetricRequest setBreakdown(String breakdown){
    	this.breakdown = breakdown;
    	return this;
    } 
    
    @Override
    public MetricRequest setAggrFunc(String aggrFunc){
    	this.aggrFunc=aggrFunc;
    	return this;
    }
    
    @Override
	public String getAggrFunc(){
    	return this.aggrFunc;
    }
}
